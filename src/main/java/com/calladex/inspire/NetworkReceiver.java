/*
 * Updates a WiFi setup screen whenever a connectivity broadcast arrives. It records whether the
 * active network is WiFi or mobile and starts a WiFi scan. It then shows either the connected
 * network's name with the password field and continue button, or a cross with a prompt to join
 * WiFi and those two controls hidden. The four views come from the constructor and are changed on
 * each broadcast.
 */
package com.calladex.inspire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class NetworkReceiver extends BroadcastReceiver
{
	/**
	 * Static, so every receiver instance shares the last reading.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	WifiManager wifiManager;
	TextView ssid;
	ImageView icon;
	EditText password;
	Button continueButton;

	public NetworkReceiver(TextView ssidView, ImageView iconView, EditText passwordField, Button continueButton)
	{
		ssid = ssidView;
		icon = iconView;
		password = passwordField;
		this.continueButton = continueButton;
	}

	public void updateConnectedFlags(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as neither WiFi nor mobile.
		if (activeInfo != null && activeInfo.isConnected())
		{
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		else
		{
			wifiConnected = false;
			mobileConnected = false;
		}
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		updateConnectedFlags(context);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		wifiManager.startScan();
		if (!wifiConnected)
		{
			icon.setImageResource(R.drawable.cross_symbol);
			ssid.setText("Please connect this device to your WiFi network.");
			ssid.setGravity(Gravity.CENTER);
			password.setVisibility(View.INVISIBLE);
			continueButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			icon.setImageResource(R.drawable.wireless_symbol);
			// getSSID wraps a UTF-8 name in double quotes; removing them shows the plain name.
			String name = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			ssid.setText(name);
			ssid.setGravity(Gravity.CENTER);
			password.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.VISIBLE);
		}
	}


}
