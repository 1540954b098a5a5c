package com.calladex.inspire;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sets the "Geo Setup" title and loads the current device data. It registers itself as the static
 * instance. It lists the unit's geofences, whose rows NavDrawerListAdapter handles (edit, on/off,
 * delete), and the same home location, set home location and copy rows.
 */
public class GeoFencesSetupFragment extends ListFragment {
	
	private int position;
	
	Globals globs;
	HashMap<String, String> unitData;
	
	private ArrayList<NavDrawerItem> pageItems;
	private NavDrawerListAdapter adapter;
	
	private static GeoFencesSetupFragment dInstance;
	
	  public GeoFencesSetupFragment(){}

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.fragment_list, container, false);
	  }
	  
	  /**
	   * Null before onActivityCreated first runs, and again after that instance is destroyed.
	   */
	  public static GeoFencesSetupFragment getInstance() {
	        return dInstance;
	    }

	  @Override
	  public void onDestroy() {
	        super.onDestroy();
	        // A destroyed fragment is let go, so the static reference keeps no dead screen alive.
	        if (dInstance == this)
	              dInstance = null;
	  }
	  
	  	public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// The application object must be Globals, or this cast throws.
			globs = (Globals) getActivity().getApplication();
			getActivity().setTitle("Geo Setup");
			// Stays pointing at the last created instance after its view is gone, until it is destroyed.
			GeoFencesSetupFragment.dInstance = this;
			unitData = globs.getDeviceData();
			
			pageItems = new ArrayList<NavDrawerItem>();
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));
			// The adapter takes list position - 1 as the geofence number, so fence N must sit at
			// position N + 1: the help row and this header come first.
			pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_geo_title), true, 1, 1004));
			
			// Keys are numbered from 1 without gaps; the loop stops at the first missing name.
			int geoCount = 1;
			while (unitData.containsKey("Geofences-geofence" + geoCount + "-name")) {
				// Each fence also needs a numeric -id key, or Long.parseLong throws. Only an
				// -active value of exactly "Yes" marks the fence as on (1); any other value or
				// none gives 0.
				pageItems.add(new NavDrawerItem(unitData.get("Geofences-geofence" + geoCount + "-name"), false, 12, Long.parseLong(unitData.get("Geofences-geofence" + geoCount + "-id")), "Yes".equals(unitData.get("Geofences-geofence" + geoCount + "-active")) ? 1 : 0));
				geoCount++;
			}
			
			// The switch is checked only when the value is exactly "1"; a missing key shows Off.
			pageItems.add(new NavDrawerItem("Same Home Location", false, "1".equals(unitData.get("Geofences-same_home_location")), "On", "Off", 1, 1005));
			pageItems.add(new NavDrawerItem("Set Home Location", false, 2, 1006));
			// Copying needs another unit to copy to.
			if (globs.countDevices() > 1) {
				pageItems.add(new NavDrawerItem("Copy to Other Units", false, 2, 1007));
			}
			
			adapter = new NavDrawerListAdapter(getActivity(), pageItems);
			setListAdapter(adapter);
		}
	  	
	  	/**
	  	 * Opens the editor for fence number geo (1-based) on a copy of the device data; its Save
	  	 * writes the copy back and pops this entry.
	  	 */
	  	public void loadGeo(int geo) {
	  		// The fence number is stored as text. GeoSettingsFragment reads it from Globals, not
	  		// from an argument.
	  		globs.setSelectedGeo(String.valueOf(geo));
	  		// The editor works on this copy, so the list's data stays as it was until Save writes
	  		// the copy back.
	  		globs.createCopyDeviceData();
	  		FragmentTransaction transaction = getFragmentManager().beginTransaction();
	  		transaction.replace(R.id.frame_container, new GeoSettingsFragment());
	  		// On the back stack so that Save's pop, or Back, returns to this list.
	  		transaction.addToBackStack(null);
	  		transaction.commit();
	  	}
	  	
	  	/**
	  	 * Replaces this fragment with a fresh instance so the list is rebuilt from the current
	  	 * device data. It is not added to the back stack.
	  	 */
	  	public void reloadGeo() {
	  		FragmentTransaction transaction = getFragmentManager().beginTransaction();
	  		// Off the back stack, so Back does not return to the list that was replaced.
	  		transaction.replace(R.id.frame_container, new GeoFencesSetupFragment());
	  		transaction.commit();
	  	}
	  	
	  	@Override
	  	public void onListItemClick(ListView l, View v, int position, long id) {
	  		// The id is the last id given to the row, cast to int. Ids not listed in the switch do
	  		// nothing here, and the unused transaction is never committed.
	  		FragmentTransaction transaction = getFragmentManager().beginTransaction();
	  		
	  		// Fence rows and the same home location switch are handled by the adapter.
	  		switch ((int) id) {
	  			case 10001:
	  				transaction.replace(R.id.frame_container, new HelpFragment("geoSetup"));
	  				transaction.addToBackStack(null);
	  				transaction.commit();
	  				break;
	  			case 1006:
	  				// The phone's last known position becomes the unit's home location. Without
	  				// one, nothing is sent.
	  				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	  				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	  				// GPS is tried first; the network provider is only a fallback when GPS has no
	  				// fix stored.
	  				if (location == null)
	  					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	  				// Latitude and longitude go as decimal strings, to the selected device only.
	  				if (location != null)
	  					globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setHomeLocation,String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
	  				break;
	  			case 1007:
	  				transaction.replace(R.id.frame_container, new GeoFencesCopyAllFragment());
	  				transaction.addToBackStack(null);
	  				transaction.commit();
	  				break;
	  		}
	  	}

}
