/*
 * Builds a list screen of registered phones from the phone map held by the application's Globals.
 * onActivityCreated adds a help row and a header row, then one row per numbered phone entry; if no
 * first phone is stored, it clears the session in Globals and swaps in LoginFragment instead.
 * Tapping the help row opens HelpFragment on the back stack. A static reference exposes the
 * current instance through getInstance, and reloadDevices swaps in a fresh instance, which
 * rebuilds the list from the current map.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class DevicesFragment extends ListFragment {

	Globals globs;

	LinearLayout mLinearLayout;

	private ArrayList<NavDrawerItem> pageItems;
	HashMap<String, String> phoneData;
	private NavDrawerListAdapter adapter;

	private static DevicesFragment dInstance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

	public static DevicesFragment getInstance() {
		return dInstance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed fragment is let go, so the static reference keeps no dead screen alive.
		if (dInstance == this)
			dInstance = null;
	}

     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // getInstance() returns this static reference, so it points at the most recently created
         // view of this fragment and stays set after that view is destroyed, until onDestroy.
         dInstance = this;
         pageItems = new ArrayList<NavDrawerItem>();
         globs = ((Globals) getActivity().getApplication());
         getActivity().setTitle("Device Manager");
         phoneData = new HashMap<String, String>(100, 100);

         phoneData = globs.getPhoneData();
         pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001 ));
         pageItems.add(new NavDrawerItem(getResources().getString(R.string.phones), "", true, 1, 910));

         boolean loopFlag = true;
         int phoneCount = 1;
         // Entries are numbered from 1 with no gaps. For example, with device1 and device2 present
         // and device3 absent, two rows are added and the check at the end of the second pass ends
         // the loop. Because of that check, the else branch runs only when device1-phone_name is
         // missing.
         while(loopFlag){
        	 if (phoneData.containsKey("device" + phoneCount + "-phone_name")) {
             	// Long.parseLong and Integer.parseInt throw NumberFormatException if that index's
             	// phone_id or phone_active entry is absent or not numeric. The parsed phone_id
             	// becomes the row's id.
             	pageItems.add(new NavDrawerItem(phoneData.get("device" + phoneCount + "-phone_name"), false, 10, Long.parseLong(phoneData.get("device" + phoneCount + "-phone_id")), Integer.parseInt(phoneData.get("device" + phoneCount + "-phone_active")) ));
             	phoneCount++;
             	loopFlag = phoneData.containsKey("device" + phoneCount + "-phone_name");
             }else{
       		  // no phones registered: log out and show the login page
       		  loopFlag = false;
       		  globs.setSelectedPage("logout");
       		  globs.setKey("");
       		  globs.setSelectedDevice(0L);

       		  // The title is the second entry of the nav_drawer_items array.
       		  getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);

       		  // update the main content by replacing fragments
       		  Fragment fragment = new LoginFragment();
       		  FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
       		  fragmentTransaction.replace(R.id.frame_container, fragment);
       		  // A commit that allows state loss still runs after the activity has saved its state,
       		  // but this swap can then be lost on restore.
       		  fragmentTransaction.commitAllowingStateLoss();
             }
         }


         // The adapter is set even after the login swap, holding only the help and header rows.
         adapter = new NavDrawerListAdapter(getActivity(), pageItems);
         setListAdapter(adapter);
     }

     @Override
     public void onListItemClick(ListView l, View v, int position, long id) {
    	 FragmentTransaction ft = getFragmentManager().beginTransaction();

    	 // 10001 is the id given to the help row above. Any other row does nothing here.
    	 if((int) id == 10001){
        	 Fragment fragment = new HelpFragment("phoneManager");
             ft.replace(R.id.frame_container, fragment);
             ft.addToBackStack(null);
             ft.commit();
         }

    }

    public void reloadDevices(){
	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    // The new instance rereads the phone map in its own onActivityCreated. No back-stack entry
	    // is added, so Back does not return to the old list.
	    transaction.replace(R.id.frame_container, new DevicesFragment());
	    transaction.commit();
    }

}
