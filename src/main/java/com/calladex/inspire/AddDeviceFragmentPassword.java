/*
 * Asks for the router WiFi password while watching connectivity changes. A NetworkReceiver gets
 * the SSID text, icon, password field and button so it can update them as broadcasts arrive.
 * Continue stores the typed password in Globals and replaces the container with
 * AddDeviceFragmentAuto. The receiver is unregistered either from a back-stack listener or from
 * onDestroyView. Both catch exceptions, so a second unregister of the same receiver does no harm.
 */
package com.calladex.inspire;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AddDeviceFragmentPassword extends Fragment {
    private NetworkReceiver receiver;
    private WebView webView;
    Button week, one, two, month, twomonth, threemonth;
    int selectedButton = 1;
    boolean isWifiConn = false;
    boolean isMobileConn = false;
    String inspire_network = "";
    WifiConfiguration conf;
    WifiReceiver receiverWifi;
    WifiManager wifiManager;


    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;


    View rootView;

    /**
     * Stays false until the first back-stack change, so that first callback only arms the
     * listener.
     */
    boolean canCancel = false;

    String thePage;
    Globals globs;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregisterReceiver throws IllegalArgumentException if the back-stack listener already
        // removed it. The empty catch absorbs that.
        try {
            if (receiver != null) {
                requireActivity().unregisterReceiver(receiver);

            }
        } catch (Exception e) {
        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // Fires on every back-stack change of this fragment manager, not just ones involving this
        // fragment.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // stop listening for connectivity changes once the fragment is left

                try {
                    if (receiver != null && canCancel) {
                        requireActivity().unregisterReceiver(receiver);
                    }
                } catch (Exception e) {
                }

                // Set after the check, so the first change leaves the receiver registered and any
                // later change unregisters it.
                canCancel = true;

            }
        });

        getActivity().setTitle("Add Device");
        this.globs = (Globals) getActivity().getApplication();


        rootView = inflater.inflate(R.layout.fragment_auto_register_password, container, false);


        if (globs.getReconnect())
            getActivity().setTitle("Reconnect Device");


        globs.addConnectionLog("Connecting Using SSID and Password");
        // Resets the registration start time, as AddDeviceFragment does.
        globs.setAddDeviceTimestamp(System.currentTimeMillis());


        TextView theSSID = (TextView) rootView.findViewById(R.id.ssid);
        ImageView theIcon = (ImageView) rootView.findViewById(R.id.imageView);
        EditText password = (EditText) rootView.findViewById(R.id.wifiPassword);
        Button theButton = (Button) rootView.findViewById(R.id.continue_button);


        // Registered on the activity, so the unregister calls must also go through
        // requireActivity().
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver(theSSID, theIcon, password, theButton);
        requireActivity().registerReceiver(receiver, intentFilter);


        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Read at click time, so an untouched field stores an empty string.
                globs.setRouterPassword(password.getText().toString());

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragmentAuto());
                // Not added to the back stack, unlike the web-flow transitions.
                fragmentTransaction.commit();
            }

        });


        return rootView;


    }


}
