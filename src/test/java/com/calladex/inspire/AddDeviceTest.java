package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.Function;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import standin.UnitStandIn;

/** Jobs 26 to 28: add a unit through the registration pages, by auto register and by a Wi-Fi QR code. */
@RunWith(AddDeviceTest.FastSleep.class)
public class AddDeviceTest extends CloudRun {

	/**
	 * Without a scheme: the pages are checked over both https and http.
	 */
	private static final String PAGES = "www.heating-portal.example/apphelp/registration/";
	/**
	 * The unit's access point address in the scans, and the one the unit answers for.
	 */
	private static final String MAC = "a4:cf:12:0b:3c:7e";

	/**
	 * AddDeviceFragmentAuto waits with Thread.sleep on its own thread (5 s a scan, up to 30 scans
	 * before "no unit found"), which no Robolectric clock advances: this runner lets that class's
	 * sleeps pass twenty times faster. (Being instrumented, the class's System.currentTimeMillis,
	 * which only stamps setAddDeviceTimestamp, reads Robolectric's clock.)
	 */
	public static class FastSleep extends RobolectricTestRunner {
		public FastSleep(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			// Robolectric's own interceptors are kept; Sleep is only added.
			List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
			all.add(new Sleep());
			return all;
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Only AddDeviceFragmentAuto is instrumented, so only its sleeps are cut short.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass("com.calladex.inspire.AddDeviceFragmentAuto").build();
		}
	}

	/** Thread.sleep(millis) in an instrumented class sleeps millis / 20 (made again in the sandbox by name). */
	public static class Sleep extends Interceptor {
		public Sleep() {
			// Matches calls to Thread.sleep by name.
			super(new MethodRef(Thread.class, "sleep"));
		}

		public Function<Object, Object> handle(MethodSignature signature) {
			return (theClass, value, params) -> {
				try {
					// params[0] is the millis, boxed as a Long.
					sleep((Long) params[0]);
				} catch (InterruptedException e) {
					// Function.call cannot throw a checked exception, so an interrupt is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
				return null;
			};
		}

		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// The handle uses the caller's own signature, (long)void, so it resolves to sleep
			// below.
			return MethodHandles.lookup().findStatic(Sleep.class, "sleep", type);
		}

		static void sleep(long millis) throws InterruptedException {
			// For example, 5 000 ms sleeps 250 ms, so 30 scans take 7.5 s instead of 150 s.
			Thread.sleep(millis / 20);
		}
	}

	/** Job 26: each way in loads the page for the stored step with the key; the pages handed on lead on. */
	@Test
	public void pagesLeadOn() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// Home's Reconnect offer below rests on this unit's last message time.
		cloud.data(10478).put("Last_Message_Received-Device_Tstamp", "1717990000");
		MainActivity activity = home("jo@example.com", "heating1");
		String key = globs().getKey();
		// Home's offline unit offers Reconnect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Reconnect Device", activity.getActionBar().getTitle());

		addDevice(activity);
		assertEquals("Add Device", activity.getActionBar().getTitle());
		// conn_type=0 for a logged-in add, with the login key as keypair. Compare the set-up
		// without login later on.
		assertEquals("https://" + PAGES + "add_ignite_new.php?conn_type=0&os=android&keypair=" + key, url(activity));
		// The finished page's gateway_id chooses the unit that Home then shows.
		page(activity, "https://" + PAGES + "finished.php?gateway_id=10231");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Living Room", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
		// The finished page's address may go on after the unit's id.
		addDevice(activity);
		page(activity, "https://" + PAGES + "finished.php?gateway_id=10478&os=android");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Bedroom", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());

		drawer(activity, 24);
		clickRow((ListView) activity.findViewById(android.R.id.list), 409);
		// This page opens in the browser instead, with os=android added, and sets access point 1.
		page(activity, "http://" + PAGES + "add_device_ignite_wired_ap.php");
		assertEquals(1, globs().getAccessPoint());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://" + PAGES + "add_device_ignite_wired_ap.php?os=android", browser.getDataString());
		addDevice(activity);
		// With access point 1 stored, Add Device goes on at the second wired AP page.
		assertEquals("https://" + PAGES + "add_device_ignite_wired_ap2.php?os=android&keypair=" + key, url(activity));
	}

	/**
	 * Job 27: the phone's network is shown, also after the user has left the app and come back;
	 * the typed password kept whole; location granted at the ask, the scan finds the unit, the
	 * phone joins it and posts the Wi-Fi details, and once back on the router the cloud registers
	 * the unit to the account: its version page loads, and auto register's receivers are gone.
	 */
	@Test
	public void autoRegisterAddsUnit() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addUnit(null, 20555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		UnitStandIn unit = startUnit(20555, MAC);
		ActivityController<MainActivity> app = launchController();
		MainActivity activity = app.get();
		logIn(activity, "jo@example.com", "heating1");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		// The ask made at the app's start is refused here; the password screen asks again later.
		answerLocation(activity, PackageManager.PERMISSION_DENIED);
		onWifi(activity, "HomeNet");
		// 2437 MHz is 2.4 GHz channel 6, which the unit can join.
		scan(unit.name(), MAC, "HomeNet", 2437);
		addDevice(activity);
		page(activity, "https://" + PAGES + "start_auto.php");
		activity.findViewById(R.id.continue_button).performClick();
		idle();
		// The user leaves the app and comes back to the password screen.
		app.pause().resume();
		// The connectivity broadcast makes the screen read the phone's network again after
		// resuming.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
		((EditText) activity.findViewById(R.id.wifiPassword)).setText("secret & pass=1");
		// The password holds spaces, "&" and "=", so the check below shows it reached the unit
		// unchanged.
		activity.findViewById(R.id.continue_button).performClick();
		idle();

		// Location was refused at the app's start; this screen asks again and is granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		answerLocation(activity, PackageManager.PERMISSION_GRANTED);
		waitUntil(() -> texts(screen(activity).getView()).contains("Inspire Device Found: " + unit.name()));
		joinUnit(activity, unit);
		assertEquals("HomeNet", unit.ssid());
		assertEquals("secret & pass=1", unit.ssidPassword());
		// The version page carries the new unit's id, 20555, with the key read at that moment.
		waitUntil(() -> ("https://" + PAGES + "add_device_ignite_version.php?os=android&keypair=" + globs().getKey() + "&unit_id=20555").equals(url(activity)));
		assertEquals(20555, globs().getSelectedDevice());
		// Auto register's screen was replaced without a back stack change.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver instanceof NetworkReceiverAuto || w.broadcastReceiver instanceof WifiReceiver);
		}
	}

	/**
	 * Job 28: a code that is not a Wi-Fi code is refused; a Wi-Fi code's network and password go to
	 * the unit, and the password is not written to the log; a second frame with the code, come
	 * before the screen changed, is let go.
	 */
	@Test
	public void wifiCodeStartsAutoRegister() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addUnit(null, 20555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		UnitStandIn unit = startUnit(20555, MAC);
		grantLocation();
		MainActivity activity = home("jo@example.com", "heating1");
		// The phone is on a different network from the code's, so the unit must get the code's
		// network, not the phone's.
		onWifi(activity, "HomeNet-5G");
		scan(unit.name(), MAC, "HomeNet", 2437);
		addDevice(activity);
		page(activity, "https://" + PAGES + "start_auto.php");
		activity.findViewById(R.id.continue_button2).performClick();
		idle();

		Barcode link = new Barcode();
		// A link code has no Wi-Fi part, so it is refused.
		link.displayValue = "https://example.com/";
		detect(screen(activity), link);
		assertEquals("Invalid WiFi Code", ((TextView) activity.findViewById(R.id.txtBarcodeValue)).getText().toString());
		assertTrue(screen(activity) instanceof AddDeviceFragmentPasswordQR);

		Barcode wifi = new Barcode();
		wifi.displayValue = "HomeNet";
		wifi.wifi = new Barcode.WiFi("HomeNet", "qr-pass", Barcode.WiFi.WPA);
		Detector.Processor<Barcode> camera = processor(screen(activity));
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Console output is caught to check that the QR password is never printed.
		System.setOut(new PrintStream(log, true));
		try {
			// The next frame comes after the first frame's result is handled, before the screen changes.
			camera.receiveDetections(frame(wifi));
			// Runs only the first frame's result, so the second frame arrives before the screen
			// changes.
			shadowOf(Looper.getMainLooper()).runOneTask();
			camera.receiveDetections(frame(wifi));
			idle();
		} finally {
			// Restored in finally, so a failure inside does not keep the console captured for
			// later tests.
			System.setOut(console);
		}
		assertFalse(log.toString().contains("qr-pass"));
		assertTrue(screen(activity) instanceof AddDeviceFragmentAuto);
		joinUnit(activity, unit);
		assertEquals("HomeNet", unit.ssid());
		assertEquals("qr-pass", unit.ssidPassword());
		waitUntil(() -> String.valueOf(url(activity)).endsWith("add_device_ignite_version.php?os=android&keypair=" + globs().getKey() + "&unit_id=20555"));
	}

	/**
	 * Stage 4's "already registered" reply ends on AutoEnd: its button loads the unit for a
	 * logged-in phone, and goes back to the login screen after a set-up without login.
	 */
	@Test
	public void alreadyRegisteredEnds() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		// 10231 is already on the account, which gives stage 4's "already registered" reply.
		UnitStandIn unit = startUnit(10231, MAC);
		grantLocation();
		MainActivity activity = home("jo@example.com", "heating1");
		onWifi(activity, "HomeNet");
		scan(unit.name(), MAC, "HomeNet", 2437);
		addDevice(activity);
		autoRegister(activity);
		joinUnit(activity, unit);
		waitUntil(() -> screen(activity) instanceof AddDeviceFragmentAutoEnd);
		assertEquals("Unit now registered", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
		activity.findViewById(R.id.continue_button).performClick();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Living Room", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());

		drawer(activity, 13);
		// Logged out now, so this runs the set-up without login.
		activity.findViewById(R.id.loginWifiSetup).performClick();
		idle();
		// Without login: conn_type=1 and an empty keypair.
		assertEquals("https://" + PAGES + "add_ignite_new.php?conn_type=1&os=android&keypair=", url(activity));
		autoRegister(activity);
		joinUnit(activity, unit);
		waitUntil(() -> screen(activity) instanceof AddDeviceFragmentAutoEnd);
		activity.findViewById(R.id.continue_button).performClick();
		idle();
		assertTrue(screen(activity) instanceof LoginFragment);
	}

	/** Each failing stage shows its cross and text: no unit found, no 2.4 GHz network, unit not alive. */
	@Test
	public void failingStagesShowCross() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addUnit(null, 20555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		UnitStandIn unit = startUnit(20555, MAC);
		grantLocation();
		MainActivity activity = home("jo@example.com", "heating1");
		onWifi(activity, "HomeNet");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Only the router is seen: no unit network at all.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "10:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
		addDevice(activity);
		autoRegister(activity);
		waitUntil(() -> texts(screen(activity).getView()).contains("No Inspire Device Found"));
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_inspire), shadowOf(none).getTitle().toString());
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen(activity) instanceof AddDeviceFragment);

		// 5180 MHz is 5 GHz channel 36, so the router offers no 2.4 GHz network.
		scan(unit.name(), MAC, "HomeNet", 5180);
		autoRegister(activity);
		waitUntil(() -> texts(screen(activity).getView()).contains("This WiFi network does not support 2.4GHz!"));
		assertTrue(texts(screen(activity).getView()).contains("Please use a 2.4GHz WiFi network, or enable 2.4 GHz on your router."));

		// The scan finds another unit, which the unit stand-in's page answers for: the cloud has
		// heard nothing from the unit in the scan.
		scan("Inspire-9D01", "a4:cf:12:0b:9d:01", "HomeNet", 2437);
		addDevice(activity);
		autoRegister(activity);
		joinUnit(activity, unit);
		waitUntil(() -> texts(screen(activity).getView()).contains("Registration failed, probably incorrect\npassword or no Internet"));
	}

	private static Globals globs() {
		return (Globals) RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static UnitStandIn startUnit(long id, String mac) throws Exception {
		UnitStandIn unit = cloud.startUnit(id, mac);
		// The app reaches the unit at the address in the inspire.unit system property.
		System.setProperty("inspire.unit", unit.baseUrl());
		return unit;
	}

	private static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The phone's dialog answers the app's request for fine location. */
	private static void answerLocation(MainActivity activity, int result) {
		Intent ask = shadowOf(activity).getNextStartedActivity();
		// The first permission asked must be fine location.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
		// Answers as the system permission screen does, with the names and results as extras.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
		idle();
	}

	/** Setup -> Add device. */
	private static void addDevice(MainActivity activity) {
		drawer(activity, 23);
		clickRow((ListView) activity.findViewById(android.R.id.list), 117);
	}

	/** The Add Device page hands on start_auto; the password is typed and auto register starts. */
	private static void autoRegister(MainActivity activity) {
		page(activity, "https://" + PAGES + "start_auto.php");
		activity.findViewById(R.id.continue_button).performClick();
		idle();
		((EditText) activity.findViewById(R.id.wifiPassword)).setText("secret-pass");
		activity.findViewById(R.id.continue_button).performClick();
		idle();
	}

	private static WebView web(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.helpView);
	}

	private static String url(MainActivity activity) {
		// Null when the screen has no WebView.
		return web(activity) == null ? null : shadowOf(web(activity)).getLastLoadedUrl();
	}

	/** The WebView starts loading url: its WebViewClient is handed the address. */
	private static void page(MainActivity activity, String url) {
		// Only the page start is reported; what follows is up to the app's WebViewClient.
		shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), url, null);
		idle();
	}

	/** The phone is on the Wi-Fi network ssid. */
	private static void onWifi(MainActivity activity, String ssid) {
		// Set on both contexts, as the app may get these services through either one.
		for (Context c : new Context[] {RuntimeEnvironment.getApplication(), activity}) {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(ssid);
			shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
	}

	/** A scan sees the unit's open network and the router on the given frequency (MHz). */
	private static void scan(String unitName, String mac, String router, int frequency) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The unit's network is open ([ESS]) on 2412 MHz, 2.4 GHz channel 1. The router is WPA2 on
		// the given frequency.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(unitName, mac, "[ESS]", -40, 2412),
				ShadowScanResult.newInstance(router, "10:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, frequency)));
	}

	/**
	 * The phone answers the request for the unit's network (on its own thread, as Android calls
	 * back), waits for the unit to get the Wi-Fi details, then is back on the router.
	 */
	private static void joinUnit(MainActivity activity, UnitStandIn unit) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		waitUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
		ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
		// Run on another thread, as Android calls network callbacks off the main thread.
		new Thread(() -> callback.onAvailable(ShadowNetwork.newInstance(7))).start();
		waitUntil(() -> unit.ssid() != null);
		// Tells the app that the phone is back on the router.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** Hands the QR screen's barcode detector processor one detection, as the camera's frames do. */
	private static void detect(Fragment qr, Barcode code) throws Exception {
		processor(qr).receiveDetections(frame(code));
		idle();
	}

	/** The QR screen's barcode detector processor, which the camera hands each frame's detections. */
	@SuppressWarnings("unchecked")
	private static Detector.Processor<Barcode> processor(Fragment qr) throws Exception {
		// Private fields are found by type: the screen's BarcodeDetector, then the Detector's
		// Processor.
		Object detector = field(qr, qr.getClass(), com.google.android.gms.vision.barcode.BarcodeDetector.class);
		return (Detector.Processor<Barcode>) field(detector, Detector.class, Detector.Processor.class);
	}

	/** A frame's detections: the one code. */
	private static Detector.Detections<Barcode> frame(Barcode code) {
		SparseArray<Barcode> items = new SparseArray<Barcode>();
		items.put(0, code);
		// The last argument marks the detector as operational.
		return new Detector.Detections<Barcode>(items, new Frame.Metadata(), true);
	}

	/** The value of the one field of type in declaring (private fields of the screen and the library). */
	private static Object field(Object owner, Class<?> declaring, Class<?> type) throws Exception {
		for (Field f : declaring.getDeclaredFields()) {
			// Only an exact type match counts, and the first one found is returned.
			if (f.getType() == type) {
				f.setAccessible(true);
				return f.get(owner);
			}
		}
		throw new AssertionError("no " + type);
	}
}
