package com.calladex.inspire;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Job 1: the launcher intent with no saved key shows the login screen. */
	@Test
	public void startWithoutKeyShowsLogin() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Globals);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calladex.inspire");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof LoginFragment);
		assertNotNull((EditText) activity.findViewById(R.id.login));
		assertNotNull((EditText) activity.findViewById(R.id.password));
	}
}
