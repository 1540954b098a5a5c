package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNumberPicker;

import java.io.File;
import java.util.Map;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends CloudRun {

	/**
	 * Job 21: profile Normal, row Weekday: segment 2 moved to 07:00 and 20.0, a segment added
	 * after it (halfway to the next, 08:00), the old 09:00 segment deleted; Save posts the
	 * Weekdays page of profile 1 (value 8) with every segment in order.
	 */
	@Test
	public void editAndSaveWeekdays() throws Exception {
		MainActivity activity = profile(41);
		assertEquals("Normal", activity.getActionBar().getTitle());
		// Row 600 is Weekday and 601 Weekend.
		day(activity, 600);
		assertEquals("Segment 1", title(activity));
		button(activity, R.id.segment_next);
		assertEquals("Segment 2", title(activity));
		hour(activity, 7);
		minute(activity, 0);
		// Index 39 is 0.5 + 39 × 0.5 = 20.0 degrees.
		pickTemp(activity, 39);
		button(activity, R.id.segment_add);
		assertEquals("Segment 3", title(activity));
		// The added segment goes halfway between 07:00 and the next one at 09:00, and takes 20.0
		// too.
		assertEquals("08:00", shown(activity));
		button(activity, R.id.segment_next);
		assertEquals("09:00", shown(activity));
		button(activity, R.id.segment_delete);
		button(activity, R.id.segment_save);
		Map<String, String> p = saved(1);
		assertEquals("10478", p.get("device_id"));
		// Profile 1 adds nothing to the day, so 8 is the Weekday page alone; Weekend is 7.
		assertEquals("8", p.get("value"));
		// Times are sent as four digits without a colon; the first and last segments keep their
		// loaded 00:00/16 and 21:00/18.5.
		assertEquals("0000,0700,0800,2100", p.get("value_time[]"));
		assertEquals("16,20.0,20.0,18.5", p.get("value_temp[]"));
	}

	/**
	 * A time stays between its neighbours, 5 minutes after the previous and 5 before the next;
	 * the first segment's time is fixed; a segment added after the last goes halfway to 23:55,
	 * rounded up to 5 minutes.
	 */
	@Test
	public void segmentTimeLimits() throws Exception {
		MainActivity activity = profile(41);
		day(activity, 600);
		// The first segment's time is locked at 00:00.
		assertFalse(time(activity).isEnabled());
		button(activity, R.id.segment_next);
		button(activity, R.id.segment_next);
		// Segment 3 follows segment 2 at 06:30, so hour 6 is raised to 06:35, five minutes after
		// it.
		hour(activity, 6);
		assertEquals("06:35", shown(activity));
		minute(activity, 50);
		assertEquals("06:50", shown(activity));
		button(activity, R.id.segment_previous);
		hour(activity, 9);
		// Back on segment 2, hour 9 is cut to 06:45, five minutes before segment 3 at 06:50.
		assertEquals("06:45", shown(activity));
		minute(activity, 50);
		// Minute 50 would reach segment 3's 06:50, so the time stays at 06:45.
		assertEquals("06:45", shown(activity));
		button(activity, R.id.segment_next);
		button(activity, R.id.segment_next);
		button(activity, R.id.segment_add);
		// After the last segment at 21:00: (21:00 + 23:55) / 2 = 22:27.5, rounded up to 22:30.
		assertEquals("22:30", shown(activity));
		button(activity, R.id.segment_save);
		assertEquals("0000,0645,0650,2100,2230", saved(1).get("value_time[]"));
	}

	/**
	 * The value is the profile base (profile 2: 10) plus the day (Weekend 7); deleting the first
	 * segment keeps its 00:00 and takes the next temperature, and the last segment stays.
	 */
	@Test
	public void profileBaseAndFirstSegmentDelete() throws Exception {
		MainActivity activity = profile(41);
		day(activity, 601);
		button(activity, R.id.segment_delete);
		// Only one segment is left, so it cannot be deleted.
		assertFalse(activity.findViewById(R.id.segment_delete).isEnabled());
		button(activity, R.id.segment_save);
		Map<String, String> p = saved(1);
		assertEquals("7", p.get("value"));
		assertEquals("0000", p.get("value_time[]"));
		assertEquals("19", p.get("value_temp[]"));

		// Choosing another profile in the drawer replaces the profile screen.
		drawer(activity, 42);
		// The pages went with the screen that held them.
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProfileSegment));
		assertEquals("Holiday", activity.getActionBar().getTitle());
		day(activity, 601);
		button(activity, R.id.segment_save);
		p = saved(2);
		// Profile 2's base 10 plus Weekend 7 gives 17.
		assertEquals("17", p.get("value"));
		assertEquals("10", p.get("value_temp[]"));
	}

	/** Two 1 Day profiles: the second numbers its segments from 1, and Save posts them (value 19). */
	@Test
	public void oneDayProfilesNumberTheirOwnSegments() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Map<String, String> data = cloud.data(10478);
		// Profile_One and Profile_Two keys are cleared so only the 1 Day segments written below
		// remain.
		data.keySet().removeIf(k -> k.startsWith("Profiles-Profile_One-") || k.startsWith("Profiles-Profile_Two-"));
		// Each row holds the profile number, its name, then pairs of time and temperature.
		String[][] profiles = {{"1", "One", "00:00", "16", "06:30", "19", "22:00", "16"}, {"2", "Two", "00:00", "15", "07:00", "19"}};
		for (String[] p : profiles) {
			data.put("Profile_Type-Profile_Type_" + p[0], "1 Day");
			// A row of 8 entries yields segments 1 to 3 (pairs at 2/3, 4/5, 6/7); a row of 6
			// yields segments 1 and 2.
			for (int i = 1; 2 * i < p.length - 1; i++) {
				data.put("Profiles-Profile_" + p[1] + "-Every_Day-Segment" + i + "-Switch_Time", p[2 * i]);
				data.put("Profiles-Profile_" + p[1] + "-Every_Day-Segment" + i + "-Switch_Temperature", p[2 * i + 1]);
			}
		}
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 42);
		clickRow(((ListFragment) screen(activity)).getListView(), 619);
		assertEquals("00:00", shown(activity));
		button(activity, R.id.segment_save);
		Map<String, String> p = saved(1);
		// Profile 2's base 10 plus 9 gives 19, so the 1 Day page counts 9.
		assertEquals("19", p.get("value"));
		assertEquals("0000,0700", p.get("value_time[]"));
		assertEquals("15,19", p.get("value_temp[]"));
	}

	/** Logs in to the start's account (Home shows its profile unit) and opens drawer entry id. */
	private static MainActivity profile(long id) throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, id);
		return activity;
	}

	/** Taps a day row of the profile screen. */
	private static void day(MainActivity activity, long row) {
		ListView list = ((ListFragment) screen(activity)).getListView();
		// Confirms the day rows before tapping, so a change in the rows fails here rather than
		// later.
		assertEquals("[Weekday, Weekend]", texts(list).toString());
		clickRow(list, row);
	}

	private static void button(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the queued main-thread work so the pager shows the page this click moved to before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString();
	}

	/** The page the pager shows. */
	private static View page(MainActivity activity) {
		View pager = activity.findViewById(R.id.viewpager);
		for (Fragment f : screen(activity).getChildFragmentManager().getFragments()) {
			// The pager keeps neighbouring pages alive; only the shown one has its menu visible
			// and its view inside this pager.
			if (f instanceof ProfileSegment && f.isMenuVisible() && f.getView() != null && f.getView().getParent() == pager) {
				return f.getView();
			}
		}
		throw new AssertionError("no page shown");
	}

	private static TimePicker time(MainActivity activity) {
		return (TimePicker) page(activity).findViewById(R.id.timePicker);
	}

	/** The shown time; the minute wheel steps in fives. */
	private static String shown(MainActivity activity) {
		TimePicker t = time(activity);
		// getMinute returns the wheel index, 0 to 11; index 9 gives 45 minutes.
		return String.format("%02d:%02d", t.getHour(), t.getMinute() * 5);
	}

	/** Turns the hour wheel, as a user does. */
	private static void hour(MainActivity activity, int hour) {
		time(activity).setHour(hour);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the minute wheel, which steps in fives. */
	private static void minute(MainActivity activity, int minute) {
		// Minutes not a multiple of five round down: 47 becomes index 9, so 45.
		time(activity).setMinute(minute / 5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the temperature wheel to index (half degrees from 0.5). */
	private static void pickTemp(MainActivity activity, int index) {
		NumberPicker picker = (NumberPicker) page(activity).findViewById(R.id.tempPicker);
		int old = picker.getValue();
		picker.setValue(index);
		((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, index);
	}

	/** Waits for the n-th post and returns its fields; it is set_profile. */
	private static Map<String, String> saved(int n) throws Exception {
		waitUntil(() -> cloud.messages().size() >= n);
		// n counts from 1, and messages are kept in the order they were posted.
		CloudStandIn.Message m = cloud.messages().get(n - 1);
		assertEquals("set_profile", m.message);
		return m.params;
	}
}
