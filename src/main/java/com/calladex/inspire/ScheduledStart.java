/*
 * Shows a list of scheduled-start rows for the selected device: an on-time row, a temperature row,
 * and clear and set action rows. Tapping the on-time row opens a 24-hour time picker that is
 * seeded from, and writes back to, the device-data map held by Globals. The clear and set rows
 * first ask for confirmation, then send a cancel or send message for the selected device through
 * Globals. onActivityCreated must run before any click, because it assigns globs and adapter,
 * which the click handlers use.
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

//The following class shows the scheduled start settings and sends them to the selected device.
public class ScheduledStart extends ListFragment {
    String prog1_on = "20:00";
    String prog1_temp = "16.5";
    String progVal = "";
    int day = 0;
    /**
     * Application-wide state, assigned in onActivityCreated; it supplies the device-data map, the
     * key, the selected device and sendMessage.
     */
    Globals globs;
    LinearLayout mLinearLayout;
    static final int TIME_DIALOG_ID = 0;
    /**
     * Notified after every change to the device data so the list redraws.
     */
    private NavDrawerListAdapter adapter;
    private ArrayList<NavDrawerItem> pageItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set the page's title
        /*******************/
        getActivity().setTitle("Scheduled Start");
        /*******************/
        return inflater.inflate(
                R.layout.fragment_list, container, false);
    }//end onCreateView

    /**
     * Builds the four rows. Their last constructor arguments (702, 704, 707, 708) are the same
     * numbers the switches in onListItemClick test; 704 has no case there, so a tap on the
     * temperature row only clears the list choices.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //--------
        pageItems = new ArrayList<NavDrawerItem>();
        // Throws ClassCastException unless the manifest's Application class is Globals.
        globs = (Globals)getActivity().getApplication();//Global application state
        //--------
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_on_time), "Scheduled_Start-Scheduled_Start_Time", false,
                6, 702));

        pageItems.add(new NavDrawerItem(getResources().getString(R.string.program_temperature), "Scheduled_Start-Scheduled_Start_Temperature", false,
                7, 704));

        pageItems.add(new NavDrawerItem(getResources().getString(R.string.scheduled_clear_label), false,
                2, 707));

        pageItems.add(new NavDrawerItem(getResources().getString(R.string.scheduled_set_label), false,
                2, 708));

        adapter = new NavDrawerListAdapter(getActivity(), pageItems);

        setListAdapter(adapter);
    }//end onActivityCreated

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Action rows are handled here; control then continues to the picker switch below, which
        // ignores 707 and 708.
        switch ((int) id) {
            //Clear the scheduled start
            case 707:
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.scheduled_clear)
                        .setMessage(R.string.scheduled_clear)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cancel message is sent before the local keys are removed,
                                // and the map is then stored back through setDeviceData.
                                HashMap<String, String> mp = globs.getDeviceData();
                                globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.cancelScheduledStart);
                                mp.remove("Scheduled_Start-Scheduled_Start_Time");
                                mp.remove("Scheduled_Start-Scheduled_Start_Temperature");
                                globs.setDeviceData(mp);
                                adapter.notifyDataSetChanged();
                            }

                        }).setNegativeButton(android.R.string.no, null);
                dlg.show();
                break;
            //Send the scheduled start
            case 708:
                HashMap<String, String> mp = globs.getDeviceData();
                // A start time is required before anything can be sent; without one, only an
                // informational dialog is shown.
                if (!mp.containsKey("Scheduled_Start-Scheduled_Start_Time")) {
                    AlertDialog.Builder dlg1 = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.scheduled_invalid)
                            .setMessage(R.string.scheduled_invalid)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null);
                    dlg1.show();
                }//end if
                else {
                    if (!mp.containsKey("Scheduled_Start-Scheduled_Start_Temperature")) {
                        // The temperature is optional; when it is missing, "0" is put into the
                        // fetched map so the send has a value.
                        mp.put("Scheduled_Start-Scheduled_Start_Temperature", "0");
                    }//end if

                    AlertDialog.Builder dlg2 = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.scheduled_set)
                            .setMessage(R.string.scheduled_set)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The map is read again at confirmation time, so the values
                                    // sent are those current when Yes is pressed.
                                    HashMap<String, String> mp = globs.getDeviceData();
                                    globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendScheduledStart, mp.get("Scheduled_Start-Scheduled_Start_Time"), mp.get("Scheduled_Start-Scheduled_Start_Temperature"));
                                }

                            }).setNegativeButton(android.R.string.no, null);
                    dlg2.show();
                }//end else
                break;
        }//end switch
        //------------------------------------------------------------
        //Use the result data to set the time in the dialog box
        //------------------------------------------------------------
        String storedTime = "";
        // Becomes true only for the on-time row, so only that row opens the time picker.
        boolean pickTime = false;
        switch ((int) id) {
            //On Time
            case 702:
                // Reads back the time that onTimeSet stores.
                storedTime = globs.getDeviceData().get("Scheduled_Start-Scheduled_Start_Time");
                progVal = prog1_on;
                pickTime = true;
                break;
        }
        //============================================================
        if (pickTime) {
            // With no stored time, "00:00" is used, which the check below treats as unset.
            if (storedTime == null) storedTime = "00:00";
            // The stored value is expected in "HH:MM" form; a value without a colon or with
            // non-numeric parts makes parseInt or the array index throw.
            String[] timeParts = storedTime.split(":");
            Calendar cal = Calendar.getInstance();
            int startHr = cal.get(Calendar.HOUR_OF_DAY);
            int startMin = cal.get(Calendar.MINUTE);
            //----------------
            //If the time has been initialised then use the passed values
            //----------------
            if (Integer.parseInt(timeParts[0]) != 0 || Integer.parseInt(timeParts[1]) != 0) {
                startHr = Integer.parseInt(timeParts[0]);
                startMin = Integer.parseInt(timeParts[1]);
            }//end if
            //============================================================
            TimePickerDialog tpd = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            HashMap<String, String> mp = globs.getDeviceData();
                            // Zero-pads both parts, e.g. 7 and 5 become "07:05", the same form
                            // that the split above parses.
                            mp.put("Scheduled_Start-Scheduled_Start_Time", String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                            globs.setDeviceData(mp);
                            adapter.notifyDataSetChanged();
                        }//end onTimeSet custom method
                    }, startHr, startMin, true);
            tpd.setTitle("Select Time");
            tpd.show();
        }//end if
        //============================================================
        l.clearChoices();
    }//end onListItemClick()
}//end class ScheduledStart
