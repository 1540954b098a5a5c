package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends CloudRun {

	/** Job 1: the launcher intent with no saved key shows the login screen. */
	@Test
	public void startWithoutKeyShowsLogin() {
		// The app object must be Globals, since other tests cast it to set and read the key.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Globals);
		MainActivity activity = launch();
		assertTrue(screen(activity) instanceof LoginFragment);
		assertNotNull((EditText) activity.findViewById(R.id.login));
		assertNotNull((EditText) activity.findViewById(R.id.password));
	}

	/** Job 1: with a saved key the account loads and the home screen of the selected unit shows. */
	@Test
	public void startWithKeyLoadsHome() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		Globals globs = (Globals) RuntimeEnvironment.getApplication();
		// The key from addAccount is saved before launch, so the start skips the login screen.
		globs.setKey(cloud.addAccount("ann@example.com", "pw123"));
		// Passes the cloud's live map, not a copy, unlike SettingsRun.startUnit.
		cloud.addUnit("ann@example.com", 555, "Hall", "Ground", "Roomstat", cloud.data(10231));
		final MainActivity activity = launch();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("Hall", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}
}
