/*
 * Exercises geofencing end to end: the Geo setup list under Setup, the five-page fence editor,
 * registration of fences with the location API, and reporting of transitions. Each test builds
 * unit 10555, Hall, with hall, which copies the Living Room data and adds fences to it. Changes
 * are checked through posted, the last message of a given name that cloud recorded; because posts
 * run in the background, posted is usually called inside waitUntil. Transitions come in through
 * deliver, which fires the PendingIntent the app registered and then runs GeofenceIntentService by
 * hand.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class GeofencesTest extends CloudRun {

	/** Job 23: the fences are listed; on/off, delete, same and set home location and copy are posted. */
	@Test
	public void geoSetupListsFencesAndPostsChanges() throws Exception {
		// Fence 302, School, is added as inactive ("No"), so its switch starts off, while fence
		// 301 from the copied data starts on.
		hall("302", "School", "No");
		MainActivity activity = home("jo@example.com", "heating1");
		ListView list = geoSetup(activity);
		// texts walks the views depth first, so help, header, fence names and action rows come
		// back as one ordered list.
		assertEquals(Arrays.asList("Help", "Geofencing", "Work", "School", "Same Home Location", "Set Home Location", "Copy to Other Units"), texts(list));
		assertTrue(((Switch) row(list, 301).findViewById(R.id.switch1)).isChecked());
		assertFalse(((Switch) row(list, 302).findViewById(R.id.switch1)).isChecked());
		// Switching 302 on from No is expected to post value 2; in the next test, switching the
		// already active 303 posts 1.
		row(list, 302).findViewById(R.id.switch1).performClick();
		// Row 1005's switch is expected to post same_home_location with value 1.
		row(list, 1005).findViewById(R.id.switchList).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// Set Home Location (1006) is given the fine location permission and a last known GPS fix
		// before the tap; the fix's latitude and longitude are expected back as value and value2
		// of set_home_location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.2053);
		here.setLongitude(0.1218);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		clickRow(list, 1006);
		// One wait covers all three posts, in whichever order cloud records them.
		waitUntil(() -> posted("set_home_location") != null && posted("same_home_location") != null && posted("set_single_geo_active") != null);
		assertEquals("302", posted("set_single_geo_active").params.get("value_id"));
		assertEquals("2", posted("set_single_geo_active").params.get("value"));
		assertEquals("1", posted("same_home_location").params.get("value"));
		assertEquals("52.2053", posted("set_home_location").params.get("value"));
		assertEquals("0.1218", posted("set_home_location").params.get("value2"));
		// The unit field carries the loaded unit, Hall.
		assertEquals("10555", posted("set_home_location").unit);

		row(list, 301).findViewById(R.id.delete).performClick();
		waitUntil(() -> posted("delete_geofence") != null);
		assertEquals("301", posted("delete_geofence").params.get("value_id"));
		// The list view is looked up again after the delete before its texts are read.
		list = ((ListFragment) screen(activity)).getListView();
		assertEquals(Arrays.asList("Help", "Geofencing", "School", "Same Home Location", "Set Home Location", "Copy to Other Units"), texts(list));

		// Row 1007 opens a check-box list of the account's other units; ticking 10478 and pressing
		// the list button posts copy_geofences with 10478 as value_id.
		clickRow(list, 1007);
		ListView units = ((ListFragment) screen(activity)).getListView();
		assertEquals(Arrays.asList("Living Room", "Bedroom"), texts(units));
		row(units, 10478).findViewById(R.id.checkBox1).performClick();
		screen(activity).getView().findViewById(R.id.listButton).performClick();
		waitUntil(() -> posted("copy_geofences") != null);
		assertEquals("10478", posted("copy_geofences").params.get("value_id"));
		assertEquals("10555", posted("copy_geofences").unit);
	}

	/** Job 23: after a delete the rows below move up and still switch and edit their own fence. */
	@Test
	public void fencesAreRenumberedAfterADelete() throws Exception {
		hall("302", "School", "Yes", "303", "Gym", "Yes");
		MainActivity activity = home("jo@example.com", "heating1");
		// Deleting the middle fence is checked after a plain looper idle, with no wait for the
		// cloud.
		row(geoSetup(activity), 302).findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((ListFragment) screen(activity)).getListView();
		// Entries 2 and 3 of texts are the fence names, after Help and Geofencing.
		assertEquals(Arrays.asList("Work", "Gym"), texts(list).subList(2, 4));
		row(list, 303).findViewById(R.id.switch1).performClick();
		waitUntil(() -> posted("set_single_geo_active") != null);
		assertEquals("303", posted("set_single_geo_active").params.get("value_id"));
		assertEquals("1", posted("set_single_geo_active").params.get("value"));
		// Tapping a fence name opens the editor on that fence; Gym in the name field shows that
		// 303 kept its own data after moving up.
		row(list, 303).findViewById(R.id.textView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gym", ((EditText) page(activity).findViewById(R.id.theName)).getText().toString());
	}

	/** Job 24: a fence edited across the five pages is posted with set_geofence, fetched again and listed. */
	@Test
	public void editorSavesFence() throws Exception {
		// With no arguments, hall leaves Hall with fence 1, Work (301), only.
		hall();
		MainActivity activity = home("jo@example.com", "heating1");
		row(geoSetup(activity), 301).findViewById(R.id.textView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) page(activity).findViewById(R.id.theName)).setText("Office");
		next(activity);
		TimePicker start = (TimePicker) page(activity).findViewById(R.id.timePickerStart);
		start.setHour(8);
		start.setMinute(15);
		TimePicker stop = (TimePicker) page(activity).findViewById(R.id.timePickerStop);
		stop.setHour(17);
		stop.setMinute(45);
		next(activity);
		scroll(page(activity), R.id.distance, 3);
		next(activity);
		scroll(page(activity), R.id.functionPicker, 1);
		scroll(page(activity), R.id.tempPicker, 1);
		next(activity);
		scroll(page(activity), R.id.functionPicker, 2);
		scroll(page(activity), R.id.tempPicker, 1);
		activity.findViewById(R.id.segment_save).performClick();
		waitUntil(() -> posted("set_geofence") != null);
		Map<String, String> p = posted("set_geofence").params;
		// The times 08:15 and 17:45 are sent as 0815 and 1745 and the name as value3; the picker
		// values depend on where each picker started in Work's data plus the steps scrolled.
		assertEquals(Arrays.asList("301", "0815", "1745", "2", "16.5", "4", "20.5", "Office", "5"), Arrays.asList(p.get("value_id"), p.get("value_time"), p.get("value_time2"),
				p.get("value"), p.get("value_temp"), p.get("value2"), p.get("value_temp2"), p.get("value3"), p.get("value4")));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// Waits until the fetch after the save has refreshed the geo data in Globals, where fence
		// 1's name now reads Office; by then the screen is back on the setup list.
		waitUntil(() -> "Office".equals(globs.getGeoData().get("geofence1-name")));
		assertTrue(screen(activity) instanceof GeoFencesSetupFragment);
		assertEquals("Office", texts(((ListFragment) screen(activity)).getListView()).get(2));
	}

	/** Job 24: Back from the editor's help shows the editor again with its five pages. */
	@Test
	public void editorAfterHelp() throws Exception {
		hall();
		MainActivity activity = home("jo@example.com", "heating1");
		row(geoSetup(activity), 301).findViewById(R.id.textView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Help replaces the editor; Back must bring back the pager with all five pages and the
		// shown page still holding Work.
		activity.findViewById(R.id.help_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertTrue(page(activity).isShown());
		assertEquals("Work", ((EditText) page(activity).findViewById(R.id.theName)).getText().toString());
	}

	/** Job 25: a resume fetches the fences and registers them; a dwell is reported as entering. */
	@Test
	public void fencesAreRegisteredAndTransitionsReported() throws Exception {
		hall();
		MainActivity activity = resumed();
		// Only fence 301 is registered, with a radius of 3200 metres and Work's coordinates.
		assertEquals(1, activity.mGeofences.size());
		Geofence fence = activity.mGeofences.get(0);
		assertEquals("301", fence.getRequestId());
		assertEquals(3200f, fence.getRadius(), 0);
		assertEquals(51.5007, fence.getLatitude(), 1e-9);
		assertEquals(-0.1246, fence.getLongitude(), 1e-9);
		// The registration's PendingIntent starts GeofenceIntentService, the same intent deliver
		// fires later.
		assertEquals(GeofenceIntentService.class.getName(), shadowOf(registration()).getSavedIntent().getComponent().getClassName());
		// The fetch was more than 30 s ago.
		((Globals) RuntimeEnvironment.getApplication()).setGeoCreationTime(System.currentTimeMillis() - 31000);
		// A dwell more than 30 s after the fetch is reported as send_enter_geofence, with the
		// ANDROID_ID set in clearCloud sent as phone_id.
		deliver(Geofence.GEOFENCE_TRANSITION_DWELL, "301");
		waitUntil(() -> posted("send_enter_geofence") != null);
		CloudStandIn.Message m = posted("send_enter_geofence");
		assertEquals("10555", m.unit);
		assertEquals("5a1f0c2e9b7d4e31", m.params.get("phone_id"));
		assertEquals("301", m.params.get("value_id"));
	}

	/** Job 25: a unit's fences are registered once it is loaded, at log-in and on Switch Unit. */
	@Test
	public void loadedUnitsFencesAreRegistered() throws Exception {
		hall();
		MainActivity activity = home("jo@example.com", "heating1");
		// Registration after log-in runs in the background, hence the wait; switching to 10478 is
		// expected to leave no fences registered.
		waitUntil(() -> activity.mGeofences.size() == 1);
		assertEquals("301", activity.mGeofences.get(0).getRequestId());
		drawer(activity, 31);
		clickRow(((ListFragment) screen(activity)).getListView(), 10478);
		waitUntil(() -> activity.mGeofences.isEmpty());
	}

	/** Job 25: nothing is reported within 30 s of the fetch, nor on entering; an exit is reported. */
	@Test
	public void reportsWaitThirtySecondsAndSkipEnter() throws Exception {
		hall();
		resumed();
		// This dwell comes right after the fetch and must post nothing; after the fetch time is
		// moved back 31 s, the enter must post nothing too, and only the exit is reported.
		deliver(Geofence.GEOFENCE_TRANSITION_DWELL, "301");
		((Globals) RuntimeEnvironment.getApplication()).setGeoCreationTime(System.currentTimeMillis() - 31000);
		deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "301");
		deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "301");
		waitUntil(() -> posted("send_exit_geofence") != null);
		assertEquals("301", posted("send_exit_geofence").params.get("value_id"));
		assertNull(posted("send_enter_geofence"));
	}

	/** Job 25: fences without a home location are not registered; the empty list only removes. */
	@Test
	public void fencesWithoutHomeLocationAreSkipped() throws Exception {
		// With Hall's home location removed, the fences are still fetched (School is there) but
		// none are registered, yet registration() still finds a PendingIntent.
		hall("302", "School", "Yes").remove("Geofences-home_location");
		MainActivity activity = resumed();
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		assertEquals("School", globs.getGeoData().get("geofence2-name"));
		assertTrue(activity.mGeofences.isEmpty());
		assertNotNull(registration());
	}

	/** Hall (10555, listed last, so Home shows it): the Living Room's data with fence 1 "Work" and the fences given as id, name, active. */
	private static Map<String, String> hall(String... fences) throws Exception {
		// Reloading the start data gives each test the same two units before Hall is added.
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addUnit("jo@example.com", 10555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		Map<String, String> data = cloud.data(10555);
		// Each fence takes three arguments, and the triple at index i becomes geofence i/3+2; for
		// example, hall("302", "School", "No") writes the Geofences-geofence2- fields.
		for (int i = 0; i < fences.length; i += 3) {
			String n = "Geofences-geofence" + (i / 3 + 2) + "-";
			// The seven time, distance and action fields are copied from fence 1, so an added
			// fence differs from Work only in id, name and active.
			for (String field : new String[] {"start_time", "stop_time", "distance", "enter_fence_action", "enter_fence_temperature", "exit_fence_action", "exit_fence_temperature"}) {
				data.put(n + field, data.get("Geofences-geofence1-" + field));
			}
			data.put(n + "id", fences[i]);
			data.put(n + "name", fences[i + 1]);
			data.put(n + "active", fences[i + 2]);
		}
		return data;
	}

	/** Logs in, then leaves the app and comes back to it: the resume fetches the fences. */
	private static MainActivity resumed() throws Exception {
		ActivityController<MainActivity> controller = launchController();
		MainActivity activity = controller.get();
		logIn(activity, "jo@example.com", "heating1");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// Pause and resume on the same controller run the app's resume path again, which fetches
		// the fences; the wait then watches for geofence1-name in Globals.
		controller.pause().resume();
		waitUntil(() -> globs.getGeoData().containsKey("geofence1-name"));
		return activity;
	}

	/** Setup -> Geo setup; returns the list. */
	private static ListView geoSetup(MainActivity activity) {
		drawer(activity, 23);
		// Row 110 of the Setup list opens Geo setup.
		clickRow(((ListFragment) screen(activity)).getListView(), 110);
		return ((ListFragment) screen(activity)).getListView();
	}

	/** The shown row of the list item with that id. */
	private static View row(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				// getChildAt counts only the views on screen, so the adapter index is shifted by
				// the first visible position; a row out of view gives null.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** The editor page on show. */
	private static View page(MainActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// instantiateItem is used to reach the fragment at the current position, and its view is
		// the page that gets read and filled.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static void next(MainActivity activity) {
		activity.findViewById(R.id.segment_next).performClick();
		// Idling lets the page change settle before the next page is looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls a picker on the page forward by steps, one step at a time; the screen draws the wheel turning. */
	private static void scroll(View page, int id, int steps) {
		NumberPicker picker = (NumberPicker) page.findViewById(id);
		View screen = picker.getRootView();
		// A canvas backed by a bitmap the size of the root view gives each draw somewhere to
		// render.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < steps; i++) {
			// The scroll-forward action with View.NO_ID is aimed at the picker itself and moves it
			// one value; 500 ms of looper time lets the scroll run before the redraw.
			picker.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			screen.draw(canvas);
		}
	}

	/** The PendingIntent that GeofenceStore handed to the location API, or null. */
	private static PendingIntent registration() {
		Application app = RuntimeEnvironment.getApplication();
		// FLAG_NO_CREATE returns the existing PendingIntent for this service intent and request
		// code 0, or null when none exists, so a non-null result shows that registration happened.
		return PendingIntent.getService(app, 0, new Intent(app, GeofenceIntentService.class), PendingIntent.FLAG_NO_CREATE);
	}

	/** Play services' part: fires the registered PendingIntent with a transition of the fence, and the service runs. */
	private static void deliver(int transition, String fenceId) throws Exception {
		// The fence goes through a Parcel because the geofence_list extra holds each fence as
		// marshalled bytes.
		Geofence fence = new Geofence.Builder().setRequestId(fenceId).setCircularRegion(51.5007, -0.1246, 3200)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
		Parcel parcel = Parcel.obtain();
		((Parcelable) fence).writeToParcel(parcel, 0);
		ArrayList<byte[]> fences = new ArrayList<byte[]>();
		fences.add(parcel.marshall());
		// The Parcel can be recycled here because marshall has already copied its bytes out into
		// the array.
		parcel.recycle();
		Application app = RuntimeEnvironment.getApplication();
		// Sent with the extra keys that GeofencingEvent reads, so the service parses the intent as
		// a real transition.
		registration().send(app, 0, new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
				.putExtra("com.google.android.location.intent.extra.geofence_list", fences));
		// Robolectric records the service start rather than running it; the recorded intent is
		// taken and handled here on the test thread.
		Robolectric.buildIntentService(GeofenceIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	/** The last message of that name the stand-in recorded, or null. */
	private static CloudStandIn.Message posted(String message) {
		CloudStandIn.Message found = null;
		for (CloudStandIn.Message m : cloud.messages()) {
			// found is overwritten on every match, so the last matching message wins.
			found = message.equals(m.message) ? m : found;
		}
		return found;
	}
}
