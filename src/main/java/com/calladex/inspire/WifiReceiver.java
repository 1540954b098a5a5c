/*
 * Handles Wi-Fi scan result broadcasts, storing in Globals the SSID and BSSID of a network whose
 * SSID contains "Inspire" and the frequency band of the network matching the SSID Globals is
 * checking. If anything in the handling throws, it starts a new scan with the WifiManager taken
 * from the activity's application context.
 */
package com.calladex.inspire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.util.List;

class WifiReceiver extends BroadcastReceiver {

	Globals globs;
	WifiManager wifiManager;
	StringBuilder sb;
	TextView wifiDeviceList;
	Activity activity;

	@SuppressWarnings("unused")
	public WifiReceiver(WifiManager wifiManager, Activity activity) {
		this.wifiManager = wifiManager;
		globs = (Globals) activity.getApplication();
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		try {
			// Broadcasts with any other action are ignored.
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				sb = new StringBuilder();
				List<ScanResult> wifiScanList = wifiManager.getScanResults();
				for (ScanResult scanResult : wifiScanList) {

					// Each match overwrites the last, so with several matches the last one in the
					// scan list wins.
					if (scanResult.SSID.contains("Inspire")) {
						globs.setInspireNetwork(scanResult.SSID);
						globs.setInspireMac(scanResult.BSSID);
					}
					// Empty SSIDs are skipped before the comparison.
					if (!scanResult.SSID.equals("")) {
						if (scanResult.SSID.equals(globs.getCheckSSID())) {
							if (scanResult.frequency > 0) {
								// ScanResult.frequency is in MHz and integer division keeps the
								// whole gigahertz: 2437 gives 2, 5180 gives 5, 6115 gives 6 and so
								// stores 1; a frequency of 0 or less leaves the stored value as it
								// was.
								if (scanResult.frequency / 1000 == 2) {
									globs.setFrequencyFound(2);
								} else if (scanResult.frequency / 1000 == 5) {
									globs.setFrequencyFound(5);
								} else {
									globs.setFrequencyFound(1);
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.startScan();

		}

	}
}
