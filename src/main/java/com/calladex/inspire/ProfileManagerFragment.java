/*
 * Shows the profile manager list: a help row, a profiles header, then one row for each of profiles
 * 1 to 4. Each profile row carries the profile's stored name and an enabled flag taken from the
 * device data in Globals. Tapping the help row opens HelpFragment on the back stack; other taps do
 * nothing here. A static reference to the live instance lets other code reach it through
 * getInstance and call reloadDevices, which swaps in a fresh instance that rebuilds the rows from
 * current data.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileManagerFragment extends ListFragment {
	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	LinearLayout mLinearLayout;
	Globals globs;
	HashMap<String,String> phoneData;
	HashMap<String,String> unitData;
	/**
	 * This holds the most recent instance created. getInstance returns null until
	 * onActivityCreated has run once, and again once that instance is destroyed.
	 */
	private static ProfileManagerFragment dInstance;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater
                .inflate(R.layout.fragment_list, container, false);
    	mLinearLayout=(LinearLayout)inflater.inflate(R.layout.fragment_login, container, false);
    	return rootView;
    }
    public static ProfileManagerFragment getInstance(){
        return dInstance;
    }

    /**
     * The identity check stops an older instance, when it is destroyed late, from clearing a newer
     * one that its own onActivityCreated has already stored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed fragment is let go, so the static reference keeps no dead screen alive.
        if (dInstance == this)
            dInstance = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reference is set here, not at construction, so getInstance only hands out an
        // instance that is already attached to its activity.
        dInstance = this;
    	pageItems = new ArrayList<NavDrawerItem>();
        globs = (Globals) getActivity().getApplication();
        getActivity().setTitle("Profile Manager");
		phoneData = new HashMap<String,String>(100, 100);
		unitData = globs.getDeviceData();

        pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.profiles), "",true, 1, 910));
		for (int i = 1; i <= 4; i++) {
			int profileEnabled = 0;
			// Only the exact value "Yes" marks a profile enabled (1), and any other value gives 0;
			// a missing key throws on the equals call. Keys are built from i, so for example i = 2
			// reads Profiles-Profile_Management-Profile_2-Active.
			if (unitData.get("Profiles-Profile_Management-Profile_" + i + "-Active").equals("Yes")) {
				profileEnabled = 1;
			}
			pageItems.add(new NavDrawerItem(unitData.get("Profiles-Profile_Management-Profile_" + i + "-Name"), false, 13, i, profileEnabled));
		}
		adapter = new NavDrawerListAdapter(getActivity(), pageItems);
		setListAdapter(adapter);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The transaction is begun for every tap but committed only in the help case.
    	FragmentManager fragmentManager = getFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		switch((int) id) {
			case 10001:
				fragmentTransaction.replace(R.id.frame_container, new HelpFragment("ProfileManager"));
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				break;

			default:
				break;
		}
    }

    /**
     * The new instance is committed without the back stack, so it takes this one's place. Its
     * onActivityCreated re-reads the device data and makes it the instance that getInstance
     * returns.
     */
    public void reloadDevices() {
    	FragmentManager fragmentManager = getFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragmentTransaction.replace(R.id.frame_container, new ProfileManagerFragment());
    	fragmentTransaction.commit();
    	

    }
}
