package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CloudRun {

	/** Job 2: a good password stores the key and the user name, loads the units and shows Home (the last unit listed). */
	@Test
	public void logInShowsHome() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = launch();
		logIn(activity, "jo@example.com", "heating1");
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		assertTrue(globs.getKey().length() > 0);
		assertEquals("jo@example.com", globs.getUserName());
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
		assertEquals("", ((Globals) RuntimeEnvironment.getApplication()).getKey());
	}
}
