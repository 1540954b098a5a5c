/*
 * Shows diagnostic readings for the selected unit as a list of header rows and value rows. On each
 * resume it takes the device map from Globals and picks one of six loader methods from Unit_Model,
 * RM_Type and Unit_Type. It then binds the chosen list to a NavDrawerListAdapter. Each loader
 * builds a new list from the same map keys, and rows that show the same reading reuse the same id.
 * Only the thermostat, lite and RM2 lists include the help row (id 10001), which onListItemClick
 * opens as HelpFragment on the back stack.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class DiagnosticsFragment extends ListFragment {

	Globals globs;
	HashMap<String, String> unitData;

	private ArrayList<NavDrawerItem> pageItems;

	private NavDrawerListAdapter adapter;

	public DiagnosticsFragment(){
		// The map built here is replaced in onResume before any loader runs, and every loader
		// reads unitData, so the loaders depend on that assignment.
		unitData = new HashMap<String, String>(100, 100);
	}

	  public static DiagnosticsFragment newInstance(int someInt) {

		  // Each call gives a new fragment with default state.
		  return new DiagnosticsFragment();
	  }

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
	        // The title is set on each view creation, before onResume fills the list.
	        getActivity().setTitle("Diagnostics");
	        return rootView;
	  }


	  @Override
	  public void onPause() {
		  super.onPause();
	  }


	  @Override
	  public void onResume() {
		  super.onResume();

		  // Globals and the device map are fetched again on every resume, so returning to this
		  // screen rebuilds the list from current data.
		  globs = ((Globals) getActivity().getApplication());
		  unitData = globs.getDeviceData();

		  // The checks run in this order, and the first match wins. The three round thermostat
		  // models come first, then any map holding RM_Type, then the two sensor-system models,
		  // then Unit_Type Roomstat, then the two electric types, and anything else falls back to
		  // wireless. For example, a WiFiSensorSystem-2ch map that also holds RM_Type gets the RM2
		  // list. Unit_Model must be present, because equals is called on its value. Unit_Type
		  // must be present when the first three checks fail, or a NullPointerException is thrown.
		  if(unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WiredRoundThermostatCH")){

			 // Load Round Thermostat options.
			  pageItems = loadRoundThermostatOptions();

		  } else {
			  // Detect the type of receiver and proper options method to use.
			  if(unitData.containsKey("RM_Type")){

				  // Load RM2 options.
				  pageItems = loadRM2Options();

			  } else if(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")){

				  // Load RM2 Lite options.
				  pageItems = loadLiteOption();

			  } else if (unitData.get("Unit_Type").equals("Roomstat")){

				  // Load Thermostat options.
				  pageItems = loadThermostatOptions();

			  } else if (unitData.get("Unit_Type").equals("Electric_With_Thermostat") || unitData.get("Unit_Type").equals("Electric")){

				  // The electric list keeps the gateway rows and has no battery or help rows.
				  pageItems = loadElectricOptions();

			  } else {

				  // Wireless is the fallback for any Unit_Type not matched above.
				  pageItems = loadWirelessOptions();

			  }

		  }

		  // Populate list with our static array of titles and icons.
	      adapter = new NavDrawerListAdapter(getActivity(), pageItems);
	      // A new adapter is built on each resume and replaces the previous one.
	      setListAdapter(adapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Row ids run from 51 to 63. Header rows (second argument true) take the ids 51, 53, 56,
	 * 59 and 61, and their value rows follow each header. The help row uses 10001, which
	 * onListItemClick looks for.
	 */
	public ArrayList<NavDrawerItem> loadThermostatOptions(){
		// The field is assigned as well as returned, so after onResume the field and the returned
		// list are the same object. The same holds for every loader below.
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001 ));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		// Each value row passes the map value as its second argument. A missing key gives a null
		// value, not an exception.
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_gateway), unitData.get("Last_Message_Received-Gateway"), false, 3, 54));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_thermostat), unitData.get("Last_Message_Received-Device"), false, 3, 55));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_gateway), unitData.get("Connections_Lost-Gateway"), false, 3, 57));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_thermostat), unitData.get("Connections_Lost-Device"), false, 3, 58));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_battery_title), true, 1, 59));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_battery_voltage), unitData.get("Battery_Voltage-Voltage"), false, 3, 60));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_gateway), unitData.get("Versions-Gateway"), false, 3, 62));
		// This reads through globs instead of unitData, so globs must be set first, which onResume
		// does before calling any loader.
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_thermostat), globs.getDeviceData().get("Versions-Device"), false, 3, 63));

		return pageItems;

	}

	/**
	 * The round thermostat list keeps only the device-side rows 52, 55, 58 and 63 under their
	 * headers. It has no help row, no gateway rows (54, 57, 62) and no battery rows (59, 60).
	 */
	public ArrayList<NavDrawerItem> loadRoundThermostatOptions(){
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_thermostat), unitData.get("Last_Message_Received-Device"), false, 3, 55));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_round_thermostat), unitData.get("Connections_Lost-Device"), false, 3, 58));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_thermostat), globs.getDeviceData().get("Versions-Device"), false, 3, 63));

		return pageItems;
	}

	/**
	 * The row ids match the wireless list exactly. Only the device-side labels differ.
	 */
	public ArrayList<NavDrawerItem> loadElectricOptions(){
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_gateway), unitData.get("Last_Message_Received-Gateway"), false, 3, 54));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_electric), unitData.get("Last_Message_Received-Device"), false, 3, 55));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_gateway), unitData.get("Connections_Lost-Gateway"), false, 3, 57));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_electric), unitData.get("Connections_Lost-Device"), false, 3, 58));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_gateway), unitData.get("Versions-Gateway"), false, 3, 62));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_electric), unitData.get("Versions-Device"), false, 3, 63));

		return pageItems;
	}

	/**
	 * The wireless list has the same row set as the electric list, with wireless labels for the
	 * device-side readings.
	 */
	public ArrayList<NavDrawerItem> loadWirelessOptions(){
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_gateway), unitData.get("Last_Message_Received-Gateway"), false, 3, 54));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_wireless), unitData.get("Last_Message_Received-Device"), false, 3, 55));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_gateway), unitData.get("Connections_Lost-Gateway"), false, 3, 57));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_wireless), unitData.get("Connections_Lost-Device"), false, 3, 58));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_gateway), unitData.get("Versions-Gateway"), false, 3, 62));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_wireless), unitData.get("Versions-Device"), false, 3, 63));

		return pageItems;
	}

	/**
	 * The lite list shows only the gateway-side keys, labelled as receiver readings, under rows
	 * 52, 54, 57 and 62. It adds the help row but has no device-side or battery rows.
	 */
	public ArrayList<NavDrawerItem> loadLiteOption(){
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001 ));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_receiver), unitData.get("Last_Message_Received-Gateway"), false, 3, 54));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_receiver), unitData.get("Connections_Lost-Gateway"), false, 3, 57));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_receiver), unitData.get("Versions-Gateway"), false, 3, 62));

		return pageItems;
	}

	/**
	 * The RM2 list has the same ids as the thermostat list, 51 to 63 plus the help row. The
	 * gateway-side readings are labelled as receiver values.
	 */
	public ArrayList<NavDrawerItem> loadRM2Options(){
		pageItems = new ArrayList<NavDrawerItem>();

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001 ));

		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_title), true, 1, 51));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_signal_strength), unitData.get("Signal_Strength-Strength"), false, 3, 52));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_title), true, 1, 53));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_receiver), unitData.get("Last_Message_Received-Gateway"), false, 3, 54));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_last_message_thermostat), unitData.get("Last_Message_Received-Device"), false, 3, 55));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_title), true, 1, 56));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_receiver), unitData.get("Connections_Lost-Gateway"), false, 3, 57));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_connections_thermostat_to_recevier), unitData.get("Connections_Lost-Device"), false, 3, 58));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_battery_title), true, 1, 59));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_battery_voltage), unitData.get("Battery_Voltage-Voltage"), false, 3, 60));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_versions_title), true, 1, 61));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_receiver), unitData.get("Versions-Gateway"), false, 3, 62));
		pageItems.add(new NavDrawerItem(getResources().getString(R.string.diagnostics_version_thermostat), globs.getDeviceData().get("Versions-Device"), false, 3, 63));

		return pageItems;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Only lists that include the help row can produce this id. Taps on any other row are
		// ignored.
		if((int) id == 10001){
			// The "diagnostics" argument is passed to HelpFragment, while the device screen passes
			// "phoneManager".
			Fragment fragment = new HelpFragment("diagnostics");
		    ft.replace(R.id.frame_container, fragment);
		    ft.addToBackStack(null);
		    ft.commit();
		}

	}

}
