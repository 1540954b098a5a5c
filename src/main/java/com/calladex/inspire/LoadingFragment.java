/*
 * Shows a loading screen while three server requests run one after another on background threads,
 * then chooses the next screen. LoadingTask fetches the device list and records each device's
 * name, zone, type and sensor count in the shared Globals. If devices exist, it starts getData,
 * which fetches one device's details into unitData and hands them to Globals. getData then starts
 * getPhoneData, which fetches the phone list into phoneData and then opens HomeFragment. Each task
 * returns a status string to its onPostExecute, where "No Connection" leads to delayed retries and
 * then a dialog. The retry counter, currentKey and lastDeviceID live on the fragment and are
 * shared by all three tasks.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the state that the three nested tasks read and write. Their parsing runs on worker
 * threads, while their onPostExecute callbacks run on the main thread.
 */
public class LoadingFragment extends Fragment {

    Globals globs;
    /**
     * Filled by getData with element paths as keys. The second constructor argument is the load
     * factor, so the table grows only once it holds about a hundred times as many entries as it
     * has buckets.
     */
    HashMap<String, String> unitData = new HashMap<String, String>(100, 100);
    /**
     * Filled by getPhoneData and passed to Globals once the phone list has loaded.
     */
    HashMap<String, String> phoneData = new HashMap<String, String>(5, 5);
    HashMap<String, String> unitGeo = new HashMap<String, String>(5, 5);
    LinearLayout mLinearLayout;
    /**
     * Written by every parse handler in turn. In LoadingTask it holds the open element's name; in
     * the other two tasks it holds the path key built for the current text.
     */
    String currentKey;
    /**
     * Keeps each no-internet dialog that is created, so closeDialogs can dismiss those still on
     * screen when the fragment is destroyed.
     */
    private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
    /**
     * Counts consecutive "No Connection" results. It is shared by all three stages, so failures in
     * different stages add up toward the limit of five.
     */
    int retryCount = 0;
    /**
     * Set by LoadingTask to the last device_id it parses. getData requests this device unless
     * Globals already has a selected device.
     */
    String lastDeviceID;

    /**
     * Built without a looper argument, so it uses the looper of the thread that creates the
     * fragment. Retries posted on it therefore call execute on that thread, which AsyncTask
     * requires.
     */
    final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globs = (Globals) getActivity().getApplication();
        getActivity().setTitle("Loading");
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setHomeButtonEnabled(false);

        getActivity().setTitle(getResources().getString(R.string.loading));

        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        // Starts the chain: LoadingTask, then getData, then getPhoneData, each started from the
        // previous task's onPostExecute.
        new LoadingTask().execute();

        return rootView;

    }

    @Override
    public void onDestroy() {
         closeDialogs();
        // Removing pending callbacks stops scheduled retries from starting new tasks once the
        // fragment is gone; a retry due while the app is briefly left still runs.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only dialogs still showing are dismissed; the list itself is left as it is.
     */
    public void closeDialogs() {
        for (AlertDialog d: dialogs) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
    }

    /**
     * Fetches the device list. Its result is "No Connection", "Invalid Key", "No units Found" or
     * an empty string when text was parsed and no error code was seen.
     */
    class LoadingTask extends AsyncTask<String, Void, String> {

        /**
         * Cleared to an empty string on the first text callback, so any parsed text, even
         * whitespace between elements, counts as a reply. It stays "No Connection" if the request
         * or the parse fails before any text arrives.
         */
        String response = "No Connection";

        @Override
        protected String doInBackground(String... params) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Turning both external-entity features off keeps the parser from loading outside
                // resources that the reply might reference.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = factory.newSAXParser();

                DefaultHandler xmlHandler = new DefaultHandler() {

                    // Holds the id from the most recent device_id element. The name, zone_name,
                    // type and sensor_count texts that follow are recorded under it, so each
                    // device must list its device_id before them.
                    long theDeviceId = 0;
                    String theText = "";

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        // currentKey is the outer field shared with getData and getPhoneData, so
                        // it holds the name of the element opened most recently until it closes;
                        // text between elements then matches no name.
                        currentKey = qName;
                        theText = "";
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName)  throws SAXException {
                        currentKey = "";
                    }

                    @Override
                    public void characters(char[] ch, int start, int length)  throws SAXException {
                        // Text split into several calls (as around "&amp;") is joined, so the
                        // last call carries the element's whole text.
                        theText = theText + new String(ch, start, length);
                        String content = theText;

                        if (response.equals("No Connection")) {
                            response = "";
                        }

                        // Names are matched without regard to case, so "CODE" also matches. The
                        // code text "26" gives "Invalid Key" and "27" gives "No units Found"; any
                        // other code leaves the empty-string status.
                        if (currentKey.equalsIgnoreCase("code")) {
                            if(content.equals("26")) {
                                response = "Invalid Key";
                            }
                            if(content.equals("27")) {
                                response = "No units Found";
                            }
                        }

                        if (currentKey.equalsIgnoreCase("device_id")) {
                            // A non-numeric id throws NumberFormatException. The outer catch then
                            // ends the parse, and the devices already added to Globals stay there.
                            theDeviceId = Long.parseLong(content);
                            lastDeviceID = content;
                        }

                        if (currentKey.equalsIgnoreCase("name")) {
                            // When text arrives in pieces, this can run more than once for one
                            // element, each time with longer text.
                            globs.addDevice(theDeviceId, content);
                        }

                        if (currentKey.equalsIgnoreCase("zone_name")) {
                            globs.addZoneName(theDeviceId, content);
                        }

                        if (currentKey.equalsIgnoreCase("type")) {
                            globs.addDeviceType(theDeviceId, content);
                        }

                        if (currentKey.equalsIgnoreCase("sensor_count")) {
                            globs.addSensorCount(theDeviceId, content);
                        }

                    }

                };

                // The key travels as a query parameter; the logged URL on the next line leaves out
                // the key.
                URL url = new URL(globs.getServer() + "/api.php?action=get_devices&apikey=android&key=" + globs.getKey());
                System.out.println(globs.getServer() + "/api.php?action=get_devices&apikey=android");

                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Parsing reads the stream on this worker thread. An HTTP error status makes
                // getInputStream throw an IOException, which the catch below handles, so the
                // status stays "No Connection" if no text was read.
                saxParser.parse(urlConnection.getInputStream(), xmlHandler);

            } catch (java.net.UnknownHostException e) {

            } catch (Exception e) {
                // An unknown host is caught above without a stack trace; both paths return
                // whatever status had been reached.
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Each retry creates a new LoadingTask because an AsyncTask instance can be executed only
         * once.
         */
        private Runnable retry = new Runnable() {
            public void run() {
                new LoadingTask().execute();
            }
        };

        @Override
        protected void onPostExecute(String dataResponse) {

            if (dataResponse.equals("No Connection")) {
                retryCount = retryCount + 1;

                if (retryCount < 5) {
                    // Example: the first failure raises the count to 1 and posts a retry after
                    // 1000 ms. The fifth consecutive failure raises it to 5 and shows the dialog
                    // instead. That allows four automatic retries.
                    handler.postDelayed(retry, 1000);
                } else {
                    // Without this check, getActivity may be null after the fragment is detached,
                    // and building the dialog would fail.
                    if (isAdded()) {
                        AlertDialog.Builder dialog_no_internet = new AlertDialog.Builder(getActivity());
                        dialog_no_internet.setTitle(R.string.no_internet);
                        dialog_no_internet.setMessage(R.string.no_internet_desc);
                        dialog_no_internet.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog_no_internet.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Resetting the count before retrying gives another four automatic
                                // retries after the manual one.
                                retryCount = 0;
                                handler.postDelayed(retry, 0);
                            }
                        });
                        AlertDialog theDialog = dialog_no_internet.create();
                        dialogs.add(theDialog);
                        theDialog.show();
                    }
                }
            } else if (isAdded() && globs.getAccessPoint() > 0) {
                // Every destination in this file takes its title from index 1 of nav_drawer_items.
                getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                globs.setReconnect(false);
                globs.setConnectWiFiNoLogin(0);
                fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
                // Allows the commit even if the activity has already saved its state, as can
                // happen when a task finishes in the background. In that case the change may not
                // survive a state restore.
                fragmentTransaction.commitAllowingStateLoss();
            } else if (isAdded()) {
                if (dataResponse.equals("No units Found")) {
                    getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    globs.setReconnect(false);
                    globs.setConnectWiFiNoLogin(0);
                    fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
                    fragmentTransaction.commitAllowingStateLoss();
                } else {

                    if (dataResponse.equals("Invalid Key")) {
                        // mLinearLayout supplies the context here; it is the unattached layout
                        // inflated in onCreateView.
                        Toast.makeText(mLinearLayout.getContext(), "An error has occured", Toast.LENGTH_SHORT).show();
                        getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, new LoginFragment());
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        if (isAdded()) {
                            if (globs.countDevices() > 0) {
                                new getData().execute();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches one device's details and flattens the XML into unitData. Each text is stored under
     * the path of its open elements.
     */
    class getData extends AsyncTask<String, Void, String> {

        String response = "No Connection";
        /**
         * Current nesting depth. allLevels[i] holds the open element's name at depth i. With ten
         * slots, nesting deeper than ten elements throws, and the outer catch then ends the parse.
         */
        int level = 0;
        /**
         * Numbers the Segment and geofence elements within one day element. Both share this
         * counter, and opening or closing a day element resets it, so numbering starts again at 1
         * for each day.
         */
        int segment_count = 0;
        String[] allLevels = new String[10];
        boolean dataReceived = true;

        @Override
        protected String doInBackground(String... params) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = factory.newSAXParser();

                DefaultHandler xmlHandler = new DefaultHandler() {

                    long theDeviceId = 0;
                    String theText = "";

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                        // The name is stored before the depth rises, so allLevels[level - 1] is
                        // always the innermost open element.
                        allLevels[level] = qName;
                        level = level + 1;
                        theText = "";

                        if (qName.equals("Weekdays") || qName.equals("Weekend") || qName.equals("Every_Day") || qName.equals("Sunday") || qName.equals("Monday") || qName.equals("Tuesday") || qName.equals("Wednesday") || qName.equals("Thursday") || qName.equals("Friday") || qName.equals("Saturday")) {
                            segment_count = 0;
                        }

                        if (qName.equals("Segment"))  {
                            segment_count = segment_count + 1;
                        }

                        if (qName.equals("geofence"))  {
                            segment_count = segment_count + 1;
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName)  throws SAXException {
                        // Slots above the new depth keep old names, but the key loop reads only
                        // below level.
                        level = level - 1;
                        theText = "";

                        if (qName.equals("Weekdays") || qName.equals("Weekend") || qName.equals("Every_Day") || qName.equals("Sunday") || qName.equals("Monday") || qName.equals("Tuesday") || qName.equals("Wednesday") || qName.equals("Thursday") || qName.equals("Friday") || qName.equals("Saturday")) {
                            segment_count = 0;
                        }
                    }

                    @Override
                    public void characters(char[] ch, int start, int length)  throws SAXException {
                        theText = theText + new String(ch, start, length);
                        String content = theText;

                        // characters can fire more than once for one text node; each call
                        // stores the text joined so far under the same key, so all of it is kept.
                        dataReceived = true;

                        currentKey = "";

                        if (response.equals("No Connection")) {
                            response = "";
                        }

                        // Key is the element path below the root, joined by "-", with segment numbers appended
                        for (int i=2;i<level;i++) {
                            // Example: with open elements r, d, Monday, Segment, Start and this
                            // being the second Segment of Monday, level is 5. The loop covers
                            // indices 2 to 4 and builds "Monday-Segment2-Start". Text at depth two
                            // or less gets the empty key.
                            if (i > 2) {
                                currentKey = currentKey + "-";
                            }
                            currentKey = currentKey + allLevels[i];

                            if (allLevels[i].equals("Segment")) {
                                currentKey = currentKey + segment_count;
                            }

                            if (allLevels[i].equals("geofence")) {
                                currentKey = currentKey + segment_count;
                            }
                        }

                        // Container elements also get keys, because whitespace between their
                        // children is stored under their own path; theText is cleared at each end
                        // tag, so that whitespace does not mix with child text.
                        unitData.put(currentKey, content);

                        // A code only matches when it sits exactly at depth three, so its path is
                        // just "code". The texts "6" and "26" both give "Invalid Key".
                        if (currentKey.equalsIgnoreCase("code")) {
                            if(content.equals("6")) {
                                response = "Invalid Key";
                            }
                            if(content.equals("26")) {
                                response = "Invalid Key";
                            }
                            if(content.equals("27")) {
                                response = "No units Found";
                            }
                        }

                        if (currentKey.equalsIgnoreCase("device_id")) {
                            theDeviceId = Long.parseLong(content);
                        }

                        if (currentKey.equalsIgnoreCase("name")) {
                            globs.addDevice(theDeviceId, content);
                        }

                    }
                };

                // A device already selected in Globals takes priority over the last device listed
                // by LoadingTask.
                if (globs.getSelectedDevice() > 0) {
                    lastDeviceID = String.valueOf(globs.getSelectedDevice());
                }

                // Set before parsing so Unit_Model exists even if the reply omits it; a value in
                // the reply replaces it.
                unitData.put("Unit_Model", "");

                System.out.println(globs.getServer() + "/api.php?action=get_device_information&device_id="+lastDeviceID+"&apikey=android");
                URL url = new URL(globs.getServer() + "/api.php?action=get_device_information&device_id="+lastDeviceID+"&apikey=android&key=" + globs.getKey());
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                saxParser.parse(urlConnection.getInputStream(), xmlHandler);

                // Reached only when the parse finishes without an exception.
                globs.setSelectedDevice(Long.parseLong(lastDeviceID));

            } catch (java.net.UnknownHostException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        private Runnable retry = new Runnable() {
            public void run() {
                new getData().execute();
            }
        };

        @Override
        protected void onPostExecute(String dataResponse) {

            if (isAdded()) {

                // These entries are set after parsing, so they replace any values the reply gave
                // under the same keys.
                unitData.put("NewPassword", "");
                unitData.put("OldPassword", "");
                unitData.put("RepeatPassword", "");
                unitData.put("Program_Mode", "1");

                globs.setDeviceData(unitData);

                // Supplies "No" when the reply had no top-level Plus_Version element.
                if (!unitData.containsKey("Plus_Version")) {
                    unitData.put("Plus_Version", "No");
                }

                // After scheduling a retry, nothing more runs for "No Connection"; getPhoneData
                // starts only after a reply.
                if (dataResponse.equals("No Connection")) {
                    retryCount = retryCount + 1;

                    if (retryCount < 5) {
                        handler.postDelayed(retry, 1000);
                    } else {
                        // No separate isAdded check is needed here; the enclosing block already
                        // ensures the fragment is attached.
                        AlertDialog.Builder dialog_no_internet = new AlertDialog.Builder(getActivity());
                        dialog_no_internet.setTitle(R.string.no_internet);
                        dialog_no_internet.setMessage(R.string.no_internet_desc);
                        dialog_no_internet.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog_no_internet.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                retryCount = 0;
                                handler.postDelayed(retry, 0);
                            }
                        });
                        AlertDialog theDialog = dialog_no_internet.create();
                        dialogs.add(theDialog);
                        theDialog.show();
                    }
                }

                // The menu is reloaded before LoginFragment opens; "No units Found" and the empty
                // status both lead on to getPhoneData.
                if (dataResponse.equals("Invalid Key")) {
                    ((MainActivity)getActivity()).loadMenu();
                    getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new LoginFragment());
                    fragmentTransaction.commitAllowingStateLoss();
                } else if (!dataResponse.equals("No Connection")) {
                    new getPhoneData().execute();
                }
            }

        }
    }

    /**
     * Fetches the phone list and flattens it into phoneData with the same path keys. Each device
     * element carries its running number, so entries from different devices do not overwrite each
     * other.
     */
    class getPhoneData extends AsyncTask<String, Void, String> {

        String response = "No Connection";
        int level = 0;
        /**
         * Never reset during a parse, so numbering runs through the whole reply. The first device
         * element gives "device1" in its keys and the second gives "device2".
         */
        int segment_count = 0;
        String[] allLevels = new String[10];
        boolean dataReceived = true;

        @Override
        protected String doInBackground(String... params) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = factory.newSAXParser();

                DefaultHandler xmlHandler = new DefaultHandler() {

                    long theDeviceId = 0;
                    String theText = "";

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                        allLevels[level] = qName;
                        level = level + 1;
                        theText = "";

                        if (qName.equals("device"))  {
                            segment_count = segment_count + 1;
                        }

                    }

                    @Override
                    public void endElement(String uri, String localName, String qName)  throws SAXException {
                        level = level - 1;
                        theText = "";
                    }

                    @Override
                    public void characters(char[] ch, int start, int length)  throws SAXException {
                        theText = theText + new String(ch, start, length);
                        String content = theText;

                        dataReceived = true;

                        currentKey = "";

                        if (response.equals("No Connection")) {
                            response = "";
                        }

                        for (int i=2;i<level;i++) {
                            if (i > 2) {
                                currentKey = currentKey + "-";
                            }
                            currentKey = currentKey + allLevels[i];

                            if (allLevels[i].equals("device")) {
                                currentKey = currentKey + segment_count;
                            }

                        }

                        // Stored under the path key; a name counts as a device name only when its
                        // path is exactly "name".
                        phoneData.put(currentKey, content);

                        // The same code texts as in getData: "6" and "26" give "Invalid Key", and
                        // "27" gives "No units Found".
                        if (currentKey.equalsIgnoreCase("code")) {
                            if(content.equals("6")) {
                                response = "Invalid Key";
                            }
                            if(content.equals("26")) {
                                response = "Invalid Key";
                            }
                            if(content.equals("27")) {
                                response = "No units Found";
                            }
                        }

                        if (currentKey.equalsIgnoreCase("device_id")) {
                            theDeviceId = Long.parseLong(content);
                        }

                        if (currentKey.equalsIgnoreCase("name")) {
                            globs.addDevice(theDeviceId, content);
                        }

                    }
                };

                URL url = new URL(globs.getServer() + "/api.php?action=get_phones&apikey=android&key=" + globs.getKey());

                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                saxParser.parse(urlConnection.getInputStream(), xmlHandler);

            } catch (java.net.UnknownHostException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        private Runnable retry = new Runnable() {
            public void run() {
                new getPhoneData().execute();
            }
        };

        @Override
        protected void onPostExecute(String dataResponse) {

            if (dataResponse.equals("No Connection")) {
                retryCount = retryCount + 1;

                // The count carries over from the earlier stages, so this stage may reach the
                // dialog after fewer than four retries of its own.
                if (retryCount < 5) {
                    handler.postDelayed(retry, 1000);
                } else if (isAdded()) {
                    // Like the other two, the dialog is shown only while the fragment is attached.
                    AlertDialog.Builder dialog_no_internet = new AlertDialog.Builder(getActivity());
                    dialog_no_internet.setTitle(R.string.no_internet);
                    dialog_no_internet.setMessage(R.string.no_internet_desc);
                    dialog_no_internet.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog_no_internet.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            retryCount = 0;
                            handler.postDelayed(retry, 0);
                        }
                    });
                    AlertDialog theDialog = dialog_no_internet.create();
                    dialogs.add(theDialog);
                    theDialog.show();
                }
            }

            // Navigation to Home waits for a reply, so it does not happen after a retry has been
            // scheduled; it needs devices to be known.
            if (!dataResponse.equals("No Connection") && isAdded() && (globs.countDevices() > 0)) {
                // phoneData is handed over only on this path. Geofences are built only when
                // getInspireNetwork returns an empty string.
                globs.setPhoneData(phoneData);
                ((MainActivity)getActivity()).loadMenu();
                if (globs.getInspireNetwork().equals(""))
                    ((MainActivity)getActivity()).buildGeoFences();
                getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The page name is set in Globals before HomeFragment replaces this fragment.
                globs.setSelectedPage("Home");
                fragmentTransaction.replace(R.id.frame_container, new HomeFragment());
                fragmentTransaction.commitAllowingStateLoss();
            }

        }
    }

}
