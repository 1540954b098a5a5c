/*
 * Drives the Advanced screen (drawer row 27) for unit 10231, starting with optimum start at 30 and
 * the temperature option off. It then checks each value the screen posts, and that row 127
 * (hysteresis) is gone once row 302's switch is turned.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTest extends SettingsRun {

	/** Job 16: offset, hysteresis, optimum start and temperature post; the temperature switch rebuilds the screen without hysteresis. */
	@Test
	public void advancedRowsPost() throws Exception {
		Map<String, String> data = startUnit(10231);
		data.put("ihop-Opt_Start", "30");
		data.put("ihop-Opt_Temp", "Off");
		ownUnit(data);
		MainActivity activity = open(27);
		pick(list(activity), 128, "-1.5°");
		pick(list(activity), 127, "+/-1.0°");
		// The label picked is what gets posted: "1 Hour" is expected as 60, replacing the 30 set
		// above.
		pick(list(activity), 301, "1 Hour");
		assertTrue(ids(list(activity)).contains(127L));
		toggle(list(activity), 302);
		assertEquals("-1.5", sent("set_offset", "value_temp"));
		assertEquals("1.0", sent("set_hysteresis", "value_temp"));
		assertEquals("60", sent("set_opt_start", "value"));
		assertEquals("2", sent("set_opt_temp", "value"));
		assertFalse(ids(list(activity)).contains(127L));
	}
}
