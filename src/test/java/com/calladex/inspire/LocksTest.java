package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocksTest extends SettingsRun {

	/** Job 17: on a landlord Roomstat each lock, limit, switch and the PIN post their message. */
	@Test
	public void locksPost() throws Exception {
		// The unit starts with the other locks disabled, so each toggle below turns its lock on
		// and posts "1".
		ownUnit(locked(startUnit(10231)));
		// The landlord mark is set before the screen opens; without it drawer entry 28 is absent,
		// as lockRules shows.
		cloud.markLandlord(555);
		MainActivity activity = open(28);
		ListView list = list(activity);
		toggle(list, 257);
		pick(list, 254, "10.0°");
		pick(list, 255, "25.0°");
		pick(list, 264, "2.0°");
		toggle(list, 252);
		toggle(list, 265);
		toggle(list, 266);
		// An empty PIN is not sent.
		type(list, 267, "");
		clickRow(list, 268);
		type(list, 267, "1234");
		clickRow(list, 268);
		// Off, Program 1, Program 2, Both, On, Menu, Set point: 1 is locked.
		assertEquals("1 0 0 0 0 0 0", locks(sent("set_locks")));
		assertEquals("10.0", sent("set_lock_min_set_point", "value_temp"));
		assertEquals("25.0", sent("set_lock_max_set_point", "value_temp"));
		assertEquals("2.0", sent("set_lock_profile_threshold", "value_temp"));
		assertEquals("1", sent("set_block_registration", "value"));
		assertEquals("1", sent("set_lock_thermostatic_control", "value"));
		assertEquals("1", sent("set_lock_override", "value"));
		assertEquals("1234", sent("set_pin_lock", "value"));
	}

	/** Job 17: Locks only for landlord units; a round thermostat locks Profile; locking the running function alerts; locking the set point hides its limits. */
	@Test
	public void lockRules() throws Exception {
		ownUnit(startUnit(10478));
		MainActivity activity = open(21);
		// Without the landlord mark the drawer has no entry 28.
		assertFalse(ids((ListView) activity.findViewById(R.id.list_slidermenu)).contains(28L));
		cloud.markLandlord(555);
		// Home is opened before entry 28 so the drawer is built again after markLandlord.
		drawer(activity, 12);
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		drawer(activity, 28);
		ListView list = list(activity);
		// The first two rows are skipped; this unit shows only these four lock rows, and 258
		// covers Program 1.
		assertEquals(Arrays.asList(257L, 258L, 261L, 263L), ids(list).subList(2, 6));

		// The unit runs Program 1, which the Profile lock covers.
		toggle(list, 258);
		assertEquals(activity.getString(R.string.locked_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The alert does not stop the lock: it is still posted, as value2.
		assertEquals("0 1 0 0 0 0 0", locks(sent("set_locks")));

		toggle(list, 263);
		// Locks add up: value2 stays 1 while value7, the set point, becomes 1.
		assertEquals("0 1 0 0 0 0 1", locks(sent("set_locks")));
		// The list is fetched again because locking the set point redraws it without the limit row
		// 254.
		assertFalse(ids(list(activity)).contains(254L));
	}

	/**
	 * The order of the fields is the order named in locksPost: Off, Program 1, Program 2, Both,
	 * On, Menu, Set point.
	 */
	private static String locks(CloudStandIn.Message m) {
		return fields(m, "value", "value2", "value3", "value4", "value5", "value6", "value7");
	}

	/** The unit's data with the other locks, a threshold and the override timer. */
	private static Map<String, String> locked(Map<String, String> data) {
		data.put("Locks-Block_Registration", "Disabled");
		data.put("Locks-Thermostatic_Control", "Disabled");
		data.put("Restrict_Set_Points-Threshold", "1.0");
		data.put("Restrict_Set_Points-OverrideTimer", "Disabled");
		return data;
	}
}
