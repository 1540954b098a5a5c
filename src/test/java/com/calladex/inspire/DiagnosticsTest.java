/*
 * Checks the Diagnostics list under Setup (drawer row 23, then Setup row 121): first the info
 * texts shown for a Roomstat, then which row ids appear for different kinds of unit. The second
 * test keeps one signed-in activity throughout. Before each reopen it rewrites the map that
 * cloud.data(555) returns, so each rebuilt list reflects the new unit kind.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends SettingsRun {

	/** Job 18: Setup -> Diagnostics shows a Roomstat's signal, last messages, connections lost, battery and versions. */
	@Test
	public void roomstatDiagnostics() throws Exception {
		ownUnit(startUnit(10231));
		MainActivity activity = open(23);
		clickRow(list(activity), 121);
		assertEquals(Arrays.asList("-61", "10/06/2024 07:13", "10/06/2024 07:13", "0", "1", "2.9", "2.040", "3.060"),
				infos(list(activity), 52, 54, 55, 57, 58, 60, 62, 63));
	}

	/** Job 18: the rows of a round thermostat, a sensor system, a receiver (RM_Type) and an electric unit. */
	@Test
	public void rowsPerUnitKind() throws Exception {
		// Both maps are built before ownUnit, so the later blocks can pour them into the unit's
		// data; the receiver is the 10231 data plus RM_Type only.
		Map<String, String> sensors = sensorSystem("WiFiSensorSystem-2ch");
		Map<String, String> receiver = startUnit(10231);
		receiver.put("RM_Type", "RM2");
		ownUnit(startUnit(10478));
		MainActivity activity = open(23);
		clickRow(list(activity), 121);
		assertEquals(Arrays.asList(51L, 52L, 53L, 55L, 56L, 58L, 61L, 63L), ids(list(activity)));

		// The map is cleared and refilled in place rather than replaced, so whatever holds this
		// map sees the new kind at the next reload.
		Map<String, String> data = cloud.data(555);
		data.clear();
		data.putAll(sensors);
		assertEquals(Arrays.asList(10001L, 51L, 52L, 53L, 54L, 56L, 57L, 61L, 62L), ids(reopen(activity)));

		data.clear();
		data.putAll(receiver);
		assertEquals("Thermostat to Receiver", ((TextView) row(reopen(activity), 58).findViewById(R.id.title)).getText().toString());

		// Receiver data without RM_Type, plus Unit_Type Electric and Boost, gives eleven rows,
		// including 54, 57 and 62.
		data.remove("RM_Type");
		data.put("Unit_Type", "Electric");
		data.put("Boost", "30");
		assertEquals(Arrays.asList(51L, 52L, 53L, 54L, 55L, 56L, 57L, 58L, 61L, 62L, 63L), ids(reopen(activity)));
	}

	/** Refreshes the unit's data from the cloud and opens Setup -> Diagnostics again. */
	private static ListView reopen(MainActivity activity) throws Exception {
		// Drawer row 12 reloads the unit; waiting for Home ensures the refreshed data is in place
		// before Setup (23) and Diagnostics (121) open.
		drawer(activity, 12);
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		drawer(activity, 23);
		clickRow(list(activity), 121);
		return list(activity);
	}

	/**
	 * Collects the info text of each given row, in the order the ids are passed.
	 */
	private static List<String> infos(ListView list, long... ids) {
		List<String> out = new ArrayList<String>();
		for (long id : ids) {
			out.add(((TextView) row(list, id).findViewById(R.id.info)).getText().toString());
		}
		return out;
	}
}
