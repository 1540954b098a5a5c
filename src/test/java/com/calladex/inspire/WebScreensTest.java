/*
 * Checks the web-backed screens by the address each WebView was last asked to load, read through
 * Robolectric's WebView shadow, since no page is rendered. Tests load the start data, log in with
 * home (or launch and logIn), move by drawer ids and clickRow, and drive dialogs through
 * ShadowAlertDialog, idling the main looper after clicks so posted work runs. Graph tests set the
 * landscape or portrait qualifier before the activity is made, and the private touch helper sends
 * a bare ACTION_DOWN. All tests share the private list, loaded and touch helpers.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 29: Help, Messages and Graphs. Robolectric's WebView loads nothing: the result is the address each screen loads. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends CloudRun {

	/**
	 * Prefix of every help address; tests append the page name, ".php?os=android&unitid=" and the
	 * unit id.
	 */
	static final String HELP = "https://www.heatingapp.example/apphelp/";

	/** Job 29: each screen's help row loads the help page named for that screen with the selected unit. */
	@Test
	public void helpRowsLoadTheirPages() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity start = launch();
		// Before logging in, the register link leads to row 905, whose page carries unitid=0.
		start.findViewById(R.id.loginRegister).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(list(start), 905);
		assertEquals(HELP + "privacy.php?os=android&unitid=0", loaded(start, R.id.helpView));

		// After this login the addresses carry unitid=10478, the unit shown first.
		final MainActivity activity = home("jo@example.com", "heating1");
		// Parallel arrays: drawer entry rows[i], then its row 10001, loads help page pages[i],
		// e.g. entry 27 gives advanced2.
		long[] rows = {24, 23, 27, 11, 49};
		String[] pages = {"user", "advanced", "advanced2", "phoneManager", "ProfileManager"};
		for (int i = 0; i < rows.length; i++) {
			drawer(activity, rows[i]);
			clickRow(list(activity), 10001);
			assertEquals(HELP + pages[i] + ".php?os=android&unitid=10478", loaded(activity, R.id.helpView));
		}

		// The Living Room (not a round thermostat, one fence): Setup -> Diagnostics, and Setup ->
		// Geo setup -> the fence -> its help button.
		drawer(activity, 31);
		// Picking row 10231 in entry 31's list returns to Home with that unit, so later addresses
		// carry unitid=10231.
		clickRow(list(activity), 10231);
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		drawer(activity, 23);
		clickRow(list(activity), 121);
		clickRow(list(activity), 10001);
		assertEquals(HELP + "diagnostics.php?os=android&unitid=10231", loaded(activity, R.id.helpView));
		drawer(activity, 23);
		clickRow(list(activity), 110);
		ListView fences = list(activity);
		// The fence row's view is built from the adapter at position 2 and its text clicked
		// directly, not through row scrolling.
		fences.getAdapter().getView(2, null, fences).findViewById(R.id.textView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The help button sits on the fence screen opened by the click above.
		activity.findViewById(R.id.help_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HELP + "geoFence.php?os=android&unitid=10231", loaded(activity, R.id.helpView));
	}

	/** Job 29: a help page made again by the system (rotation) loads the same page. */
	@Test
	public void helpPageKeptWhenRemade() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		ActivityController<MainActivity> controller = launchController();
		logIn(controller.get(), "jo@example.com", "heating1");
		waitUntil(() -> screen(controller.get()) instanceof HomeFragment);
		drawer(controller.get(), 24);
		clickRow(list(controller.get()), 10001);
		// recreate destroys and rebuilds the activity as a rotation would, so controller.get() is
		// read afresh afterwards for the new instance.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HELP + "user.php?os=android&unitid=10478", loaded(controller.get(), R.id.helpView));
	}

	/** Job 29: Messages (Home's new-message prompt and the drawer) loads messages.php for the unit with the key; a page's confirm() asks and answers. */
	@Test
	public void messagesLoadForUnitAndConfirmDelete() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// Setting New_Messages to 1 before login makes Home show the new-message prompt checked
		// below.
		cloud.data(10478).put("New_Messages", "1");
		MainActivity activity = home("jo@example.com", "heating1");
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// Built after logging in, with the key Globals then holds; both entry paths must load
		// exactly this address.
		String page = globs.getServer() + "/messages.php?os=android&unitid=10478&apikey=android&key=" + globs.getKey();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.new_message_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof MessageFragment);
		assertEquals(page, loaded(activity, R.id.helpView));

		// Leaving for entry 21 first means entry 26 builds the Messages screen anew through the
		// drawer.
		drawer(activity, 21);
		drawer(activity, 26);
		assertTrue(screen(activity) instanceof MessageFragment);
		assertEquals(page, loaded(activity, R.id.helpView));

		// A link in the page opens in the same view.
		WebView web = (WebView) activity.findViewById(R.id.helpView);
		String link = globs.getServer() + "/messages.php?os=android&unitid=10478&message=12";
		// false leaves the link to this WebView, and the last loaded address becomes the link
		// itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());

		// confirm(): the Delete Message dialog hands back OK (confirm), then Cancel (cancel).
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			// A one-element array lets the lambda record the result handed back when the JsResult
			// completes.
			final boolean[] confirmed = {false};
			JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
			// onJsConfirm returning true means the page's confirm() is answered by the app's own
			// dialog.
			assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, link, "Delete this message?", result));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Delete Message", shadowOf(ask).getTitle().toString());
			assertEquals("Delete this message?", shadowOf(ask).getMessage().toString());
			ask.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// OK must hand back true without cancelling; Cancel must cancel and leave confirmed at
			// false. Each pass uses a fresh JsResult.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, confirmed[0]);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, shadowOf(result).wasCancelled());
		}
	}

	/** Job 29: Graphs in landscape loads graph4.php with the unit's series; the length and series dialogs and help change the address. */
	@Test
	public void graphsFollowLengthSeriesAndHelp() throws Exception {
		// Set before home so the activity is created in landscape; portrait shows rotate.php
		// instead of a graph.
		RuntimeEnvironment.setQualifiers("+land");
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 25);
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		String graph = globs.getServer() + "/graph4.php?graph_display=";
		String end = "&apikey=android&key=" + globs.getKey() + "&device_id=10478";
		// Default address: graph_display=7 with Thermostat, SetPoint, Function and CallforHeat.
		assertEquals(graph + "7&Thermostat=1&SetPoint=1&Function=1&CallforHeat=1" + end, loaded(activity, R.id.graphView));

		touch(activity.findViewById(R.id.graph_oneday));
		// Item 2 of the length dialog turns graph_display from 7 to 1, series unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(graph + "1&Thermostat=1&SetPoint=1&Function=1&CallforHeat=1" + end, loaded(activity, R.id.graphView));

		touch(activity.findViewById(R.id.graph_twoday));
		AlertDialog series = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking item 0 then OK drops Thermostat=1 and keeps the other three series in order.
		shadowOf(series).clickOnItem(0);
		series.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(graph + "1&SetPoint=1&Function=1&CallforHeat=1" + end, loaded(activity, R.id.graphView));

		touch(activity.findViewById(R.id.graph_help));
		// Help loads into the same graphView, replacing the graph.
		assertEquals(globs.getServer() + "/graph_help.php?os=android&device_id=10478", loaded(activity, R.id.graphView));
	}

	/** Graphs: a 2-channel sensor system switches Heating / Hot Water; in portrait rotate.php shows and the buttons are off. */
	@Test
	public void graphsHeatingHotWaterAndPortrait() throws Exception {
		MainActivity activity = sensorSystemGraphs();
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		String graph = globs.getServer() + "/graph4.php?graph_display=7";
		String series = "&Heating=1&Thermostat=1&SetPoint=1&Function=1&CallforHeat=1&FollowTemperature=1&apikey=android&key=" + globs.getKey() + "&device_id=10478";
		assertEquals(graph + series, loaded(activity, R.id.graphView));

		touch(activity.findViewById(R.id.graph_threeday));
		// On this unit graph_threeday offers Heating / Hot Water; item 1 leaves only HotWater,
		// Function and CallforHeat, and hides graph_twoday.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(graph + "&HotWater=1&Function=1&CallforHeat=1&apikey=android&key=" + globs.getKey() + "&device_id=10478", loaded(activity, R.id.graphView));
		assertEquals(View.GONE, activity.findViewById(R.id.graph_twoday).getVisibility());

		touch(activity.findViewById(R.id.graph_threeday));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 switches back to the heating series and shows graph_twoday again.
		assertEquals(graph + "&Heating=1" + series, loaded(activity, R.id.graphView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.graph_twoday).getVisibility());

		RuntimeEnvironment.setQualifiers("+port");
		// A new activity under portrait reaches Home straight away, as Globals still holds the key
		// from the earlier login.
		final MainActivity upright = launch();
		waitUntil(() -> screen(upright) instanceof HomeFragment);
		drawer(upright, 25);
		assertEquals(globs.getServer() + "/rotate.php", loaded(upright, R.id.graphView));
		for (int id : new int[] {R.id.graph_oneday, R.id.graph_twoday, R.id.graph_threeday, R.id.graph_help}) {
			// Every graph button is disabled while rotate.php is shown.
			assertFalse(upright.findViewById(id).isEnabled());
		}
	}

	/** Job 29: a page's confirm() dismissed with the back key answers cancel, so the page goes on. */
	@Test
	public void messageConfirmDismissedCancels() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 26);
		WebView web = (WebView) activity.findViewById(R.id.helpView);
		// The receiver does nothing; only wasCancelled is checked.
		JsResult result = new JsResult(r -> { });
		shadowOf(web).getWebChromeClient().onJsConfirm(web, shadowOf(web).getLastLoadedUrl(), "Delete this message?", result);
		// cancel() dismisses the dialog as the back key does, without pressing either button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	/** Job 29: a 2-channel sensor system without sensors offers its five heating series; Hot Water asks only for its own, whatever the length. */
	@Test
	public void graphsHeatingSeriesAndHotWaterLength() throws Exception {
		MainActivity activity = sensorSystemGraphs();
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		String graph = globs.getServer() + "/graph4.php?graph_display=";
		String end = "&apikey=android&key=" + globs.getKey() + "&device_id=10478";

		touch(activity.findViewById(R.id.graph_twoday));
		AlertDialog series = ShadowAlertDialog.getLatestAlertDialog();
		// Five series are offered; OK without changes gives Heating, FollowTemperature, SetPoint,
		// Function, CallforHeat in that order.
		assertEquals(5, series.getListView().getAdapter().getCount());
		series.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(graph + "7&Heating=1&FollowTemperature=1&SetPoint=1&Function=1&CallforHeat=1" + end, loaded(activity, R.id.graphView));

		touch(activity.findViewById(R.id.graph_threeday));
		// Hot Water is picked before the length, so the later length change must keep only the Hot
		// Water series.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		touch(activity.findViewById(R.id.graph_oneday));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(graph + "1&HotWater=1&Function=1&CallforHeat=1" + end, loaded(activity, R.id.graphView));
	}

	/** Graphs, in landscape, of unit 10478 made a 2-channel sensor system without sensors, hot water off. */
	private static MainActivity sensorSystemGraphs() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// Unit 10478 is changed before home logs in, so the app reads these values when the
		// account loads.
		cloud.data(10478).put("Unit_Model", "WiFiSensorSystem-2ch");
		cloud.data(10478).put("Unit_Type", "Wireless");
		cloud.data(10478).put("Boiler-Boiler_Type", "System");
		cloud.data(10478).put("Current_Function_hw", "Off");
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 25);
		return activity;
	}

	/**
	 * Same cast as SettingsRun.list; this class extends CloudRun directly and so lacks it.
	 */
	private static ListView list(MainActivity activity) {
		return ((ListFragment) screen(activity)).getListView();
	}

	private static String loaded(MainActivity activity, int id) {
		// The last address handed to loadUrl on the WebView with that id.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	/** The graph buttons answer touches, not clicks. */
	private static void touch(View button) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now; only ACTION_DOWN is sent, and the idle lets the dialog
		// or load the button posts run.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

