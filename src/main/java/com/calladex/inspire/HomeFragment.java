/*
 * Builds the home screen for the selected heating device from the key/value map that Globals
 * holds. onCreateView picks a single or multi-sensor layout and sends the user to LoadingFragment
 * when there is no usable Versions-Device value. It then decides, per model and firmware version,
 * which buttons, lock icons, spinners and texts show, and greys out the controls with a dialog
 * when the unit is updating, offline or still connecting. Set-point changes from the slider or the
 * spinner, and profile picks from the profile spinner, go out through globs.sendMessage and are
 * written back into unitData. A Handler drives SummaryTask, which fetches an XML summary off the
 * main thread and writes it into unitData and the summary text view. onPause stops both pending
 * summary runnables.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HomeFragment extends Fragment {
	
	/** Vars. */
	List<Integer> activeProfileIds;
	/**
	 * Device data as string keys and values. onCreateView reloads it from globs.getDeviceData(),
	 * the listeners and SummaryTask write into it, and onStopTrackingTouch and onPostExecute hand
	 * it back through globs.setDeviceData.
	 */
	HashMap<String, String> unitData;
	/**
	 * View from the latest onCreateView; SummaryTask looks up the summary TextView in it when a
	 * fetch finishes.
	 */
	View rootView;
	/**
	 * Application object cast to Globals; every network send, device id, key and page check in
	 * this class goes through it.
	 */
	Globals globs;
	/**
	 * Holds the most recent chunk of character data that the summary parser saw; written only by
	 * SummaryTask's handler.
	 */
	String theMessage;
	/**
	 * Set point in half-degree units (degrees times two), as left by the last slider release after
	 * the frost clamp; this integer is the value sent to the server.
	 */
	int localSetTemp;
	//slider calc offset
	int tempAdjustment;
	
	/**
	 * Both summary runnables are posted to this Handler, and onPause removes them from it.
	 */
	private Handler handler = new Handler();
	/**
	 * Lowest allowed set point, in half-degree units. The default 10 means 5.0 degrees; a
	 * Frost_Temperature of "7.5" turns it into 15. The slider and the spinner listener both raise
	 * lower values to it.
	 */
	int frost_temp = 10;
	/**
	 * Set to 1 just before a setSelection made by code, so the next onItemSelected call clears it
	 * and returns without sending anything. The slider listener relies on this so that moving the
	 * slider only updates the spinner's display.
	 */
	int ignoreSelect=0;
	boolean paused = false;
	
	/**
	 * Removing both runnables stops the 30-second refresh loop and any pending 5-second one-shot
	 * from starting SummaryTask after the fragment leaves the screen; the next onCreateView posts
	 * summaryRunnable again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		handler.removeCallbacks(summaryRunnable);
		handler.removeCallbacks(summarysingleRunnable);
	}
	
	/**
	 * Runs top to bottom over unitData with no early exit after the version checks. First layout
	 * and defaults, then per-model visibility, then icons for the current function, then the set
	 * point, then the listeners, then the status dialogs. Later blocks can undo earlier ones, so
	 * the order of the blocks decides what the user finally sees. Nearly every unitData.get result
	 * is dereferenced directly, so the map has to hold each key read on the path taken, or the
	 * call throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		/** Set up listener and fragment parameters. */
		int multi_device=0;
		// Chosen between Boost-Boost_Length and Boost further down. It is compared with "Disabled"
		// in the boost-icon rules, so the key read must be present.
		String boostSetting;

		// Holds the activity only when it implements HomeFragmentListener, otherwise null; no call
		// on it happens in this method.
		this.followListener = HomeFragmentListener.class.isAssignableFrom(getActivity().getClass()) ? (HomeFragmentListener)getActivity() : null;		
		getActivity().setTitle("Home");
		paused=false;
		
		/** Create a hashmap which will hold the unit info. */
		unitData = new HashMap<String, String>(100, 100);
		// Must come before any unitData or globs use below, since both depend on it.
		globs = (Globals) getActivity().getApplication();
		globs.sendConnectionLog();
		globs.setInspireNetwork("");
		
		/** Send widget update. */
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplication());
		// Sends one ACTION_APPWIDGET_UPDATE broadcast for each placed MyWidgetProvider widget.
		// Each intent carries the whole id array and that widget's own id. With no widgets placed,
		// the loop sends nothing.
		ComponentName thisWidget = new ComponentName(getActivity().getApplication(), MyWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) { 
		    Intent intent = new Intent(getActivity().getBaseContext(), MyWidgetProvider.class);
		    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    // Add the widget ID to the intent
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		    getActivity().getBaseContext().sendBroadcast(intent);
		}
		
		// From here on unitData is whatever map getDeviceData returns; the HashMap made just above
		// is no longer referenced.
		unitData = globs.getDeviceData();
		// The Smart_Sensors-Sensor_Follow key alone selects the multi-sensor layout, with a
		// GridView filled by HomeMultiAdapter, and sets multi_device to 1. The views looked up
		// later are used without null checks, so both layouts need each of those ids.
		if(unitData.containsKey("Smart_Sensors-Sensor_Follow")) {
			multi_device = 1;
			rootView = inflater.inflate(R.layout.fragment_home_multi, container, false);
			GridView gridview = (GridView) rootView.findViewById(R.id.gridViewCustom);
			gridview.setAdapter(new HomeMultiAdapter(getActivity()));
		} else {
			rootView = inflater.inflate(R.layout.fragment_home, container, false);
		}
		
		globs.setSelectedPage("Home");
		
		// Three separate cases, a missing key, a null value and an empty string, all swap the
		// container for LoadingFragment and return the view without setting it up. This has to
		// happen before the Float.parseFloat calls on Versions-Device further down. The title
		// comes from entry 1 of nav_drawer_items.
		if(!unitData.containsKey("Versions-Device")) {
			getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
		    FragmentManager fragmentManager = getFragmentManager();
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
		    fragmentTransaction.commitAllowingStateLoss();
		    
		    return rootView;
		}else {
			if (unitData.get("Versions-Device")==null) {
				getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
			    FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
			    fragmentTransaction.commitAllowingStateLoss();
			    
			    return rootView;
			}
			
			if (unitData.get("Versions-Device").equals("")) {
				getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
			    FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
			    fragmentTransaction.commitAllowingStateLoss();
			    
			    return rootView;
			}
			if(unitData.containsKey("Frost_Temperature")) {
				// Doubling before rounding gives the nearest half degree: "7.3" gives 14.6, which
				// rounds to 15, meaning 7.5 degrees.
				frost_temp = Math.round(Float.parseFloat(unitData.get("Frost_Temperature")) * 2);
			}
			
			// Turns on the up/home button and unlocks the navigation drawer once the home screen
			// is really being shown.
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			getActivity().getActionBar().setHomeButtonEnabled(true);
			
			DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			
			/** Populate target temp spinner. */
			Spinner targetTempSpinner = (Spinner) rootView.findViewById(R.id.targetTempSpin);
			
			/** Build the array that holds the values for the target temp spinner. */
			List<String> tempItems = new ArrayList<String>();
			
			// The slider's progress and the spinner's items hold the same set point in different
			// units. Each listener below converts between them through tempAdjustment.
			SeekBar tempSeekBar = (SeekBar) rootView.findViewById(R.id.currentTempSlider);
			
			// When an accessibility service runs with touch exploration, the slider is removed
			// from the layout and the spinner is the only way to set a temperature.
			AccessibilityManager am = (AccessibilityManager) rootView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			if (am.isEnabled() && am.isTouchExplorationEnabled()) {
				tempSeekBar.setVisibility(View.GONE);
			}
			
			// A start value only; the set-point block later overwrites it when a matching
			// temperature key exists, and it stays at 10 otherwise, for example in the Off
			// function.
			tempSeekBar.setProgress(10);
			tempSeekBar.setContentDescription("\u00A0");
			
			//min is always 0
			if(Float.parseFloat(unitData.get("Versions-Device"))>=3.049) {
				// Firmware 3.049 or later: progress 0 to 60 equals degrees times two with no
				// offset. The spinner lists frost_temp/2 up to 30.0 in 0.5 steps; with frost_temp
				// 10 that is "5.0" to "30.0", 51 items. Slider values under frost_temp are clamped
				// by the listeners.
				tempSeekBar.setMax(60);
				tempAdjustment=0;
				for (int i = frost_temp; i < 61; i++) {
					tempItems.add(String.valueOf((float)i / 2));
				}
			}else {
				// Older firmware: progress 0 to 40 with an offset of 20 covers 10.0 to 30.0
				// degrees, and the spinner lists the same 41 values "10.0" to "30.0". For example,
				// 21.5 degrees is progress 43 - 20 = 23.
				tempSeekBar.setMax(40);
				tempAdjustment=20;
				for (int i = 20; i < 61; i++) {
					tempItems.add(String.valueOf((float)i / 2));
				}
			}
			// The item texts come from String.valueOf(float), such as "21.5" or "22.0". Every
			// later lookup has to format its text the same way for getPosition to find the item.
			final spinnerAdapter tempAdapter = new spinnerAdapter(rootView.getContext(), R.layout.spinnertemp, tempItems);
			
			targetTempSpinner.setAdapter(tempAdapter);
			
			/** Populate "active profile" spinner. */
			Spinner activeProfileSpinner = (Spinner) rootView.findViewById(R.id.activeProfileSpinner);				
			
			// Round thermostats from firmware 4.019 fill the profile list from profiles 1 to 4.
			// For each i the key Profiles-Profile_Management-Profile_i-Active must exist.
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 4.019) {
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
						unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {

					List<String> profileNames = new ArrayList<String>();
					// activeProfileIds keeps the profile number for each spinner row, so row n of
					// profileNames belongs to activeProfileIds.get(n). With profiles 1 and 3
					// active the ids are [1, 3], and row 1 means profile 3.
					activeProfileIds = new ArrayList<Integer>();
					
					/** Check each profile to find the active ones. */
					for (int i = 1; i <= 4; i++) {				
						if (unitData.get("Profiles-Profile_Management-Profile_" + i + "-Active").equals("Yes")) {
							profileNames.add(unitData.get("Profiles-Profile_Management-Profile_" + i + "-Name"));
							activeProfileIds.add(i);
						}
					}
					
					// When no profile is active the adapter is empty. The selection code later
					// still calls setSelection(0) on it.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, profileNames);
					activeProfileSpinner.setAdapter(adapter);
				}
			}
			
			/** Populate "active profile" spinner for wiFi Sensor system. */
			if (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") ||
					unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {

				// Sensor systems always get the same two rows, Winter as profile 1 and Summer as
				// profile 2, whatever the firmware version.
				List<String> profileNames = new ArrayList<String>();
				activeProfileIds = new ArrayList<Integer>();

				profileNames.add("Winter");
				activeProfileIds.add(1);
				profileNames.add("Summer");
				activeProfileIds.add(2);	
			
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, profileNames);
				activeProfileSpinner.setAdapter(adapter);
			}
			
			/** Set font for some items. */
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGI.TTF");
			
			/** Get references to top area objects. */
			final TextView currentTemperatureTextView = (TextView) rootView.findViewById(R.id.currentTemperature);
			// The final locals here are captured by the listeners and dialogs created further
			// down, so they must stay final.
			final TextView deviceNameTextView = (TextView) rootView.findViewById(R.id.deviceName);
			final TextView currentFunctionTextView = (TextView) rootView.findViewById(R.id.currentFunction);
			final TextView currentTemperatureText = (TextView) rootView.findViewById(R.id.currentTemperatureText);
			final TextView boostText = (TextView) rootView.findViewById(R.id.boostText);
			final TextView thermostaticControlText = (TextView) rootView.findViewById(R.id.thermostaticControlText);
			final TextView activeProfileText = (TextView) rootView.findViewById(R.id.activeProfileText);
			final LinearLayout hwControls = (LinearLayout) rootView.findViewById(R.id.hwControls);
			// Used only in the multi-device branch, where it carries the flame image or is hidden.
			ImageView flame = (ImageView) rootView.findViewById(R.id.flame);
			
			// The _hw buttons belong to the hot-water row; they get icons only for the 2-channel
			// sensor system.
			final ImageButton handleImageOff_hw = (ImageButton) rootView.findViewById(R.id.imageButtonOff_hw);
			final ImageButton handleImageP1_hw = (ImageButton) rootView.findViewById(R.id.imageButtonP1_hw);
			final ImageButton handleImageOn_hw = (ImageButton) rootView.findViewById(R.id.imageButtonOn_hw);
			
			final ImageButton handleImageOff = (ImageButton) rootView.findViewById(R.id.imageButtonOff);
			final ImageButton handleImageP1 = (ImageButton) rootView.findViewById(R.id.imageButtonP1);
			final ImageButton handleImageP2 = (ImageButton) rootView.findViewById(R.id.imageButtonP2);
			final ImageButton handleImageBoth = (ImageButton) rootView.findViewById(R.id.imageButtonBoth);
			final ImageButton handleImageOn = (ImageButton) rootView.findViewById(R.id.imageButtonOn);
			final ImageButton handleImageBoost = (ImageButton) rootView.findViewById(R.id.imageButtonBoost);
			final ImageButton handleImageAdv = (ImageButton) rootView.findViewById(R.id.imageButtonAdv);
			final ImageButton handleImageT_Off = (ImageButton) rootView.findViewById(R.id.imageButtonTOff);
			final ImageButton handleImageT_Auto = (ImageButton) rootView.findViewById(R.id.imageButtonTAuto);
			
			final ImageView handleLockImageOff = (ImageView) rootView.findViewById(R.id.lockImageOff);
			final ImageView handleLockImageP1 = (ImageView) rootView.findViewById(R.id.lockImageP1);
			final ImageView handleLockImageP2 = (ImageView) rootView.findViewById(R.id.lockImageP2);
			final ImageView handleLockImageBoth = (ImageView) rootView.findViewById(R.id.lockImageBoth);
			final ImageView handleLockImageOn = (ImageView) rootView.findViewById(R.id.lockImageOn);
			
			final FrameLayout frameButtonBoth = (FrameLayout) rootView.findViewById(R.id.frameButtonBoth);
			final FrameLayout frameButtonP2 = (FrameLayout) rootView.findViewById(R.id.frameButtonP2);
			final FrameLayout frameButtonAdv= (FrameLayout) rootView.findViewById(R.id.frameButtonAdv);
			final FrameLayout frameButtonBoost = (FrameLayout) rootView.findViewById(R.id.frameButtonBoost);
			final FrameLayout frameButtonP1 = (FrameLayout) rootView.findViewById(R.id.frameButtonP1);
			final FrameLayout frameButtonOn = (FrameLayout) rootView.findViewById(R.id.frameButtonOn);
			
			/* Set visibility of lock icons. */
			
			if (globs.getDeviceData().get("Locks-Function-Off").equals("Disabled")) {
				// Locks-Function-Off and Locks-Function-On are read without a containsKey check,
				// so they must be present. The other lock keys are optional.
				handleLockImageOff.setVisibility(View.VISIBLE);
			} else {
				handleLockImageOff.setVisibility(View.INVISIBLE);
			}
			
			// Locks-Function-Profile and Locks-Function-Program_1 both drive the P1 lock icon.
			// When both keys exist, the Program_1 check runs second and decides it.
			if (globs.getDeviceData().containsKey("Locks-Function-Profile")) {
				if (globs.getDeviceData().get("Locks-Function-Profile").equals("Disabled")) {
					handleLockImageP1.setVisibility(View.VISIBLE);
				} else {
					handleLockImageP1.setVisibility(View.INVISIBLE);
				}
			}
			
			if (globs.getDeviceData().containsKey("Locks-Function-Program_1")) {
				if (globs.getDeviceData().get("Locks-Function-Program_1").equals("Disabled")) {
					handleLockImageP1.setVisibility(View.VISIBLE);
				} else {
					handleLockImageP1.setVisibility(View.INVISIBLE);
				}
			}
			
			if (globs.getDeviceData().containsKey("Locks-Function-Program_2")) {
				if (globs.getDeviceData().get("Locks-Function-Program_2").equals("Disabled")) {
					handleLockImageP2.setVisibility(View.VISIBLE);
				} else {
					handleLockImageP2.setVisibility(View.INVISIBLE);
				}
			}
			
			if (globs.getDeviceData().containsKey("Locks-Function-Both")) {
				if (globs.getDeviceData().get("Locks-Function-Both").equals("Disabled")) {
					handleLockImageBoth.setVisibility(View.VISIBLE);
				} else {
					handleLockImageBoth.setVisibility(View.INVISIBLE);
				}
			}
			
			if (globs.getDeviceData().get("Locks-Function-On").equals("Disabled")) {
				handleLockImageOn.setVisibility(View.VISIBLE);
			} else {
				handleLockImageOn.setVisibility(View.INVISIBLE);
			}
	
			/** Enable all buttons. */
			tempSeekBar.setEnabled(true);
			// Resets the enabled state before any later rule disables buttons, such as the boost
			// rules or the offline dialogs.
			handleImageOff.setEnabled(true);
			handleImageP1.setEnabled(true);
			handleImageP2.setEnabled(true);
			// The hot-water buttons are enabled only for sensor-system models; for other models
			// their state stays as the layout defines it.
			if (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") ||
					unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
				handleImageOff_hw.setEnabled(true);
				handleImageP1_hw.setEnabled(true);
				handleImageOn_hw.setEnabled(true);
			}
			
			handleImageBoth.setEnabled(true);
			handleImageOn.setEnabled(true);
			handleImageBoost.setEnabled(true);
			handleImageAdv.setEnabled(true);
			// Thermostatic buttons, thermostatic and boost labels and the profile row all start
			// hidden; later model checks reveal the ones that apply.
			handleImageT_Off.setVisibility(View.GONE);
			handleImageT_Auto.setVisibility(View.GONE);
 
			thermostaticControlText.setVisibility(View.GONE);
			boostText.setVisibility(View.GONE);
			activeProfileText.setVisibility(View.GONE);
			activeProfileSpinner.setVisibility(View.GONE);
			// The profile row shows only from firmware 4.019. The stored profile number is mapped
			// to a row with indexOf: selected "3" with ids [1, 3] gives row 1, and a number not in
			// the list gives row 0. Profiles-Selected_Profile must parse as an int.
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 4.019) {
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
						unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
						unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") ||
						unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
					activeProfileText.setVisibility(View.VISIBLE);
					activeProfileSpinner.setVisibility(View.VISIBLE);
					int activeProfilePosition = activeProfileIds.indexOf(Integer.parseInt(unitData.get("Profiles-Selected_Profile")));
					/** Default to the first item if not found in spinner. */
					if (activeProfilePosition == -1) {
						activeProfilePosition = 0;
					}
					activeProfileSpinner.setSelection(activeProfilePosition);
				}
			}
			// Sensor systems show the profile row at any firmware version; below 4.019 no
			// selection is set, so the spinner starts on its first row, Winter.
			if (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") ||
					unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
				activeProfileText.setVisibility(View.VISIBLE);
				activeProfileSpinner.setVisibility(View.VISIBLE);
			}
			
			// Boost starts hidden. It is shown only by the model rules that follow.
			handleImageBoost.setVisibility(View.INVISIBLE);
			frameButtonBoost.setVisibility(View.GONE);
			
			/** Get the data required to know if we should show the boost icon. */
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.059 &&
					(unitData.get("Unit_Type").equals("Roomstat") ||
							unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
							unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))) {

				// From firmware 3.059, Roomstat units and sensor systems keep their boost setting
				// under Boost-Boost_Length; every other case reads Boost.
				boostSetting = globs.getDeviceData().get("Boost-Boost_Length");
			} else {
				boostSetting = globs.getDeviceData().get("Boost");
			}
			
			// Counts the sensor names present at indices 5 to 40 inclusive; gaps in the numbering
			// are allowed. A count of 1 hides the average temperature, and for the 4-channel
			// system a count of 0 shows On in place of Boost.
			int sensorCount=0;
			for (int i=5; i <= 40; i++) {
				if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
					sensorCount++;
				}
			}
			
			// The hot-water row is hidden by default and comes back only for the 2-channel sensor
			// system.
			hwControls.setVisibility(View.GONE);
			
			// This model shows a "Heating" label and the hot-water row in place of the On button.
			if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
					unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) {
				handleImageOn.setVisibility(View.GONE);
				frameButtonOn.setVisibility(View.GONE);
				boostText.setVisibility(View.VISIBLE);
				boostText.setText("Heating");
				hwControls.setVisibility(View.VISIBLE);
				
				// A Combi boiler hides the heating label and the hot-water row again, so only the
				// heating controls remain.
				if(globs.getDeviceData().get("Boiler-Boiler_Type").equals("Combi")) {
					boostText.setVisibility(View.GONE);
					hwControls.setVisibility(View.GONE);
				}
				/* if only 1 sensor then hide average temp */
				if (sensorCount ==1) {
					currentTemperatureText.setVisibility(View.GONE);
					currentTemperatureTextView.setVisibility(View.GONE);
				}
			}
			
			// The 4-channel system hides On unless it has no sensors. With no sensors, On comes
			// back and Boost and both temperature texts are hidden.
			if (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
				handleImageOn.setVisibility(View.GONE);
				frameButtonOn.setVisibility(View.GONE);
				/* if only 1 sensor then hide average temp */
				if (sensorCount ==1) {
					currentTemperatureText.setVisibility(View.GONE);
					currentTemperatureTextView.setVisibility(View.GONE);
				}
				/* if no sensors then show on icon */
				if (sensorCount ==0) {
					handleImageOn.setVisibility(View.VISIBLE);
					frameButtonOn.setVisibility(View.VISIBLE);
					handleImageBoost.setVisibility(View.GONE);
					frameButtonBoost.setVisibility(View.GONE);
					currentTemperatureText.setVisibility(View.GONE);
					currentTemperatureTextView.setVisibility(View.GONE);
				}
			}
			
			/* show boost icon for landlord, wireless, electric or plus versions */
			if ((unitData.get("Landlord_Version").equals("Yes") || unitData.get("Unit_Type").equals("Wireless") || unitData.get("Unit_Type").equals("Electric") || unitData.get("Plus_Version").equals("Yes")) 
					&& !boostSetting.equals("Disabled")) {
				// Reached when the unit is a landlord, wireless, electric or plus version and
				// boostSetting is not "Disabled". This can show Boost again after the 4-channel
				// no-sensor rule hid it, which is why a later check hides that frame once more.
				handleImageBoost.setVisibility(View.VISIBLE);
				frameButtonBoost.setVisibility(View.VISIBLE);
			}
			
			// When boost itself is disabled but an override timer is configured, the boost button
			// is shown greyed and cannot be pressed.
			if (globs.getDeviceData().containsKey("Restrict_Set_Points-OverrideTimer")) {
				if (boostSetting.equals("Disabled") && !globs.getDeviceData().get("Restrict_Set_Points-OverrideTimer").equals("Disabled")) {
					handleImageBoost.setVisibility(View.VISIBLE);
					frameButtonBoost.setVisibility(View.VISIBLE);
					handleImageBoost.setEnabled(false);
					handleImageBoost.setImageResource(R.drawable.ipad_boost_disabled);
				}
			}
			
			/** Disable override if timer active. */
			if (globs.getDeviceData().containsKey("Restrict_Set_Points-OverrideTimer")) {
				// While the current function is Boost and the override-timer key exists, the boost
				// button is disabled even if the previous rules showed it as active.
				if (unitData.get("Current_Function").equals("Boost")) {
					handleImageBoost.setEnabled(false);
				}
			}
			
			/** Hide "both", if needed. */
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.049 &&
					globs.getDeviceData().get("Program_Type").equals("Profile") ) {
				// From firmware 3.049, profile-type programs have no "Both" choice.
				handleImageBoth.setVisibility(View.GONE);
			}
			
			/** Show advance button unless it is disabled. */
			handleImageAdv.setVisibility(View.GONE);
			// A Program_Advance value of "Disabled" keeps Advance hidden. A value containing
			// "Advance" shows the active image; other values show the normal image.
			frameButtonAdv.setVisibility(View.GONE);
			if (!globs.getDeviceData().get("Program_Advance").equals("Disabled")) {
				handleImageAdv.setVisibility(View.VISIBLE);
				frameButtonAdv.setVisibility(View.VISIBLE);
			}
			
			if (globs.getDeviceData().get("Program_Advance").contains("Advance")) {
				handleImageAdv.setImageResource(R.drawable.ipad_adv_on);
			}
			
			/* Hot water function. */
			if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) {
				// Only the 2-channel sensor system highlights a hot-water button. A
				// Current_Function_hw value other than Off, "Program 1" or On leaves all three
				// default images; the key must be present for this model.
				System.out.println(unitData.get("Current_Function_hw"));
				if (unitData.get("Current_Function_hw").equals("Off")) {
					handleImageOff_hw.setImageResource(R.drawable.ipad_off_on);
				}
				if (unitData.get("Current_Function_hw").equals("Program 1")) {
					handleImageP1_hw.setImageResource(R.drawable.ipad_auto_on);
				}
				if (unitData.get("Current_Function_hw").equals("On")) {
					handleImageOn_hw.setImageResource(R.drawable.man_on);
				}
			}
			
			/* Current function. */
			if (unitData.get("Current_Function").equals("Off")) {
				// In Off, the slider and spinner become INVISIBLE rather than GONE, so the layout
				// keeps their space; Advance shows its disabled image.
				handleImageOff.setImageResource(R.drawable.ipad_off_on);
				handleImageAdv.setImageResource(R.drawable.ipad_adv_disabled);
				tempSeekBar.setVisibility(View.INVISIBLE);
				targetTempSpinner.setVisibility(View.INVISIBLE);
			}
			
			// Round thermostats, relay modules and sensor systems use auto images for P1, and
			// other models use the P1 images. When the current function is not P1, only the listed
			// models switch to the auto-off image; the rest keep the layout's default.
			if (unitData.get("Current_Function").equals("Program 1")) {
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
						unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
						unitData.get("Unit_Model").equals("WifiRelayModule") ||
						unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
						unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
						unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
					handleImageP1.setImageResource(R.drawable.ipad_auto_on);
				} else {
					handleImageP1.setImageResource(R.drawable.ipad_p1_on);
				}
			} else if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
					unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
					unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
					unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
					unitData.get("Unit_Model").equals("WifiRelayModule") ||
					unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
					unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
					unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
					unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
					unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")){
				
				handleImageP1.setImageResource(R.drawable.ipad_auto_off);
			}
			
			if (unitData.get("Current_Function").equals("Program 2")) {
				handleImageP2.setImageResource(R.drawable.ipad_p2_on);
			}
			
			if (unitData.get("Current_Function").equals("Both")) {
				handleImageBoth.setImageResource(R.drawable.ipad_both_on);
			}
			
			// On shows the man_on image for round thermostats, relay modules and the 4-channel
			// sensor system. Other models, including the 2-channel system, use ipad_on_on. Advance
			// is shown disabled while On is active.
			if (unitData.get("Current_Function").equals("On")) {
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
						unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
						unitData.get("Unit_Model").equals("WifiRelayModule") ||
						unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
						unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
					
					handleImageOn.setImageResource(R.drawable.man_on);
				} else {
					handleImageOn.setImageResource(R.drawable.ipad_on_on);
				}
				
				handleImageAdv.setImageResource(R.drawable.ipad_adv_disabled);
			} else {
				
				/** Wired thermostat switch icon. */
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
						unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
						unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
						unitData.get("Unit_Model").equals("WifiRelayModule") ||
						unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
						unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
						unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
					
					// When not in On, only the listed models switch to the man_off image; other
					// models keep the layout's default On image.
					handleImageOn.setImageResource(R.drawable.man_off);
				}
			}
			
			// Boost takes the highlighted boost image and disables the look of Advance, like On
			// and Off do.
			if (unitData.get("Current_Function").equals("Boost")) {
				handleImageBoost.setImageResource(R.drawable.ipad_boost_on);
				handleImageAdv.setImageResource(R.drawable.ipad_adv_disabled);
			}
			
			/* Thermostatic control. */
			if(unitData.containsKey("Thermostatic_Function")) {
				// Only units that send Thermostatic_Function get a highlighted T_Off or T_Auto
				// icon. These buttons are shown only in the electric-with-thermostat block below.
				if (unitData.get("Thermostatic_Function").equals("Off")) {
					handleImageT_Off.setImageResource(R.drawable.ipad_off_on);
				}
				
				if (unitData.get("Thermostatic_Function").equals("On")) {
					handleImageT_Auto.setImageResource(R.drawable.ipad_auto_on);
				}
			}
		
			/* If wireless unit, hide the settings which don't apply to it. */
			if (unitData.get("Unit_Type").equals("Wireless")) {
				
				// Wireless units have no set point here, so the slider and spinner are removed
				// from the layout.
				tempSeekBar.setVisibility(View.GONE);
				targetTempSpinner.setVisibility(View.GONE);
				
				// Advance stays hidden for wireless units except relay modules and the hot-water
				// round thermostat.
				if (!unitData.get("Unit_Model").equals("WifiRelayModule") &&
						!unitData.get("Unit_Model").equals("WifiRelayModule3ch") &&
						!unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") &&
						!unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostatHW")) {
					frameButtonAdv.setVisibility(View.GONE);
				}
				
				// P2 and Both are always hidden for wireless units. The temperature readout stays
				// only for sensor systems, which have sensors to report.
				frameButtonP2.setVisibility(View.GONE);
				frameButtonBoth.setVisibility(View.GONE);
				if (!unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") &&
						!unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
					
					currentTemperatureText.setVisibility(View.GONE);
					currentTemperatureTextView.setVisibility(View.GONE);
				}
		    }
			
			// Round thermostats have a single program, so P2 and Both are hidden whatever the unit
			// type.
			if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
					unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
					unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
				frameButtonP2.setVisibility(View.GONE);
				frameButtonBoth.setVisibility(View.GONE);
			}
		
			/** Thermostatic panel for electric units with thermostat. */
			if (unitData.get("Unit_Type").equals("Electric_With_Thermostat")) {
				// Electric units with a thermostat swap the program and set-point controls for the
				// thermostatic Off/Auto pair and the two section labels.
				thermostaticControlText.setVisibility(View.VISIBLE);
				boostText.setVisibility(View.VISIBLE);
				tempSeekBar.setVisibility(View.GONE);
				targetTempSpinner.setVisibility(View.GONE);
				handleImageAdv.setVisibility(View.GONE);
				handleImageP1.setVisibility(View.GONE);
				frameButtonP2.setVisibility(View.GONE);
				frameButtonBoth.setVisibility(View.GONE);
				handleImageOn.setVisibility(View.GONE);
				currentTemperatureText.setVisibility(View.GONE);
				currentTemperatureTextView.setVisibility(View.GONE);
				handleImageT_Off.setVisibility(View.VISIBLE);
				handleImageT_Auto.setVisibility(View.VISIBLE);
				// This reads Boost directly, not boostSetting. When it is "Disabled", the Off
				// button and the boost label are hidden too.
				if (unitData.get("Boost").equals("Disabled")) {
					handleImageOff.setVisibility(View.GONE);
					boostText.setVisibility(View.GONE);
				}
			}
		
			/** Top area info. */
			String theCurrentFunction = " " + unitData.get("Current_Function").replace("Program ", "P");
			
			/** Change wording for round thermostats and relay modules. */
			if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
					unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
					unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
					unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
					unitData.get("Unit_Model").equals("WifiRelayModule") ||
					unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
					unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
					unitData.get("Unit_Model").equals("WifiRelayModule2-4ch")) {
				// By default "Program 1" becomes " P1" and "Program 2" becomes " P2". For round
				// thermostats and relay modules, "Program 1" becomes "Auto" and "On" becomes
				// "Man", with no leading space, and "Program 2" stays as it is. The replace acts
				// on every "On" in the text.
				theCurrentFunction = unitData.get("Current_Function").replace("Program 1", "Auto");
				theCurrentFunction = theCurrentFunction.replace("On", "Man");
			}
			
			// One more space is added here, so the default path shows two leading spaces, as in "
			// P1".
			currentFunctionTextView.setText(" " + theCurrentFunction);
			currentFunctionTextView.setContentDescription("Current Function " + theCurrentFunction);
			// Any left drawable is cleared first; only the single-device branch can put the flame
			// back when Switch_Status is On.
			currentFunctionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			/**If single device show flame and stats*/
				if(multi_device == 0) {
					// Single-device view: flame beside the function, the digital font from assets,
					// and the current temperature. Switch_Status must be present on both branches.
					if (unitData.get("Switch_Status").equals("On")) {
						currentFunctionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ipad_flame, 0, 0, 0);
					}
					
					currentTemperatureText.setTypeface(typeface);
					currentTemperatureTextView.setTypeface(typeface);
					deviceNameTextView.setTypeface(typeface);
					currentFunctionTextView.setTypeface(typeface);
					currentTemperatureTextView.setText(unitData.get("Current_Temperature"));
					currentTemperatureTextView.setContentDescription("Current Temperature " + unitData.get("Current_Temperature"));
				}else {
					// Multi-device view: the separate flame image is used, and the text shows
					// Average_Temp with a label in place of Current_Temperature.
					if (unitData.get("Switch_Status").equals("On")) {
						flame.setImageResource(R.drawable.ipad_flame2);
					}else {
						flame.setVisibility(View.INVISIBLE);
					}
					currentTemperatureTextView.setText("Average Temperature: " + unitData.get("Average_Temp"));
					currentTemperatureTextView.setContentDescription("Average Temperature " + unitData.get("Average_Temp"));
				}
			// This runs after the landlord/wireless boost rule, which can show the boost frame
			// again, so a 4-channel system with no sensors ends with Boost hidden.
			if(unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
				if (sensorCount==0) {
					frameButtonBoost.setVisibility(View.GONE);
				}
				
			}
			
			// The 4-channel system adds the zone name for the selected device after a " - ".
			deviceNameTextView.setText(globs.getSelectedDeviceName());
			if(unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
				deviceNameTextView.setText(globs.getSelectedDeviceName() + " - " + globs.getZoneName(globs.getSelectedDevice()));
			}
			
			/** Set target temp. */
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.049 && unitData.get("Unit_Type").equals("Roomstat")) {
				/** If a program is running, show the profile temperature. */
				if (unitData.get("Current_Function").equals("Program 1") ||
						unitData.get("Current_Function").equals("Program 2") ||
						unitData.get("Current_Function").equals("Both")) {
					// Roomstat units from firmware 3.049 show the set point for the active
					// function: the profile temperature for P1, P2 and Both, and the On or Boost
					// temperature otherwise. Off has no branch. tempAdjustment is 0 on this path,
					// so "21.5" gives progress 43; the cast truncates, so "21.3" gives 42.
					tempSeekBar.setProgress((int) (Float.parseFloat(unitData.get("Set_Temperatures-Profile_Temperature")) * 2));
					// "%.1f" formatting has to match the spinner item text exactly; "21.5" finds
					// the item, and any mismatch falls back to position 0. Locale.US keeps the
					// decimal point that the items have, whatever the phone's language.
					int keyValue = tempAdapter.getPosition(String.format(Locale.US, "%.1f",Float.parseFloat(unitData.get("Set_Temperatures-Profile_Temperature"))));
					/** Default to the first item if not found in spinner. */
					if (keyValue == -1) {
						keyValue = 0;
					}
					// The flag stops the preset selection from being sent as a user change. It is
					// cleared again at the end of onCreateView.
					ignoreSelect = 1;
					targetTempSpinner.setSelection(keyValue, false);
					// The accessibility text uses String.format without a locale, so its decimal
					// separator follows the phone's language, unlike the spinner lookup above.
					targetTempSpinner.setContentDescription("Current Set Point " + String.format("%.1f",Float.parseFloat(unitData.get("Set_Temperatures-Profile_Temperature"))));
				}
				if (unitData.get("Current_Function").equals("On")) {
					tempSeekBar.setProgress((int) (Float.parseFloat(unitData.get("Set_Temperatures-On_Temperature")) * 2));
					int keyValue = tempAdapter.getPosition(String.format(Locale.US, "%.1f",Float.parseFloat(unitData.get("Set_Temperatures-On_Temperature"))));
					/** Default to the first item if not found in spinner. */
					if (keyValue == -1) {
						keyValue = 0;
					}
					ignoreSelect = 1;
					targetTempSpinner.setSelection(keyValue, false);
					targetTempSpinner.setContentDescription("Current Set Point " + String.format("%.1f",Float.parseFloat(unitData.get("Set_Temperatures-On_Temperature"))));
				}
				if (unitData.get("Current_Function").equals("Boost")) {
					tempSeekBar.setProgress((int) (Float.parseFloat(unitData.get("Set_Temperatures-Boost_Temperature")) * 2));
					int keyValue = tempAdapter.getPosition(String.format(Locale.US, "%.1f",Float.parseFloat(unitData.get("Set_Temperatures-Boost_Temperature"))));
					/** Default to the first item if not found in spinner. */
					if (keyValue == -1) {
						keyValue = 0;
					}
					ignoreSelect = 1;
					targetTempSpinner.setSelection(keyValue, false);
					targetTempSpinner.setContentDescription("Current Set Point " + String.format("%.1f",Float.parseFloat(unitData.get("Set_Temperatures-Boost_Temperature"))));
				}
			} else {
				/** Old method. */
				if (unitData.get("Set_Temperature") != null) {				
					// Older firmware and non-Roomstat units use Set_Temperature with the offset.
					// For example, "21.5" on older firmware gives 43 - 20 = 23, and on newer
					// firmware 43. With no Set_Temperature the slider keeps 10 and the spinner its
					// first item.
					tempSeekBar.setProgress((int) (Float.parseFloat(unitData.get("Set_Temperature")) * 2 - tempAdjustment));
					int keyValue = tempAdapter.getPosition(String.format(Locale.US, "%.1f",Float.parseFloat(unitData.get("Set_Temperature"))));
					/** Default to the first item if not found in spinner. */
					if (keyValue == -1) {
						keyValue = 0;
					}
					ignoreSelect = 1;
					targetTempSpinner.setSelection(keyValue, false);
					targetTempSpinner.setContentDescription("Current Set Point " + String.format("%.1f",Float.parseFloat(unitData.get("Set_Temperature"))));
				}
			}
			
			/** Update the summary. */
			handler.postDelayed(summaryRunnable, 100);
			
			/** Attach the target temp spinner listener once the spinner is laid out. */
			targetTempSpinner.post(new Runnable() {
				// summaryRunnable was queued just above to run 100 ms later; this Runnable runs
				// from the spinner's message queue, so the listener exists only once the
				// selections made above have been applied.
				public void run() {
					// The spinner sends on every selection that ignoreSelect lets through, while
					// the slider sends only on release. Both paths use the same half-degree units
					// and write the same map keys.
					targetTempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					    @Override
					    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					    	/** Ignore any events which weren't caused by user input. */
					       	if (ignoreSelect == 1) {
					       		ignoreSelect = 0;
					       		return;
					       	}
					    	// The item text is parsed back to degrees, and the slider is moved to
					    	// match. For example, "21.5" with offset 20 sets progress 23. That
					    	// setProgress makes the slider's onProgressChanged select the same
					    	// item with ignoreSelect set, which sends nothing.
					    	String spinnerTemp = targetTempSpinner.getSelectedItem().toString();
					    	float sendTemp = Float.parseFloat(spinnerTemp);					    
					    	tempSeekBar.setProgress((int)(sendTemp * 2) - tempAdjustment);		
					    	targetTempSpinner.setContentDescription("Current Set Point " + spinnerTemp);

							// The value sent is in half-degree units, raised to frost_temp if
							// lower: "21.5" sends 43, and with frost_temp 15, "7.0" would send 15.
							int newSetTemp = (int)(sendTemp * 2);
							if(newSetTemp<frost_temp) {
								newSetTemp=frost_temp;
							}
					    	// From here sendTemp holds the half-degree count, while the map keeps
					    	// the spinner text, such as "21.5", as the stored set point.
					    	sendTemp =newSetTemp;
						    /** Send output. */
					    	
							if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.049) {
								/** If in a profile, set the temp for the current profile. */
								if (unitData.get("Current_Function").equals("Program 1") ||
										unitData.get("Current_Function").equals("Program 2") ||
										unitData.get("Current_Function").equals("Both")) {
									// From firmware 3.049, a message is sent only when the current
									// function is a program, On or Boost, and the matching
									// set-point key is updated. In Off nothing is sent. Older
									// firmware always sends and updates Set_Temperature.
									globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, (int) sendTemp);
									unitData.put("Set_Temperatures-Profile_Temperature", spinnerTemp);
								}
								/** If setting the "on" temp, set the server accordingly. */
								if (unitData.get("Current_Function").equals("On")) {
									globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, (int) sendTemp);	
									unitData.put("Set_Temperatures-On_Temperature", spinnerTemp);
								}
								if (unitData.get("Current_Function").equals("Boost")) {
									globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, (int) sendTemp);	
									unitData.put("Set_Temperatures-Boost_Temperature", spinnerTemp);
								}							
							} else {
								/** Old method: Set the "old style" target temp. */
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, (int) sendTemp);	
								unitData.put("Set_Temperature", spinnerTemp);
							}
							// The one-shot summary refresh 5 seconds later lets the server report
							// the new set point; it does not repeat.
							ignoreSelect = 0;
					    	/** Update the summary. */
							handler.postDelayed(summarysingleRunnable, 5000);
					      
						}

						@Override
					    public void onNothingSelected(AdapterView<?> parent){
					    	/** Do nothing if nothing is selected. */
					    }

					  });
				}
			});
			
			/** Active profile spinner listener. */
			activeProfileSpinner.post(new Runnable() {
				public void run() {
					// Unlike the temperature spinner, this listener does not check ignoreSelect,
					// so each selection event it gets sends a message.
					activeProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							((TextView) view).setTextColor(Color.BLACK);
					    	// The chosen row is turned into a profile number through
					    	// activeProfileIds. With ids [1, 3], row 1 sends profile 3 and stores
					    	// "3" under Profiles-Selected_Profile.
					    	String activeProfileSelected = activeProfileSpinner.getSelectedItem().toString();      
					    	activeProfileSpinner.setContentDescription("Active Profile " + activeProfileSelected);
							
							/** Send the message to the server. */
							globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendActiveProfile, activeProfileIds.get(position));		
							
							// The map keeps the number as a string, matching the Integer.parseInt
							// done when the row is preselected.
							unitData.put("Profiles-Selected_Profile", String.valueOf(activeProfileIds.get(position)));
						}
						
						@Override
					    public void onNothingSelected(AdapterView<?> parent) {
							/** Do nothing if nothing is selected. */
					    }
					});
				}
			});
			
			/** Create listener for temp slider. */
			tempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Called for every progress change, both from the user and from setProgress. It
				// only keeps the spinner in step; nothing is sent until onStopTrackingTouch.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					/** Get the seekbar value and convert it to 0.5 increments. */
					int keyValue;
					// Progress to degrees: (23 + 20) / 2 gives 21.5 on older firmware, and 43 / 2
					// gives 21.5 on newer.
					float c_temp =  ((float) progress + tempAdjustment) / 2;
					
					// Below frost, c_temp is reused to hold the half-degree count, which is why
					// the lookups in this branch divide it by 2. For example, frost_temp 10 with
					// progress 6 on newer firmware gives 3.0, which is clamped to 10 and shown as
					// "5.0".
					if((int) (c_temp * 2 ) < frost_temp) {
						localSetTemp=frost_temp;
						c_temp = localSetTemp;
						// Calling setProgress inside this listener runs onProgressChanged again
						// with the clamped value, and that nested call takes the else branch.
						tempSeekBar.setProgress(localSetTemp  - tempAdjustment );
						// Float.toString matches the String.valueOf(float) used to build the
						// items, so 5.0 finds "5.0".
						keyValue = tempAdapter.getPosition(Float.toString(c_temp / 2));
						/** Default to the first item if not found in spinner. */
						if (keyValue == -1) {
							keyValue = 0;
						}
						ignoreSelect=1;
						targetTempSpinner.setSelection(keyValue, false);		
						targetTempSpinner.setContentDescription("Current Set Point " + Float.toString(c_temp / 2));
						
					}else {						
						// A value with no matching item falls back to row 0. This covers
						// older-firmware ranges below "10.0" that the frost clamp does not raise.
						keyValue = tempAdapter.getPosition(Float.toString(c_temp));
						/** Default to the first item if not found in spinner. */
						if (keyValue == -1) {
							keyValue = 0;
						}
						// With the flag set, the spinner's listener ignores this selection, so
						// moving the slider sends nothing by itself.
						ignoreSelect=1;
						/** Match the spinner to the slider. */					
						targetTempSpinner.setSelection(keyValue, false);
						targetTempSpinner.setContentDescription("Current Set Point " + Float.toString(c_temp));
						
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					/** Get the seekbar value and convert it to 0.5 increments. */
					localSetTemp =  seekBar.getProgress()+ tempAdjustment;
					// Progress plus offset gives the half-degree count, so 23 + 20 = 43 gives 21.5
					// degrees. A value under frost_temp is raised, and the slider and spinner are
					// moved to match.
					float sendTemp = (float)localSetTemp / 2;
					if(localSetTemp < frost_temp) {
						localSetTemp=frost_temp;
						sendTemp =  (float)localSetTemp / 2;
						tempSeekBar.setProgress(localSetTemp  - tempAdjustment);
						int keyValue = tempAdapter.getPosition(Float.toString(sendTemp));
						/** Default to the first item if not found in spinner. */
						if (keyValue == -1) {
							keyValue = 0;
						}
						ignoreSelect=1;
						targetTempSpinner.setSelection(keyValue, false);		
						targetTempSpinner.setContentDescription("Current Set Point " + Float.toString(sendTemp));							
					}

					/** Send output. */
					if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.049) {
						/** If in a profile, set the temp for the current profile. */
						if (unitData.get("Current_Function").equals("Program 1")  ||
								unitData.get("Current_Function").equals("Program 2")  ||
								unitData.get("Current_Function").equals("Both") ) {
							// localSetTemp, such as 43, is sent, while the map stores
							// Float.toString(sendTemp), such as "21.5". The function rules match
							// the spinner listener, including nothing sent in Off on newer
							// firmware.
							globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, localSetTemp);
							unitData.put("Set_Temperatures-Profile_Temperature", Float.toString(sendTemp));
						}
						/** If setting the "on" temp, set the server accordingly. */
						if (unitData.get("Current_Function").equals("On")) {
							globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, localSetTemp);	
							unitData.put("Set_Temperatures-On_Temperature", Float.toString(sendTemp));
						}
						/** If setting the "boost" temp, set the server accordingly. */
						if (unitData.get("Current_Function").equals("Boost")) {
							globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, localSetTemp);	
							unitData.put("Set_Temperatures-Boost_Temperature", Float.toString(sendTemp));
						}
					} else {
						/** Old method: Set the "old style" target temp. */
						globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendTemp, localSetTemp);	
						// Only the slider path hands unitData back to Globals here before queuing
						// the 5-second summary refresh.
						unitData.put("Set_Temperature", Float.toString(sendTemp));
					}
					/** Reset the device data global. */
					globs.setDeviceData(unitData);
					/** Update the summary. */
					handler.postDelayed(summarysingleRunnable, 5000);
				}
			});
			
			/** New messages. */
			final TextView summaryText=(TextView) rootView.findViewById(R.id.summary);
			// New_Messages is set back to "0" in the map before the dialog check, so the prompt is
			// not raised again for the same flag.
			if (unitData.containsKey("New_Messages")) {
				if (unitData.get("New_Messages").equals("1")) {
					unitData.put("New_Messages", "0");
					// Each dialog below appears only while getMessageShown is false. This method
					// sets the flag true before returning, so a rebuild that finds it still true
					// shows none of them.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.new_message_title)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setPositiveButton(R.string.views, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					      	  FragmentManager fragmentManager = getFragmentManager();
					      	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					      	  fragmentTransaction.replace(R.id.frame_container, new MessageFragment());
					      	  fragmentTransaction.commitAllowingStateLoss();
					        }
					    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	dialog.dismiss();
					        }
					    }).show();
					}
				}
			}
						
			/** Check if the controller is updating. */
			if (unitData.get("Update_In_Progress").equals("Yes")) {
				// While an update runs, every main control is disabled and faded to 0.2 alpha
				// along with the texts. The hot-water buttons are faded but keep their enabled
				// state.
				if (! globs.getMessageShown()) {
					new AlertDialog.Builder(getActivity())
				    .setTitle(R.string.update_in_progress)
				    .setMessage(R.string.update_in_progress_desc)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setPositiveButton(android.R.string.ok, null).show();
				}
				
				tempSeekBar.setEnabled(false);
				handleImageOff.setEnabled(false);
				handleImageP1.setEnabled(false);
				handleImageP2.setEnabled(false);
				handleImageBoth.setEnabled(false);
				handleImageOn.setEnabled(false);
				handleImageBoost.setEnabled(false);
				handleImageAdv.setEnabled(false);
				handleImageT_Off.setEnabled(false);
				handleImageT_Auto.setEnabled(false);

				handleImageOff.setAlpha((float)0.2);
				handleImageP1.setAlpha((float)0.2);
				handleImageP2.setAlpha((float)0.2);
				handleImageBoth.setAlpha((float)0.2);
				handleImageOn.setAlpha((float)0.2);
				handleImageBoost.setAlpha((float)0.2);
				handleImageAdv.setAlpha((float)0.2);
				handleImageT_Off.setAlpha((float)0.2);
				handleImageT_Auto.setAlpha((float)0.2);
				
				handleImageOff_hw.setAlpha((float)0.2);
				handleImageP1_hw.setAlpha((float)0.2);
				handleImageOn_hw.setAlpha((float)0.2);

				tempSeekBar.setAlpha((float)0.2);
				thermostaticControlText.setAlpha((float)0.2);
				boostText.setAlpha((float)0.2);
				currentTemperatureText.setAlpha((float)0.2);
				currentTemperatureTextView.setAlpha((float)0.2);
				deviceNameTextView.setAlpha((float)0.2);
				currentFunctionTextView.setAlpha((float)0.2);
				targetTempSpinner.setAlpha((float)0.2);
				summaryText.setAlpha((float)0.2);
				activeProfileText.setAlpha((float)0.2);
				activeProfileSpinner.setAlpha((float)0.2);
			} else {
				/** Check if gateway is offline. */
				if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Gateway_Tstamp")) &&
						(unitData.get("Unit_Model").equals("WifiRelayModule") ||
								unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
								unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") ||
								unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
								unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
								unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch") ||
								unitData.get("Unit_Model").equals("WirelessRoundThermostat"))) {

					// The status checks form one else-if chain, and only the first match acts. A
					// timestamp counts as stale when Server_timestamp - 650 is greater than it:
					// server 10000 against gateway 9300 gives 9350 > 9300, so stale, while gateway
					// 9400 is not. This branch covers relay modules, sensor systems and the
					// wireless round thermostat; an RM_Type key or these models select the rm2
					// wording.
					if (unitData.containsKey("RM_Type") || 
							unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || 
							unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") ||
							unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
							unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {

						if (! globs.getMessageShown()) {
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_relay_rm2)
						    .setMessage(R.string.home_no_relay_desc_rm2)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setNegativeButton(android.R.string.ok, null)
					        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						      	  FragmentManager fragmentManager = getFragmentManager();
						      	  // Reconnect sets the reconnect flag and connectWiFiNoLogin 0 on
						      	  // Globals before replacing this screen with AddDeviceFragment.
						      	  globs.setReconnect(true);
						      	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						      	  globs.setConnectWiFiNoLogin(0);
						          fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
						          fragmentTransaction.commit();
						        }
						    }).show();
						}
					} else {
						if (! globs.getMessageShown()) {
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_relay)
						    .setMessage(R.string.home_no_relay_desc)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setNegativeButton(android.R.string.ok, null)
					        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						      	  globs.setReconnect(true);
						      	  FragmentManager fragmentManager = getFragmentManager();
						      	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						      	  globs.setConnectWiFiNoLogin(0);
						          fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
						          fragmentTransaction.commit();
						        }
						    }).show();
						}
					}
					
					// Same disabling and fading as the update-in-progress case.
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					tempSeekBar.setAlpha((float)0.2);
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				} else if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Gateway_Tstamp")) &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostat") &&

						!unitData.get("Unit_Model").equals("WiredRoundThermostatCH") &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostatHW")) {
					
					// Stale gateway for any model the previous branch did not take, except the
					// three wired round thermostats, which have no gateway check here.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.home_no_gateway)
					    .setMessage(R.string.home_no_gateway_desc)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setPositiveButton(android.R.string.ok, null).show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false); 

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					tempSeekBar.setAlpha((float)0.2);
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);				
				/** Check if device is offline. */
				} else if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Device_Tstamp")) &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostatCH") &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostatHW") &&
						!unitData.get("Unit_Model").equals("WiredRoundThermostat") &&
						!unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
					
					// Stale device timestamp for models other than the four round thermostats;
					// those have their own branches below.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_desc)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null).show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				/** Check if wireless thermostat is offline. */
				} else if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Device_Tstamp")) &&
						unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
					// An RM_Type key switches the wireless thermostat message to its rm2 wording;
					// the title is the same either way.
					if (unitData.containsKey("RM_Type")){
						if (! globs.getMessageShown()) {
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_desc_wireless_thermostat_rm2)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null)
						    .show();
						}
					} else {
						if (! globs.getMessageShown()) {
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_desc_wireless_thermostat)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null)
						    .show();
						}
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				/** Check if wired thermostats are offline. */
				} else if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Device_Tstamp")) &&
						(unitData.get("Unit_Model").equals("WiredRoundThermostatHW") ||
								unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
								unitData.get("Unit_Model").equals("WiredRoundThermostat")) ) {
					
					// Wired round thermostats get a custom TextView as the dialog body, so that
					// web addresses in the string resource become links.
					TextView textView = new TextView(getActivity());
					textView.setPadding(25, 20, 25, 20);
					SpannableString linkedMessage = new SpannableString (getActivity().getText(R.string.home_no_device_wifi_desc));
					// Linkify marks the web addresses and LinkMovementMethod makes them respond to
					// taps; without it the spans would show but do nothing.
					Linkify.addLinks(linkedMessage, Linkify.WEB_URLS);
					textView.setText(linkedMessage);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.home_no_device)
					    .setView(textView)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setNegativeButton(android.R.string.ok, null)
					    .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						      	  globs.setReconnect(true);
						      	  globs.setConnectWiFiNoLogin(0);
						      	  FragmentManager fragmentManager = getFragmentManager();
						      	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						      	  fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
						      	  fragmentTransaction.commit();
						        }
						    }).show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				/** Check if device is still connecting. */
				} else if (unitData.get("Last_Message_Received-Valid_Data").equals("0") &&
						(unitData.get("Unit_Model").equals("WiredRoundThermostatCH") ||
								unitData.get("Unit_Model").equals("WiredRoundThermostat") ||
								unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
								unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))) {
					
					// A Valid_Data of "0" for wired round thermostats and sensor systems is
					// treated as a device still connecting, and the controls stay disabled until
					// data arrives.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_connecting)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null).show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				/** Check if wireless thermostat has not received data yet. */
				} else if (unitData.get("Last_Message_Received-Valid_Data").equals("0") &&
						unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
					
					// The wireless round thermostat with no valid data yet gets its own message,
					// the same one used when its device timestamp is stale without RM_Type.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_desc_wireless_thermostat)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null)
						    .show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);				
				/** Check if device has no valid data. */
				} else if (unitData.get("Last_Message_Received-Valid_Data").equals("0") &&
						(!unitData.get("Unit_Model").equals("WiredRoundThermostatCH") &&
								!unitData.get("Unit_Model").equals("WiredRoundThermostat"))) {
					
					// Last in the chain: no valid data on any model not caught above except the
					// wired CH and plain round thermostats, so WiredRoundThermostatHW can land
					// here.
					if (! globs.getMessageShown()) {
						new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.home_no_device)
						    .setMessage(R.string.home_no_device_desc)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setPositiveButton(android.R.string.ok, null).show();
					}
					
					tempSeekBar.setEnabled(false);
					handleImageOff.setEnabled(false);
					handleImageP1.setEnabled(false);
					handleImageP2.setEnabled(false);
					handleImageBoth.setEnabled(false);
					handleImageOn.setEnabled(false);
					handleImageBoost.setEnabled(false);
					handleImageAdv.setEnabled(false);
					handleImageT_Off.setEnabled(false);
					handleImageT_Auto.setEnabled(false);

					handleImageOff.setAlpha((float)0.2);
					handleImageP1.setAlpha((float)0.2);
					handleImageP2.setAlpha((float)0.2);
					handleImageBoth.setAlpha((float)0.2);
					handleImageOn.setAlpha((float)0.2);
					handleImageBoost.setAlpha((float)0.2);
					handleImageAdv.setAlpha((float)0.2);
					handleImageT_Off.setAlpha((float)0.2);
					handleImageT_Auto.setAlpha((float)0.2);
					
					handleImageOff_hw.setAlpha((float)0.2);
					handleImageP1_hw.setAlpha((float)0.2);
					handleImageOn_hw.setAlpha((float)0.2);
					
					thermostaticControlText.setAlpha((float)0.2);
					boostText.setAlpha((float)0.2);
					tempSeekBar.setAlpha((float)0.2);
					currentTemperatureText.setAlpha((float)0.2);
					currentTemperatureTextView.setAlpha((float)0.2);
					deviceNameTextView.setAlpha((float)0.2);
					currentFunctionTextView.setAlpha((float)0.2);
					targetTempSpinner.setAlpha((float)0.2);
					summaryText.setAlpha((float)0.2);
					activeProfileText.setAlpha((float)0.2);
					activeProfileSpinner.setAlpha((float)0.2);	
				}
			}
			
			// Whichever set-point branch ran, the flag ends at 0, so the spinner listener attached
			// later treats its first event as user input.
			ignoreSelect = 0;
		}
				
		// Reached on every path except the LoadingFragment redirects, which return earlier without
		// setting it.
		globs.setMessageShown(true);
		
		// The multi-device layout returns here as well, after the same configuration as the single
		// layout.
		return rootView;
	}  
 
	/** Interface for profile follow setting. */
    public interface HomeFragmentListener {
        /**
         * onCreateView stores the hosting activity in followListener when it implements this
         * interface.
         */
        public void onSettingFollowChange(int follow);
    }
    
    /** Listener for profile follow setting. */
	HomeFragmentListener followListener;
	
	/** Handle the summary timer. */
	private Runnable summarysingleRunnable = new Runnable() {
        // One-shot refresh, posted 5 seconds after a set-point change; it does not repost itself.
        public void run() { 	
        	updateSummary();
        }
    };
    
	/** Handle the summary timer. */
	private Runnable summaryRunnable = new Runnable() {
        // First runs 100 ms after onCreateView and then every 30 seconds, for as long as the
        // selected page is still "Home" when it fires. When the page changes the chain ends, and
        // onPause removes it as well.
        public void run() { 	
        	updateSummary();
            // A single timer loop exists only because onCreateView posts it and onPause removes
            // it. Any extra post would start a second 30-second loop.
            if (globs.getSelectedPage().equals("Home")) {
            	handler.postDelayed(this, 30000);
            }
        }
    };
    
	/**
	 * Starts a new SummaryTask for each call, but only while the home page is the selected page,
	 * so no fetch starts for a page that is no longer shown.
	 */
	public void updateSummary() {		
		if (globs.getSelectedPage().equals("Home")) {
			new SummaryTask().execute();
		}
	}

	/**
	 * Each run is a new instance with fresh fields, so theSummary and the flags start empty every
	 * time. doInBackground fills them from the XML, and onPostExecute publishes them on the main
	 * thread.
	 */
	class SummaryTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays empty; doInBackground returns it, and onPostExecute reads the instance fields, not
		 * its result argument.
		 */
		String response = "";
		String theSummary = "";
		int level=0;
		int segment_count=0;
		String[] allLevels = new String[10];
		/**
		 * Set once a code element's text is "7". Only message text seen after that is added to
		 * theSummary.
		 */
		boolean summaryFound=false;
		/**
		 * Becomes true on the first character data of any element. If it stays false after a
		 * failed fetch or parse, the previous summary is left alone.
		 */
		boolean dataReceived=false;
		@Override
		protected String doInBackground(String... params) {
			try { 
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				SAXParser parser = parserFactory.newSAXParser();	
				
				DefaultHandler xmlHandler = new DefaultHandler() {
					/** Set up boolean values so we can pass important data out. */
					private boolean code = false;
					// Both flags are set by startElement and never cleared, because endElement
					// does nothing. Once set, they stay true for the rest of the document.
					private boolean message = false;

					// Tag names are compared ignoring case, so <Code> and <MESSAGE> also match.
					public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException
					{
						if (qName.equalsIgnoreCase("code")) {
							code = true;
						}
						
						if (qName.equalsIgnoreCase("message")) {
							message = true;
						}	
					}

					// SAX may split one text node over several calls, which is why the summary is
					// built by concatenation and not by assignment.
					public void characters(char ch[], int start, int length) throws SAXException
					{
						String text = new String(ch, start, length);
						dataReceived=true;
						theMessage = text;
						/** A code of 7 marks the summary response. */
						if (code) {
							// The whole chunk must be exactly "7"; surrounding whitespace in the
							// same chunk stops the match.
							if( text.equals("7")) {
								summaryFound=true;
							}                                                                            		
						}
						
						// With both flags set, each later chunk is appended, including whitespace
						// between elements that the parser reports as characters.
						if (message) {
							if(summaryFound) { 
								theSummary = theSummary + theMessage;
							}
						}
						
					}

					// Closing tags need no work, since the flags are meant to stay set.
					public void endElement(String uri, String localName, String qName) throws SAXException
					{
						/** Nothing needed here. */
					}

					/** Never load external entities. */
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						// Each external entity the parser asks for is read from an empty string,
						// so no outside content enters the summary.
						return new InputSource(new StringReader(""));
					}
				};
				
				/** Open network connection. */							
				URL url = new URL(globs.getServer() + "/api.php?action=get_summary&device_id=" + globs.getSelectedDevice() + "&apikey=android&key=" + globs.getKey());
				// The request carries the selected device id and the account key from Globals as
				// GET parameters, and the response stream goes straight to the SAX parser.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
	
				/** Parse XML response. */
				parser.parse(conn.getInputStream(), xmlHandler);
			} catch (UnknownHostException e) {

			} catch(Exception e) {
			    // An unknown host is ignored without output, and any other failure only prints a
			    // stack trace. In both cases onPostExecute still runs and uses dataReceived to
			    // decide whether to update anything.
			    e.printStackTrace();
			}

			// Always the empty response field; the summary itself travels through theSummary.
			return response;
		}
		
		/**
		 * Runs on the main thread, so it can write to unitData, Globals and the summary view
		 * without extra handoff.
		 */
		@Override
		protected void onPostExecute(String result) {
			// A fetch that received nothing keeps the stored summary and the view's text.
			if (isCancelled() || !dataReceived) {
	            // Returning here keeps the old UnitSummary value and the text already on screen.
	            return;
	        }
			
			/** Summary. */
			theSummary = Html.fromHtml(theSummary).toString();
			
			// Html.fromHtml reduces markup and entities to plain text; "a&amp;b" becomes "a&b".
			// The result replaces UnitSummary and is handed back to Globals.
			unitData.put("UnitSummary", theSummary);
			globs.setDeviceData(unitData);

			// The view is found again through rootView, the view from the latest onCreateView.
			TextView summaryText=(TextView) rootView.findViewById(R.id.summary);
			try {
				// Any exception from setting the text is discarded, so a failed update leaves the
				// summary view unchanged.
				summaryText.setText(unitData.get("UnitSummary"));
			} catch (Exception e) {

			}
		}
	}

}
