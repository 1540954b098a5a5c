/*
 * Tests the Profile Manager screen (drawer entry 49) against the start data. It renames profile 3
 * and switches it on, switches profile 2 off, then checks the three posts and the drawer. Rows are
 * found by the profile id held as the first int of the switch's tag. The posts are sorted before
 * comparing, so the order in which they arrive does not matter.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.ListFragment;

import com.calladex.inspire.model.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest extends CloudRun {

	/**
	 * Job 22: renaming profile 3 and switching it on, and switching profile 2 off, post the
	 * name and the on/off for the profile and the drawer's profiles follow; the selected
	 * profile's switch is disabled.
	 */
	@Test
	public void renameAndSwitchProfiles() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		// In this data profile n shows in the drawer as id 40 + n: 41 Normal, 42 Holiday. After
		// the changes 42 is gone and 43 Guests appears.
		assertEquals("{41=Normal, 42=Holiday}", drawerProfiles(activity).toString());
		drawer(activity, 49);
		assertEquals("Profile Manager", activity.getActionBar().getTitle());
		ListView list = ((ListFragment) screen(activity)).getListView();
		// Profile 1 is the selected profile, so its switch is disabled.
		assertFalse(row(list, 1).findViewById(R.id.switch1).isEnabled());
		assertTrue(((Switch) row(list, 2).findViewById(R.id.switch1)).isChecked());

		EditText name = (EditText) row(list, 3).findViewById(R.id.title);
		assertEquals("Profile 3", name.getText().toString());
		// The new name is typed while the field has focus, and the test then takes focus away to
		// commit the edit.
		name.requestFocus();
		name.setText("Guests");
		name.clearFocus();
		row(list, 3).findViewById(R.id.switch1).performClick();
		row(list, 2).findViewById(R.id.switch1).performClick();
		// Runs the work queued on the main looper so the clicks and the focus change are handled
		// before waiting.
		shadowOf(Looper.getMainLooper()).idle();

		// The test waits for at least three posts, one name and two on/off.
		waitUntil(() -> cloud.messages().size() >= 3);
		List<String> said = new ArrayList<String>();
		for (CloudStandIn.Message m : cloud.messages()) {
			// Each entry reads "message id value", for example "set_profile_manager_name 3
			// Guests"; the sorted list then has a fixed order.
			said.add(m.message + " " + m.params.get("value_id") + " " + m.params.get("value"));
		}
		Collections.sort(said);
		assertEquals("[set_profile_manager_active 2 0, set_profile_manager_active 3 1, set_profile_manager_name 3 Guests]", said.toString());
		assertEquals("{41=Normal, 43=Guests}", drawerProfiles(activity).toString());
	}

	/** The shown row of the profile with that id. */
	private static View row(ListView list, int id) {
		// Only rows currently drawn (getChildAt) are searched, so a row scrolled off screen is not
		// found and an AssertionError is thrown.
		for (int i = 0; i < list.getChildCount(); i++) {
			View s = list.getChildAt(i).findViewById(R.id.switch1);
			// Rows without a switch are skipped; otherwise the tag must be an int[] whose first
			// element is the profile id.
			if (s != null && ((int[]) s.getTag())[0] == id) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** The drawer's profile entries (ids 41 to 48), id to title. */
	private static Map<Long, String> drawerProfiles(MainActivity activity) {
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		Map<Long, String> out = new LinkedHashMap<Long, String>();
		// Ids are kept only when strictly between 40 and 49, so 41 to 48. The LinkedHashMap keeps
		// drawer order, so its toString can be compared exactly.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			long id = drawer.getAdapter().getItemId(i);
			if (id > 40 && id < 49) {
				out.put(id, ((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
			}
		}
		return out;
	}
}
