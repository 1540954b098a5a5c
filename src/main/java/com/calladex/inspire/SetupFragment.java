/*
 * Builds the Setup screen as a list of NavDrawerItem rows chosen from the selected unit's device
 * data held in the Globals application object, and opens other screens when some rows are tapped.
 * onCreateView records this instance in a static field, sets the title, inflates the layout and
 * takes the device data map. onActivityCreated then starts a fresh list with a Help row, calls
 * drawPageItems to append sections picked by model, type, firmware version and smart sensor keys,
 * and gives the finished list to the adapter. drawPageItems relies on globs and unitData, so it
 * only works after onCreateView has run.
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

/**
 * Declares item-selection callbacks but leaves them empty; taps on rows are handled in
 * onListItemClick instead.
 */
public class SetupFragment extends ListFragment implements AdapterView.OnItemSelectedListener {

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so this
     * one must stay.
     */
    public SetupFragment(){}

    /**
     * Set to whichever instance last ran onCreateView, so getInstance returns null before the
     * first view is created, and again once that instance is destroyed.
     */
    private static SetupFragment sfInstance;

    //Variables pertaining the UI item mappings
    private NavDrawerListAdapter adapter;
    /**
     * Rebuilt from scratch on each onActivityCreated; the order of the add calls is the order rows
     * appear on screen.
     */
    private ArrayList<NavDrawerItem> pageItems;

    /**
     * Replaced in onCreateView by the map taken from Globals, so this initial empty map is only
     * seen before the view exists.
     */
    HashMap<String, String> unitData = new HashMap<String, String>(100,100);

    View rootView;
    ViewGroup thisContainer;
    /**
     * The Application object cast to Globals; drawPageItems and onListItemClick read and change
     * shared device state through it.
     */
    Globals globs;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Set first so getInstance already returns this fragment while its view is still being
        // built.
        sfInstance = this;
        thisContainer = container;
        getActivity().setTitle("Setup");			//Set the title on the top bar
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        //Get a hold of the global properties between the different classes
        globs = (Globals)getActivity().getApplication();

        // drawPageItems reads some keys through unitData and others by calling getDeviceData
        // again; both come from Globals.
        unitData = globs.getDeviceData();							//Extract the data for the unit from the global variables

        return rootView;
    }

    /**
     * Swaps in a new SetupFragment so the whole list is rebuilt from the current device data; the
     * transaction is not added to the back stack, so Back does not return to the old list.
     */
    public void switchPGMtype(){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.frame_container, new SetupFragment());
        transaction.commit();
    }

    /**
     * Returns the static reference as it stands, with no check on the fragment's state, so callers
     * must handle null.
     */
    public static SetupFragment getInstance(){
        return sfInstance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed fragment is let go, so the static reference keeps no dead screen alive.
        if (sfInstance == this)
            sfInstance = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new list each time means the Help row and sections are not duplicated if the activity
        // is recreated.
        pageItems = new ArrayList<NavDrawerItem>();

        // Help is added before drawPageItems, so it is always the first row; its last argument,
        // 10001, is the same value onListItemClick matches to open HelpFragment.
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.help), false, 2, 10001));

        // Must run before the adapter is built so the adapter is created over the complete list.
        drawPageItems();

        adapter = new NavDrawerListAdapter(getActivity(), pageItems);
        setListAdapter(adapter);
    }

    /**
     * Appends sections in a fixed order, each guarded by checks on the device data; Add Device and
     * Diagnostics are added unconditionally, so Diagnostics is always last. Each key read with get
     * and then equals, concat or a parse must be present and, where parsed, hold digits or a
     * number, or the call throws.
     */
    public void drawPageItems(){

        //Variables to hold the followed sensor and its determined name
        int sensorNum = 0;
        String sensorName = "";

        // Both counters are raised together for every named sensor slot, so they always hold the
        // same value.
        int CHsensorcount = 0, DHWsensorcount = 0;
        // Becomes true only for a 4ch sensor system with no named sensors; it then hides the Boost
        // and Optimum Start sections.
        boolean skip = false;

        //Check if there are any sensors connected to the unit
        if(unitData.containsKey("Smart_Sensors-Sensor_Follow")){
            // 0 shows as Thermostat, 1 as Average Temperature, any other number looks up that
            // slot's name, e.g. 7 reads Smart_Sensors-Sensor_7-Name.
            sensorNum = Integer.parseInt(globs.getDeviceData().get("Smart_Sensors-Sensor_Follow"));

            if(sensorNum == 0){ 
                sensorName = "Thermostat";
            }else if(sensorNum == 1){
                sensorName = "Average Temperature";
            }else{
                sensorName = globs.getDeviceData().get("Smart_Sensors-Sensor_" + sensorNum + "-Name");
            }

            // Sensor slots 5 to 40 inclusive are checked, 36 possible slots; a slot counts when
            // its Name key exists.
            for(int i = 5; i <= 40; i++){
                if(unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")){
                    CHsensorcount++;
                    DHWsensorcount++;
                }
            }

            // Uses the count just computed, so it must stay after the loop.
            if ((unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && (CHsensorcount<1)) {
                skip = true;

            }

            // Follow rows appear for any model other than the two sensor systems, or on those when
            // more than one sensor is named; a 2ch system with one sensor gets no Follow rows.
            if(!(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) || CHsensorcount>1) {

                //-------------------------------------------------
                //--------------- Advanced - Follow ---------------
                //-------------------------------------------------
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_follow_title), true, 1, 101));
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_follow), sensorName, false, 5, 129));
                //-------------------------------------------------
            }
            // Motion rows need at least one named sensor, so non-sensor models never reach this
            // branch.
            if (CHsensorcount >= 1) {
                //-------------------------------------------------
                //-------------- Advanced - Motion Set ------------
                //-------------------------------------------------
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion_title), true, 1, 101));
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion), globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Motion"), false, 5, 126));


                // Setback rows show when motion is Custom, or on a sensor system when motion is
                // Auto or Enabled.
                if (globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Motion").equals("Custom") || ((unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && (globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Motion").equals("Auto") || globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Motion").equals("Enabled")))) {


                    //------------ Setback 1 -------------------------
                    //------------------------------------------------
                    int totalMinutes = Integer.parseInt(globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Setback_Time_1").replace("-", "/").replaceAll("[^0-9]", ""));

                    // totalMinutes comes from every digit in Setback_Time_1 joined together; e.g.
                    // "90 Minutes" gives 90, so hrs is 1 and minutes is 30, giving "1 Hour 30
                    // Minutes".
                    int hrs = totalMinutes / 60;
                    int minutes = totalMinutes % 60;

                    String txt = "";
                    if (hrs == 1) {
                        txt = hrs + " Hour ";
                    } else if (hrs > 1) {
                        txt = hrs + " Hours ";
                    }

                    // Remainders under 15 are dropped, so 70 shows as "1 Hour" and 10 shows as an
                    // empty string.
                    if (minutes >= 15) {
                        txt = txt + minutes + " Minutes";
                    }
                    // Removes the trailing space left when only the hour part was added.
                    txt = txt.trim();


                    //------------ Setback 2 -------------------------
                    //------------------------------------------------
                    int totalMinutes2 = Integer.parseInt(globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Setback_Time_2").replace("-", "/").replaceAll("[^0-9]", ""));

                    // Formatted exactly like the first setback time, from Setback_Time_2.
                    int hrs2 = totalMinutes2 / 60;
                    int minutes2 = totalMinutes2 % 60;

                    String txt2 = "";
                    if (hrs2 == 1) {
                        txt2 = hrs2 + " Hour ";
                    } else if (hrs2 > 1) {
                        txt2 = hrs2 + " Hours ";
                    }

                    if (minutes2 >= 15) {
                        txt2 = txt2 + minutes2 + " Minutes";
                    }
                    txt2 = txt2.trim();


                    // Time and temperature rows for both setbacks; temperatures have a degree sign
                    // appended to the stored value.
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion_setback1_time), txt, false, 5, 143));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion_setback1_temp), globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Setback_Temp_1").concat("\u00B0"), false, 5, 140));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion_setback2_time), txt2, false, 5, 146));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_motion_setback2_temp), globs.getDeviceData().get("Smart_Sensors-Motion_Settings-Setback_Temp_2").concat("\u00B0"), false, 5, 141));
                }
            }
        }

        // Boost is hidden only for a 4ch sensor system without sensors.
        if(!skip) {
            // Shown for Plus or Landlord units and for Wireless units.
            if ((unitData.get("Plus_Version").equals("Yes") || unitData.get("Unit_Type").equals("Wireless") || unitData.get("Landlord_Version").equals("Yes"))) {
                //-------------------------------------------------
                //--------------- Advanced - Boost ----------------
                //-------------------------------------------------
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boost_title), true, 1, 101));
                // Electric types show minute remainders from 5 up, others from 15; e.g. 65 minutes
                // shows "1 Hour 5 Minutes" on Electric but "1 Hour" elsewhere.
                int minShownMinutes = 15;
                if (unitData.get("Unit_Type").equals("Electric_With_Thermostat") || unitData.get("Unit_Type").equals("Electric")) {
                    minShownMinutes = 5;
                }
                String boostValue = "";
                // Since && binds tighter than ||, this reads as (version at least 3.059 and
                // Roomstat) or model containing either sensor system name; those units store
                // length under Boost-Boost_Length, others under Boost.
                if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.059 && unitData.get("Unit_Type").equals("Roomstat") || (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))) {
                    boostValue = globs.getDeviceData().get("Boost-Boost_Length");
                } else {
                    boostValue = globs.getDeviceData().get("Boost");
                }

                // Values already containing "Hour" are shown as stored; others are rebuilt from
                // their digits, and a value with no digits shows as an empty string.
                if (!boostValue.contains("Hour")) {
                    String txt = "";
                    if (!boostValue.replace("-", "/").replaceAll("[^0-9]", "").equals("")) {
                        int totalMinutes = Integer.parseInt(boostValue.replace("-", "/").replaceAll("[^0-9]", ""));

                        int hrs = totalMinutes / 60;
                        int minutes = totalMinutes % 60;

                        if (hrs == 1) {
                            txt = hrs + " Hour ";
                        } else if (hrs > 1) {
                            txt = hrs + " Hours ";
                        }

                        if (minutes >= minShownMinutes) {
                            txt = txt + minutes + " Minutes";
                        }
                        txt = txt.trim();
                    }
                    boostValue = txt;
                }
                // Repeats the condition above: those units get length id 102 plus a boost
                // temperature row, Electric types get length id 135, and all others get id 102.
                if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.059 && unitData.get("Unit_Type").equals("Roomstat") || (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))) {
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boost_length), boostValue, false, 5, 102));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boost_temperature), globs.getDeviceData().get("Boost-Boost_Set_Temperature").concat("\u00B0"), false, 5, 122));
                } else if (unitData.get("Unit_Type").equals("Electric_With_Thermostat") || unitData.get("Unit_Type").equals("Electric")) {
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boost_length), boostValue, false, 5, 135));
                } else {
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boost_length), boostValue, false, 5, 102));
                }
            }
        }


        // Relay modules and WiredRoundThermostatHW get the Advance Schedule toggle, shown On
        // unless Program_Advance is "Disabled".
        if (unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW")) {
            //-------------------------------------------------
            //---------- Advanced - Advance Schedule ----------
            //-------- (Wifi Relay Module and Thermostat HW) --------
            //-------------------------------------------------
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_pgm_title), true, 1, 103));
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_pgmadvance), false, !globs.getDeviceData().get("Program_Advance").equals("Disabled"), "On", "Off", 1, 104));
        }

        // Nested checks mean this section only appears for Plus Roomstat units.
        if (!unitData.get("Unit_Type").equals("Electric_With_Thermostat")) {
            if ((unitData.get("Plus_Version").equals("Yes"))) {
                if (unitData.get("Unit_Type").equals("Roomstat")) {
                    //-------------------------------------------------
                    //---------- Advanced - Advance Schedule ---------- (thermostat)
                    //-------------------------------------------------
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_pgm_title), true, 1, 103));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_pgmadvance), false, !globs.getDeviceData().get("Program_Advance").equals("Disabled"), "On", "Off", 1, 104));

                    //-------------------------------------------------
                    //-- Advanced - Frost Protection and Setback ------
                    //-------------------------------------------------
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_min_temps_title), true, 1, 123));
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_frost), globs.getDeviceData().get("Frost_Temperature").concat("\u00B0"), false, 5, 124));
                    // In Profile mode the setback temperature row is left out; frost protection is
                    // shown either way.
                    if (!globs.getDeviceData().get("Program_Type").equals("Profile")) {
                        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_setback), globs.getDeviceData().get("Set_Back_Temperature").concat("\u00B0"), false, 5, 125));
                    }
                }
            }
        }

        // Display standby rows apply only to the two wired round thermostat models.
        if ((unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatCH"))) {
            //-------------------------------------------------
            //--------Advanced - Thermostat Time Out ----------
            //-------------------------------------------------
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_display_standby_title), true, 1, 141));
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_display_standby), globs.getDeviceData().get("Display_Standby"), false, 5, 145));
        }

        //-------------------------------------------------
        //--------------- Advanced - Power Saving ---------------
        //-------------------------------------------------
        if ((unitData.get("Unit_Type").equals("Roomstat") || unitData.get("Unit_Type").equals("Electric_With_Thermostat") || unitData.get("Unit_Type").equals("Electric")) && !unitData.get("Unit_Model").equals("WiredRoundThermostatCH") && !unitData.get("Unit_Model").equals("WiredRoundThermostat") && !unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
            // Power Saving applies to Roomstat and both electric types, excluding the three round
            // thermostat models.
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_powersaving_title), true, 1, 106));
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_powersaving_length), globs.getDeviceData().get("Power_Saving"), false, 5, 107));
        }

        //-------------------------------------------------
        //------------ Advanced - Programming -------------
        //-------------------------------------------------
        if ((!unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch") || CHsensorcount != 0) && !unitData.get("Unit_Type").equals("Electric_With_Thermostat")) {
            // Programming, and the Geofencing nested below it, are hidden for a 4ch sensor system
            // with no sensors and for Electric_With_Thermostat.
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_programming_title), true, 1, 129));

            if (unitData.get("Plus_Version").equals("Yes")) {
                if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.059 && unitData.get("Unit_Type").equals("Roomstat") && !unitData.get("Unit_Model").equals("WiredRoundThermostatCH") && !unitData.get("Unit_Model").equals("WiredRoundThermostat") && !unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
                    // Appends "s" to the stored type, so "Profile" shows as "Profiles".
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_pgmtype), globs.getDeviceData().get("Program_Type") + "s", false, 5, 105));
                }
            }
            // Profile mode lists profile rows; any other mode shows one Mode row with the stored
            // type.
            if (globs.getDeviceData().get("Program_Type").equals("Profile")) {
                // Sensor systems get fixed Winter and Summer rows from profile types 1 and 2.
                if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch") && CHsensorcount > 0)) {
                    pageItems.add(new NavDrawerItem("Winter", globs.getDeviceData().get("Profile_Type-Profile_Type_1"), false, 5, 136));
                    pageItems.add(new NavDrawerItem("Summer", globs.getDeviceData().get("Profile_Type-Profile_Type_2"), false, 5, 137));
                } else if (Float.parseFloat(unitData.get("Versions-Device")) >= 4.019 && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat"))) {
                    // Round thermostats at version 4.019 or later list only active profiles among
                    // slots 1 to 4, with ids 135 plus the slot; profile 2 gives id 137.
                    for (int i = 1; i <= 4; i++) {
                        if (unitData.get("Profiles-Profile_Management-Profile_" + i + "-Active").equals("Yes")) {
                            pageItems.add(new NavDrawerItem(unitData.get("Profiles-Profile_Management-Profile_" + i + "-Name"), globs.getDeviceData().get("Profile_Type-Profile_Type_" + i), false, 5, 135 + i));
                        }
                    }
                } else {
                    // Other units get profile 1 as id 130, and non-round Roomstats also get
                    // profile 2 as id 131.
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_profile1), globs.getDeviceData().get("Profile_Type-Profile_Type_1"), false, 5, 130));
                    if (unitData.get("Unit_Type").equals("Roomstat") && !unitData.get("Unit_Model").equals("WiredRoundThermostatCH") && !unitData.get("Unit_Model").equals("WiredRoundThermostat") && !unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
                        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_profile2), globs.getDeviceData().get("Profile_Type-Profile_Type_2"), false, 5, 131));
                    }
                }
            } else {
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_mode), globs.getDeviceData().get("Program_Type"), false, 5, 132));
            }

            //-------------------------------------------------
            //----------- Advanced - Geofencing ---------------
            //-------------------------------------------------
            if (!unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") && !unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
                // Geofence setup row id 110 opens GeoFencesSetupFragment; the toggle shows On when
                // Geofences_Active is "Yes".
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_geo_title), true, 1, 108));
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_geo_enable), false, globs.getDeviceData().get("Geofences_Active").equals("Yes"), "On", "Off", 1, 109));
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_geo_setup), false, 2, 110));
            }
        }

        //-------------------------------------------------
        //-------- Advanced - Time Zone & Adjust ----------
        //-------------------------------------------------
        if (!unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") && !unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
            // Time settings are omitted for both sensor systems; only non-round Roomstats get the
            // automatic time toggle.
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_time_title), true, 1, 111));
            if (unitData.get("Unit_Type").equals("Roomstat") && !unitData.get("Unit_Model").equals("WiredRoundThermostatCH") && !unitData.get("Unit_Model").equals("WiredRoundThermostat") && !unitData.get("Unit_Model").equals("WirelessRoundThermostat")) {
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_time_enable), false, globs.getDeviceData().get("Auto_Time").equals("Yes"), "On", "Off", 1, 112));
            }
            // Dashes in the stored time zone are shown as slashes.
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_time_zone), globs.getDeviceData().get("Timezone").replace("-", "/"), false, 5, 113));
        }

        //-------------------------------------------------
        //------------ Advanced - Add Device --------------
        //-------------------------------------------------
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_add_title), true, 1, 116));
        // Add Device row id 117 opens AddDeviceFragment; the unit name row shows the selected
        // device's name.
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_add_device), false, 2, 117));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_add_unit_name), globs.getSelectedDeviceName(), true, 4, 118));
        if (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
            // Only the 4ch sensor system shows a zone name row, id 1180.
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_add_zone_name), globs.getZoneName(globs.getSelectedDevice()), true, 4, 1180));
        }


        //-------------------------------------------------
        //------------ Advanced - Add Smart Sensor -------
        //-------------------------------------------------
        if ((unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) && DHWsensorcount == 1) {

        } else {
            // Smart sensor rows are skipped when a sensor system has exactly one named sensor;
            // otherwise each named slot gets a row with id 2000 plus the slot, e.g. slot 7 gives
            // 2007.
            String localName = "";
            for (int i = 5; i <= 40; i++) {

                if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                    localName = "Smart_Sensors-Sensor_" + i + "-Name";
                    pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_add_smart_title), unitData.get(localName), true, 4, 2000 + i));
                }
            }
        }

        // Optimum Start appears only on sensor systems that were not skipped and whose data holds
        // the ihop-Opt_Start key.
        if (!skip && (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && globs.getDeviceData().containsKey("ihop-Opt_Start")) {

            // A stored "60 Minutes" is written back as "Enabled" before the row reads it, so the
            // row shows Enabled.
            if (globs.getDeviceData().get("ihop-Opt_Start").equals("60 Minutes")) {
                globs.getDeviceData().put("ihop-Opt_Start", "Enabled");
            }
            //-------------------------------------------------
            //--------  CH Off Optimum Start --------
            //-------------------------------------------------
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_opt_start2), true, 1, 126));
            pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_opt_start2), globs.getDeviceData().get("ihop-Opt_Start"), false, 5, 301));
            // Boiler type rows are shown only for the 2ch system.
            if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) {
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boiler_type), true, 1, 126));
                pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_boiler), globs.getDeviceData().get("Boiler-Boiler_Type"), false, 5, 151));
            }
        }


        //-------------------------------------------------
        //------------ Advanced - Diagnostics -------------
        //-------------------------------------------------
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_adv_title), true, 1, 119));
        // The serial row shows the selected device value converted with String.valueOf; row id 121
        // opens diagnostics.
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_adv_serial), String.valueOf(globs.getSelectedDevice()), false, 3, 120));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.advanced_adv_diagnostics), false, 2, 121));


    }

    /**
     * A transaction is begun on every tap, but only ids 10001, 110, 117 and 121 commit one; taps
     * on any other row change nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        switch((int) id){

            case 10001:

                transaction.replace(R.id.frame_container, new HelpFragment("advanced"));

                transaction.addToBackStack(null);
                transaction.commit();

                break;

            case 110:

                transaction.replace(R.id.frame_container, new GeoFencesSetupFragment());

                transaction.addToBackStack(null);
                transaction.commit();

                break;

            case 117:	//Add Device

                // Both Globals flags are cleared before AddDeviceFragment is shown.
                globs.setReconnect(false);
                globs.setConnectWiFiNoLogin(0);

                transaction.replace(R.id.frame_container, new AddDeviceFragment());
                transaction.addToBackStack("Add Device");

                transaction.commit();

                break;

            case 121:

                // Uses add rather than replace, so this list stays in the container beneath
                // diagnostics until the "diagnostics" entry is popped.
                transaction.add(R.id.frame_container, DiagnosticsFragment.newInstance(1));

                transaction.addToBackStack("diagnostics");
                transaction.commit();

                break;

        }

    }

    /**
     * Empty; list taps arrive through onListItemClick.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
