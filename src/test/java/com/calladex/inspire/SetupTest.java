package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends SettingsRun {

	/** Job 15: each row of a Plus Roomstat posts its message with the value picked; the serial is shown. */
	@Test
	public void roomstatRowsPost() throws Exception {
		ownUnit(startUnit(10231));
		// Most rows checked below show only for Plus units; see plusAndLandlordRows.
		cloud.markPlus(555);
		MainActivity activity = open(23);
		ListView list = list(activity);
		// Row 120 shows the unit's serial, 555.
		assertTrue(texts(row(list, 120)).contains("555"));

		pick(list, 102, "1 Hour 30 Minutes");
		pick(list, 122, "23.0°");
		toggle(list, 104);
		pick(list, 124, "7.0°");
		pick(list, 125, "15.0°");
		pick(list, 107, "30 Seconds");
		pick(list, 132, "7 Day");
		toggle(list, 109);
		toggle(list, 112);
		pick(list, 113, "Europe/Paris");
		type(list, 118, "Front Hall");
		// The checks come after all the picks. sent() takes the oldest post per name, so checks of
		// different names need not follow posting order.
		assertEquals("6", sent("set_boost_length", "value"));
		assertEquals("23.0", sent("set_boost_temp", "value_temp"));
		assertEquals("1", sent("set_advance_enabled", "value"));
		assertEquals("7.0", sent("set_frost_temp", "value_temp"));
		assertEquals("15.0", sent("set_set_back", "value_temp"));
		assertEquals("2", sent("set_powersaving", "value"));
		assertEquals("2", sent("set_pgmtype", "value"));
		assertEquals("1", sent("set_geo_active", "value"));
		assertEquals("0", sent("set_autotime", "value"));
		assertEquals("Europe/Paris", sent("set_timezone", "value"));
		assertEquals("Front Hall", sent("set_unitname", "value"));

		// Program type, then Setup again: the frost temperature shows the one picked.
		pick(list, 105, "Profiles");
		// The earlier set_pgmtype, "2", was taken above, so this gets the new post.
		assertEquals("3", sent("set_pgmtype", "value"));
		// Opening Setup again rebuilds the rows from the unit's data.
		drawer(activity, 23);
		assertEquals("7.0°", ((Spinner) row(list(activity), 124).findViewById(R.id.spinner)).getSelectedItem());
	}

	/** Job 15: the rows of a Plus sensor system (follow, motion, optimum start, boiler, names, profile type) post. */
	@Test
	public void sensorSystemRowsPost() throws Exception {
		ownUnit(sensorSystem("WiFiSensorSystem-2ch"));
		cloud.markPlus(555);
		MainActivity activity = open(23);
		ListView list = list(activity);

		pick(list, 102, "1 Hour");
		pick(list, 129, "Landing");
		pick(list, 143, "1 Hour 30 Minutes");
		pick(list, 141, "7.0°");
		pick(list, 301, "Enabled");
		pick(list, 151, "System");
		pick(list, 136, "1 Day");
		type(list, 2005, "Hallway");
		// 1 Hour, 60 minutes, sent as 4 quarter hours.
		assertEquals("4", sent("set_boost_length", "value"));
		// The follow value is the sensor's ID less 3.
		assertEquals("5", sent("set_follow", "value"));
		// Marker 0x26, setback 1 in quarter hours, its temperature in half degrees, setback 2 in
		// minutes times 4, its temperature.
		assertEquals("38 6 36 4320 14", fields(sent("set_motion_settings"), "value", "value2", "value3", "value4", "value5"));
		assertEquals("60", sent("set_opt_start", "value"));
		assertEquals("1", sent("set_boiler_type", "value"));
		assertEquals("3", sent("set_profile_type1", "value"));
		// The name and a number go as value and value2.
		assertEquals("Hallway 5", fields(sent("set_sensorname"), "value", "value2"));

		pick(list, 126, "Enabled");
		assertEquals("1", sent("set_motion_type", "value"));
	}

	/** Job 15: on a Roomstat with sensors, setback times picked in hours are sent as minutes and shown again. */
	@Test
	public void motionSetbackTimesInHours() throws Exception {
		Map<String, String> data = sensorSystem("Roomstat");
		// The sensor fields stay, but the unit type becomes Roomstat.
		data.put("Unit_Type", "Roomstat");
		data.put("Battery", "OK");
		data.put("Last_Message_Received-Device_Tstamp", "1717999970");
		ownUnit(data);
		cloud.markPlus(555);
		MainActivity activity = open(23);
		pick(list(activity), 143, "1 Hour 30 Minutes");
		pick(list(activity), 146, "2 Hours");
		// 1 Hour 30 Minutes is 6 quarter hours. 2 Hours is 120 minutes × 4 = 480.
		assertEquals("6 480", fields(sent("set_motion_settings"), "value2", "value4"));
		// Reopening Setup shows the times read back in hours, not in raw minutes.
		drawer(activity, 23);
		ListView list = list(activity);
		assertEquals("1 Hour 30 Minutes", ((Spinner) row(list, 143).findViewById(R.id.spinner)).getSelectedItem());
		assertEquals("2 Hours", ((Spinner) row(list, 146).findViewById(R.id.spinner)).getSelectedItem());
	}

	/** Job 15: a round thermostat shows a type row per active profile and display standby, and no power saving or auto time. */
	@Test
	public void roundThermostatRowsPost() throws Exception {
		ownUnit(startUnit(10478));
		// No markPlus: these rows show on a plain round thermostat.
		ListView list = list(open(23));
		assertTrue(ids(list).containsAll(Arrays.asList(136L, 137L, 145L)));
		assertFalse(ids(list).contains(138L) || ids(list).contains(107L) || ids(list).contains(112L));
		pick(list, 137, "7 Day");
		pick(list, 145, "30 Seconds");
		assertEquals("2", sent("set_profile_type2", "value"));
		assertEquals("3", sent("set_display_standby", "value"));
	}

	/** Job 15: boost shows for Landlord or Plus units; advance, frost, set back and program type for Plus only. */
	@Test
	public void plusAndLandlordRows() throws Exception {
		ownUnit(startUnit(10231));
		MainActivity activity = open(23);
		List<Long> ids = ids(list(activity));
		assertFalse(ids.contains(102L) || ids.contains(104L) || ids.contains(124L) || ids.contains(125L) || ids.contains(105L));
		assertTrue(ids.containsAll(Arrays.asList(107L, 132L, 109L, 112L, 113L, 118L)));

		// The mark takes effect only once Setup is built again. The test goes to drawer entry 12
		// and waits for Home, then returns.
		cloud.markLandlord(555);
		drawer(activity, 12);
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		drawer(activity, 23);
		ids = ids(list(activity));
		assertTrue(ids.contains(102L) && !ids.contains(124L));

		clickRow(list(activity), 117);
		assertTrue(screen(activity) instanceof AddDeviceFragment);
	}

	/** Job 15: a 4-channel sensor system without sensors has no boost or programming rows; its zone name posts. */
	@Test
	public void fourChannelWithoutSensors() throws Exception {
		Map<String, String> data = sensorSystem("WiFiSensorSystem-4ch");
		// The prefixes match only sensors 5 and 6. Smart_Sensors-Sensor_Follow does not match and
		// stays.
		data.keySet().removeIf(k -> k.startsWith("Smart_Sensors-Sensor_5") || k.startsWith("Smart_Sensors-Sensor_6"));
		ownUnit(data);
		cloud.markPlus(555);
		ListView list = list(open(23));
		assertFalse(ids(list).contains(102L) || ids(list).contains(136L) || ids(list).contains(301L));
		type(list, 1180, "Ground floor");
		assertEquals("Ground floor", sent("set_zonename", "value"));
	}
}
