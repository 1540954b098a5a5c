package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends CloudRun {

	/** Job 6: after log in the units, the selected unit's data and the phones load, then Home shows that unit. */
	@Test
	public void loadsSelectedUnitAndPhones() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		globs.setSelectedDevice(10231L);
		MainActivity activity = home("jo@example.com", "heating1");
		assertEquals(2, globs.countDevices());
		assertEquals("Living Room", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
		assertEquals("Program 1", globs.getDeviceData().get("Current_Function"));
		assertEquals("Jo's phone", globs.getPhoneData().get("device1-phone_name"));
	}

	/** Job 6: a saved key the service no longer knows (code 26) leads to login; an account with no units (code 27) to Add Device. */
	@Test
	public void badKeyAndNoUnits() throws Exception {
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		globs.setKey("0123456789abcdef");
		final MainActivity first = launch();
		waitUntil(() -> screen(first) instanceof LoginFragment);
		assertEquals("An error has occured", ShadowToast.getTextOfLatestToast());
		globs.setKey(cloud.addAccount("new@example.com", "pw123"));
		final MainActivity second = launch();
		waitUntil(() -> screen(second) instanceof AddDeviceFragment);
	}

	/** Job 6: when the service does not answer, the retry dialog shows after the retries; Retry loads again. */
	@Test
	public void noAnswerShowsRetry() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		globs.setKey(cloud.addAccount("ann@example.com", "pw123"));
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		cloud.answer(false);
		final MainActivity activity = launch();
		// The start's Play services dialog shows first; the retries are a second apart.
		for (int i = 0; i < 300 && !"No Internet Connection".equals(title()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals("No Internet Connection", title());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(screen(activity) instanceof LoadingFragment);
		cloud.answer(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Hall", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}

	private static String title() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
	}
}
