/*
 * A fragment that shows one page of a geofence setup flow, picked by currentPosition: 0 is the
 * name, 1 is the start and stop times, 2 is the distance, 3 is the enter action and temperature,
 * and 4 is the exit action and temperature. onCreateView inflates the layout for that page and
 * attaches listeners. Each listener writes an edit into the unitData map, under a key built as
 * "Geofences-geofence" + the selected geofence + a field suffix. It then calls updateFragContent,
 * which fetches the map from the Application again and loads the stored values into the widgets.
 * updateFrag switches the page number and reloads those values.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeoSetupSegment extends Fragment {

    NumberPicker functionPicker;
    NumberPicker tempPicker;
    EditText theName;
    NumberPicker distancePicker, hourPicker, minutePicker;
    TimePicker timePickerStart;
    TimePicker timePickerStop;
    TextView mTxtTitle;
    TextView txtLabelTemperature;
    List<String> displayedValues;
    /**
     * Created with capacity 100 and load factor 100, but onCreateView and updateFragContent
     * replace this map with the one from Globals before any listener reads it.
     */
    HashMap<String, String> unitData = new HashMap<>(100, 100);
    Globals globs;
    private String day;
    int currentPosition = 0;
    double step = 0.5;
    int max = 30;
    int min = 5;
    int step1 = 5;
    int max1 = 1435;
    int min1 = 5;
    int max_hour = 23;
    int max_minute = 55;
    int min_hour = 0;
    int min_minute = 0;

    public GeoSetupSegment() {
    }

    /**
     * The system recreates a fragment through the no-argument constructor, so the day and position
     * passed here survive recreation only through onSaveInstanceState; a null day leaves the field
     * unchanged.
     */
    public GeoSetupSegment(String day, int position)
    {
        if (day != null) {
            this.day = day;
        }

        currentPosition = position;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save our own state now
        savedInstanceState.putInt("item", currentPosition);
        // The keys "item" and "day" must match the ones read back in onCreateView.
        savedInstanceState.putString("day", day);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Restoring happens before the layout is chosen, because currentPosition decides which
        // page is inflated.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentPosition = savedInstanceState.getInt("item");
            day = savedInstanceState.getString("day");
        }

        View rootView = null;
        int i;
        unitData = ((Globals) getActivity().getApplication()).getCopyDeviceData();
        globs = (Globals)getActivity().getApplication();


        // The position checks exclude one another; a position outside 0 to 4 inflates nothing and
        // returns a null view.
        if (currentPosition == 0)
        {
            rootView = inflater.inflate(R.layout.fragment_geo_name, container, false);
            theName = (EditText) rootView.findViewById(R.id.theName);
            theName.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke and stores the trimmed text; the key uses whichever
                    // geofence is selected at the moment of the edit.
                    unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-name", s.toString().trim());
                }
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (currentPosition == 1)
        {
            rootView = inflater.inflate(R.layout.fragment_geo_time, container, false);
            timePickerStart = (TimePicker) rootView.findViewById(R.id.timePickerStart);
            // Takes the picker out of the hierarchy's automatic save and restore, so the times
            // loaded from the map in updateFragContent are what it shows.
            timePickerStart.setSaveFromParentEnabled(false);
            timePickerStart.setSaveEnabled(true);
            timePickerStart.setIs24HourView(true);

            timePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    String hourString;
                    String minuteString;
                    // Zero-padding gives a fixed "HH:MM" form, so 9:05 is stored as "09:05", which
                    // updateFragContent later splits on the colon.
                    hourString    = String.format("%02d", hourOfDay);
                    minuteString  = String.format("%02d", minute);

                    unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-start_time", hourString
                        + ':' + minuteString);

                }
            });

            timePickerStop = (TimePicker) rootView.findViewById(R.id.timePickerStop);
            timePickerStop.setSaveFromParentEnabled(false);
            timePickerStop.setSaveEnabled(true);
            timePickerStop.setIs24HourView(true);

            timePickerStop.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    String hourString;
                    String minuteString;
                    hourString    = String.format("%02d", hourOfDay);
                    minuteString  = String.format("%02d", minute);

                    unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-stop_time", hourString
                            + ':' + minuteString);
                }
            });
        }

        if (currentPosition == 2) {
            rootView = inflater.inflate(R.layout.fragment_geo_distance, container, false);
            distancePicker = (NumberPicker) rootView.findViewById(R.id.distance);
            displayedValues = new ArrayList<String>();
            distancePicker.setMinValue(0);
            // Indexes 0 to 998 match the 999 labels built below: index 0 is "1 Mile" and index 998
            // is "999 Miles".
            distancePicker.setMaxValue(998);
            // Blocks focus on the picker's inner text field, so the value can only be changed by
            // scrolling.
            distancePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            displayedValues.add("1 Mile");
            for (i=2; i < 1000; i++)
            {
                displayedValues.add(i+" Miles");
            }
            String[] labels = displayedValues.toArray(new String[0]);
            distancePicker.setDisplayedValues(labels);
            distancePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                    // Labels are offset by one from the index, so index 4 ("5 Miles") is stored as
                    // "5"; updateFragContent subtracts 1 to reverse this.
                    unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-distance", String.valueOf(newVal + 1));

                }
            });
        }

        if (currentPosition == 3 || currentPosition == 4) {
            rootView = inflater.inflate(R.layout.fragment_geo_fence, container, false);

            functionPicker = (NumberPicker) rootView.findViewById(R.id.functionPicker);
            displayedValues = new ArrayList<String>();
            functionPicker.setMinValue(0);
            functionPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


            // These models get the five-option list ending at index 4; every other model gets the
            // seven-option list ending at index 6. The listener and updateFragContent repeat the
            // same model test so that the indexes line up.
            if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
                    unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
                    unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch"))
            {
                displayedValues.add("---");
                displayedValues.add("Off");
                displayedValues.add("Auto");
                displayedValues.add("Man");
                displayedValues.add("Boost");
                functionPicker.setMaxValue(4);
            }
            else {
                displayedValues.add("---");
                displayedValues.add("Off");
                displayedValues.add("P1");
                displayedValues.add("P2");
                displayedValues.add("Both");
                displayedValues.add("On");
                displayedValues.add("Boost");
                functionPicker.setMaxValue(6);
            }
            String[] labels = displayedValues.toArray(new String[0]);
            functionPicker.setDisplayedValues(labels);
            functionPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Stays empty if newVal matches no case; the picker's range keeps it within
                    // the cases.
                    String functionNameSelected = "";


                    if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
                            unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
                            unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch"))
                    {
                        // "Auto" and "Man" are stored as "Program 1" and "On"
                        switch (newVal) {

                            case 0:
                                functionNameSelected = "---";
                                break;
                            case 1:
                                functionNameSelected = "Off";
                                break;
                            case 2:
                                functionNameSelected = "Program 1";
                                break;
                            case 3:
                                functionNameSelected = "On";
                                break;
                            case 4:
                                functionNameSelected = "Boost";
                                break;
                        }



                    }
                    else
                    {
                        switch (newVal) {

                            case 0:
                                functionNameSelected = "---";
                                break;
                            case 1:
                                functionNameSelected = "Off";
                                break;
                            case 2:
                                functionNameSelected = "Program 1";
                                break;
                            case 3:
                                functionNameSelected = "Program 2";
                                break;
                            case 4:
                                functionNameSelected = "Both";
                                break;
                            case 5:
                                functionNameSelected = "On";
                                break;
                            case 6:
                                functionNameSelected = "Boost";
                                break;
                        }
                    }

                    // Pages 3 and 4 share this listener, so currentPosition picks whether the
                    // enter key or the exit key is written.
                    if (currentPosition == 3) {
                        unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-enter_fence_action", functionNameSelected);


                    } else {
                        unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-exit_fence_action", functionNameSelected);

                    }


                }
            });
            tempPicker = (NumberPicker) rootView.findViewById(R.id.tempPicker);
            txtLabelTemperature = (TextView) rootView.findViewById(R.id.txtLableTemperature);
            displayedValues = new ArrayList<String>();
            tempPicker.setMinValue(0);
            // Sixty entries in half-degree steps: index 0 shows "--.-°" and index i shows i/2, so
            // index 41 shows "20.5°" and index 59 shows "29.5°".
            tempPicker.setMaxValue(59);
            displayedValues.add("--.-°");
            // Half-degree steps
            for (i=1; i < 60; i++)
            {
                float degrees = (float)i / 2;
                displayedValues.add(String.format("%.1f", degrees) + "°");
            }
            labels = displayedValues.toArray(new String[0]);
            tempPicker.setDisplayedValues(labels);
            tempPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // For example, index 41 stores "20.5", while the "--.-°" entry at index 0
                    // stores "0.0".
                    float temp = newVal/2f;
                    if (currentPosition == 3) {
                        unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-enter_fence_temperature", String.valueOf(temp));
                    } else {
                        unitData.put("Geofences-geofence" + globs.getSelectedGeo() + "-exit_fence_temperature", String.valueOf(temp));
                    }

                }
            });
            // These models, a subset of the five-option models, hide the temperature picker and
            // its label; the picker is still loaded from the map in updateFragContent.
            if (unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
                    unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch"))
            {
                tempPicker.setVisibility(View.GONE);
                txtLabelTemperature.setVisibility(View.GONE);
            }

        }



        // Runs after the widgets are bound, so the page opens showing the stored values.
        updateFragContent();
        return rootView;
    }

    /**
     * Changes the page without inflating a new layout; updateFragContent only fills widgets that
     * are already bound, and its null checks skip pages whose views were never inflated in this
     * instance.
     */
    public void updateFrag(int position) {
        currentPosition = position;
        updateFragContent();
    }

    public void updateFragContent() {

        // Re-fetching replaces the field, so any listener that fires later writes into this newly
        // fetched map.
        unitData = ((Globals) getActivity().getApplication()).getCopyDeviceData();
        globs = (Globals)getActivity().getApplication();
        if (currentPosition == 0) {
            if (theName != null) {
                // setText triggers the TextWatcher above, which stores the trimmed text back under
                // the same key.
                theName.setText(unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-name"));

            }
        }
        if (currentPosition == 1) {
            if (timePickerStart != null) {
                String start, stop;
                start = unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-start_time");
                // Splits the stored "HH:MM" value, and an empty part is read as 0, so ":30" sets
                // 00:30.
                String[] splitStart = start.split(":");
                if (splitStart[0].equals("")) { splitStart[0] ="0";}
                if (splitStart[1].equals("")) { splitStart[1] ="0";}
                timePickerStart.setCurrentHour(Integer.parseInt(splitStart[0]));
                timePickerStart.setCurrentMinute(Integer.parseInt(splitStart[1]));
                stop = unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-stop_time");
                String[] splitStop = stop.split(":");
                if (splitStop[0].equals("")) { splitStop[0] ="0";}
                if (splitStop[1].equals("")) { splitStop[1] ="0";}
                timePickerStop.setCurrentHour(Integer.parseInt(splitStop[0]));
                timePickerStop.setCurrentMinute(Integer.parseInt(splitStop[1]));
            }
        }
        if (currentPosition == 2) {
            if (distancePicker != null) {
                String distance = unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-distance");
                // The inverse of the listener's offset: a stored "5" selects index 4, which is "5
                // Miles".
                distancePicker.setValue(Integer.parseInt(distance)-1);
            }
        }
        if (currentPosition == 3) {
            if (tempPicker != null) {
                float enterTemp = Float.parseFloat(unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-enter_fence_temperature"));
                // Doubling turns degrees into the half-step index, so "20.5" selects 41; the cast
                // truncates, so "20.7" also selects 41.
                tempPicker.setValue((int)(enterTemp * 2));
                String enterAction = unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-enter_fence_action");

                if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
                        unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
                        unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch")) {
                    // Reverses the listener's mapping, so "Program 1" selects index 2 (labelled
                    // "Auto") and "On" selects index 3 (labelled "Man"); a string that matches no
                    // branch leaves the picker where it is.
                    if (enterAction.equals("---")) {
                        functionPicker.setValue(0);
                    }
                    if (enterAction.equals("Off")) {
                        functionPicker.setValue(1);
                    }
                    if (enterAction.equals("Program 1")) {
                        functionPicker.setValue(2);
                    }
                    if (enterAction.equals("On")) {
                        functionPicker.setValue(3);
                    }
                    if (enterAction.equals("Boost")) {
                        functionPicker.setValue(4);
                    }
                }
                else
                {
                    // The seven-option list puts "On" at 5 and "Boost" at 6, unlike the
                    // five-option list above.
                    if (enterAction.equals("---")) {
                        functionPicker.setValue(0);
                    }
                    if (enterAction.equals("Off")) {
                        functionPicker.setValue(1);
                    }
                    if (enterAction.equals("Program 1")) {
                        functionPicker.setValue(2);
                    }
                    if (enterAction.equals("Program 2")) {
                        functionPicker.setValue(3);
                    }
                    if (enterAction.equals("Both")) {
                        functionPicker.setValue(4);
                    }
                    if (enterAction.equals("On")) {
                        functionPicker.setValue(5);
                    }
                    if (enterAction.equals("Boost")) {
                        functionPicker.setValue(6);
                    }
                }
            }
        }
        if (currentPosition == 4) {
            if (tempPicker != null) {
                float exitTemp = Float.parseFloat(unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-exit_fence_temperature"));
                // Uses the same half-step index as the enter page, with the exit temperature key.
                tempPicker.setValue((int)(exitTemp * 2));
                String exitAction = unitData.get("Geofences-geofence" + globs.getSelectedGeo() + "-exit_fence_action");
                if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") ||
                        unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") ||
                        unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch")) {
                    // Same reverse mapping as the enter branch, applied to the stored exit action.
                    if (exitAction.equals("---")) {
                        functionPicker.setValue(0);
                    }
                    if (exitAction.equals("Off")) {
                        functionPicker.setValue(1);
                    }
                    if (exitAction.equals("Program 1")) {
                        functionPicker.setValue(2);
                    }
                    if (exitAction.equals("On")) {
                        functionPicker.setValue(3);
                    }
                    if (exitAction.equals("Boost")) {
                        functionPicker.setValue(4);
                    }
                }
                else
                {
                    if (exitAction.equals("---")) {
                        functionPicker.setValue(0);
                    }
                    if (exitAction.equals("Off")) {
                        functionPicker.setValue(1);
                    }
                    if (exitAction.equals("Program 1")) {
                        functionPicker.setValue(2);
                    }
                    if (exitAction.equals("Program 2")) {
                        functionPicker.setValue(3);
                    }
                    if (exitAction.equals("Both")) {
                        functionPicker.setValue(4);
                    }
                    if (exitAction.equals("On")) {
                        functionPicker.setValue(5);
                    }
                    if (exitAction.equals("Boost")) {
                        functionPicker.setValue(6);
                    }
                }
            }
        }
    }

    /**
     * Passes both arguments straight to the constructor; nothing goes into the fragment's
     * arguments bundle.
     */
    public static GeoSetupSegment newInstance(String day, int position) {
        return new GeoSetupSegment(day, position);
    }
}
