package com.calladex.inspire;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.CloudStandIn;

/** Helpers of the settings screens' tests: a unit of one's own, list rows, posted messages. */
public abstract class SettingsRun extends CloudRun {

	/** A copy of the data of a unit of stubs/cloud/start-data.xml (10231 Roomstat, 10478 round thermostat). */
	static Map<String, String> startUnit(long id) throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// A copy, so the test can edit this map without changing the loaded cloud data that
		// cloud.data(id) returns live. LinkedHashMap keeps the key order.
		return new LinkedHashMap<String, String>(cloud.data(id));
	}

	/** A sensor system of that model with sensors 5 and 6, motion Custom, following the average. */
	static Map<String, String> sensorSystem(String model) throws Exception {
		Map<String, String> data = startUnit(10231);
		data.put("Unit_Model", model);
		data.put("Unit_Type", "Sensor_System");
		data.put("Current_Function_hw", "Off");
		data.put("Lite_Booster", "0");
		data.put("Boost-Boost_Length", "30 Minutes");
		data.put("Program_Type", "Profile");
		data.put("Profile_Type-Profile_Type_1", "7 Day");
		data.put("Profile_Type-Profile_Type_2", "7 Day");
		data.put("Boiler-Boiler_Type", "Combi");
		data.put("ihop-Opt_Start", "Disabled");
		data.put("ihop-Opt_Temp", "Off");
		data.put("Smart_Sensors-Sensor_Follow", "1");
		String[] names = {"Kitchen", "Landing"};
		for (int i = 5; i <= 6; i++) {
			data.put("Smart_Sensors-Sensor_" + i + "-Name", names[i - 5]);
			// The sensor IDs are i + 2, so 7 and 8. SetupTest relies on this: set_follow carries
			// the ID less 3.
			data.put("Smart_Sensors-Sensor_" + i + "-ID", String.valueOf(i + 2));
			data.put("Smart_Sensors-Sensor_" + i + "-Temperature", "19.0");
			data.put("Smart_Sensors-Sensor_" + i + "-Humidity", "50");
			data.put("Smart_Sensors-Sensor_" + i + "-Battery", "OK");
			data.put("Smart_Sensors-Sensor_" + i + "-Last_Message_TStamp", "1717999970");
		}
		data.put("Smart_Sensors-Motion_Settings-Motion", "Custom");
		data.put("Smart_Sensors-Motion_Settings-Setback_Time_1", "60 Minutes");
		data.put("Smart_Sensors-Motion_Settings-Setback_Time_2", "1080 Minutes");
		data.put("Smart_Sensors-Motion_Settings-Setback_Temp_1", "18.0");
		data.put("Smart_Sensors-Motion_Settings-Setback_Temp_2", "15.0");
		return data;
	}

	/** Gives a new account, ann@example.com, one unit, 555, that holds data. */
	static void ownUnit(Map<String, String> data) {
		cloud.addAccount("ann@example.com", "pw123");
		// The unit's type comes from the data, so a test that overrides Unit_Type before this call
		// gets a unit of that type.
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", data.get("Unit_Type"), data);
	}

	/** Launches the app, logs in to that account and opens the drawer entry with that id. */
	static MainActivity open(long drawerId) throws Exception {
		MainActivity activity = home("ann@example.com", "pw123");
		drawer(activity, drawerId);
		return activity;
	}

	static ListView list(MainActivity activity) {
		return ((ListFragment) screen(activity)).getListView();
	}

	/** The ids of the rows of a list screen. */
	static List<Long> ids(ListView list) {
		List<Long> out = new ArrayList<Long>();
		// The order is the adapter's row order, so indexOf in row() is also the list position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(list.getAdapter().getItemId(i));
		}
		return out;
	}

	/** The row with that id as the list draws it on screen (scrolled to it). */
	static View row(ListView list, long id) {
		int i = ids(list).indexOf(id);
		// A row absent for this unit fails here, not later with a null view.
		if (i < 0) {
			throw new AssertionError("no row " + id);
		}
		// Scrolling first and letting the main looper run lays the row out. Otherwise getChildAt
		// could return null for a row below the fold.
		list.setSelection(i);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// getChildAt counts from the first visible row, not from the adapter's start. The view can
		// be recycled once the list scrolls again, so look it up each time.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Types text into the field of the row with that id and presses the keyboard's action key. */
	static void type(ListView list, long id, String text) {
		EditText edit = (EditText) row(list, id).findViewById(R.id.editInfo);
		edit.setText(text);
		// setText alone fires only text watchers. Done runs the field's editor action, as the
		// keyboard would.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Picks value in the spinner of the row with that id. */
	static void pick(ListView list, long id, String value) {
		Spinner spinner = (Spinner) row(list, id).findViewById(R.id.spinner);
		SpinnerAdapter items = spinner.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The match is String.equals against the adapter item, so value must match exactly,
			// degree sign included (e.g. "23.0°").
			if (items.getItem(i).equals(value)) {
				spinner.setSelection(i);
				// The spinner's selection listener runs from the main looper, so the looper runs
				// before returning.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return;
			}
		}
		// No item matched; the test fails here.
		throw new AssertionError("no " + value + " in row " + id);
	}

	/** Waits for a message of that name not yet taken by a call of this, and takes the first. */
	static CloudStandIn.Message sent(String message) throws Exception {
		// first() is called again after the wait, because waitUntil returns no value.
		waitUntil(() -> first(message) != null);
		CloudStandIn.Message m = first(message);
		// Marking the message taken lets a later call with the same name get the next post. For
		// example, a second set_pgmtype returns "3", not the earlier "2".
		taken.add(m);
		return m;
	}

	/** The field of the next message of that name (see sent). */
	static String sent(String message, String field) throws Exception {
		return sent(message).params.get(field);
	}

	/** The named fields of a posted message, joined by spaces. */
	static String fields(CloudStandIn.Message m, String... names) {
		List<String> out = new ArrayList<String>();
		for (String name : names) {
			out.add(m.params.get(name));
		}
		// A field absent from the message joins as the text "null".
		return String.join(" ", out);
	}

	/** Taps the switch of the row with that id. */
	static void toggle(ListView list, long id) {
		row(list, id).findViewById(R.id.switchList).performClick();
	}

	/**
	 * Membership is by identity, so two posts with equal name and fields still count as separate
	 * messages.
	 */
	private static final Set<CloudStandIn.Message> taken = Collections.newSetFromMap(new IdentityHashMap<CloudStandIn.Message, Boolean>());

	private static CloudStandIn.Message first(String message) {
		for (CloudStandIn.Message m : cloud.messages()) {
			// The oldest untaken message of that name, in the order cloud.messages() lists them.
			if (message.equals(m.message) && !taken.contains(m)) {
				return m;
			}
		}
		return null;
	}
}
