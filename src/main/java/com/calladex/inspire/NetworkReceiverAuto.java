/*
 * Keeps Globals' current network name in step with connectivity broadcasts: each broadcast rereads
 * the active network type, starts a WiFi scan and stores the connected SSID without quotes, or an
 * empty string when the active network is not WiFi.
 */
package com.calladex.inspire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkReceiverAuto extends BroadcastReceiver
{
	/**
	 * Static, so all instances share the last reading.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	WifiManager wifiManager;
	Globals globs;
	Activity activity;
	
	public NetworkReceiverAuto(Activity activity)
	{
		// The application object is cast to Globals once and kept for every later broadcast.
		globs = (Globals)activity.getApplication();
		this.activity = activity;
	}

	public void updateConnectedFlags(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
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
		if (wifiConnected)
		{
			String name = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			globs.setCurrentNetwork(name);
		}
		else
		{
			globs.setCurrentNetwork("");
		}
	}


}
