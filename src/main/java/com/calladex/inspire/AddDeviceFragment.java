/*
 * Runs the device registration web flow in a WebView and reacts to the pages it loads. The start
 * page is chosen from the access-point mode stored in the shared Globals application object. Each
 * page start is matched against known registration URLs. On a wired or wireless access-point page
 * the mode is set to 1 or 2 and the page is opened in an external browser. On the finished page
 * the gateway id is stored and the app moves to LoadingFragment, while start_auto moves to
 * AddDeviceFragmentPasswordSelect. The mode written here decides which page the next onCreateView
 * loads.
 */
package com.calladex.inspire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AddDeviceFragment extends Fragment {
    View rootView;

    private WebView webView;
    String thePage;
    Globals globs;

    Button week, one, two, month, twomonth, threemonth;
    int selectedButton = 1;


    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // Globals is the Application object, so this state outlives the fragment and is shared
        // with the other registration screens.
        this.globs = (Globals) getActivity().getApplication();
        getActivity().setTitle("Add Device");
        if (globs.getReconnect())
            getActivity().setTitle("Reconnect Device");

        // The timestamp and the log entry are written on every view creation, including when Back
        // returns here from the back stack.
        globs.setAddDeviceTimestamp(System.currentTimeMillis());
        globs.addConnectionLog("Add Device Selected");

        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) rootView.findViewById(R.id.helpView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // The branches use contains, so query strings still match, and their order matters.
            // The broad "/registration" test is last because it would otherwise match every page
            // and reset the mode to 0 before a specific branch ran.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (url.contains("http://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wired_ap.php")) {
                    // we know the wired access point is showing on the screen
                    globs.setAccessPoint(1);

                    // The same page with os=android goes to any browsable activity that accepts
                    // it. The WebView keeps loading its own copy.
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);

                    i.setData(Uri.parse("http://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wired_ap.php?os=android"));

                    startActivity(i);

                } else if (url.contains("http://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wireless_ap.php")) {
                    // we know the wireless access point is showing on the screen
                    globs.setAccessPoint(2);

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setData(Uri.parse("http://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wireless_ap.php?os=android"));

                    startActivity(i);

                } else if (url.contains("www.heating-portal.example/" + globs.getAppHelp() + "/registration/finished.php")) {
                    FragmentManager fragmentManager;
                    FragmentTransaction fragmentTransaction;

                    if (url.contains("gateway_id")) {
                        // The value of the gateway_id query parameter alone. For
                        // "...finished.php?gateway_id=42&os=android" this gives "42".
                        String gateway = Uri.parse(url).getQueryParameter("gateway_id");
                        // A missing or empty value is skipped; a non-numeric one makes
                        // Long.parseLong throw a NumberFormatException.
                        if (gateway != null && gateway.length() > 0) {
                            globs.setSelectedDevice(Long.parseLong(gateway));
                        }
                    }

                    // Added to the back stack, so Back recreates this fragment and onCreateView
                    // runs again with whatever mode is now stored.
                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else if (url.contains("www.heating-portal.example/" + globs.getAppHelp() + "/registration/start_auto.php")) {
                    FragmentManager fragmentManager;
                    FragmentTransaction fragmentTransaction;

                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragmentPasswordSelect());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();


                } else if (url.contains("www.heating-portal.example/" + globs.getAppHelp() + "/registration")) {
                    // Any other registration page clears the mode, so the next creation shows the
                    // selection page.
                    globs.setAccessPoint(0);

                }


            }

            // Does nothing beyond the superclass, so all reactions happen at page start.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

        });


        // Each start URL carries keypair from globs.getKey(). Mode 3 adds auto_register=1 and mode
        // 4 adds unit_id from the selected device. Any other value, 0 included, falls to the
        // selection page.
        if (globs.getAccessPoint() == 1) {
            // wired access point
            globs.addConnectionLog("Configuring Wired Unit");
            globs.sendConnectionLog();
            // For example, with mode 1 and key "k" this loads
            // ".../registration/add_device_ignite_wired_ap2.php?os=android&keypair=k".
            webView.loadUrl("https://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wired_ap2.php?os=android&keypair=" + globs.getKey());

        } else if (globs.getAccessPoint() == 2) {
            // wireless access point
            globs.addConnectionLog("Configuring Wireless Unit");
            globs.sendConnectionLog();
            webView.loadUrl("https://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wireless_ap2.php?os=android&keypair=" + globs.getKey());

        } else if (globs.getAccessPoint() == 3) {
            // wireless access point - march 2021
            globs.addConnectionLog("Configuring Wireless (March 2021) Unit");
            globs.sendConnectionLog();
            webView.loadUrl("https://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_wireless2.php?os=android&keypair=" + globs.getKey() + "&auto_register=1");

        } else if (globs.getAccessPoint() == 4) {
            // lite access point
            globs.addConnectionLog("Configuring Lite Unit");
            globs.sendConnectionLog();
            webView.loadUrl("https://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_device_ignite_version.php?os=android&keypair=" + globs.getKey() + "&unit_id=" + globs.getSelectedDevice());


        } else {
            // we need to select wired / wireless access point page
            webView.loadUrl("https://www.heating-portal.example/" + globs.getAppHelp() + "/registration/add_ignite_new.php?conn_type=" + globs.getConnectWiFiNoLogin() + "&os=android&keypair=" + globs.getKey());
            // Here the entry is only queued after loadUrl. Unlike the branches above, the log is
            // not sent.
            globs.addConnectionLog("Showing Select Device Pages");
        }

        return rootView;

    }


}
