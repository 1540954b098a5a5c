/*
 * Shows the advanced settings as a list built from the device data held in Globals.
 * onActivityCreated starts with two description rows and a help row, then drawPageItems adds an
 * offset and hysteresis section. When the device data has an "ihop-Opt_Start" entry, it also adds
 * a section with a readable start time and an on/off temperature row. The running instance is kept
 * in a static field for getInstance and cleared in onDestroy. Only the help row reacts to clicks.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancedFragment extends ListFragment implements
		AdapterView.OnItemSelectedListener {
	
	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	Globals globs;
	/**
	 * This initial map is replaced in onCreateView by the device data from Globals.
	 */
	HashMap<String, String> unitData = new HashMap<String, String>(100, 100);
	private static AdvancedFragment afInstance;
	ViewGroup thisContainer;	 
	View rootView;
	
	@Override 
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
		// Published so other code can reach the visible screen through getInstance.
		afInstance = this;
		thisContainer = container;
		getActivity().setTitle("Advanced");
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
		globs = (Globals) getActivity().getApplication();
		unitData = globs.getDeviceData();
        
        return rootView;
    }
     
    /**
     * Replacing the screen with a new instance rebuilds every row from the current device data.
     */
    public void switchOptTemp() { 
		FragmentTransaction transaction = getFragmentManager().beginTransaction(); 
        transaction .replace(R.id.frame_container, new AdvancedFragment());
        transaction.commit(); 
    }

	/**
	 * Returns null before the first view is created and after this instance is destroyed.
	 */
	public static AdvancedFragment getInstance() {
		return afInstance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed fragment is let go, so the static reference keeps no dead screen alive.
		if (afInstance == this)
			afInstance = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		
		pageItems = new ArrayList<NavDrawerItem>(); 
		// Id 10002 marks the description rows. Id 10001 marks help, the only id that
		// onListItemClick acts on.
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced2_desc), false, 2, 10002));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced3_desc), false, 2, 10002));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));
		drawPageItems();
        adapter = new NavDrawerListAdapter(getActivity(), pageItems); 
		setListAdapter(adapter); 
	}
	 
	 public void drawPageItems() {
		// Offset & hysteresis header
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_offset_hysteresis), true, 1, 126));
			//Offset
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_offset), globs.getDeviceData().get("Offset").concat("\u00b0"), false, 5, 128));
			
			// Hysteresis is shown when there is no IHOP data or when Opt_Temp is "Off". A missing
			// Opt_Start key short-circuits before Opt_Temp is read.
			if(!globs.getDeviceData().containsKey("ihop-Opt_Start") || globs.getDeviceData().get("ihop-Opt_Temp").equals("Off")) {
				//Hysteresis
				pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_hysteresis), "+/-".concat(globs.getDeviceData().get("Hysteresis")).concat("\u00b0"), false, 5, 127));
			}
			
		
		//IHOP
		if(globs.getDeviceData().containsKey("ihop-Opt_Start")) {
			// "Disabled" is written back as "0" into the shared device data, so it parses as zero
			// minutes here and in later reads.
			if(globs.getDeviceData().get("ihop-Opt_Start").equals("Disabled")) {
				globs.getDeviceData().put("ihop-Opt_Start", "0");
			}
			// Dashes become slashes and then every non-digit is stripped, so "45 min" becomes
			// "45".
			String thisOptStart = globs.getDeviceData().get("ihop-Opt_Start").replace("-", "/");
			thisOptStart = thisOptStart.replaceAll("[^0-9]", "");
			int startMinutes = Integer.parseInt(thisOptStart);
			String optStartText = "";
			// Worked example: 95 gives 1 hour and 35 minutes, shown as "1 Hour 35 Minutes". 120
			// gives "2 Hours". 65 gives "1 Hour", because remainders under 10 are dropped. 0 gives
			// an empty string.
			int startHours = startMinutes / 60;
			int remainderMinutes = startMinutes % 60;
			if (startHours == 1) {
				optStartText += startHours + " Hour ";
			} else if (startHours > 1) {
				optStartText += startHours + " Hours ";
			}
			if (remainderMinutes >= 10) {
				optStartText += remainderMinutes + " Minutes";
			}
			// Trim drops the trailing space left when no minutes are added.
			optStartText = optStartText.trim();

			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_ihop), true, 1, 126));
			//Opt Start
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_opt_start), optStartText, false, 5, 301));
				
			//Opt Temp
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_opt_temp), false, !globs.getDeviceData().get("ihop-Opt_Temp").equals("Off"), "On", "Off", 1, 302));
		}
	}
	 
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		// A transaction is begun for every click but committed only for the help row.
		if((int)id == 10001) {
			transaction.replace(R.id.frame_container, new HelpFragment("advanced2")); 
			// The back-stack entry lets Back return from help to this list.
			transaction.addToBackStack(null);
			transaction.commit(); 
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
	
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
