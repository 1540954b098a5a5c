package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SettingsRun {

	/** Job 2: a good password stores the key and the user name, loads the units and shows Home (the last unit listed). */
	@Test
	public void logInShowsHome() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = launch();
		logIn(activity, "jo@example.com", "heating1");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// Only a non-empty key is checked, since its value comes from the server.
		assertTrue(globs.getKey().length() > 0);
		assertEquals("jo@example.com", globs.getUserName());
		// Home shows the last unit listed, here Bedroom.
		assertEquals("Bedroom", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}

	/** Job 2: a wrong password shows the server's message and stays on the login screen. */
	@Test
	public void wrongPasswordShowsMessage() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = launch();
		logIn(activity, "jo@example.com", "wrong");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof LoginFragment);
		// A failed log-in leaves the key as an empty string, not null.
		assertEquals("", ((Globals) RuntimeEnvironment.getApplication()).getKey());
	}

	/** Job 2 after a change of password on User (job 14): a new password with "&", "+" and "%" logs in as typed. */
	@Test
	public void logInWithChangedPassword() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 24);
		ListView list = list(activity);
		type(list, 404, "heating1");
		// "&", "+" and "%" each change meaning in form encoding, so logging in with them proves
		// the password is sent as typed.
		type(list, 405, "warm&cosy+22%");
		type(list, 406, "warm&cosy+22%");
		clickRow(list, 407);
		// The change must reach the server before logging out, or the second log-in would be
		// checked against heating1.
		sent("set_password");
		drawer(activity, 13);
		logIn(activity, "jo@example.com", "warm&cosy+22%");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
	}
}
