/*
 * Lets the user edit two schedule programs (on time, off time, temperature) for the page chosen in
 * Globals, and sends them to the selected device. onActivityCreated builds the device-data keys
 * from the selected page name, maps that name to a day number and fills the list. onListItemClick
 * then reads and writes those keys in the shared map held by globs. Time rows open a picker that
 * stores the chosen value as "HH:MM" under the key held in progVal. Clear and set rows confirm
 * with a dialog before calling globs.sendMessage, program one with day and program two with day+1,
 * so keys and day must be set before any click.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProgramFragment extends ListFragment {

    static final int TIME_DIALOG_ID = 0;
    LinearLayout mLinearLayout;

    private NavDrawerListAdapter adapter;
    private ArrayList<NavDrawerItem> pageItems;

    Globals globs;

    /**
     * Keys into the device-data map, built per page in onActivityCreated; for example the page
     * Monday gives prog1_on "Programs-Monday-Program_One-Program_On_Time".
     */
    String prog1_on="";
    String prog1_off="";
    String prog1_temp="";
    String prog2_on="";
    String prog2_off="";
    String prog2_temp="";

    /**
     * Key that the next picked time is written to; it is set in onListItemClick just before the
     * picker opens and read later in the picker's callback.
     */
    String progVal="";

    /**
     * Day number sent for program one; program two sends day+1, so each page owns an even/odd
     * pair, for example Monday 6 and 7. A page name that matches none of the checks below leaves
     * it at 0, the same value Weekend gets.
     */
    int day=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        pageItems = new ArrayList<NavDrawerItem>();

        // The application object holds the selected page, the device-data map and the send call,
        // so it must be fetched before the keys are built.
        globs = ((Globals)getActivity().getApplication());

        prog1_on = "Programs-"+ globs.getSelectedPage()+"-Program_One-Program_On_Time";
        prog1_off = "Programs-"+ globs.getSelectedPage()+"-Program_One-Program_Off_Time";
        prog1_temp = "Programs-"+ globs.getSelectedPage()+"-Program_One-Program_Temperature";
        prog2_on = "Programs-"+ globs.getSelectedPage()+"-Program_Two-Program_On_Time";
        prog2_off = "Programs-"+ globs.getSelectedPage()+"-Program_Two-Program_Off_Time";
        prog2_temp = "Programs-"+ globs.getSelectedPage()+"-Program_Two-Program_Temperature";

        // The names are distinct, so at most one of these checks sets day.
        if(globs.getSelectedPage().equals("Weekday")){
            day = 2;
        }
        if(globs.getSelectedPage().equals("Weekend")){
            day = 0;
        }
        if(globs.getSelectedPage().equals("Sunday")){
            day = 4;
        }
        if(globs.getSelectedPage().equals("Monday")){
            day = 6;
        }
        if(globs.getSelectedPage().equals("Tuesday")){
            day = 8;
        }
        if(globs.getSelectedPage().equals("Wednesday")){
            day = 10;
        }
        if(globs.getSelectedPage().equals("Thursday")){
            day = 12;
        }
        if(globs.getSelectedPage().equals("Friday")){
            day = 14;
        }
        if(globs.getSelectedPage().equals("Saturday")){
            day = 16;
        }

        // Rows come in two blocks of six, one per program; the last number given to each row is
        // matched against the click id in onListItemClick, and the time and temperature rows also
        // receive their data key.
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_1),true,1,601));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_on_time),prog1_on,false,6,602));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_off_time),prog1_off,false,6,603));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_temperature),prog1_temp,false,7,604));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.clear_program),false,2,607));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.set_program),false,2,608));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_2),true,1,621));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_on_time),prog2_on,false,6,622));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_off_time),prog2_off,false,6,623));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_temperature),prog2_temp,false,7,624));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.clear_program),false,2,625));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.set_program),false,2,626));

        // The adapter is kept in a field so the dialog and picker callbacks can call
        // notifyDataSetChanged after they change the map.
        adapter = new NavDrawerListAdapter(getActivity(), pageItems);
        setListAdapter(adapter);


    }


    /**
     * Chooses the action by row id: the four time rows fill storedTime and progVal and set
     * pickTime, and the clear and set rows open a confirm dialog; any other id, such as a header
     * or temperature row, only clears the choices.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {

        String storedTime = "";
        boolean pickTime = false;

        if(id==602){
            // HashMap.get returns null for a key that was never stored, and that value reaches the
            // split below.
            storedTime = globs.getDeviceData().get(prog1_on);
            progVal = prog1_on;
            pickTime=true;
        }
        if(id==603){
            storedTime = globs.getDeviceData().get(prog1_off);
            progVal = prog1_off;
            pickTime=true;
        }

        if(id==622){
            storedTime = globs.getDeviceData().get(prog2_on);
            progVal = prog2_on;
            pickTime=true;
        }
        if(id==623){
            storedTime = globs.getDeviceData().get(prog2_off);
            progVal = prog2_off;
            pickTime=true;
        }

        // A confirmed clear first sends zeros for program one with day, then writes the same zeros
        // into the map so the list shows them after notifyDataSetChanged.
        if(id==607){

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.program_1)
                    .setMessage(R.string.program_clear)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            HashMap<String, String> deviceData = globs.getDeviceData();

                            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendProgram,day,"00:00","00:00","0");

                            deviceData.put(prog1_on, "00:00");
                            deviceData.put(prog1_off, "00:00");
                            deviceData.put(prog1_temp, "0");

                            globs.setDeviceData(deviceData);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        // Same as the program-one clear, but it uses day+1 and the program-two keys.
        if(id==625){

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.program_2)
                    .setMessage(R.string.program_clear)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            HashMap<String, String> deviceData = globs.getDeviceData();

                            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendProgram,day+1,"00:00","00:00","0");

                            deviceData.put(prog2_on, "00:00");
                            deviceData.put(prog2_off, "00:00");
                            deviceData.put(prog2_temp, "0");

                            globs.setDeviceData(deviceData);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        // Set sends whatever the map holds at the moment of confirmation, including times just
        // picked; nothing is written back to the map.
        if(id==608){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.program_1)
                    .setMessage(R.string.program_set)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            HashMap<String, String> deviceData = globs.getDeviceData();
                            // A key never stored yields null from get, and that null is passed to
                            // sendMessage as it is.
                            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendProgram,day,deviceData.get(prog1_on),deviceData.get(prog1_off),deviceData.get(prog1_temp));

                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        // Same as the program-one set, but it uses day+1 and the program-two keys.
        if(id==626){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.program_2)
                    .setMessage(R.string.program_set)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            HashMap<String, String> deviceData = globs.getDeviceData();
                            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendProgram,day+1,deviceData.get(prog2_on),deviceData.get(prog2_off),deviceData.get(prog2_temp));
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        // storedTime must be "HH:MM". A null value, a value with no colon, or a non-numeric part
        // throws here.
        if (pickTime){

            // For "06:30" this gives the parts "06" and "30", which parse to hour 6 and minute 30.
            String[] timeParts = storedTime.split(":");
            // The current time is the default and is kept only when the stored value is 00:00.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);

            // An unset program (00:00) starts the picker at the current time
            if(Integer.parseInt(timeParts[0])!=0||Integer.parseInt(timeParts[1])!=0){
                hour = Integer.parseInt(timeParts[0]);
                minute = Integer.parseInt(timeParts[1]);
            }

            // 24-hour mode, set by the last argument true, matches the HH:MM form that is stored
            // and parsed.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                    HashMap<String, String> deviceData = globs.getDeviceData();
                    // Both parts are padded to two digits, so 7 h 5 min is stored as "07:05", the
                    // form the parse above expects.
                    deviceData.put(progVal, String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                    globs.setDeviceData(deviceData);
                    adapter.notifyDataSetChanged();

                }
            }, hour, minute, true);

            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();

        }

        // Clears any checked state so the tapped row does not stay marked.
        listView.clearChoices();

    }
}
