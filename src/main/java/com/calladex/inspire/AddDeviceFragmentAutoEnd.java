/*
 * Shows the closing "unit registered" screen and offers a single Home button. It reuses the
 * password layout with the password field hidden, a tick icon and a status message in the SSID
 * text. It also logs and sends the connection log. Home replaces the container with LoginFragment
 * when connect-without-login mode is 1, or with LoadingFragment otherwise.
 */
package com.calladex.inspire;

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

public class AddDeviceFragmentAutoEnd extends Fragment {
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


    String thePage;
    Globals globs;

    @Override
    public void onPause() {
        super.onPause();

        if (receiver != null) {
            requireActivity().unregisterReceiver(receiver);
        }
    }


    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        getActivity().setTitle("Add Device");
        this.globs = (Globals) getActivity().getApplication();


        // The layout is shared with the password screen, so its ssid TextView holds the status
        // message here.
        rootView = inflater.inflate(R.layout.fragment_auto_register_password, container, false);


        if (globs.getReconnect())
            getActivity().setTitle("Reconnect Device");


        TextView theSSID = (TextView) rootView.findViewById(R.id.ssid);
        ImageView theIcon = (ImageView) rootView.findViewById(R.id.imageView);
        EditText passwordField = (EditText) rootView.findViewById(R.id.wifiPassword);
        Button theButton = (Button) rootView.findViewById(R.id.continue_button);

        passwordField.setVisibility(View.GONE);
        theSSID.setText("Unit now registered");

        globs.addConnectionLog("Unit now registered");
        theIcon.setImageResource(R.drawable.tick_symbol);


        // Sent after "Unit now registered" is added, so that entry is part of what goes out.
        globs.sendConnectionLog();

        theButton.setText("Home");

        theButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {


                FragmentManager fragmentManager = getFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Value 1 means the user reached registration without logging in, so Home leads to
                // the login screen. Neither transaction is added to the back stack.
                if (globs.getConnectWiFiNoLogin() == 1) {
                    fragmentTransaction.replace(R.id.frame_container, new LoginFragment());
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
                    fragmentTransaction.commit();
                }
            }
        });


        return rootView;


    }


}
