/*
 * Robolectric tests for MainActivity's Home screen, run against the shared static cloud object.
 * Each test first loads the start data from an XML file, and most then edit Bedroom's keys through
 * roomstat before logging in. Each test then clicks buttons, moves the slider or spinners, or
 * answers dialogs. It checks the images shown, the texts, the dialogs and the requests cloud
 * records, read in order through posted(n). The helpers compare drawables by constant state, read
 * grid cells straight from the adapter, and idle the main looper so queued screen work runs before
 * each check.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.CloudStandIn;

/**
 * Robolectric runs the Android views and the main looper on the JVM; CloudRun supplies cloud and
 * the launch and wait helpers used below.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends CloudRun {

	/** Bedroom, the unit that Home opens after logging in to the start's account. */
	private static final long BEDROOM = 10478;

	/** The start's data with Bedroom given Living Room's Roomstat data (5/2 program), then the key/value pairs given. */
	private static void roomstat(String... pairs) throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Map<String, String> d = cloud.data(BEDROOM);
		// Clearing before copying leaves Bedroom with exactly the copied keys and none of its own,
		// so only the pairs given below differ.
		d.clear();
		d.putAll(cloud.data(10231));
		// Pairs are read as key then value, and later pairs overwrite earlier ones and the copied
		// values; an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			d.put(pairs[i], pairs[i + 1]);
		}
	}

	/** Message number n that the stand-in records, once it is there, as "unit message value". */
	private static String posted(int n) throws Exception {
		// Waits for more than n messages, because a click's request can be recorded after the
		// click returns; indices count from 0 in recorded order.
		waitUntil(() -> cloud.messages().size() > n);
		CloudStandIn.Message m = cloud.messages().get(n);
		// Uses the value parameter, or value_temp when value is absent, giving strings such as
		// "10478 set_set_point 21.5"; with neither it ends in "null".
		return m.unit + " " + m.message + " " + m.params.getOrDefault("value", m.params.get("value_temp"));
	}

	private static boolean shows(MainActivity a, int id, int drawable) {
		// Drawables are compared by ConstantState because getDrawable returns a new Drawable on
		// each call, while drawables of the same resource share their state.
		return ((ImageView) a.findViewById(id)).getDrawable().getConstantState() == a.getDrawable(drawable).getConstantState();
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets the screen lay itself out, as the phone's next frames do. */
	private static void frames() {
		// Moves the paused looper's clock on by 200 ms and runs the tasks due by then, such as
		// posted layout and spinner selection callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The texts of grid cell i: title|temperature|humidity|errors. */
	private static String cell(GridView grid, int i) {
		return cell(grid, i, null);
	}

	/** The texts of grid cell i drawn into the view given (null: a new one), as the grid reuses cells when it scrolls. */
	private static String cell(GridView grid, int i, View recycled) {
		// The recycled view is passed as convertView, so the adapter must overwrite every text
		// when it reuses a cell.
		View v = grid.getAdapter().getView(i, recycled, grid);
		String s = "";
		for (int id : new int[] {R.id.textTitle, R.id.textTemperature, R.id.textHumidity, R.id.textErrors}) {
			// Once the title is in, a later empty text still adds its separator, so
			// "Thermostat|Room: 19.5||" means empty humidity and errors.
			s += (s.isEmpty() ? "" : "|") + ((TextView) v.findViewById(id)).getText();
		}
		return s;
	}

	/** Job 7: each function button lights its image (the last one goes dark), shows the function and posts it for the unit. */
	@Test
	public void functionButtonsSwitchImagesAndPost() throws Exception {
		roomstat();
		MainActivity a = home("jo@example.com", "heating1");
		assertTrue(shows(a, R.id.imageButtonP1, R.drawable.ipad_p1_on));
		assertEquals(View.GONE, a.findViewById(R.id.frameButtonBoost).getVisibility());
		// Each row holds the button, its lit image, its dark image, the function text with its
		// leading space, and the expected request: P2 3, Both 4, On 5, Off 1, P1 2.
		Object[][] steps = {
				{R.id.imageButtonP2, R.drawable.ipad_p2_on, R.drawable.ipad_p2_off, " P2", "10478 set_function 3"},
				{R.id.imageButtonBoth, R.drawable.ipad_both_on, R.drawable.ipad_both_off, " Both", "10478 set_function 4"},
				{R.id.imageButtonOn, R.drawable.ipad_on_on, R.drawable.ipad_on_off, " On", "10478 set_function 5"},
				{R.id.imageButtonOff, R.drawable.ipad_off_on, R.drawable.ipad_off_off, " Off", "10478 set_function 1"},
				{R.id.imageButtonP1, R.drawable.ipad_p1_on, R.drawable.ipad_p1_off, " P1", "10478 set_function 2"}};
		// Holds the previously lit button in a row's shape; only [0], its id, and [2], its dark
		// image, are read. It starts as P1 because P1 is lit at start.
		Object[] last = {R.id.imageButtonP1, 0, R.drawable.ipad_p1_off};
		for (int i = 0; i < steps.length; i++) {
			a.findViewById((Integer) steps[i][0]).performClick();
			assertTrue(shows(a, (Integer) steps[i][0], (Integer) steps[i][1]));
			assertTrue(shows(a, (Integer) last[0], (Integer) last[2]));
			assertEquals(steps[i][3], text(a, R.id.currentFunction));
			// Click i gives message i, because nothing else is posted before the loop.
			assertEquals(steps[i][4], posted(i));
			last = steps[i];
		}
		// After the loop P1 is selected again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.currentTempSlider).getVisibility());
		a.findViewById(R.id.imageButtonAdv).performClick();
		assertTrue(shows(a, R.id.imageButtonAdv, R.drawable.ipad_adv_on));
		assertEquals("10478 set_advance 2", posted(5));
		// Selecting P1 stores "Program 1" as Current_Function in Globals.
		assertEquals("Program 1", ((Globals) a.getApplication()).getDeviceData().get("Current_Function"));
	}

	/** Job 7: a locked function asks first (No sends nothing, Yes goes on); a Plus unit shows Boost, which posts 6. */
	@Test
	public void lockedFunctionAsksAndPlusShowsBoost() throws Exception {
		// Disabling Program_2's lock shows the lock over P2, and markPlus makes Boost visible.
		roomstat("Locks-Function-Program_2", "Disabled");
		cloud.markPlus(BEDROOM);
		MainActivity a = home("jo@example.com", "heating1");
		assertEquals(View.VISIBLE, a.findViewById(R.id.lockImageP2).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameButtonBoost).getVisibility());
		a.findViewById(R.id.imageButtonP2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.locked_desc_p2), shadowOf(dialog).getMessage().toString());
		// No leaves P2 dark; posted(0) below is Boost's request, which shows the refused click
		// sent nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(shows(a, R.id.imageButtonP2, R.drawable.ipad_p2_off));
		a.findViewById(R.id.imageButtonBoost).performClick();
		assertTrue(shows(a, R.id.imageButtonBoost, R.drawable.ipad_boost_on));
		assertEquals("10478 set_function 6", posted(0));
		a.findViewById(R.id.imageButtonP2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by Yes before the image and request are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(a, R.id.imageButtonP2, R.drawable.ipad_p2_on));
		assertEquals("10478 set_function 3", posted(1));
	}

	/** Job 7: thermostatic control T-Off and T-Auto switch images and post set_thermostatic_function 1 and 2. */
	@Test
	public void thermostaticControlButtons() throws Exception {
		// With Thermostatic_Function On, T-Auto starts lit.
		roomstat("Unit_Type", "Electric_With_Thermostat", "Boost", "Enabled", "Thermostatic_Function", "On");
		MainActivity a = home("jo@example.com", "heating1");
		assertTrue(shows(a, R.id.imageButtonTAuto, R.drawable.ipad_auto_on));
		a.findViewById(R.id.imageButtonTOff).performClick();
		assertTrue(shows(a, R.id.imageButtonTOff, R.drawable.ipad_off_on));
		assertTrue(shows(a, R.id.imageButtonTAuto, R.drawable.ipad_auto_off));
		assertEquals("10478 set_thermostatic_function 1", posted(0));
		a.findViewById(R.id.imageButtonTAuto).performClick();
		assertTrue(shows(a, R.id.imageButtonTAuto, R.drawable.ipad_auto_on));
		assertEquals("10478 set_thermostatic_function 2", posted(1));
	}

	/** Job 8: slider and set-point spinner post set_set_point in degrees (held at the frost limit), the profile spinner posts set_active_profile, the summary shows. */
	@Test
	public void temperatureProfileAndSummary() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity a = home("jo@example.com", "heating1");
		frames();
		SeekBar slider = a.findViewById(R.id.currentTempSlider);
		Spinner setPoint = a.findViewById(R.id.targetTempSpin);
		assertEquals("18.5", setPoint.getSelectedItem());
		// Degrees are progress ÷ 2: progress 43 gives 21.5, which both the spinner and the request
		// show.
		slider.setProgress(43);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener to
		// act as the finger lifting.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		frames();
		assertEquals("21.5", setPoint.getSelectedItem());
		assertEquals("10478 set_set_point 21.5", posted(0));
		// Progress 4 would be 2.0 degrees, below the limit, so the slider is put back to 10 and
		// 5.0 is posted.
		slider.setProgress(4);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		frames();
		assertEquals(10, slider.getProgress());
		assertEquals("10478 set_set_point 5.0", posted(1));
		// Choosing 22.0 moves the slider to 44, the same ÷ 2 rule in reverse.
		setPoint.setSelection(((spinnerAdapter) setPoint.getAdapter()).getPosition("22.0"), false);
		frames();
		assertEquals(44, slider.getProgress());
		assertEquals("10478 set_set_point 22.0", posted(2));
		Spinner profile = a.findViewById(R.id.activeProfileSpinner);
		assertEquals("Normal", profile.getSelectedItem());
		// The second entry, position 1, posts profile 2.
		profile.setSelection(1, false);
		frames();
		assertEquals("10478 set_active_profile 2", posted(3));
		// The summary is filled after the screen opens, so the test waits for it before comparing.
		waitUntil(() -> text(a, R.id.summary).length() > 0);
		assertEquals("Program 1, 18.0\u00b0C", text(a, R.id.summary));
		a.findViewById(R.id.summary).performClick();
		assertEquals("Program 1, 18.0\u00b0C", ShadowToast.getTextOfLatestToast());
	}

	/** Job 8: on a phone whose language writes a decimal comma, the set-point spinner still shows the unit's set point. */
	@Test
	public void setPointShownWithDecimalComma() throws Exception {
		// The default locale is saved and restored in finally, so later tests in the same JVM keep
		// it. Under GERMANY, 18.5 formats as "18,5", yet the spinner must show "18.5".
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			cloud.load(new File("stubs/cloud/start-data.xml"));
			MainActivity a = home("jo@example.com", "heating1");
			assertEquals("18.5", ((Spinner) a.findViewById(R.id.targetTempSpin)).getSelectedItem());
		} finally {
			Locale.setDefault(before);
		}
	}

	/** Job 8: New_Messages asks to open Messages, a stale gateway and an update in progress each show their dialog and dim the controls. */
	@Test
	public void messagesOfflineAndUpdateDialogs() throws Exception {
		roomstat("New_Messages", "1", "Last_Message_Received-Gateway_Tstamp", "1717990000");
		MainActivity a = home("jo@example.com", "heating1");
		List<String> titles = new ArrayList<String>();
		AlertDialog messages = null;
		// Keeps only the titled alert dialogs, in the order shown; the first titled one is the
		// messages dialog, whose Yes is clicked below.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getTitle().length() > 0) {
				titles.add(shadowOf((AlertDialog) d).getTitle().toString());
				messages = messages == null ? (AlertDialog) d : messages;
			}
		}
		assertEquals(Arrays.asList("You have a new message", "Gateway Offline"), titles);
		// An open dialog dims the function buttons.
		assertFalse(a.findViewById(R.id.imageButtonP1).isEnabled());
		messages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(a) instanceof MessageFragment);
		// The data changes while Messages is open: no new message, a newer gateway timestamp and
		// an update in progress.
		cloud.data(BEDROOM).put("New_Messages", "0");
		cloud.data(BEDROOM).put("Last_Message_Received-Gateway_Tstamp", "1717999980");
		cloud.data(BEDROOM).put("Update_In_Progress", "Yes");
		// After drawer entry 12 the test waits for HomeFragment to return.
		drawer(a, 12);
		waitUntil(() -> screen(a) instanceof HomeFragment);
		// Only the update dialog is expected now, and the controls stay dimmed.
		assertEquals("Update in Progress", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(a.findViewById(R.id.imageButtonP1).isEnabled());
	}

	/** Job 9: with Sensor_Follow Home shows a grid: the thermostat's cell, then each sensor's readings, low battery and lost contact. */
	@Test
	public void sensorsGridShowsEachSensor() throws Exception {
		// Hall gets no Last_Message_TStamp and a low battery, and its cell expects both errors on
		// two lines; Kitchen has a timestamp and shows no error.
		roomstat("Smart_Sensors-Sensor_Follow", "1", "Battery", "OK", "Average_Temp", "19.3",
				"Smart_Sensors-Sensor_5-Name", "Kitchen", "Smart_Sensors-Sensor_5-Temperature", "20.5", "Smart_Sensors-Sensor_5-Humidity", "45",
				"Smart_Sensors-Sensor_5-Battery", "OK", "Smart_Sensors-Sensor_5-Last_Message_TStamp", "1717999990",
				"Smart_Sensors-Sensor_7-Name", "Hall", "Smart_Sensors-Sensor_7-Temperature", "18.0", "Smart_Sensors-Sensor_7-Humidity", "60",
				"Smart_Sensors-Sensor_7-Battery", "Low");
		MainActivity a = home("jo@example.com", "heating1");
		GridView grid = a.findViewById(R.id.gridViewCustom);
		// Three cells: the thermostat's, then Kitchen and Hall.
		assertEquals(3, grid.getAdapter().getCount());
		// The thermostat cell shows 19.5 from the copied data, while Average_Temp 19.3 goes to
		// currentTemperature.
		assertEquals("Thermostat|Room: 19.5||", cell(grid, 0));
		assertEquals("Kitchen|Room: 20.5|Humidity: 45%|", cell(grid, 1));
		assertEquals("Hall|Room: 18.0|Humidity: 60%|Battery Low\nDisconnected", cell(grid, 2));
		assertEquals("Average Temperature: 19.3", text(a, R.id.currentTemperature));
		// Kitchen's view is then reused for Hall, so every text must be replaced.
		View kitchen = grid.getAdapter().getView(1, null, grid);
		assertEquals("Hall|Room: 18.0|Humidity: 60%|Battery Low\nDisconnected", cell(grid, 2, kitchen));
	}

	/** Jobs 7 and 9: a sensor system's grid holds only its sensors; its hot-water buttons post to the unit id ending in 2. */
	@Test
	public void sensorSystemGridAndHotWater() throws Exception {
		// A sensor-system model with a System boiler: the grid drops the thermostat cell, and the
		// hot-water controls show.
		roomstat("Unit_Model", "WiFiSensorSystem-2ch", "Boiler-Boiler_Type", "System", "Current_Function_hw", "Program 1",
				"Profiles-Selected_Profile", "1", "Smart_Sensors-Sensor_Follow", "1", "Average_Temp", "20.5",
				"Smart_Sensors-Sensor_5-Name", "Kitchen", "Smart_Sensors-Sensor_5-Temperature", "20.5", "Smart_Sensors-Sensor_5-Humidity", "45",
				"Smart_Sensors-Sensor_5-Battery", "OK", "Smart_Sensors-Sensor_5-Last_Message_TStamp", "1717999990");
		MainActivity a = home("jo@example.com", "heating1");
		GridView grid = a.findViewById(R.id.gridViewCustom);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Kitchen|Room: 20.5|Humidity: 45%|", cell(grid, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.hwControls).getVisibility());
		assertTrue(shows(a, R.id.imageButtonP1_hw, R.drawable.ipad_auto_on));
		a.findViewById(R.id.imageButtonOff_hw).performClick();
		assertTrue(shows(a, R.id.imageButtonOff_hw, R.drawable.ipad_off_on));
		assertTrue(shows(a, R.id.imageButtonP1_hw, R.drawable.ipad_auto_off));
		// The hot-water request names unit 10472 rather than Bedroom's 10478.
		assertEquals("10472 set_function 1", posted(0));
		// The click also stores "Off" as Current_Function_hw in Globals.
		assertEquals("Off", ((Globals) a.getApplication()).getDeviceData().get("Current_Function_hw"));
	}
}
