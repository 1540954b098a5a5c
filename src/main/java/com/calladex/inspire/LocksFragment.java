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

/**
 * Landlord locks list built from the cached device data in Globals. The switches, spinners and
 * the PIN field send their own changes through NavDrawerListAdapter; only the PIN is sent from
 * here.
 */
public class LocksFragment extends ListFragment implements
		AdapterView.OnItemSelectedListener {
	
	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	Globals globs;
	/**
	 * Replaced in onCreateView by the map from Globals, so these initial sizes have no lasting
	 * effect.
	 */
	HashMap<String, String> unitData = new HashMap<String, String>(100, 100);
	private static LocksFragment lfInstance;
	ViewGroup thisContainer;
	View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		// The last created instance is kept in a static field so getInstance can hand it out.
		lfInstance = this;
		// The last created instance is what getInstance returns, even after a later one has had no
		// view made yet.
		thisContainer = container;
		// Locks is entry 8 (drawer id 28) of nav_drawer_items.
		getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[8]);
		rootView = inflater.inflate(R.layout.fragment_list, container, false);
		globs = (Globals) getActivity().getApplication();
		// Rows are built from the device data as it is when the view is made. A later change shows
		// only after a rebuild such as switchSetpoint.
		unitData = globs.getDeviceData();
		
		return rootView;
	}
	
	/**
	 * Called by the adapter after the set point lock (263) changes: the set point limits are
	 * shown only while the set point is not locked, so the page is rebuilt.
	 */
	public void switchSetpoint() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Off the back stack, so Back does not return to the page with the old rows.
		transaction.replace(R.id.frame_container, new LocksFragment());
		transaction.commit();
	}

	/**
	 * Null before the first onCreateView and after that instance is destroyed.
	 */
	public static LocksFragment getInstance() {
		return lfInstance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed fragment is let go, so the static reference keeps no dead screen alive.
		if (lfInstance == this)
			lfInstance = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		pageItems = new ArrayList<NavDrawerItem>();
		// The help row comes first, then every row drawPageItems appends.
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));
		drawPageItems();
		adapter = new NavDrawerListAdapter(getActivity(), pageItems);
		setListAdapter(adapter);
	}
	
	/**
	 * Appends to pageItems and never clears it, so a second call would list every row twice.
	 */
	public void drawPageItems() {
		// The rows follow the three branches of the adapter's sendLocks: wireless and electric
		// units lock Off, Profile and On; round thermostats add the set point; other units lock
		// every function, the menu and the set point.
		boolean simpleLocks = unitData.get("Unit_Type").equals("Wireless") || unitData.get("Unit_Type").equals("Electric") || unitData.get("Unit_Type").equals("Electric_With_Thermostat");
		// Unit_Type and Unit_Model must be in the data, or these equals calls throw. The same
		// holds for every Locks-Function key read below.
		boolean roundLocks = unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat");
		
		// Function locks header. A checked lock switch means the value "Disabled" (not allowed).
		pageItems.add(new NavDrawerItem("Function Locks", true, 1, 250));
		pageItems.add(new NavDrawerItem("Off", false, unitData.get("Locks-Function-Off").equals("Disabled"), "On", "Off", 1, 257));
		if(simpleLocks || roundLocks) {
			pageItems.add(new NavDrawerItem("Profile", false, unitData.get("Locks-Function-Profile").equals("Disabled"), "On", "Off", 1, 258));
		} else {
			// Program 1 reuses id 258, the id of Profile on simple and round units. Only one of
			// the two is ever listed.
			pageItems.add(new NavDrawerItem("Program 1", false, unitData.get("Locks-Function-Program_1").equals("Disabled"), "On", "Off", 1, 258));
			pageItems.add(new NavDrawerItem("Program 2", false, unitData.get("Locks-Function-Program_2").equals("Disabled"), "On", "Off", 1, 259));
			pageItems.add(new NavDrawerItem("Both", false, unitData.get("Locks-Function-Both").equals("Disabled"), "On", "Off", 1, 260));
		}
		pageItems.add(new NavDrawerItem("On", false, unitData.get("Locks-Function-On").equals("Disabled"), "On", "Off", 1, 261));
		if(!simpleLocks && !roundLocks) {
			pageItems.add(new NavDrawerItem("Menu", false, unitData.get("Locks-Menu").equals("Disabled"), "On", "Off", 1, 262));
		}
		if(!simpleLocks) {
			pageItems.add(new NavDrawerItem("Set Point", false, unitData.get("Locks-Set_Point").equals("Disabled"), "On", "Off", 1, 263));
		}
		
		// Set point limits, only while the set point itself is not locked
		if(unitData.containsKey("Restrict_Set_Points-Low") && (simpleLocks || unitData.get("Locks-Set_Point").equals("Enabled"))) {
			// Simple units have no set point lock row, so for them the limits show whenever
			// Restrict_Set_Points-Low exists. Other units need Locks-Set_Point to be exactly
			// "Enabled".
			pageItems.add(new NavDrawerItem("Restrict Set Points", true, 1, 253));
			// Low and High are shown with a degree sign added. The High key must exist whenever
			// Low does.
			pageItems.add(new NavDrawerItem("Low", unitData.get("Restrict_Set_Points-Low").concat("\u00b0"), false, 5, 254));
			pageItems.add(new NavDrawerItem("High", unitData.get("Restrict_Set_Points-High").concat("\u00b0"), false, 5, 255));
			if(unitData.containsKey("Restrict_Set_Points-Threshold")) {
				pageItems.add(new NavDrawerItem("Threshold", unitData.get("Restrict_Set_Points-Threshold").concat("\u00b0"), false, 5, 264));
			}
			if(unitData.containsKey("Restrict_Set_Points-OverrideTimer")) {
				pageItems.add(new NavDrawerItem("Override Timer", false, unitData.get("Restrict_Set_Points-OverrideTimer").equals("Enabled"), "On", "Off", 1, 266));
			}
		}
		
		// Other locks: these switches are checked when the value is "Enabled".
		pageItems.add(new NavDrawerItem("Other Locks", true, 1, 251));
		if(unitData.containsKey("Locks-Block_Registration")) {
			pageItems.add(new NavDrawerItem("Block Registration", false, unitData.get("Locks-Block_Registration").equals("Enabled"), "On", "Off", 1, 252));
		}
		if(unitData.containsKey("Locks-Thermostatic_Control")) {
			pageItems.add(new NavDrawerItem("Thermostatic Control", false, unitData.get("Locks-Thermostatic_Control").equals("Enabled"), "On", "Off", 1, 265));
		}
		
		// PIN: the field stores Locks-Pin_Lock, and the row after it sends the stored PIN.
		pageItems.add(new NavDrawerItem("PIN Lock", true, 1, 256));
		// The field starts empty when the data has no Locks-Pin_Lock.
		pageItems.add(new NavDrawerItem("PIN", unitData.get("Locks-Pin_Lock"), true, 4, 267));
		pageItems.add(new NavDrawerItem("Set PIN", false, 2, 268));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		if((int)id == 10001) {
			transaction.replace(R.id.frame_container, new HelpFragment("locks"));
			transaction.addToBackStack(null);
			transaction.commit();
		}
		
		// Both checks run for every click; only one id can match.
		if((int)id == 268) {
			// Clearing the focus makes the PIN field store what was typed without Done. Only a number
			// is sent; leading zeros are not.
			getListView().clearFocus();
			String pin = globs.getDeviceData().get("Locks-Pin_Lock");
			// The digits and an optional leading minus must make up the whole string. For example
			// "12a4" sends nothing, and "-5" is sent as -5.
			if(pin.matches("-?[0-9]+"))
				globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendWifiPin,Integer.parseInt(pin));
		}
	}

	/**
	 * Required by OnItemSelectedListener. Spinner rows send their changes through the adapter, so
	 * nothing happens here.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
	
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
