/*
 * Edits one segment of a device's schedule profile: a switch time in five-minute steps, and either
 * a half-degree temperature or an Off/On value. onCreateView takes the device data map from
 * Globals, counts configured sensors and picks the value list from the unit's model and type. It
 * then installs listeners that write each pick back into that map under "Profiles-<page>-<profile
 * page>-Segment<n>-" keys. updateFragContent loads a segment's stored values into both pickers and
 * sets a time window from the neighbouring segments, which the time listener then enforces.
 */
package com.calladex.inspire;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileSegment extends Fragment {
    TextView txtLabelTemperature;
    TimePicker timePicker;
    NumberPicker tempPicker;

    NumberPicker hourPicker;
    NumberPicker minutePicker;
    TextView mTxtTitle;
    /**
     * Replaced in onCreateView by the map from Globals, and every listener reads and writes that
     * replaced map.
     */
    HashMap<String, String> unitData = new HashMap<String, String>(100,100);

    Globals globs;

    /**
     * Zero-based segment index; keys use it plus one, so position 0 is Segment1.
     */
    int currentPosition = 0;
    double step = 0.5;
    int max = 30;
    int min = 5;
    int step1 = 5;
    int max1 = 1435;
    int min1 = 5;
    /**
     * Key prefix read by updateFragContent; while it is null the pickers are not filled from the
     * map.
     */
    private String day;

    /**
     * Count of sensor names found in onCreateView; only whether it is above zero changes the
     * picker mode.
     */
    int sensor_counter = 0;
    public static ProfileSegment newInstance(String day, int currentPosition) {
        return new ProfileSegment(day, currentPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current position and day
        outState.putInt("item", currentPosition);
        outState.putString("day", day);
    }
    /**
     * The minute picker's values are indices of this step, so index 7 means 35 minutes.
     */
    private int TIME_PICKER_INTERVAL = 5;
    List<String> displayedValues;

    /**
     * Inclusive switch-time window in real hours and minutes; updateFragContent narrows it to lie
     * between the neighbouring segments.
     */
    int max_hour = 23;
    int max_minute = 55;
    int min_hour = 0;
    int min_minute = 0;

    /**
     * When the framework recreates the fragment it uses this constructor, so day stays null and
     * position 0 until the saved bundle restores them.
     */
    public ProfileSegment(){}

    public ProfileSegment(String day, int position){

        // A null day leaves the field null, which makes updateFragContent skip loading.
        if(day != null)
            this.day = day;

        currentPosition = position;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(savedInstanceState!=null) {
            // getting current fragment position
            currentPosition = savedInstanceState.getInt("item");
            day = savedInstanceState.getString("day");
        }

        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.fragment_profiles, container, false);

        // The cast needs the fragment attached to an activity whose application is Globals;
        // otherwise it throws.
        globs = (Globals) getActivity().getApplication();
        unitData = globs.getCopyDeviceData();

        txtLabelTemperature = (TextView) rootView.findViewById(R.id.txtLableTemperature);

        //Time Picker
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);

        // Keeps this picker out of the parent's hierarchy restore, so a time saved under the same
        // view id elsewhere is not written into it.
        timePicker.setSaveFromParentEnabled(false);
        timePicker.setSaveEnabled(true);
        timePicker.setIs24HourView(true); // set 24 hour view.

        setTimePickerInterval(timePicker);

        // get sensors counter
        int end = 40;
        int start = 5;

        // Checks sensor numbers 5 through 40 inclusive, so at most 36 names can be counted.
        for (int i = start; i <= end; i++) {
            // count configured sensors from 5 to 40
            if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name"))
                sensor_counter++;
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            // Hour seen on the previous callback, starting at 12, used to spot a roll from 23 to
            // 0.
            int oldHour = 12;

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay,  int minute) {
                // Scrolling up past 23 wraps the hour to 0; this pins the picker at the upper
                // limit instead of jumping to midnight.
                if (oldHour == 23 && hourOfDay == 0) {
                    timePicker.setCurrentHour(max_hour);
                    timePicker.setCurrentMinute(max_minute / TIME_PICKER_INTERVAL);
                    hourOfDay = 23;
                }

                // The minute here is an index while min_minute and max_minute are in real
                // minutes, so it is scaled by the interval before the comparisons.
                if (hourOfDay < min_hour || (hourOfDay == min_hour && minute * TIME_PICKER_INTERVAL <= min_minute)){
                    hourOfDay = min_hour;
                    minute = min_minute / TIME_PICKER_INTERVAL;
                    timePicker.setCurrentHour(min_hour);
                    timePicker.setCurrentMinute(min_minute/ TIME_PICKER_INTERVAL);
                }

                if (hourOfDay > max_hour ||(hourOfDay == max_hour && minute * TIME_PICKER_INTERVAL >= max_minute)) {
                    hourOfDay = max_hour;
                    minute = max_minute / TIME_PICKER_INTERVAL;
                    timePicker.setCurrentHour(max_hour);
                    timePicker.setCurrentMinute(max_minute/ TIME_PICKER_INTERVAL);
                }
                oldHour = hourOfDay;

                // Stores real minutes as HH:MM, e.g. hour 7 with index 7 on Profile_One at
                // position 2 writes "07:35" under the Segment3 Switch_Time key.
                unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Time", String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute * TIME_PICKER_INTERVAL));

            }
        });


        //Temperature Picker
        tempPicker = (NumberPicker) rootView.findViewById(R.id.tempPicker);
        // A fresh list, so the temperature labels do not mix with the time labels built earlier in
        // this list.
        displayedValues = new ArrayList<>();

        // Without a Unit_Type key the picker keeps its layout defaults, gets no listener and no
        // stored values are loaded.
        if(unitData.containsKey("Unit_Type")){
            if(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")){

                // Sensor units on either profile page with at least one sensor show temperatures;
                // other pages, or no sensors, show Off/On.
                if(globs.getSelectedPage().equals("Profile_One") && sensor_counter > 0) {
                    tempPicker.setMinValue(0);
                    tempPicker.setMaxValue(59);
                    // j runs 1 to 60, giving 60 labels from 0.5° to 30.0°, so index k shows
                    // (k+1)/2.
                    for (double j = 1; j < 61; j++)
                        displayedValues.add(String.format("%.1f", j/2).concat("°"));
                }
                else if (globs.getSelectedPage().equals("Profile_Two") && sensor_counter > 0){
                    tempPicker.setMinValue(0);
                    tempPicker.setMaxValue(59);
                    for (double j = 1; j < 61; j++)
                        displayedValues.add(String.format("%.1f", j/2).concat("°"));
                }
                else {
                    tempPicker.setMinValue(0);
                    tempPicker.setMaxValue(1);
                    // Index 0 is Off and 1 is On, and the column label changes to match.
                    displayedValues.add("Off");
                    displayedValues.add("On");

                    txtLabelTemperature.setText("Function");
                }


            }
            else {
                // Wireless and Electric units only switch Off or On; every other type gets the
                // half-degree list.
                if (unitData.get("Unit_Type").equals("Wireless") || unitData.get("Unit_Type").equals("Electric")){
                    tempPicker.setMinValue(0);
                    tempPicker.setMaxValue(1);
                    displayedValues.add("Off");
                    displayedValues.add("On");

                    txtLabelTemperature.setText("Function");
                }
                else {
                    tempPicker.setMinValue(0);
                    tempPicker.setMaxValue(59);
                    for (double i = 1; i < 61; i++)
                        displayedValues.add(String.format("%.1f", i/2).concat("°"));
                }
            }

            // Set after the range so the label count covers every index from min to max.
            tempPicker.setDisplayedValues(displayedValues.toArray(new String[0]));

            tempPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // store the newly selected value
                    if(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")){
                        // Each branch mirrors the label list chosen above: temperature index 42
                        // stores 21.5, while Off/On stores newVal/2, so 0.0 or 0.5.
                        if(globs.getSelectedPage().equals("Profile_One") && sensor_counter > 0)
                            unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",  String.valueOf((double)(newVal + 1)/2));
                        else if(globs.getSelectedPage().equals("Profile_Two") && sensor_counter > 0)
                            unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",  String.valueOf((double)(newVal + 1)/2));
                        else
                            unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",  String.valueOf((double)(newVal)/2));
                    }
                    else if(!unitData.get("Unit_Type").equals("Wireless") && !unitData.get("Unit_Type").equals("Electric"))
                        unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",  String.valueOf((double)(newVal + 1)/2));
                    else
                        unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",  String.valueOf((double)(newVal)/2));

                }
            });

            // update Page
            updateFragContent();
        }

        return rootView;
    }

    /**
     * Lets the owner reuse this fragment for another segment and reload both pickers.
     */
    public void updateFrag(int position){
        currentPosition = position;
        updateFragContent();

    }

    public void updateFragContent(){
        // Does nothing unless a temperature is stored under day plus the one-based segment number.
        if(day != null && unitData.containsKey(day + (currentPosition + 1) + "-Switch_Temperature")){
            // update Temperature Picker:
            int temp;
            if(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")){
                // Inverts the label mapping: 21.5 becomes 43 minus 1, index 42; on Off/On lists
                // 0.5 becomes index 1, On.
                if((globs.getSelectedPage().equals("Profile_One") || globs.getSelectedPage().equals("Profile_Two")) && sensor_counter > 0)
                    temp = (int)(Float.parseFloat(unitData.get(day + (currentPosition + 1) + "-Switch_Temperature")) * 2) - 1;
                else
                    temp = (int)(Float.parseFloat(unitData.get(day + (currentPosition + 1) + "-Switch_Temperature")) * 2);
            }
            else if(!unitData.get("Unit_Type").equals("Wireless") && !unitData.get("Unit_Type").equals("Electric"))
                temp = (int)(Float.parseFloat(unitData.get(day + (currentPosition + 1) + "-Switch_Temperature")) * 2) - 1;
            else
                temp = (int)(Float.parseFloat(unitData.get(day + (currentPosition + 1) + "-Switch_Temperature")) * 2);

            tempPicker.setValue(temp);

            // The limits are reset before the time picker moves, so its listener does not clamp
            // this segment's time with limits left from before; they are set again below.
            min_hour = 0;
            min_minute = 0;
            max_hour = 23;
            max_minute = 55;

            //update Time Picker
                // get time for the current segment
            String[] current_local_time = unitData.get(day + (currentPosition + 1) + "-Switch_Time").split(":");
            timePicker.setCurrentHour(Integer.parseInt(current_local_time[0]));
            // The stored minute is real, so "07:35" moves the minute picker to index 7.
            timePicker.setCurrentMinute(Integer.parseInt(current_local_time[1])/TIME_PICKER_INTERVAL);

            // The first segment's time cannot be changed; later segments can.
            if(currentPosition == 0)
                timePicker.setEnabled(false);
            else timePicker.setEnabled(true);

            if(currentPosition != 0 && unitData.containsKey("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + currentPosition + "-Switch_Time")){
                String[] previous_local_time = unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + currentPosition + "-Switch_Time").split(":");

                // The lower limit is five minutes after the previous segment, e.g. 06:55 gives
                // 07:00 by carrying into the hour.
                min_hour = Integer.parseInt(previous_local_time[0]);
                min_minute = Integer.parseInt(previous_local_time[1]);
                if(min_minute == 55){
                    min_hour++;
                    min_minute = 0;
                }
                else min_minute += 5;

                // The upper limit is five minutes before the next segment, e.g. 08:00 gives 07:55;
                // with no next segment it stays 23:55.
                if(unitData.containsKey("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 2) + "-Switch_Time")){
                    String[] next_local_time = unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 2) + "-Switch_Time").split(":");
                    max_hour = Integer.parseInt(next_local_time[0]);
                    max_minute = Integer.parseInt(next_local_time[1]);
                    if(max_minute == 0){
                        max_hour--;
                        max_minute = 55;
                    }
                    else max_minute -= 5;
                }
            }

        }
    }

    /**
     * Turns the stock minute column into five-minute steps and sets the hour column's labels,
     * reaching the inner pickers by their platform ids.
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // get references to minutePicker and hourPicker
            minutePicker = (NumberPicker) timePicker.findViewById(
                    Resources.getSystem().getIdentifier("minute", "id", "android"));
            minutePicker.setMinValue(0);
            // With a step of 5 the range is 0 to 11, one value per label.
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);


            displayedValues = new ArrayList<>();
            // Label i/5 shows i with two digits, so index 7 reads "35".
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }

            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));

            hourPicker = (NumberPicker) timePicker.findViewById(
                    Resources.getSystem().getIdentifier("hour", "id", "android"));

            hourPicker.setMinValue(0);
            // Set once from the limits at creation, 0 to 23; later limit changes are enforced by
            // the time listener, not by this range.
            hourPicker.setMaxValue(max_hour - min_hour);

            displayedValues = new ArrayList<>();
            for (int i = min_hour; i <= max_hour; i++) {
                displayedValues.add(String.format("%02d", i));
            }
            for (int i = min_hour; i <= max_hour; i++) {
                displayedValues.add(String.format("%02d", i));
            }

            hourPicker.setDisplayedValues(displayedValues.toArray(new String[0]));

        } catch (Exception e) {
            // Any exception, such as an inner picker that is not found, is printed and the rest of
            // the setup is skipped.
            e.printStackTrace();
        }
    }


}
