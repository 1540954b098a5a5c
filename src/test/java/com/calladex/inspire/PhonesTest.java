/*
 * Checks that the phones screen (drawer entry 11) posts rename, on/off and delete with the id of
 * the phone in the row touched. It works against the start data plus two added phones. The names
 * helper reads row titles from the adapter, so the list can be compared before and after a delete.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhonesTest extends SettingsRun {

	/** Job 12: rename, on/off and delete post for the phone of the row, and the list follows. */
	@Test
	public void phonesPostForTheirRow() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		cloud.addPhone("jo@example.com", "Tablet", "77aa", "1");
		cloud.addPhone("jo@example.com", "Old phone", "88bb", "0");
		MainActivity activity = home("jo@example.com", "heating1");
		drawer(activity, 11);
		ListView list = list(activity);
		// The order is the account's own phone, then the two added phones in the order they were
		// added.
		assertEquals(Arrays.asList("Jo's phone", "Tablet", "Old phone"), names(list));
		// Each row's id is its phone's id.
		long jo = ids(list).get(2), tablet = ids(list).get(3), old = ids(list).get(4);

		// A rename is triggered by setting the title and firing the Done editor action; the post
		// carries the row's phone id and the new name.
		TextView name = (TextView) row(list, tablet).findViewById(R.id.title);
		name.setText("Kitchen tablet");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(tablet + " Kitchen tablet", fields(sent("rename_phone"), "value_id", "value"));
		// The heating unit keeps its name.
		assertEquals("Bedroom", ((Globals) activity.getApplication()).getSelectedDeviceName());

		// Old phone was added as "0", so one click turns it on and posts "1".
		row(list, old).findViewById(R.id.switch1).performClick();
		assertEquals(old + " 1", fields(sent("active_phone"), "value_id", "value"));

		row(list, jo).findViewById(R.id.delete).performClick();
		assertEquals(String.valueOf(jo), sent("delete_phone").params.get("value_id"));
		// After the delete the list is fetched again once the screen has a view, so the names come
		// from the rebuilt list.
		waitUntil(() -> screen(activity).getView() != null);
		assertEquals(Arrays.asList("Kitchen tablet", "Old phone"), names(list(activity)));
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// Positions 0 and 1 are skipped; from 2 on each row is a phone. getView with a null
		// convert view builds every row afresh, so rows that are not on screen are read too.
		for (int i = 2; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return out;
	}
}
