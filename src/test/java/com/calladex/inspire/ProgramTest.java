/*
 * Tests the program pages of a unit built by unitWith: unit 10231's data with its Program_Type
 * replaced, placed as unit 555 in a new account. Set and Clear each open a confirm dialog that
 * confirm accepts. posted then finds the resulting message by name and occurrence. The slot in
 * "value" is 2 × page + 1 for program 1, plus 1 for program 2, with Weekend as page 0 and Weekday
 * as page 1.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends CloudRun {

	/** Job 20: Weekday program 1 gets times from the dialog and a temperature and Set posts them; Clear empties Weekend program 1. */
	@Test
	public void setAndClearWeekdayPrograms() throws Exception {
		// Type "5/2" gives the Weekday page at drawer entry 1 and the Weekend page at entry 2.
		MainActivity activity = unitWith("5/2");
		drawer(activity, 1);
		assertEquals("Weekday", activity.getActionBar().getTitle());
		ListView list = ((ListFragment) screen(activity)).getListView();
		assertTrue(texts(list).contains("On Time 06:30"));

		// Rows 602 and 603 each open a time picker; the picked times are sent as "0715" and
		// "0945", zero-padded with no colon.
		clickRow(list, 602);
		pickTime(7, 15);
		clickRow(list, 603);
		pickTime(9, 45);
		Spinner temp = spinner(list, 604);
		// The spinner is set to the position of the label "22.5°", and the post carries "22.5"
		// without the degree sign.
		temp.setSelection(((ArrayAdapter<String>) temp.getAdapter()).getPosition("22.5°"));
		// Idling lets the spinner's selection listener run before Set is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(list, 608);
		confirm();
		Map<String, String> set = posted("set_program_time", 1).params;
		assertEquals("0715", set.get("value_time"));
		assertEquals("0945", set.get("value_time2"));
		assertEquals("22.5", set.get("value_temp"));
		// Weekday is page 1, so program 1 is slot 2 × 1 + 1 = 3.
		assertEquals("3", set.get("value"));
		// The post names unit 555, the id the unit was added under, not 10231 whose data it took.
		assertEquals("555", set.get("device_id"));

		drawer(activity, 2);
		list = ((ListFragment) screen(activity)).getListView();
		// Row 607 clears Weekend program 1 (slot 1). It sends zero times and temperature "0", and
		// the row then shows 00:00.
		clickRow(list, 607);
		confirm();
		Map<String, String> clear = posted("set_program_time", 2).params;
		assertEquals("0000", clear.get("value_time"));
		assertEquals("0000", clear.get("value_time2"));
		assertEquals("0", clear.get("value_temp"));
		assertEquals("1", clear.get("value"));
		assertTrue(texts(list).contains("On Time 00:00"));
	}

	/** The slot sent is two per page plus one for program 2: Weekend 1/2, Weekday 3/4, Sunday 5/6 ... Saturday 17/18. */
	@Test
	public void slotsFollowThePage() throws Exception {
		// Type "7 Day" adds one page per day; drawer entry 51 is Sunday.
		MainActivity activity = unitWith("7 Day");
		drawer(activity, 51);
		assertEquals("Sunday", activity.getActionBar().getTitle());
		clickRow(((ListFragment) screen(activity)).getListView(), 608);
		confirm();
		// Sunday is page 2, so program 1 is slot 5. Set posts the 12:00 written by unitWith
		// unchanged, as "1200".
		assertEquals("5", posted("set_program_time", 1).params.get("value"));
		assertEquals("1200", posted("set_program_time", 1).params.get("value_time"));
		// Saturday (entry 57) is page 8: 2 × 8 + 1 = 17 for program 1, and 18 for program 2, which
		// row 625 posts.
		drawer(activity, 57);
		clickRow(((ListFragment) screen(activity)).getListView(), 625);
		confirm();
		assertEquals("18", posted("set_program_time", 2).params.get("value"));
	}

	/** Logs in to an account holding only a copy of the start's 5/2 unit, its program type set to type. */
	private static MainActivity unitWith(String type) throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// Sunday and Saturday get a program 1 time and temperature, so those pages have values to
		// post.
		Map<String, String> data = cloud.data(10231);
		data.put("Program_Type", type);
		for (String day : new String[] {"Sunday", "Saturday"}) {
			data.put("Programs-" + day + "-Program_One-Program_On_Time", "12:00");
			data.put("Programs-" + day + "-Program_One-Program_Off_Time", "13:00");
			data.put("Programs-" + day + "-Program_One-Program_Temperature", "19.0");
		}
		// The new account holds only unit 555 (Hall), so Home opens on it.
		cloud.addAccount("ann@example.com", "pw123");
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", "Roomstat", data);
		return home("ann@example.com", "pw123");
	}

	private static void pickTime(int hour, int minute) {
		// The latest dialog must be a time picker, or the cast fails.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The spinner of the shown row whose spinner is tagged with id. */
	private static Spinner spinner(ListView list, int id) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View s = list.getChildAt(i).findViewById(R.id.spinner);
			// Only drawn rows are searched; the spinner's tag is an int[] whose first element is
			// the row id.
			if (s != null && ((int[]) s.getTag())[0] == id) {
				return (Spinner) s;
			}
		}
		throw new AssertionError("no spinner " + id);
	}

	/** Waits for the count-th message named message and returns it. */
	private static CloudStandIn.Message posted(String message, int count) throws Exception {
		// The wait ends once enough messages with this name exist, and the loop then returns them
		// in order of arrival.
		waitUntil(() -> count(message) >= count);
		int n = 0;
		for (CloudStandIn.Message m : cloud.messages()) {
			// Because of &&, n grows only on a matching name: for [set_program_time, other,
			// set_program_time] and count 2, the third message is returned.
			if (m.message.equals(message) && ++n == count) {
				return m;
			}
		}
		return null;
	}

	private static int count(String message) {
		int n = 0;
		for (CloudStandIn.Message m : cloud.messages()) {
			n += m.message.equals(message) ? 1 : 0;
		}
		return n;
	}
}
