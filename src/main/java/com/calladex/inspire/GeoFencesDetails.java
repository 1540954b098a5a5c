package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import java.util.HashMap;

/**
 * Sets the "Geo Setup" title and loads the current device data. It registers itself as the static
 * instance.
 */
public class GeoFencesDetails extends ListFragment {
	
	private int position;
	
	Globals globs;
	HashMap<String, String> unitData;
	
	private static GeoFencesDetails dInstance;
	
	  /**
	   * The pos argument is ignored, and the position field is never set.
	   */
	  public GeoFencesDetails(int pos){};

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
	        return rootView;
	  }
	  
	  public static GeoFencesDetails getInstance() {
	        return dInstance;
	    }
	  
	  	public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			globs = (((Globals) getActivity().getApplication()));
			((MainActivity) getActivity()).setTitle("Geo Setup");
			// Stays pointing at the last created instance even after its view is gone.
			GeoFencesDetails.dInstance = this;
			unitData = globs.getDeviceData();
	        
		}

}
