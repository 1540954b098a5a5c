/*
 * Drives the account screen reached from drawer entry 24 through the SettingsRun helpers: each
 * test loads the start data, logs in with home, types into rows by id and clicks row 407, then
 * checks either the set_password post or the toast shown. Rows keep their typed text between
 * clicks, and sent takes each matching message only once.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends SettingsRun {

	/** Job 14: the user name is shown; old, new and repeated password and Change post set_password. */
	@Test
	public void changePassword() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 24);
		ListView list = list(activity);
		assertTrue(texts(row(list, 402)).contains("jo@example.com"));
		assertEquals("Old Password", ((EditText) row(list, 404).findViewById(R.id.editInfo)).getHint().toString());
		type(list, 404, "heating1");
		type(list, 405, "warmer22");
		type(list, 406, "warmer22");
		clickRow(list, 407);
		// fields joins value and value2 with a space, so the post carries the old password first,
		// then the new one.
		assertEquals("heating1 warmer22", fields(sent("set_password"), "value", "value2"));
	}

	/** Job 14: differing new passwords and a wrong old password (code 25) toast; Add device opens Add Device. */
	@Test
	public void passwordErrorsAndAddDevice() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 24);
		ListView list = list(activity);
		type(list, 404, "heating1");
		type(list, 405, "warmer22");
		type(list, 406, "warmer23");
		clickRow(list, 407);
		assertEquals(activity.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		// Mismatched new passwords are refused on the device, so no message reaches the cloud at
		// all.
		assertTrue(cloud.messages().isEmpty());

		// Only rows 404 and 406 are retyped; row 405 still holds the earlier new password, so new
		// and repeated now match.
		type(list, 404, "wrong");
		type(list, 406, "warmer22");
		clickRow(list, 407);
		// The post must go out first; the toast only follows its answer, hence the polling wait
		// below rather than an immediate assert.
		sent("set_password");
		waitUntil(() -> activity.getString(R.string.old_password_is_incorrect).equals(ShadowToast.getTextOfLatestToast()));

		clickRow(list, 409);
		assertTrue(screen(activity) instanceof AddDeviceFragment);
	}
}
