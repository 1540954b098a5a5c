/*
 * Lets the user choose between typing the network password and scanning it from a QR code. On
 * creation it clears any network name left by an earlier QR scan and records the add-device start
 * time. If neither GPS nor network location is on, it shows a dialog that can open the system
 * location settings. The network receiver is unregistered in onPause and on every back-stack
 * change after the first.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AddDeviceFragmentPasswordSelect extends Fragment {
	private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
	private static boolean wifiConnected;
	private static boolean mobileConnected;
	
	View rootView;
	Globals globs;
	Button one, two, week, month, twomonth, threemonth;
	String thePage;
	private NetworkReceiver receiver;
	private WebView webView;

	int selectedButton = 1;

	@Override
	public void onPause() {
		super.onPause();
	    // Unregistering fails if the receiver is not registered, and that exception is ignored on
	    // purpose.
	    try {
    		if(receiver != null) {
	    		requireActivity().unregisterReceiver(receiver);
    	    }
        } catch(Exception e) {
            //Just ignore it
        }
	}

	@Override 
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
			
		// canCancel starts false, so the first back-stack change only arms it, and later changes
		// unregister the receiver.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
				// Unregister the network receiver once the back stack changes after the first time
    		    try {
	    		    if(receiver != null && canCancel) {
    			        requireActivity().unregisterReceiver(receiver);
		    	    }
                } catch(Exception e) {
                    //Just ignore it
                }
    		    canCancel = true;
            }
        });
        
		getActivity().setTitle("Add Device");

		globs = (Globals) getActivity().getApplication();
		// An empty name means no QR network is known, so only a new scan on the QR screen can set
		// one.
		globs.setCurrentQRNetwork("");
		rootView = inflater.inflate(R.layout.fragment_auto_register_password_select, container, false);

		if(globs.getReconnect()) {
			getActivity().setTitle("Reconnect Device");
		}
		
		globs.setAddDeviceTimestamp(System.currentTimeMillis());

		LocationManager locationManager = (LocationManager) getContext() .getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Each provider is checked in its own try block. A failed query leaves that flag false,
		// which counts as disabled.
		try {
			gps_enabled = locationManager .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

		try {
            network_enabled = locationManager .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

		// The dialog appears only when both providers are off. Either one being on is enough.
		if(!gps_enabled && !network_enabled) {
			new AlertDialog.Builder(getContext())
				.setTitle("Location not enabled")
				.setMessage("You need to enable location services to connect Inspire to the Internet. " + 
						"Without this enabled, you will not be able to connect.")
				.setPositiveButton("open Location Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the system location settings screen. Cancel just closes
								// the dialog.
								getContext().startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("Cancel",null).show();
		}  

		Button passwordButton = (Button) rootView.findViewById(R.id.continue_button);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes to the typed-password screen without adding to the back stack.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.frame_container, new AddDeviceFragmentPassword());
				transaction.commit();
			}
		});

		Button scanQrButton = (Button) rootView.findViewById(R.id.continue_button2);
		scanQrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes to the QR scanning screen, also without a back-stack entry.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.frame_container, new AddDeviceFragmentPasswordQR());
				transaction.commit();
			}
		});
		
		return rootView;
	}

	WifiConfiguration conf;
	WifiReceiver receiverWifi;
	WifiManager wifiManager;

	boolean isWifiConn = false;
	boolean isMobileConn = false;
	String inspire_network = "";
	boolean canCancel = false;
}
