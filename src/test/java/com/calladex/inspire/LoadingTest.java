package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends CloudRun {

	/** Job 6: after log in the units, the selected unit's data and the phones load, then Home shows that unit. */
	@Test
	public void loadsSelectedUnitAndPhones() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// A saved selection picks which unit Home opens, here Living Room rather than the
		// account's first unit.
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
		// A new account has no units, which gives code 27.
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
		// Retry is pressed only after answering is switched back on, so this load succeeds.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Hall", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}

	/** Job 6: indented replies (text between the elements) still give every unit, and a name with "&" whole. */
	@Test
	public void indentedRepliesKeepEveryUnit() throws Exception {
		Globals globs = annWithHall();
		cloud.addUnit("ann@example.com", 556, "Hall & Stairs", "Ground", "Roomstat", cloud.data(10231));
		globs.setSelectedDevice(556L);
		cloud.indent(true);
		final MainActivity activity = launch();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals(2, globs.countDevices());
		assertEquals("Hall & Stairs", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}

	/** Job 6: no answer for the unit's data keeps loading on, not Home; the retry that is answered shows Home. */
	@Test
	public void unitDataRetriedBeforeHome() throws Exception {
		retriedBeforeHome("get_device_information");
	}

	/** Job 6: the same for the phones, whose retry brings the phone list. */
	@Test
	public void phonesRetriedBeforeHome() throws Exception {
		retriedBeforeHome("get_phones");
	}

	/** Job 6: leaving the app briefly while a retry waits does not lose it; loading goes on to Home. */
	@Test
	public void retryOutlastsPause() throws Exception {
		annWithHall();
		cloud.drop("get_devices");
		final ActivityController<MainActivity> run = launchController();
		// Lets the dropped get_devices request fail and its retry be scheduled before the pause.
		settle();
		run.pause();
		cloud.drop(null);
		run.resume();
		advanceUntil(() -> screen(run.get()) instanceof HomeFragment);
	}

	/** Job 6: an answer (here a bad key) that comes after the user has left the app is dropped without a crash. */
	@Test
	public void answerAfterLeavingIsDropped() throws Exception {
		((Globals) RuntimeEnvironment.getApplication()).setKey("0123456789abcdef");
		synchronized (cloud) {
			launchController().pause().stop().destroy();
		}
		settle();
	}

	/** Job 6: the phones' fifth failed request, ending after the user has left, shows no dialog and does not crash. */
	@Test
	public void phoneFailureAfterLeavingIsDropped() throws Exception {
		annWithHall();
		cloud.drop("get_phones");
		ActivityController<MainActivity> run;
		synchronized (cloud) {
			run = launchController();
		}
		settle();
		settle();
		settle();
		// These rounds use up the earlier failed phone requests, each of which waits a second
		// before retrying.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle();
		}
		synchronized (cloud) {
			// The fifth request's wait passes under the lock, so its failure ends only after
			// destroy.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			run.pause().stop().destroy();
		}
		settle();
	}

	/** Starts with ann's saved key; her unit 555, Hall, and her phone; the unit's data or the phones go unanswered first. */
	private static void retriedBeforeHome(String action) throws Exception {
		Globals globs = annWithHall();
		cloud.addPhone("ann@example.com", "Ann's phone", "b2c4", "1");
		cloud.drop(action);
		final ActivityController<MainActivity> run = launchController();
		// The same loading fragment must still be showing after the dropped request, not a new one
		// or Home.
		Fragment loading = screen(run.get());
		settle();
		settle();
		settle();
		assertSame(loading, screen(run.get()));
		cloud.drop(null);
		advanceUntil(() -> screen(run.get()) instanceof HomeFragment);
		assertEquals("Hall", ((TextView) run.get().findViewById(R.id.deviceName)).getText().toString());
		assertEquals("Ann's phone", globs.getPhoneData().get("device1-phone_name"));
	}

	/** The start data, and ann's account with unit 555, Hall, whose key is saved as after a log-in. */
	private static Globals annWithHall() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		globs.setKey(cloud.addAccount("ann@example.com", "pw123"));
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		return globs;
	}

	/** Waits for the background requests started so far (run one by one), then shows their results. */
	private static void settle() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this one runs only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitUntil(done::get);
		// Delivers the finished tasks' results, which run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock run (retries wait a second) until done. */
	private static void advanceUntil(Callable<Boolean> done) throws Exception {
		// Allows at most 300 rounds of 100 ms, 30 s of clock. The 20 ms sleep gives background
		// threads real time to answer.
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	private static String title() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty title means no dialog has shown yet.
		return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
	}
}
