/*
 * Tests the scheduled start screen (drawer entry 22) of the start unit 10231. The checks cover
 * picking a time and temperature, keeping them when the rows are redrawn and the picker is
 * reopened, and showing a kept temperature under a decimal-comma locale. They also cover the Set
 * and Clear posts and their dialogs.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduledStartTest extends SettingsRun {

	/** Job 19: the time picked and the temperature chosen are kept, and Set posts them; the picker reopens at the time kept. */
	@Test
	public void setScheduledStart() throws Exception {
		ownUnit(startUnit(10231));
		MainActivity activity = open(22);
		ListView list = list(activity);
		// Row 702 opens a time picker; 07:30 is set and accepted.
		clickRow(list, 702);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(list, 704, "21.5°");
		// Drawn again, the row still shows the temperature picked.
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		assertEquals("21.5°", ((Spinner) row(list, 704).findViewById(R.id.spinner)).getSelectedItem());
		clickRow(list, 708);
		yes();
		// The time is sent as "0730" and the temperature as "21.5", without the degree sign.
		assertEquals("0730 21.5", fields(sent("set_scheduled_start"), "value_time", "value_temp"));

		clickRow(list, 702);
		ShadowTimePickerDialog again = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
		// The picker reopens at the kept 7:30 rather than a default time.
		assertEquals(Arrays.asList(7, 30), Arrays.asList(again.getHourOfDay(), again.getMinute()));
	}

	/** Job 19: on a phone whose locale writes decimal commas the temperature kept is shown. */
	@Test
	public void keptTemperatureUnderDecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// German formats 21.5 as "21,5", yet the stored "21.5" must still select "21.5°". The
		// finally block restores the default locale so later tests run unchanged.
		Locale.setDefault(Locale.GERMANY);
		try {
			Map<String, String> data = startUnit(10231);
			data.put("Scheduled_Start-Scheduled_Start_Temperature", "21.5");
			ownUnit(data);
			ListView list = list(open(22));
			assertEquals("21.5°", ((Spinner) row(list, 704).findViewById(R.id.spinner)).getSelectedItem());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Job 19: Set with no time shows scheduled_invalid; Clear posts cancel_scheduled_start. */
	@Test
	public void invalidAndClear() throws Exception {
		ownUnit(startUnit(10231));
		MainActivity activity = open(22);
		clickRow(list(activity), 708);
		// Set with no time picked shows this alert instead of posting.
		assertEquals(activity.getString(R.string.scheduled_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickRow(list(activity), 707);
		yes();
		// Clear is confirmed, then the cancel post names unit 555.
		assertEquals("555", sent("cancel_scheduled_start").unit);
	}

	private static void yes() {
		// Presses the positive button of the newest alert; unlike ProgramTest's confirm, it does
		// not idle the looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
