/*
 * Checks the navigation drawer that is built after log-in, with the cloud loaded from the
 * start-data file. It covers which row ids the drawer lists for each unit setup, that each row
 * opens its screen under the right action bar title, and that Switch Unit filters the units and
 * loads the one picked. Several tests change a unit's data in the cloud and then tap row 12. That
 * row shows the loading screen and rebuilds the drawer once Home is back, so the order is always:
 * change, refresh, wait for Home.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calladex.inspire.model.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends CloudRun {

	/** The ids of the drawer's rows, in order. */
	private static List<Long> ids(MainActivity a) {
		// Ids are read through the adapter rather than child views, so rows scrolled out of sight
		// are still counted.
		ListView list = a.findViewById(R.id.list_slidermenu);
		List<Long> out = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(list.getAdapter().getItemId(i));
		}
		return out;
	}

	/**
	 * Boxes the ids so the expected lists compare equal to the List<Long> that ids returns.
	 */
	private static List<Long> longs(long... ids) {
		List<Long> out = new ArrayList<Long>();
		for (long id : ids) {
			out.add(id);
		}
		return out;
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((NavDrawerItem) list.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	/** Job 10: the round thermostat's drawer (profiles, two units); each row opens its screen with its title; Refresh reloads. */
	@Test
	public void drawerRowsOpenTheirScreens() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity a = home("jo@example.com", "heating1");
		// Seventeen rows for jo's round thermostat: profile rows 40, 49, 41, 42 and unit rows 30,
		// 31 are present, and row 22 is not.
		assertEquals(longs(20, 21, 23, 24, 25, 26, 27, 40, 49, 41, 42, 30, 31, 10, 11, 12, 13), ids(a));
		Object[][] rows = {
				{23L, SetupFragment.class, "Setup"}, {24L, UserFragment.class, "User"},
				{25L, GraphsFragment.class, "Graphs"}, {26L, MessageFragment.class, "Messages"},
				{27L, AdvancedFragment.class, "Advanced"}, {49L, ProfileManagerFragment.class, "Profile Manager"},
				{41L, ProfileFragment.class, "Normal"}, {42L, ProfileFragment.class, "Holiday"},
				{31L, UnitsFragment.class, "Switch Unit"}, {11L, DevicesFragment.class, "Device Manager"},
				{21L, HomeFragment.class, "Home"}};
		// Rows are tapped in this order and end on Home (21), so each tap starts from the screen
		// the previous row opened.
		for (Object[] row : rows) {
			drawer(a, (Long) row[0]);
			assertEquals(row[1], screen(a).getClass());
			assertEquals(row[2], a.getActionBar().getTitle());
		}
		// The change is made after log-in, so it only shows once row 12 refetches;
		// Current_Function "On" is expected to read " Man", leading space included.
		cloud.data(10478).put("Current_Function", "On");
		drawer(a, 12);
		assertTrue(screen(a) instanceof LoadingFragment);
		waitUntil(() -> screen(a) instanceof HomeFragment);
		assertEquals(" Man", ((TextView) a.findViewById(R.id.currentFunction)).getText().toString());
	}

	/** Job 10: a one-unit Roomstat gets the full menu and 5/2 days, no Units; as a Landlord 7 Day unit it gets Locks and the seven days. */
	@Test
	public void drawerFollowsProgramTypeLandlordAndUnitCount() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addAccount("ann@example.com", "pw123");
		// The new HashMap makes the map passed for 555 a separate object from 10231's map.
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", "Roomstat", new HashMap<String, String>(cloud.data(10231)));
		MainActivity a = home("ann@example.com", "pw123");
		// Fifteen rows: 22 and the day rows 0, 1, 2 take the place of rows 40 to 42, 49, 30 and
		// 31.
		assertEquals(longs(20, 21, 22, 23, 24, 25, 26, 27, 0, 1, 2, 10, 11, 12, 13), ids(a));
		drawer(a, 1);
		assertEquals("Weekday", a.getActionBar().getTitle());
		cloud.data(555).put("Program_Type", "7 Day");
		cloud.markLandlord(555);
		drawer(a, 12);
		waitUntil(() -> screen(a) instanceof HomeFragment);
		// After 7 Day plus Landlord, rows 28 and 50 to 57 replace 0 to 2, giving 21 rows.
		assertEquals(longs(20, 21, 22, 23, 24, 25, 26, 27, 28, 50, 51, 52, 53, 54, 55, 56, 57, 10, 11, 12, 13), ids(a));
	}

	/** Job 10: the three-channel relay module gets the same drawer as the other relay modules. */
	@Test
	public void threeChannelRelayGetsTheRelayDrawer() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.data(10478).put("Unit_Model", "WifiRelayModule3ch");
		MainActivity a = home("jo@example.com", "heating1");
		// The 3-channel model and the plain relay model both give these fourteen rows: no 22, 27,
		// 42 or 49, and only 40 and 41 of the profile rows.
		assertEquals(longs(20, 21, 23, 24, 25, 26, 40, 41, 30, 31, 10, 11, 12, 13), ids(a));
		cloud.data(10478).put("Unit_Model", "WifiRelayModule");
		drawer(a, 12);
		waitUntil(() -> screen(a) instanceof HomeFragment);
		assertEquals(longs(20, 21, 23, 24, 25, 26, 40, 41, 30, 31, 10, 11, 12, 13), ids(a));
	}

	/** Job 11: Switch Unit lists the units, the search box filters them, picking one stores it and loads it into Home. */
	@Test
	public void switchUnitFiltersAndLoads() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity a = home("jo@example.com", "heating1");
		drawer(a, 31);
		ListView list = ((UnitsFragment) screen(a)).getListView();
		assertEquals(Arrays.asList("Search", "Bedroom", "Living Room"), titles(list));
		((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.editInfo)).setText("Liv");
		// The filter applies without any looper idle, and the Search row stays at position 0.
		assertEquals(Arrays.asList("Search", "Living Room"), titles(list));
		clickRow(list, 10231);
		waitUntil(() -> screen(a) instanceof HomeFragment);
		assertEquals("Living Room", ((TextView) a.findViewById(R.id.deviceName)).getText().toString());
		// Picking a unit also stores it as the selected device in the Globals application.
		assertEquals(10231L, ((Globals) a.getApplication()).getSelectedDevice());
		assertEquals("19.5", ((TextView) a.findViewById(R.id.currentTemperature)).getText().toString());
	}
}
