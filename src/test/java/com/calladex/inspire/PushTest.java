package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Job 31: push registration at the start, the token sent at log-in, and pushed messages shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends CloudRun {

	/** Job 31: with Play services on the phone the app registers, keeps the id with its version, sends it at log-in; a pushed message is notified and opens the app. */
	@Test
	public void registersAndNotifies() throws Exception {
		playServicesInstalled();
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Application app = RuntimeEnvironment.getApplication();
		final MainActivity activity = launch();
		final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		waitUntil(() -> !prefs.getString("registration_id", "").isEmpty());
		String id = prefs.getString("registration_id", "");
		// The registration id is kept together with the app's version code, 165 here.
		assertEquals(165, prefs.getInt("appVersion", 0));
		logIn(activity, "jo@example.com", "heating1");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		// The token the server holds after log-in equals the registration id stored at start.
		assertEquals(id, cloud.token("5a1f0c2e9b7d4e31"));

		// The action and the category address the app's push receiver; the body extra becomes the
		// notification's text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.calladex.inspire")
				.putExtra("gcm.notification.body", "Living Room: frost protection on");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler jobs = app.getSystemService(JobScheduler.class);
		// The receiver only queues work for GcmIntentService under SERVICE_JOB_ID; it does not run
		// it.
		assertEquals(GcmIntentService.class.getName(), jobs.getPendingJob(GcmIntentService.SERVICE_JOB_ID).getService().getClassName());
		// Robolectric's JobScheduler keeps the job but runs nothing: the test starts the work with
		// the pushed intent. The phone ends the service's 25 s wait early (it catches the interrupt).
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		Thread.currentThread().interrupt();
		service.onHandleWork(push);
		Notification shown = notification();
		assertEquals("Living Room: frost protection on", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The service consumed the interrupt; Thread.interrupted also clears any flag left so
		// later code starts uninterrupted.
		assertFalse(Thread.interrupted());

		shown.contentIntent.send();
		// Tapping the notification starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 31: send errors and deleted messages are notified with the error text. */
	@Test
	public void errorMessagesNotified() {
		handle(new Intent().putExtra("message_type", "send_error"));
		// The text carries the intent's extras as Bundle.toString prints them.
		assertEquals("Send error: Bundle[{message_type=send_error}]", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		handle(new Intent().putExtra("message_type", "deleted_messages"));
		assertEquals("Deleted messages on server: Bundle[{message_type=deleted_messages}]", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static void handle(Intent push) {
		Robolectric.buildService(GcmIntentService.class).create().get().onHandleWork(push);
	}

	private static Notification notification() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Every message uses NOTIFICATION_ID, so each one replaces the previous notification.
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	/**
	 * Plays the phone's part: Play services and the Play Store installed, signed with the
	 * certificate that play-services-basement (18.4.0) itself checks against, taken from it.
	 */
	private static void playServicesInstalled() throws Exception {
		// Both members are private, so each is made accessible before use; the first entry of the
		// array supplies the signature.
		Field certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
		certs.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
		// The Play Store and Play services are both installed with that signature.
		for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
			PackageInfo p = new PackageInfo();
			p.packageName = name;
			// The installed version equals the version the library requires, so its availability
			// check passes.
			p.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			p.signatures = new Signature[] {google};
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = name;
			// A disabled package would be reported as unavailable.
			p.applicationInfo.enabled = true;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		}
	}
}
