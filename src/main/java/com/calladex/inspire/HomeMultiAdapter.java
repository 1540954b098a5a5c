/*
 * Supplies the home-screen grid cells for the selected device. When the model name does not
 * contain WiFiSensorSystem, a thermostat cell comes first, followed by one cell per smart sensor
 * in slot order from 5 to 40. The device map is taken from Globals once, in the constructor, and
 * getCount and getView both derive their results from it rather than from items stored in the
 * ArrayAdapter.
 */
package com.calladex.inspire;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class HomeMultiAdapter extends ArrayAdapter {
    Context context;
    HashMap<String, String> unitData;
    Globals globs;

    public HomeMultiAdapter(Context context) {
        super(context, 0);
        this.context = context;
        // The application is reached through MainActivity.getInstance() rather than the context
        // passed in. The map is kept as Globals returns it when the adapter is built.
        globs = (Globals) MainActivity.getInstance().getApplication();

        unitData = globs.getDeviceData();
    }

    @Override
    public int getCount() {
        // Example: a non-sensor-system model with sensors in slots 6 and 12 gives 1+2 = 3 cells,
        // while a WiFiSensorSystem model with the same sensors gives 2.
        int cellCount = 0;
        if (!unitData.get("Unit_Model").contains("WiFiSensorSystem")) {
            cellCount = 1;
        }
        for (int i = 5; i <= 40; i++) {
            if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                cellCount++;
            }
        }
        return cellCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when none is recycled; either way it is filled for this
        // position from the current data.
        if (row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(R.layout.grid_row, parent, false);
        }
        TextView sensorTitle = (TextView) row.findViewById(R.id.textTitle);
        TextView sensorCurrent = (TextView) row.findViewById(R.id.textTemperature);
        TextView sensorHumidity = (TextView) row.findViewById(R.id.textHumidity);
        TextView sensorErrors = (TextView) row.findViewById(R.id.textErrors);
        int sensorNo = 0;
        // Position 0 is the thermostat cell only on models without WiFiSensorSystem in the name.
        // Any battery value other than "OK" is shown as an error.
        if ((position == 0) && !unitData.get("Unit_Model").contains("WiFiSensorSystem")) {
            sensorTitle.setText("Thermostat");
            sensorCurrent.setText("Room: " + unitData.get("Current_Temperature"));
            sensorHumidity.setText("");
            sensorErrors.setText("");
            if (!unitData.get("Battery").equals("OK")) {
                sensorErrors.setText("Battery " + unitData.get("Battery"));
            }
            // The device is marked Disconnected when its timestamp is more than 650 below the
            // server timestamp. Example: server 10000 and device 9300 give 9350 > 9300, so
            // Disconnected is appended, on a new line if a battery error is already shown.
            if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Last_Message_Received-Device_Tstamp"))) {
                if (!sensorErrors.getText().equals("")) {
                    sensorErrors.setText(sensorErrors.getText() + "\n");
                }
                sensorErrors.setText(sensorErrors.getText() + "Disconnected");
            }
        }
        // sensorNo is the position of the next sensor cell. It starts at 1 when the thermostat
        // takes position 0, and 0 otherwise.
        if (!unitData.get("Unit_Model").contains("WiFiSensorSystem")) {
            sensorNo = 1;
        }

        for (int i = 5; i <= 40; i++) {
            if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                // sensorNo rises for each present slot, so position n maps to the n-th present
                // slot. Example: with a thermostat and sensors in slots 6 and 12, position 2 shows
                // slot 12.
                if (position == sensorNo) {
                    sensorTitle.setText(unitData.get("Smart_Sensors-Sensor_" + i + "-Name"));
                    sensorCurrent.setText("Room: " + unitData.get("Smart_Sensors-Sensor_" + i + "-Temperature"));
                    sensorHumidity.setText("Humidity: " + unitData.get("Smart_Sensors-Sensor_" + i + "-Humidity") + "%");
                    sensorErrors.setText("");
                    if (!unitData.get("Smart_Sensors-Sensor_" + i + "-Battery").equals("OK")) {
                        sensorErrors.setText("Battery " + unitData.get("Smart_Sensors-Sensor_" + i + "-Battery"));
                    }
                    if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Last_Message_TStamp")) {
                        if ((Long.parseLong(unitData.get("Server_timestamp")) - 650) > Long.parseLong(unitData.get("Smart_Sensors-Sensor_" + i + "-Last_Message_TStamp"))) {
                            if (!sensorErrors.getText().equals("")) {
                                sensorErrors.setText(sensorErrors.getText() + "\n");
                            }
                            sensorErrors.setText(sensorErrors.getText() + "Disconnected");
                        }

                    } else {
                        if (!sensorErrors.getText().equals("")) {
                            sensorErrors.setText(sensorErrors.getText() + "\n");
                        }
                        sensorErrors.setText(sensorErrors.getText() + "Disconnected");
                    }
                }

                sensorNo++;
            }
        }

        return row;
    }
}
