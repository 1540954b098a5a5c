package com.calladex.inspire;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CloudStandIn;

/**
 * Runs the app against the cloud stand-in: the settings point Globals at it before the app is
 * made, and each test starts from an empty stand-in that it fills itself.
 */
public abstract class CloudRun {

	/**
	 * One server serves every test and is started once, when the class is initialised; clearCloud
	 * empties it before each test instead of starting a new one.
	 */
	static final CloudStandIn cloud;

	static {
		try {
			cloud = CloudStandIn.start();
		} catch (Exception e) {
			// A static initialiser cannot throw a checked exception, so a failed start is wrapped;
			// the class then fails to initialise and none of its tests run.
			throw new RuntimeException(e);
		}
	}

	/** Runs before the first app of the class is made, which reads the settings. */
	@BeforeClass
	public static void pointAppAtCloud() {
		// Both addresses are built on the same base URL: the API path has no trailing slash and
		// the portal path has one.
		System.setProperty("inspire.server", cloud.baseUrl() + "/client/api1_3");
		System.setProperty("inspire.portal", cloud.baseUrl() + "/");
	}

	/**
	 * Emptied before each test so data loaded by one test never reaches the next; each test loads
	 * its own.
	 */
	@Before
	public void clearCloud() {
		cloud.clear();
		// A phone always has an ANDROID_ID; Robolectric's starts empty.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c2e9b7d4e31");
	}

	/** Starts MainActivity from the manifest's launcher intent, as the phone does. */
	static MainActivity launch() {
		return launchController().get();
	}

	/** Launches as launch does, keeping the controller that pauses, remakes or ends the activity. */
	static ActivityController<MainActivity> launchController() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calladex.inspire");
		// setup() takes the activity through create, start and resume, so its views can be found
		// as soon as it is returned.
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Types user and password on the login screen and taps Log in. */
	static void logIn(MainActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.login)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
	}

	/** Launches the app, logs in with user and password and waits for Home. */
	static MainActivity home(String user, String password) throws Exception {
		final MainActivity activity = launch();
		logIn(activity, user, password);
		// The log-in answer arrives in the background, and Home appears only after it reaches the
		// main looper, so this has to wait.
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		return activity;
	}

	/** Clicks the row with the given id in a list (the drawer, or a list screen's ListView). */
	static void clickRow(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				// The row view is built fresh only for the click; the listener receives the id
				// passed here.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
				// Runs the queued fragment transactions, so the new screen is in place when
				// clickRow returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** Opens the drawer entry with the given id, as a user's tap on it does. */
	static void drawer(MainActivity activity, long id) {
		clickRow((ListView) activity.findViewById(R.id.list_slidermenu), id);
	}

	/** Lets the app's background requests finish and their results reach the screen. */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		// Gives up after 30 s. Each round runs the main looper's queued work and then checks; the
		// 20 ms sleep lets background threads post their results.
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The texts shown on the screen, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Only shown TextViews with text count, which includes buttons, switches and edit boxes.
		// The order is depth first, a parent before its children.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
