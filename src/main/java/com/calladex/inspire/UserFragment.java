/*
 * Shows the user settings list: a help row, the username, a change-password section with three
 * input rows, and an add-device action, and reacts to clicks by row id. Globals and its device
 * data map are fetched in onCreateView, so onActivityCreated and onListItemClick depend on that
 * having run. A click on 407 compares the new and repeated passwords held in the device data and
 * either sends a password change through Globals or shows a toast. 409 resets two connection
 * settings and opens AddDeviceFragment, and 10001 opens HelpFragment.
 */
package com.calladex.inspire;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class UserFragment extends ListFragment {

	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	/**
	 * Replaced in onCreateView by the map from Globals, so this empty map only holds until then.
	 */
	HashMap<String, String> unitData = new HashMap<String, String>(100, 100);
	Globals globs;
	LinearLayout mLinearLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
		globs = (Globals) getActivity().getApplication();
		unitData = globs.getDeviceData();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pageItems = new ArrayList<NavDrawerItem>();

		// Only 10001, 407 and 409 are cases in onListItemClick; a click with any other id does
		// nothing.
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));
		getActivity().setTitle("User");

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_username_title), true, 1, 401));
		pageItems.add(new NavDrawerItem(globs.getUserName(), false, 2, 402));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_change_password), true, 1, 403));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_old_password), false, 4, 404));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_new_password), false, 4, 405));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_repeat_password), false, 4, 406));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.users_change), false, 2, 407));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.user_add_device), true, 1, 408));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.user_add_device_action), false, 2, 409));

		if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat")) {
		} else if (unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
		}

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getActivity(), pageItems);
		setListAdapter(adapter);
	}

	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	// Handle the action of the clicked item
	@SuppressWarnings("deprecation")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		switch ((int) id) {
		case 407:
			hideSoftKeyboard(getActivity(), v);
			l.requestFocus();

			HashMap<String, String> thisDeviceData = globs.getDeviceData();

			// The password values are read from the Globals device data under OldPassword,
			// NewPassword and RepeatPassword; "abc" and "abc" sends the change, "abc" and "abd"
			// shows the mismatch toast.
			if (thisDeviceData.get("NewPassword").equals(thisDeviceData.get("RepeatPassword"))) {
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendNewPassword, thisDeviceData.get("OldPassword"),
						thisDeviceData.get("NewPassword"));
			} else {
				// The toast takes its context from mLinearLayout, which was inflated with this
				// fragment's inflater.
				Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
			}

			break;
		case 409:
			// Sets the title to the second entry of the nav_drawer_items array.
			getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);

			// Both connection settings are reset before AddDeviceFragment is shown.
			globs.setReconnect(false);
			globs.setConnectWiFiNoLogin(0);

			fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
			// Naming the back-stack entry "addDevice" lets it be popped by that name later.
			fragmentTransaction.addToBackStack("addDevice");
			fragmentTransaction.commit();
			break;
		case 10001:
			// HelpFragment is given "user" as its argument.
			fragmentTransaction.replace(R.id.frame_container, new HelpFragment("user"));
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

			break;
		}
	}
}
