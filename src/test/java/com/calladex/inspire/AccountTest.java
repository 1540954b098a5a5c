/*
 * Drives the screens reached from the login buttons under Robolectric: register, lost password and
 * demo, plus logout from the drawer. Each form test opens its screen with open, fills rows with
 * type, presses the list button with tap and then waits for the next screen. Results are read from
 * the latest toast, the fragment on screen and the messages the cloud recorded, in posting order.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudRun {

	/** Job 3: register_user carries the typed e-mail and password; the stand-in makes the account; back to login. */
	@Test
	public void registerReturnsToLogin() throws Exception {
		final MainActivity activity = open(R.id.loginRegister);
		ListView rows = (ListView) activity.findViewById(android.R.id.list);
		// Rows 1 and 2 take the e-mail twice and rows 3 and 4 the password twice, matching the
		// order of the checks in registerChecksShowToasts. The plus sign, ampersand and equals
		// sign would split or change a form body if sent raw, so the equal values asserted below
		// show they were encoded.
		type(rows, 1, "sam+home@example.com");
		type(rows, 2, "sam+home@example.com");
		type(rows, 3, "p&ss=word");
		type(rows, 4, "p&ss=word");
		tap(activity);
		waitUntil(() -> screen(activity) instanceof LoginFragment);
		assertEquals("Please check email for further details", ShadowToast.getTextOfLatestToast());
		// Index 0 is the first and only post of this run.
		CloudStandIn.Message m = cloud.messages().get(0);
		assertEquals("register_user", m.message);
		assertEquals("sam+home@example.com", m.params.get("value"));
		assertEquals("p&ss=word", m.params.get("value2"));
	}

	/** Job 3: each form check in turn shows its own toast and posts nothing. */
	@Test
	public void registerChecksShowToasts() throws Exception {
		MainActivity activity = open(R.id.loginRegister);
		ListView rows = (ListView) activity.findViewById(android.R.id.list);
		// An empty form is tapped first, so the e-mail check is reached before any other.
		tap(activity);
		assertEquals("Please enter an e-mail address.", ShadowToast.getTextOfLatestToast());
		type(rows, 1, "sam");
		type(rows, 2, "sam");
		tap(activity);
		assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
		type(rows, 1, "sam@example.com");
		type(rows, 2, "tom@example.com");
		tap(activity);
		assertEquals("The e-mail addresses do not match.", ShadowToast.getTextOfLatestToast());
		type(rows, 2, "sam@example.com");
		tap(activity);
		assertEquals("Please enter a password.", ShadowToast.getTextOfLatestToast());
		// Four matching characters still fail, so the length check runs after the match check.
		type(rows, 3, "abcd");
		type(rows, 4, "abce");
		tap(activity);
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		type(rows, 4, "abcd");
		tap(activity);
		assertEquals("The password is too short.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof RegisterFragment);
		// No tap in this run got past the checks, so the cloud received nothing.
		assertTrue(cloud.messages().isEmpty());
	}

	/** Job 4: lost_password for the typed e-mail; an unknown one shows the reason, a known one returns to login. */
	@Test
	public void lostPasswordPostsEmail() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = open(R.id.loginLostPassword);
		ListView rows = (ListView) activity.findViewById(android.R.id.list);
		// The lost password form has a single row, at position 0.
		type(rows, 0, "nobody@example.com");
		tap(activity);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Email address not found", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof LostPasswordFragment);
		type(rows, 0, "jo@example.com");
		tap(activity);
		waitUntil(() -> screen(activity) instanceof LoginFragment);
		assertEquals("Please check email for further details", ShadowToast.getTextOfLatestToast());
		// Index 1 is the second post; the first was the request for the unknown address.
		assertEquals("lost_password", cloud.messages().get(1).message);
		assertEquals("jo@example.com", cloud.messages().get(1).params.get("value"));
	}

	/** Job 5: the picked demo account (the second, demolvplus) logs in and its unit loads. */
	@Test
	public void demoLogsInPickedAccount() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = open(R.id.loginDemo);
		NumberPicker picker = (NumberPicker) activity.findViewById(R.id.demoPicker);
		// NumberPicker.setValue does not call the value change listener, so it is called by hand
		// with old value 0 and new value 1.
		picker.setValue(1);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
		activity.findViewById(R.id.demoButton).performClick();
		waitUntil(() -> screen(activity) instanceof HomeFragment);
		assertEquals("demolvplus", ((Globals) RuntimeEnvironment.getApplication()).getUserName());
		assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
	}

	/** Job 13: Logout clears the key and shows login; starting again shows login. */
	@Test
	public void logoutShowsLogin() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity activity = home("jo@example.com", "heating1");
		// Drawer entry 13 is Logout.
		drawer(activity, 13);
		assertTrue(screen(activity) instanceof LoginFragment);
		assertEquals("", ((Globals) RuntimeEnvironment.getApplication()).getKey());
		// A fresh launch after logout still shows login, so the logged-out state outlives the
		// activity.
		assertTrue(screen(launch()) instanceof LoginFragment);
	}

	/** Launches the app and taps one of the login screen's buttons. */
	private static MainActivity open(int button) throws Exception {
		MainActivity activity = launch();
		activity.findViewById(button).performClick();
		waitUntil(() -> true);
		return activity;
	}

	private static void tap(MainActivity activity) {
		// The list's button submits the form shown.
		activity.findViewById(R.id.listButton).performClick();
	}

	/** Focuses a form row, types text and presses the keyboard's action key, as a user does. */
	private static void type(ListView rows, int position, String text) {
		EditText edit = (EditText) rows.getChildAt(position).findViewById(R.id.editInfo);
		// Focus, then text, then the Done action: the order a keyboard delivers them, so the row's
		// own Done handling takes the value.
		edit.requestFocus();
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}
}
