/*
 * Lets the user pick other units and copy the selected unit's geofences to them. onActivityCreated
 * empties the shared geo list in Globals and lists every known device except the selected one.
 * Each row gets one of two icons, based on the device id. The Copy button then sends one
 * copyGeoData message per id currently held in that geo list, using the stored key and the
 * selected device as the source.
 */
package com.calladex.inspire;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GeoFencesCopyAllFragment extends ListFragment {
	
	View rootView;
	LinearLayout mLinearLayout;
	
	private ArrayList<NavDrawerItem> pageItems;
	private NavDrawerListAdapter adapter;
	
	TreeMap<Long, String> allDevices;
	
	Globals globs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_button, container, false);
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         pageItems = new ArrayList<NavDrawerItem>();
         globs = (Globals) getActivity().getApplication();
         getActivity().setTitle("Copy GeoFences");
         
         // The shared selection list is emptied before the rows are shown, so a copy sends only
         // choices made on this screen.
         globs.clearGeoList();
         allDevices = globs.getAllDevices();
         TypedArray iconsTypedArray = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        for (Map.Entry<Long, String> entry : allDevices.entrySet()) {
        	// The selected unit is left out: its fences are the ones copied.
        	if(entry.getKey() != globs.getSelectedDevice()){
        		// Ids above 99999999 whose last digit is not 0 get icon 9, and all other ids get
        		// icon 8. For example, 123456781 gets icon 9, while 123456780 and 42 get icon 8.
        		if(entry.getKey() > 99999999 && entry.getKey()%10 > 0){
        			pageItems.add(new NavDrawerItem(entry.getValue(), iconsTypedArray.getResourceId(9, -1), false, 11, entry.getKey()));
        		} else {
        			pageItems.add(new NavDrawerItem(entry.getValue(), iconsTypedArray.getResourceId(8, -1), false, 11, entry.getKey()));
        		}
        	}
        }
        // The typed array is released once all the resource ids have been read, since they are
        // plain ints.
        iconsTypedArray.recycle();
         adapter = new NavDrawerListAdapter(getActivity(), pageItems);
         setListAdapter(adapter);
         Button button = (Button) rootView.findViewById(R.id.listButton);
         button.setText("Copy");
         button.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Code here executes on main thread after user presses button
                 for (long targetDeviceId : globs.getGeoList()){
                 	// One message is sent per chosen target, each naming the selected device as
                 	// the source. If nothing was chosen, the button sends nothing.
                 	globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.copyGeoData, (int)targetDeviceId);
                 }
             }
         });
     }
}
