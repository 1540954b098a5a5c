/*
 * Shows the selected device's history graph in a WebView and lets the user change the time span,
 * switch between heating and hot water, and pick which series to draw. onCreateView reads the
 * device map from the application's Globals and counts smart sensors in slots 5 to 40. From the
 * model and unit type it chooses the button layout and the first query string, loads the graph (or
 * a rotate page in portrait), and builds three parallel arrays of series labels, query keys and
 * ticks. onTouch opens one of three dialogs, and each dialog rebuilds the graph URL from the
 * shared fields graph_display, heatingString and searchString. A progress dialog follows the
 * WebView's load progress.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GraphsFragment extends Fragment implements View.OnTouchListener {
    private WebView webView;
    Globals globs;
    private ProgressDialog progress;
    /**
     * Labels shown in the series dialog. unitsNames at the same index holds the query key and
     * checkedUnits whether the row is ticked. All three are built together in onCreateView and
     * must keep the same length and order, because the OK handler maps tick i to key i.
     */
    String[] units;
    String[] unitsNames;
    boolean[] checkedUnits;
    View rootView;
    /**
     * Replaced in onCreateView by the map from Globals, so this initial map only exists before the
     * view is created.
     */
    HashMap<String, String> unitData = new HashMap<>(100, 100);
    /**
     * Set to 1 while a selection dialog is open, so further touches do not stack dialogs. The
     * dialogs are non-cancelable, so it returns to 0 only when an item or OK is chosen.
     */
    int selectorShown = 0;
    int selectedButton = 1;
    Button one;
    Button two;
    Button three;
    Button graphhelp;
    View graph_divider, graph_divider2;
    boolean sensorFound = false;
    /**
     * Span code sent to graph4.php. The starting 7 matches the "One Day" label set on the first
     * button, and the length dialog maps its other choices to other codes.
     */
    int graph_display = 7;
    /**
     * Query fragment of "&Key=1" pairs that selects series. It is set in onCreateView and rebuilt
     * from the ticks by the series dialog's OK handler.
     */
    String searchString = "";
    /**
     * Stays empty until the mode dialog picks Heating or Hot Water, and is then prefixed to
     * searchString in every later graph URL.
     */
    String heatingString = "";

    public GraphsFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Globals supplies the device map, the server, the key and the selected device id used in
        // every URL below.
        globs = (Globals) getActivity().getApplication();
        unitData = globs.getDeviceData();
        rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        try {
            webView = rootView.findViewById(R.id.graphView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            graph_divider = rootView.findViewById(R.id.graph_divider);
            graph_divider2 = rootView.findViewById(R.id.graph_divider2);
            one = (Button) rootView.findViewById(R.id.graph_oneday);
            one.setText("One Day");
            one.setOnTouchListener(this);
            two = (Button) rootView.findViewById(R.id.graph_twoday);
            two.setOnTouchListener(this);
            three = (Button) rootView.findViewById(R.id.graph_threeday);
            three.setOnTouchListener(this);
            graphhelp = (Button) rootView.findViewById(R.id.graph_help);
            graphhelp.setOnTouchListener(this);
            // A sensor slot counts as present when its "-Name" key exists. The count decides the
            // model-specific layout and the series rows below.
            int sensorNo = 0;
            for (int i = 5; i <= 40; i++) {
                if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                    sensorNo++;
                }
            }
            // The third button is labelled Heating on both sensor-system models, but it is hidden
            // on the 4-channel one. Later branches test the label rather than visibility, so a
            // hidden Heating button still selects the heating series.
            if (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch") && sensorNo > 0) {
                three.setVisibility(View.INVISIBLE);
                three.setText("Heating");
                graph_divider.setVisibility(View.VISIBLE);
                graph_divider2.setVisibility(View.INVISIBLE);
            } else if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) {
                three.setVisibility(View.VISIBLE);
                three.setText("Heating");
                graph_divider.setVisibility(View.VISIBLE);
            } else {
                three.setVisibility(View.INVISIBLE);
                graph_divider2.setVisibility(View.INVISIBLE);
            }
            // Roomstat units start with the thermostat series. A 2- or 4-channel sensor system
            // with exactly one sensor starts with the heating series plus that sensor's
            // temperature.
            if (unitData.get("Unit_Type").equals("Roomstat")) {
                searchString = "&Thermostat=1&SetPoint=1&Function=1&CallforHeat=1";
            } else if ((unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && (sensorNo == 1)) {
                int sensId = 0;
                for (int i = 5; i <= 40; i++) {
                    if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                        sensId = i;
                        // Setting i past 40 ends the loop at the first present slot, so sensId is
                        // the lowest slot number.
                        i = 100;
                    }
                }
                searchString = "&Heating=1&Thermostat=1&SensorTemp" + sensId + "=1&SetPoint=1&Function=1&CallforHeat=1&FollowTemperature=1";
            } else {
                if (three.getText() == "Heating") {
                    searchString = "&Heating=1&Thermostat=1&SetPoint=1&Function=1&CallforHeat=1&FollowTemperature=1";
                } else if (three.getText() == "Hot Water") {
                    searchString = "&HotWater=1&Function=1&CallforHeat=1";
                } else {
                    // The label is neither Heating nor Hot Water, so only Function and CallforHeat
                    // are requested, and the series button and its divider are hidden.
                    searchString = "&Function=1&CallforHeat=1";
                    two.setVisibility(View.INVISIBLE);
                    graph_divider.setVisibility(View.INVISIBLE);
                }
            }
            // The graph is loaded only when the device is not in portrait. In portrait a rotate
            // page is shown and all four buttons are disabled, and this choice is made once each
            // time the view is created.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                webView.loadUrl(globs.getServer() + "/graph4.php?graph_display=" + graph_display + searchString + "&apikey=android&key=" + globs.getKey() + "&device_id=" + globs.getSelectedDevice());
                one.setEnabled(true);
                two.setEnabled(true);
                three.setEnabled(true);
                graphhelp.setEnabled(true);
            } else {
                webView.loadUrl(globs.getServer() + "/rotate.php");
                one.setEnabled(false);
                two.setEnabled(false);
                three.setEnabled(false);
                graphhelp.setEnabled(false);
            }
            // The second button is always relabelled "Show", since it opens the series dialog
            // rather than a span.
            two.setText("Show");
            // Any progress above 0 asks for the dialog, which opens only if none is showing, and
            // reaching 100 hides it. One load therefore shows at most one dialog.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress > 0) {
                        showProgressDialog("Please Wait");
                    }
                    if (newProgress >= 100) {
                        hideProgressDialog();
                    }
                }
            });
            // Units that are not Roomstat and are not in heating mode offer only Function and Call
            // for Heat, both ticked.
            if (!unitData.get("Unit_Type").equals("Roomstat") && (three.getText() != "Heating")) {
                units = new String[2];
                unitsNames = new String[2];
                checkedUnits = new boolean[2];
                units[0] = "Function";
                units[1] = "Call for Heat";
                unitsNames[0] = "Function";
                unitsNames[1] = "CallforHeat";
                checkedUnits[0] = true;
                checkedUnits[1] = true;
            } else {
                // Base of 4 rows plus 2 per sensor (temperature and humidity), and 2 more for the
                // average and follow rows when any sensor exists or heating is shown. Heating drops
                // Thermostat, so one row is removed. For example, two sensors with heating give
                // 4 + 4 + 2 - 1 = 9.
                int numberUnits = 4;
                for (int i = 5; i <= 40; i++) {
                    if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                        numberUnits += 2;
                        sensorFound = true;
                    }
                }
                if (sensorFound || three.getText() == "Heating") {
                    numberUnits += 2;
                }
                if (three.getText() == "Heating") {
                    numberUnits--;
                }
                units = new String[numberUnits];
                unitsNames = new String[numberUnits];
                checkedUnits = new boolean[numberUnits];
                // Five fixed heating rows, with Average Temperature unticked. Resetting
                // numberUnits to 5 makes the sensor rows below start right after them.
                if (three.getText() == "Heating") {
                    units[0] = "Average Temperature";
                    units[1] = "Follow Temperature";
                    units[2] = "Set Point";
                    units[3] = "Function";
                    units[4] = "Call for Heat";
                    unitsNames[0] = "AverageTemperature";
                    unitsNames[1] = "FollowTemperature";
                    unitsNames[2] = "SetPoint";
                    unitsNames[3] = "Function";
                    unitsNames[4] = "CallforHeat";
                    checkedUnits[1] = true;
                    checkedUnits[2] = true;
                    checkedUnits[3] = true;
                    checkedUnits[4] = true;
                    numberUnits = 5;
                } else if (sensorFound) {
                    units[0] = "Average Temperature";
                    units[1] = "Follow Temperature";
                    units[2] = "Thermostat";
                    units[3] = "Set Point";
                    units[4] = "Function";
                    units[5] = "Call for Heat";
                    unitsNames[0] = "AverageTemperature";
                    unitsNames[1] = "FollowTemperature";
                    unitsNames[2] = "Thermostat";
                    unitsNames[3] = "SetPoint";
                    unitsNames[4] = "Function";
                    unitsNames[5] = "CallforHeat";
                    checkedUnits[2] = true;
                    checkedUnits[3] = true;
                    checkedUnits[4] = true;
                    checkedUnits[5] = true;
                    numberUnits = 6;
                } else {
                    // No sensor and no heating means numberUnits is still 4 and the sensor loop
                    // adds nothing, so these four ticked rows fill the arrays.
                    units[0] = "Thermostat";
                    units[1] = "Set Point";
                    units[2] = "Function";
                    units[3] = "Call for Heat";
                    unitsNames[0] = "Thermostat";
                    unitsNames[1] = "SetPoint";
                    unitsNames[2] = "Function";
                    unitsNames[3] = "CallforHeat";
                    checkedUnits[0] = true;
                    checkedUnits[1] = true;
                    checkedUnits[2] = true;
                    checkedUnits[3] = true;
                }
                // Each present slot adds a temperature and a humidity row, keyed SensorTemp<slot>
                // and SensorHumidity<slot>. With one sensor on a sensor system the rows get
                // generic labels and the temperature row is ticked. Otherwise the rows are
                // labelled with the sensor's name and start unticked.
                for (int i = 5; i <= 40; i++) {
                    if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name")) {
                        if ((unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && (sensorNo == 1)) {
                            units[numberUnits] = "Temperature";
                            unitsNames[numberUnits] = "SensorTemp" + i;
                            checkedUnits[numberUnits] = true;
                            numberUnits++;
                            units[numberUnits] = "Humidity";
                            unitsNames[numberUnits] = "SensorHumidity" + i;
                            checkedUnits[numberUnits] = false;
                            numberUnits++;
                        } else {
                            units[numberUnits] = unitData.get("Smart_Sensors-Sensor_" + i + "-Name") + " (Temperature)";
                            unitsNames[numberUnits] = "SensorTemp" + i;
                            checkedUnits[numberUnits] = false;
                            numberUnits++;
                            units[numberUnits] = unitData.get("Smart_Sensors-Sensor_" + i + "-Name") + " (Humidity)";
                            unitsNames[numberUnits] = "SensorHumidity" + i;
                            checkedUnits[numberUnits] = false;
                            numberUnits++;
                        }
                    }
                }
                // a single sensor on a sensor system: drop the first two entries
                if ((unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) && (sensorNo == 1)) {
                    // Example: a 2-channel unit with one sensor in slot 7 sizes the arrays to
                    // 4+2+2-1 = 7 and fills five heating rows plus Temperature (SensorTemp7) and
                    // Humidity (SensorHumidity7). Copying from index 2 leaves 5 aligned rows,
                    // starting at Set Point.
                    units = Arrays.copyOfRange(units, 2, units.length);
                    unitsNames = Arrays.copyOfRange(unitsNames, 2, unitsNames.length);
                    checkedUnits = Arrays.copyOfRange(checkedUnits, 2, checkedUnits.length);
                }
            }
        } catch (Exception e) {
        }
        // An exception anywhere in the setup above ends it at that step and is swallowed, and the
        // view is returned configured only that far.
        return rootView;
    }

    /**
     * Handles touches on all four buttons. It runs for each motion event of a touch, so one tap
     * can arrive several times, and selectorShown lets only the first open a dialog. Returning
     * true consumes the event, so the buttons' own click handling never runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            int id = v.getId();
            if (id == R.id.graph_oneday) {
                if (selectorShown == 0) {
                    selectorShown = 1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Length");
                    builder.setCancelable(false);
                    // The item index maps to a span code: 0→7, 1→8, 2→1, 3→2, 4→3, 5→4. The order
                    // of R.array.day_array must match these cases.
                    builder.setItems(R.array.day_array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {

                            selectorShown = 0;
                            switch (which) {
                                case 0:
                                    one.setText("One Day");
                                    graph_display = 7;
                                    break;
                                case 1:
                                    one.setText("Two Days");
                                    graph_display = 8;
                                    break;
                                case 2:
                                    one.setText("One Week");
                                    graph_display = 1;
                                    break;
                                case 3:
                                    one.setText("One Month");
                                    graph_display = 2;
                                    break;
                                case 4:
                                    one.setText("Two Months");
                                    graph_display = 3;
                                    break;
                                case 5:
                                    one.setText("Three Months");
                                    graph_display = 4;
                                    break;
                            }
                            // Unlike the first load, this URL includes heatingString as well, so
                            // "&Heating=1" can appear twice after the OK handler has added it to
                            // searchString. Hot Water asks for Function and CallforHeat only, as
                            // searchString holds the heating series.
                            webView.loadUrl(globs.getServer() + "/graph4.php?graph_display=" + graph_display + heatingString + (three.getText() == "Hot Water" ? "&Function=1&CallforHeat=1" : searchString) + "&apikey=android&key=" + globs.getKey() + "&device_id=" + globs.getSelectedDevice());
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                selectedButton = 1;
            } else if (id == R.id.graph_threeday) {
                if (selectorShown == 0) {
                    selectorShown = 1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Length");
                    builder.setCancelable(false);
                    // Item 0 of R.array.heating_array is Heating and item 1 is Hot Water, and the
                    // cases below rely on that order.
                    builder.setItems(R.array.heating_array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            selectorShown = 0;
                            // Hot Water hides the series button and its divider, since no series
                            // selection is offered in that mode; it asks for Function and
                            // CallforHeat only, not the heating series kept in searchString.
                            switch (which) {
                                case 0:
                                    three.setText("Heating");
                                    heatingString = "&Heating=1";
                                    two.setVisibility(View.VISIBLE);
                                    graph_divider.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    three.setText("Hot Water");
                                    heatingString = "&HotWater=1";
                                    two.setVisibility(View.GONE);
                                    graph_divider.setVisibility(View.GONE);
                                    break;
                            }
                            // The reload keeps the current graph_display, so a span chosen earlier
                            // survives a mode change and the reverse.
                            webView.loadUrl(globs.getServer() + "/graph4.php?graph_display=" + graph_display + heatingString + (three.getText() == "Hot Water" ? "&Function=1&CallforHeat=1" : searchString) + "&apikey=android&key=" + globs.getKey() + "&device_id=" + globs.getSelectedDevice());
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                selectedButton = 1;
            } else if (id == R.id.graph_twoday) {
                if (selectorShown == 0) {
                    selectorShown = 1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // seriesKeys is a list over unitsNames. Index i gives the key for
                    // checkedUnits[i] when the query is built.
                    final List<String> seriesKeys = Arrays.asList(unitsNames);

                    // Ticks are written into checkedUnits as soon as they change, before OK, so
                    // the dialog reopens with the same ticks.
                    builder.setMultiChoiceItems(units, checkedUnits, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checkedUnits[which] = isChecked;
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle("Select Units");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            selectorShown = 0;
                            // searchString is rebuilt from scratch in row order. Example: with the
                            // Heating label and Set Point and Function ticked, it becomes
                            // "&Heating=1&SetPoint=1&Function=1".
                            searchString = "";
                            if (three.getText() == "Heating") {
                                searchString = "&Heating=1";
                            }
                            for (int i = 0; i < checkedUnits.length; i++) {
                                if (checkedUnits[i]) {
                                    searchString = searchString + "&" + seriesKeys.get(i) + "=1";
                                }
                            }
                            webView.loadUrl(globs.getServer() + "/graph4.php?graph_display=" + graph_display + heatingString + searchString + "&apikey=android&key=" + globs.getKey() + "&device_id=" + globs.getSelectedDevice());
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                selectedButton = 2;
            } else if (id == R.id.graph_help) {
                selectedButton = 7;
                // Help loads a separate page without span or series parameters and leaves the
                // graph fields unchanged, so the next dialog choice reloads the graph with them.
                webView.loadUrl(globs.getServer() + "/graph_help.php?os=android&device_id=" + globs.getSelectedDevice());
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Runs on the UI thread and opens a dialog only when none is showing, so repeated progress
     * callbacks reuse one dialog. If the fragment is detached, getActivity() returns null and the
     * call throws, and the exception is caught.
     */
    public void showProgressDialog(final String msg) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(rootView.getContext(), "", msg);

                    }

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * The inner catch also covers progress still being null when a hide arrives before any show.
     */
    public void hideProgressDialog() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } catch (Throwable th) {
                    }

                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The progress dialog is hidden whenever instance state is saved.
        hideProgressDialog();
    }

}
