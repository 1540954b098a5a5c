package com.calladex.inspire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Records the current WiFi name in Globals on each connectivity change, or "" when not on WiFi.
 */
public class NetworkReceiverAuto extends BroadcastReceiver
{
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	WifiManager wifiManager;
	Globals globs;
	Activity acty;
	
	public NetworkReceiverAuto(Activity a)
	{
		globs = (Globals)a.getApplication();
		acty = a;
	}

	public void updateConnectedFlags(Context p1)
	{
		ConnectivityManager connMgr = (ConnectivityManager)p1.getSystemService(Context.CONNECTIVITY_SERVICE);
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
	public void onReceive(Context p1, Intent p2)
	{
		ConnectivityManager connMgr = (ConnectivityManager)p1.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		updateConnectedFlags(p1);
		wifiManager = (WifiManager) p1.getSystemService(Context.WIFI_SERVICE); 
		wifiManager.startScan();
		if (wifiConnected)
		{
			// Quotes that getSSID puts around the name are removed so it compares as plain text.
			String name = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			globs.setCurrentNetwork(name);
		}
		else
		{
			// An empty string, not null, means no WiFi network.
			globs.setCurrentNetwork("");
		}
	}


}
