/*
 * Runs a four-stage setup flow that moves the phone onto a device's open WiFi access point, hands
 * the device the router's SSID and password, returns the phone to the router and then asks a web
 * portal to register the device, showing a spinner, tick or cross for each stage. onCreateView
 * checks location permission, connectToNetworkWPA marks stage 1 done and starts a worker thread in
 * connectToNetwork, which waits on state held in globs, joins the device network and calls
 * sendWiFiDetails for stages 3 and 4. The three AsyncTask inner classes do the HTTP calls and
 * report back only by setting page_found, wifiDetailsSent or register_response, which the worker
 * polls once a second against timeouts. A back stack change sets pageCancelled so the wait loops
 * stop, and releases the receivers and the network request.
 */
package com.calladex.inspire;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

public class AddDeviceFragmentAuto extends Fragment {
	/**
	 * Scan receiver registered in onResume; connectToNetwork unregisters it once the band wait
	 * ends, so later unregister calls may find it already gone and are wrapped in try.
	 */
	WifiReceiver receiverWifi;
	Network existingNetwork;
	WifiConfiguration conf;
	WifiManager wifiManager;
	ProgressBar stage1Progress;
	ProgressBar stage2Progress;
	ProgressBar stage3Progress;
	ProgressBar stage4Progress;
	ImageView stage1Image;
	ImageView stage2Image;
	ImageView stage3Image;
	ImageView stage4Image;
	View rootView;
	FrameLayout frame1;
	FrameLayout frame2;
	FrameLayout frame3;
	/**
	 * Outcome of TestPage: 0 while the page check is pending, then written on the main thread by
	 * TestPage.onPostExecute and polled by sendWiFiDetails.
	 */
	int page_found = 0;
	TextView stage1Title;
	TextView stage2Title;
	TextView stage3Title;
	TextView stage4Title;
	TextView stage1Details;
	TextView stage2Details;
	TextView stage3Details;
	TextView stage4Details;
	Globals globs;
	ConnectivityManager cm;
	/**
	 * Seconds spent in the first registration wait; it is a field so the countdown Runnable posted
	 * to the UI thread can read it, e.g. after 30 passes the label shows 90.
	 */
	int final_network_counter;
	/**
	 * Set only on Android 10 and later; the back stack listener and stage 4 unregister it, and the
	 * listener also nulls it.
	 */
	ConnectivityManager.NetworkCallback networkCallback;
	private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
	/**
	 * 0 while the settings POST is pending, 2 when AddConnectionDetailsTask wrote the body, 1 when
	 * writing failed.
	 */
	int wifiDetailsSent = 0;
	/**
	 * Portal reply from RegisterPage, or the exception text when the request failed; empty means
	 * still pending, so it is cleared before the retry.
	 */
	String register_response = "";
	private NetworkReceiverAuto receiver;
	/**
	 * Network the device is told to join: the QR network from globs when one is set, otherwise the
	 * phone's current SSID; it goes into the POST body.
	 */
	String router_ssid = "";
	/**
	 * The SSID the phone was on before joining the device network; stage 4 waits for
	 * getCurrentNetwork to report it again.
	 */
	String current_router_ssid = "";
	boolean canCancel = false;
	/**
	 * Set by the back stack listener; wait loops that read it return at the start of their next
	 * pass.
	 */
	boolean pageCancelled = false;
	boolean canConnect = false;
	@Override
	public void onResume() {
        super.onResume();
		try {
			receiverWifi = new WifiReceiver(wifiManager, getActivity());
			IntentFilter scanFilter = new IntentFilter();
			scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			requireActivity().registerReceiver(receiverWifi, scanFilter);
			IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkReceiverAuto(getActivity());
			requireActivity().registerReceiver(receiver, connectivityFilter);
		} catch (Exception ignored) {
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The scan receiver may already be gone after stage 2, so it goes second.
		try {
			requireActivity().unregisterReceiver(receiver);
			requireActivity().unregisterReceiver(receiverWifi);
		} catch (Exception ignored) {
		}
	}
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry is checked, which is enough because each request made in
        // onCreateView asks for a single permission. Granting either location permission starts
        // the flow; a denial starts nothing.
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATION && permissions.length > 0 && grantResults.length > 0) {
        	if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			connectToNetworkWPA();
        			canConnect = true;
        		}
        	}
        	if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
        		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			connectToNetworkWPA();
        			canConnect = true;
        		}
        	}
        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Portrait is locked for the whole flow; the back stack listener restores full sensor
		// rotation when the page is left.
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Tears down what the flow set up: cancellation is flagged first so the worker's loops
		// stop, then the receivers are unregistered and the network binding is released.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
        		pageCancelled = true;
				try {
					requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} catch (Exception ignore) {}
				try {
					if (receiverWifi != null) {
						requireActivity().unregisterReceiver(receiverWifi);
					}
				} catch (Exception ignore) {}
				try {
					if (receiver != null) {
						requireActivity().unregisterReceiver(receiver);
					}
				} catch (Exception ignored) {
				}
				try {
					if (networkCallback != null) {
						// Only Android 10 and later register networkCallback, so older versions
						// have nothing to undo here; the process binding is cleared before the
						// callback is dropped so later traffic uses the default network again.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							cm.bindProcessToNetwork(null);
							cm.unregisterNetworkCallback(networkCallback);
							networkCallback = null;
						}
        			}
				} catch (Exception ignore) {}
				canCancel = true;
			}
        });
		((MainActivity)requireActivity()).setTitle("Add Device");
		// The host activity must be MainActivity and the application object Globals, or these
		// casts throw.
		globs = (Globals)requireActivity().getApplication();
		if (globs.getReconnect()) {
			((MainActivity)requireActivity()).setTitle("Reconnect Device");
		}
		// Clearing the device network name here means the wait in connectToNetwork needs a fresh
		// value rather than one left from an earlier attempt.
		globs.setInspireNetwork("");
		globs.setAddDeviceTimestamp(System.currentTimeMillis());
		rootView = inflater.inflate(R.layout.fragment_auto_register, container, false);
		stage1Progress = rootView.findViewById(R.id.stage1Progress);
		stage2Progress = rootView.findViewById(R.id.stage2Progress);
		stage3Progress = rootView.findViewById(R.id.stage3Progress);
		stage4Progress = rootView.findViewById(R.id.stage4Progress);
		stage1Image = rootView.findViewById(R.id.stage1Image);
		stage2Image = rootView.findViewById(R.id.stage2Image);
		stage3Image = rootView.findViewById(R.id.stage3Image);
		stage4Image = rootView.findViewById(R.id.stage4Image);
		frame1 = rootView.findViewById(R.id.frame1);
		frame2 = rootView.findViewById(R.id.frame2);
		frame3 = rootView.findViewById(R.id.frame3);
		stage1Title = rootView.findViewById(R.id.stage1Title);
		stage2Title = rootView.findViewById(R.id.stage2Title);
		stage3Title = rootView.findViewById(R.id.stage3Title);
		stage4Title = rootView.findViewById(R.id.stage4Title);
		stage1Details = rootView.findViewById(R.id.stage1Details);
		stage2Details = rootView.findViewById(R.id.stage2Details);
		stage3Details = rootView.findViewById(R.id.stage3Details);
		stage4Details = rootView.findViewById(R.id.stage4Details);
		stage1Details.setText("");
		stage2Details.setText("");
		stage3Details.setText("");
		stage4Details.setText("");
		// The check SSID and frequency flags are reset for the same reason, since the stage 2 wait
		// reads both.
		globs.setCheckSSID("");
		globs.resetFrequencyFound();
		// Fine location is asked for first, then coarse; the flow starts here only when both are
		// already granted, otherwise onRequestPermissionsResult starts it after a grant.
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
    		globs.addConnectionLog("Requesting Location Permission");
        } else {
        	if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
                globs.addConnectionLog("Requesting Location Permission");
            } else {
            	connectToNetworkWPA();
            }
        }
		return rootView;
	}
	/**
	 * Marks stage 1 passed and makes stage 2 active, then runs connectToNetwork on a plain thread
	 * because it blocks in sleeps for minutes. It changes views directly, so it must be called on
	 * the main thread, as both callers do.
	 */
	public void connectToNetworkWPA()
	{
		stage1Progress.setVisibility(View.GONE);
		stage1Image.setVisibility(View.VISIBLE);
		stage1Image.setImageResource(R.drawable.tick_symbol);
		globs.addConnectionLog("Passed stage 1");
		
		@SuppressLint("UseCompatLoadingForDrawables") Drawable progressDrawable = requireContext().getResources().getDrawable(R.drawable.progress);
    	stage1Details.setText("Required Permissions Found");
    	globs.addConnectionLog("Location Permission Found");
    	// The old indeterminate drawable's bounds are read before the swap and applied to the new
    	// one, so the animation keeps the same area.
    	Rect bounds = stage2Progress.getIndeterminateDrawable().getBounds();
		stage2Progress.setIndeterminateDrawable(progressDrawable);
		stage2Progress.setIndeterminate(true);
		progressDrawable.setBounds(bounds);
		stage2Title.setTextColor(Color.parseColor("#000000"));
		stage2Details.setTextColor(Color.parseColor("#000000"));
		frame1.setBackgroundColor(Color.parseColor("#00ff00"));
		Thread thread = new Thread(new Runnable(){
		    @SuppressWarnings("deprecation")
		    public void run(){
		    	connectToNetwork();
		    }
		});

		thread.start();
	}
	private void connectToNetwork()
	{
		// Kept in the field because sendWiFiDetails later uses it on older Android to move the
		// phone back to the router.
		wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A network chosen from a QR code wins over the connected one; getSSID wraps UTF-8 names
        // in double quotes, which are stripped so the name can be compared and sent as plain text.
        if (!globs.getCurrentQRNetwork().equals("")) {
        	router_ssid = globs.getCurrentQRNetwork();
        } else {
        	router_ssid = wifiInfo.getSSID().replace("\"", "");
		}
        globs.setCheckSSID(router_ssid);
		globs.addConnectionLog("WiFi SSID - " + router_ssid);
		// A new scan is started every sixth pass
		int scanCycle = 0;
		int attempts = 0;
        try {
        	// Exits only when globs reports a device network name and at least one of frequency
        	// flags 1, 2 and 5. Each pass sleeps 5 s, so the 31st pass gives up after about 150 s,
        	// having started scans on passes 1, 7, 13, 19 and 25.
        	while ((globs.getInspireNetwork().equals(""))||(!globs.getFrequencyFound(2)&&!globs.getFrequencyFound(5)&&!globs.getFrequencyFound(1))) {
        		if (pageCancelled) {
        			return;
        		}
        		attempts++;
        		// On timeout the cross and a dialog are posted to the UI thread; the dialog is
        		// skipped if the page was cancelled meanwhile, and its OK button swaps this page
        		// for AddDeviceFragment with connect mode 0.
        		if (attempts > 30) {
        			requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
            				stage2Progress.setVisibility(View.GONE);
            				stage2Image.setVisibility(View.VISIBLE);
            				stage2Image.setImageResource(R.drawable.cross_symbol);
            				stage2Details.setText("No Inspire Device Found");
        					globs.addConnectionLog("No Inspire Device Found");
        					globs.sendConnectionLog();
            				if (!pageCancelled) {
								new AlertDialog.Builder(requireActivity())
										.setTitle(R.string.no_inspire)
										.setMessage(R.string.no_inspire_desc)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												globs.setConnectWiFiNoLogin(0);
												FragmentManager fragmentManager = getFragmentManager();
												FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
												fragmentTransaction.replace(R.id.frame_container, new AddDeviceFragment());
												fragmentTransaction.commit();
											}
										}).show();
							}
            			}
            		});
        			return;
        		}
        		if (scanCycle == 0) {
        			wifiManager.startScan();
        		}
        		Thread.sleep(5000);
        		scanCycle++;
        		if (scanCycle == 6) {
        			scanCycle = 0;
        		}
        	}
			int bandWaitCount = 0;
        	// Polls the frequency flags once a second and gives up on the 31st pass, about 30 s,
        	// if none is set.
        	while (!globs.getFrequencyFound(2)&&!globs.getFrequencyFound(5)&&!globs.getFrequencyFound(1)) {
				bandWaitCount++;
        		System.out.println("a2");
        		if (bandWaitCount > 30) {
        			requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                			stage2Progress.setVisibility(View.GONE);
            				stage2Image.setVisibility(View.VISIBLE);
            				stage2Image.setImageResource(R.drawable.cross_symbol);
            				stage2Details.setText("No Network Found");
                			globs.sendConnectionLog();
            			}
            		});
        			return;
        		}
        		try {
        			Thread.sleep(1000);
        		} catch (Exception ignored) {
        		}
        	}
            // Scanning is no longer needed once this point is reached, so the scan receiver is
            // removed here.
            try {
                if (receiverWifi != null) {
                    requireActivity().unregisterReceiver(receiverWifi);
                }
            } catch (Exception ignore) {}
			// A device network seen without flag 2 ends the flow with the 2.4 GHz message even if
			// flag 1 or 5 is set; only flag 2 lets setup continue.
			if (!globs.getFrequencyFound(2)) {
        		requireActivity().runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				stage2Progress.setVisibility(View.GONE);
        				stage2Image.setVisibility(View.VISIBLE);
        				stage2Image.setImageResource(R.drawable.cross_symbol);
        				globs.addConnectionLog("WiFi network does not support 2.4GHz");
        				stage2Title.setText("This WiFi network does not support 2.4GHz!");
        				stage2Details.setText("Please use a 2.4GHz WiFi network, or enable 2.4 GHz on your router.");
            			globs.sendConnectionLog();
        			}
        		});
        		return;
        	} else {
        		requireActivity().runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				stage2Progress.setVisibility(View.GONE);
        				stage2Image.setVisibility(View.VISIBLE);
        				stage2Image.setImageResource(R.drawable.tick_symbol);
        				globs.addConnectionLog("Passed stage 2");
        				globs.addConnectionLog("Inspire Device Found");
        				stage2Details.setText("Inspire Device Found: " + globs.getInspireNetwork());
                		
                		@SuppressLint("UseCompatLoadingForDrawables") Drawable progressDrawable = requireContext().getResources().getDrawable(R.drawable.progress);
                    	Rect bounds = stage3Progress.getIndeterminateDrawable().getBounds();
        				stage3Progress.setIndeterminateDrawable(progressDrawable);
        				stage3Progress.setIndeterminate(true);
        				progressDrawable.setBounds(bounds);
        				frame2.setBackgroundColor(Color.parseColor("#00ff00"));
        				stage3Title.setTextColor(Color.parseColor("#000000"));
        				stage3Details.setTextColor(Color.parseColor("#000000"));
        			}
        		});
    			// The QR network is cleared so the next attempt falls back to the live SSID;
    			// current_router_ssid comes from the WifiInfo read before the wait, so it names
    			// the network the phone started on.
    			globs.setCurrentQRNetwork("");
	            current_router_ssid = wifiInfo.getSSID().replace("\"", "");
	            conf = new WifiConfiguration();
	            // Android 10 and later cannot join a network through WifiManager, so a
	            // NetworkRequest for the device SSID is made instead; removing the internet
	            // capability lets it match an access point that offers no internet.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// No passphrase is set, so only an open network matches, as with KeyMgmt.NONE
					// on the older path.
					WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
					builder.setSsid(globs.getInspireNetwork());
					WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
					NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
					requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
					requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
					requestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
					NetworkRequest networkRequest = requestBuilder.build();
					cm = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null) {
						existingNetwork = cm.getActiveNetwork();
						// onAvailable binds the whole process to the device network so the later
						// HTTP calls reach the device over it, then runs sendWiFiDetails(false) on
						// the callback's thread, skipping the SSID wait because the callback
						// already confirms the link.
						networkCallback = new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(@NonNull Network network) {
								super.onAvailable(network);
								cm.bindProcessToNetwork(network);
								sendWiFiDetails(false);
							}

							@Override
							public void onUnavailable() {
								super.onUnavailable();
								requireActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										stage3Progress.setVisibility(View.GONE);
										stage3Image.setVisibility(View.VISIBLE);
										stage3Image.setImageResource(R.drawable.cross_symbol);
										globs.addConnectionLog("Unable to connect to Inspire Device");
										stage3Details.setText("Unable to connect to Inspire Device");
										globs.sendConnectionLog();
									}
								});
							}
						};
						cm.requestNetwork(networkRequest, networkCallback);
					}
				} else {
					// Older Android: the open network is saved as a configuration, then found
					// again by its quoted SSID among the configured networks and enabled through
					// disconnect, enable and reconnect.
					conf.SSID = "\"" + globs.getInspireNetwork() + "\"";
					conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wifiManager.addNetwork(conf);
					Thread.sleep(1000);
					int a;
					// Up to 10 passes over the configured list; a match sets a to 100 and the
					// outer increment makes it 101, so a equals 10 only when no pass found the
					// SSID. A match on the first pass leaves a at 101 and skips the failure below.
					for (a = 0; a < 10; a++) {
						if (pageCancelled) {
							return;
						}
						for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
							if (configuration.SSID != null) {
								if (configuration.SSID.equals("\"" + globs.getInspireNetwork() + "\"")) {
									wifiManager.disconnect();
									wifiManager.enableNetwork(configuration.networkId, true);
									wifiManager.reconnect();
									a = 100;
									break;
								}
							}
						}
					}
					if (a == 10) {
						requireActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stage3Progress.setVisibility(View.GONE);
								stage3Image.setVisibility(View.VISIBLE);
								stage3Image.setImageResource(R.drawable.cross_symbol);
								stage3Details.setText("WiFi Not Connecting");
								globs.addConnectionLog("WiFi Not Connecting");
								globs.sendConnectionLog();
							}
						});
						return;
					}
					// true makes sendWiFiDetails wait for globs to report the device network,
					// because enableNetwork returns before the link is up.
					sendWiFiDetails(true);
				}
	        }
        } catch (Exception ignored) {
        }
	}
	
	/**
	 * Runs stages 3 and 4 on the calling background thread: optional wait for the device network,
	 * page check, settings POST, return to the router, then portal registration. Each step starts
	 * an AsyncTask and polls its result field once a second, so this blocks for minutes and must
	 * not run on the main thread.
	 */
	public void sendWiFiDetails(boolean checkNetwork)
	{
		requireActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stage3Details.setText("Connected, sending WiFi details");
				globs.addConnectionLog("Connected to Inspire WiFi, sending SSID and Password");
			}
		});
        try {
        	// Form body with the router SSID and password each sent under two field names plus
        	// fixed fields; every value is URL-encoded as UTF-8 so an '&' or '=' in a password
        	// cannot split fields.
        	String post = "ssid=" + URLEncoder.encode(router_ssid, "UTF-8") + "&ssid_password=" + URLEncoder.encode(globs.getRouterPassword(), "UTF-8") + "&__SL_P_USD=" + URLEncoder.encode(router_ssid, "UTF-8") + "&__SL_P_USE=2&__SL_P_USF=" + URLEncoder.encode(globs.getRouterPassword(), "UTF-8") + "&__SL_P_USC=Add";
        	if (checkNetwork) {
	        	int c = 0;
	    		// Waits up to about 60 s for globs to report the device network as current; only
	    		// the older-Android path asks for this wait.
	    		while (!globs.getCurrentNetwork().equals(globs.getInspireNetwork())) {
	    			if (pageCancelled) {
	    				return;
	    			}
	    			Thread.sleep(1000);
	    			c = c + 1;
	    			if (c > 60) {
	        			requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage3Progress.setVisibility(View.GONE);
	            				stage3Image.setVisibility(View.VISIBLE);
	            				stage3Image.setImageResource(R.drawable.cross_symbol);
	            				stage3Details.setText("Failed to connect to device\nPlease try again.");
	            				globs.addConnectionLog("Failed to connect to device");
	                			globs.sendConnectionLog();
	            			}
	            		});
	        			return;
	    			}
	    		}
        	}
        	// TestPage fetches the device's root page; its onPostExecute sets page_found, which
        	// this loop polls for up to about 60 s.
        	TestPage testPage = new TestPage();
        	testPage.execute();
        	int c = 0;
        	while (page_found == 0) {
        		if (pageCancelled) {
    				return;
    			}
        		Thread.sleep(1000);
        		c = c + 1;
        		if (c > 60) {
        			requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                			stage3Progress.setVisibility(View.GONE);
            				stage3Image.setVisibility(View.VISIBLE);
            				stage3Image.setImageResource(R.drawable.cross_symbol);
            				stage3Details.setText("Failed to connect to device webpage\nPlease try again.");
            				globs.addConnectionLog("Failed to connect to device webpage");
                			globs.sendConnectionLog();
            			}
            		});
        			return;
        		}
        	}
        	// An unreachable device page resets page_found and starts this method again with the
        	// SSID wait, recursing on this thread each time TestPage reports 3.
        	if (page_found==3) {
    			System.out.println("************************* Retrying Connection");
    			page_found = 0;
    			sendWiFiDetails(true);
    			return;
    		}
    		// A reachable page without the setup marker shows the router-not-found message and
    		// ends the flow, as neither later branch matches 1.
    		if (page_found==1) {
    			requireActivity().runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				stage3Progress.setVisibility(View.GONE);
        				stage3Image.setVisibility(View.VISIBLE);
        				stage3Image.setImageResource(R.drawable.cross_symbol);
        				stage3Details.setText("Your router has not been found on Inspire Device\nPlease ensure that there is a WiFi signal at the Inspire Device");
        				globs.sendConnectionLog();
        			}
        		});
    		}
    		if (page_found==2) {
    			// URL and body travel in one string joined by six dashes; the inspire.unit system
    			// property overrides the default device address, the same one TestPage reads.
    			AddConnectionDetailsTask task = new AddConnectionDetailsTask();
    			task.execute(new String[] { System.getProperty("inspire.unit", "http://192.168.1.1") + "------" + post });
    			c = 0;
            	while (wifiDetailsSent == 0) {
            		if (pageCancelled) {
        				return;
        			}
            		Thread.sleep(1000);
            		c = c + 1;
            		if (c > 60) {
            			requireActivity().runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                    			stage3Progress.setVisibility(View.GONE);
                				stage3Image.setVisibility(View.VISIBLE);
                				stage3Image.setImageResource(R.drawable.cross_symbol);
                				stage3Details.setText("Failed to send WiFi settings\nPlease try again.");
                				globs.addConnectionLog("Failed to send WiFi settings");
                				globs.sendConnectionLog();
                			}
                		});
            			return;
            		}
            	}
        		// 1 means the POST could not be written; 2 means the body went out, whatever the
        		// device answered.
        		if (wifiDetailsSent==1) {
        			requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                			stage3Progress.setVisibility(View.GONE);
            				stage3Image.setVisibility(View.VISIBLE);
            				stage3Image.setImageResource(R.drawable.cross_symbol);
            				stage3Details.setText("Failed sending WiFi details");
            				globs.addConnectionLog("Failed sending WiFi details");
            				globs.sendConnectionLog();
            			}
            		});
        		}
        		if (wifiDetailsSent==2) {
        			requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                			stage3Progress.setVisibility(View.GONE);
            				stage3Image.setVisibility(View.VISIBLE);
            				stage3Image.setImageResource(R.drawable.tick_symbol);
            				globs.addConnectionLog("Passed stage 3");
            				
            				@SuppressLint("UseCompatLoadingForDrawables") Drawable progressDrawable = requireContext().getResources().getDrawable(R.drawable.progress);
                        	Rect bounds = stage4Progress.getIndeterminateDrawable().getBounds();
            				stage4Progress.setIndeterminateDrawable(progressDrawable);
            				stage4Progress.setIndeterminate(true);
            				progressDrawable.setBounds(bounds);
            				frame3.setBackgroundColor(Color.parseColor("#00ff00"));
            				stage4Title.setTextColor(Color.parseColor("#000000"));
            				stage4Details.setTextColor(Color.parseColor("#000000"));
            			}
            		});
	        		// Releasing the device network sends the phone back to the router: on Android
	        		// 10 and later by unbinding and dropping the request, otherwise by
	        		// disconnecting so the system reconnects to a saved network.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        			cm.bindProcessToNetwork(null);
						cm.unregisterNetworkCallback(networkCallback);
	        		} else {
	        			wifiManager.disconnect();
	    				wifiManager.reconnect();
	        		}
	    			c = 0;
	        		// Waits up to about 60 s for globs to report the SSID the phone started on, so
	        		// the portal request goes out over the router.
	        		while (!globs.getCurrentNetwork().equals(current_router_ssid)) {
	        			if (pageCancelled) {
	        				return;
	        			}
	        			Thread.sleep(1000);
	        			c = c + 1;
	        			if (c > 60) {
	        				requireActivity().runOnUiThread(new Runnable() {
		            			@Override
		            			public void run() {
		            				stage4Progress.setVisibility(View.GONE);
		            				stage4Image.setVisibility(View.VISIBLE);
		            				stage4Image.setImageResource(R.drawable.cross_symbol);
		            				stage4Details.setText("Cannot connect to your WiFi\nPlease try again.");
		            				globs.addConnectionLog("Cannot connect to your WiFi");
		                			globs.sendConnectionLog();
		            			}
		            		});
	            			return;
	        			}
	        		}
	            	// RegisterPage asks the portal to register the device while this loop polls;
	            	// the countdown shows 120 minus the passes so far, and the loop fails once c
	            	// reaches 121.
	            	RegisterPage registerPage = new RegisterPage();
		        	registerPage.execute();
		        	c = 0;
		        	final_network_counter = 0;
		        	while (register_response.equals("")) {
		        		if (pageCancelled) {
		    				return;
		    			}
		        		Thread.sleep(1000);
		        		c = c + 1;
						final_network_counter++;
						requireActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stage4Details.setText("Please wait: " + (120-final_network_counter) + " seconds");
							}
						});
						if (c > 120) {
		        			requireActivity().runOnUiThread(new Runnable() {
		            			@Override
		            			public void run() {
		            				stage4Progress.setVisibility(View.GONE);
		            				stage4Image.setVisibility(View.VISIBLE);
		            				stage4Image.setImageResource(R.drawable.cross_symbol);
		            				stage4Details.setText("Cannot connect to Inspire Servers\nPlease try again.");
		            				globs.addConnectionLog("Cannot connect to Inspire Servers");
		                			globs.sendConnectionLog();
		            			}
		            		});
		        			return;
		    			}
		        	}
		        	// RegisterPage returns the exception text on failure, so a read error in that
		        	// text gets one retry, this time with a 60 s limit and no countdown.
		        	if (register_response.contains("Read error")) {
		        		register_response = "";
		        		registerPage = new RegisterPage();
			        	registerPage.execute();
			        	c = 0;
			        	while (register_response.equals("")) {
			        		if (pageCancelled) {
			    				return;
			    			}
			        		Thread.sleep(1000);
			        		c = c + 1;
			        		if (c > 60) {
			        			requireActivity().runOnUiThread(new Runnable() {
			            			@Override
			            			public void run() {
			                			stage4Progress.setVisibility(View.GONE);
			            				stage4Image.setVisibility(View.VISIBLE);
			            				stage4Image.setImageResource(R.drawable.cross_symbol);
			            				stage4Details.setText("Failed to connect to Inspire Servers\nPlease try again.");
			            				globs.addConnectionLog("Cannot connect to Inspire Servers (2)");
			                			globs.sendConnectionLog();
			            			}
			            		});
			        			return;
			    			}
			        	}
		        	}
		        	// Exact replies are compared with equals; the registered cases use contains
		        	// because the reply carries a '|' and the device id after the phrase.
		        	if (register_response.equals("unit not alive")) {
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.cross_symbol);
	            				stage4Details.setText("Registration failed, probably incorrect\npassword or no Internet");
	            				globs.addConnectionLog("Registration failed - unit not alive");
	                			globs.sendConnectionLog();
	            			}
	            		});
		        		Thread.sleep(1000);
		        		return;
		        	}
		        	if (register_response.equals("no units detected")) {
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.cross_symbol);
	            				stage4Details.setText("Registration failed, probably incorrect\npassword or no Internet");
	            				globs.addConnectionLog("Registration failed - no units detected");
	                			globs.sendConnectionLog();
	            			}
	            		});
		        		Thread.sleep(1000);
		        		return;
		        	}
		        	if (register_response.equals("multiple units detected")) {
		        		globs.addConnectionLog("multiple units detected");
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.tick_symbol);
	            				globs.addConnectionLog("Success");
	            			}
	            		});
		        		Thread.sleep(1000);
		        		// Multiple units hand over to AddDeviceFragment with access point value 3
		        		// and connect mode 0 instead of the end page.
		        		globs.setAccessPoint(3);
		        		FragmentTransaction ft = getFragmentManager().beginTransaction();
						globs.setConnectWiFiNoLogin(0);
		        		ft.replace(R.id.frame_container, new AddDeviceFragment());
						ft.commit();
		        		return;
		        	}
		        	if (register_response.contains("unit already registered")) {
		        		globs.addConnectionLog("unit already registered");
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.tick_symbol);
	            				globs.addConnectionLog("Success");
	            			}
	            		});
	        			Thread.sleep(1000);
		        		// The id after the first '|' must parse as a long, otherwise the exception
		        		// goes to the catch at the end of this method.
		        		String[] split = register_response.split("\\|");
		        		globs.setSelectedDevice(Long.parseLong(split[1]));
		        		FragmentTransaction ft = getFragmentManager().beginTransaction();
		        		// An already registered unit is selected by its id and the flow ends on
		        		// AddDeviceFragmentAutoEnd.
		        		ft.replace(R.id.frame_container, new AddDeviceFragmentAutoEnd());
						ft.commit();
		        		return;
		        	}
		        	if (register_response.equals("block registration")) {
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.cross_symbol);
	            				stage4Details.setText("Registration is blocked, please contact\nthe owner to unlock");
	            				globs.addConnectionLog("Blocked Registration");
	                			globs.sendConnectionLog();
	            			}
	            		});
			        	Thread.sleep(1000);
	        			return;
		        	}
		        	// A new registration selects the id, marks stage 4 done and returns to
		        	// AddDeviceFragment with access point value 4 and connect mode 0.
		        	if (register_response.contains("unit registered")) {
		        		globs.addConnectionLog("Unit Registered");
		        		String[] split = register_response.split("\\|");
		        		globs.setSelectedDevice(Long.parseLong(split[1]));
		        		requireActivity().runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			stage4Progress.setVisibility(View.GONE);
	            				stage4Image.setVisibility(View.VISIBLE);
	            				stage4Image.setImageResource(R.drawable.tick_symbol);
	            			}
	            		});
	        			Thread.sleep(1000);
	        			globs.setSelectedDevice(Long.parseLong(split[1]));
	        			globs.setAccessPoint(4);
	                	globs.setConnectWiFiNoLogin(0);
	        			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        			ft.replace(R.id.frame_container, new AddDeviceFragment());
						ft.commit();
	        			return;
		        	}
		        	// Any other reply, including exception text without a read error, is shown as
		        	// an unknown error.
		        	requireActivity().runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                			stage4Progress.setVisibility(View.GONE);
            				stage4Image.setVisibility(View.VISIBLE);
            				stage4Image.setImageResource(R.drawable.cross_symbol);
            				stage4Details.setText("Unknown error, please try again.");
            				globs.addConnectionLog("Registration Failed - Unknown error");
                			globs.sendConnectionLog();
            			}
            		});
		        	Thread.sleep(1000);
	        		return;
        		}
    		}
        } catch (Exception e) {
			// Exceptions from any step end the flow here; only the stack trace is printed and no
			// stage is updated.
			System.out.println(Arrays.toString(e.getStackTrace()));
        }
	}
	
	/**
	 * Sends a GET to the portal, whose base address the inspire.portal system property can
	 * override, with the device MAC stripped of colons, the connect mode, the platform and the key
	 * from globs; the reply is joined with its line breaks dropped.
	 */
	class RegisterPage extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... params) {
	    	try {
	    		URL url = new URL(System.getProperty("inspire.portal", "https://www.device-portal.example/") + globs.getAppHelp() + "/registration/add_device_auto_register.php?mac=" + globs.getInspireMac().replace(":", "") + "&conn_type=" + globs.getConnectWiFiNoLogin() + "&os=android&keypair=" + globs.getKey());
	    		URLConnection connection = url.openConnection();
	    		// The read timeout of 130 s is longer than the 120 passes of the first polling
	    		// loop in sendWiFiDetails.
	    		connection.setReadTimeout(130000);
	    		connection.setConnectTimeout(10000);
	    
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    
	    		while ((line = reader.readLine()) != null)
	    			sb.append(line);
	    
	    		reader.close();
	    		return sb.toString();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		// Returning the exception text keeps register_response non-empty, so the polling
	    		// loop sees the failure at once and can match a read error.
	    		return e.toString();
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	register_response = result;
	    }
	}
	
	/**
	 * Loads the device's root page with 15 s connect and read timeouts and returns the page text
	 * or the exception text, which onPostExecute classifies.
	 */
	class TestPage extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... params) {
			System.out.println("A1");
	    	try {
	    		URL url = new URL(System.getProperty("inspire.unit", "http://192.168.1.1"));
	    		URLConnection connection = url.openConnection();
	    		connection.setReadTimeout(15000);
	    		connection.setConnectTimeout(15000);
	    
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    
	    		while ((line = reader.readLine()) != null)
	    			sb.append(line);
	    
	    		reader.close();
	    		return sb.toString();
	    	} catch (Exception e) {
	    		return e.toString();
	    	}
	    }

	    @Override
	    protected void onPostExecute(String html) {
	    	System.out.println("A2");
			// The check SSID is searched for in the page only to log whether the device lists the
			// router; it does not affect page_found.
			if (html.contains(globs.getCheckSSID())) {
				globs.addConnectionLog("WiFi SSID found on Inspire Device");
			} else {
				globs.addConnectionLog("WiFi SSID NOT found on Inspire Device");
			}
			// 2 = device setup page found, 3 = device unreachable, 1 = anything else
			if (html.contains("Inspire-XXXX")) {
	    		page_found = 2;
	    	} else {
				// The unreachable case is recognised from the exception text that doInBackground
				// returned in place of a page.
				if (html.contains("failed to connect to /192.168.1.1")) {
		    		page_found = 3;
		    	} else {
		    		page_found = 1;
		    	}
	    	}
		}
	}
	
	/**
	 * Posts a form body to the device and reports "2" once the body is written, "1" if writing
	 * failed.
	 */
	class AddConnectionDetailsTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... requests) {
	        for (String request : requests) {
	            try {
	            	URL url;
	            	URLConnection connection;
	            	OutputStreamWriter writer;
	    			// A limit of 2 splits only at the first separator, so a body that itself
	    			// contains six dashes stays whole.
	    			String values[] = request.split("------", 2);
	    			url = new URL(values[0]);

	    			connection = url.openConnection();
	    			connection.setDoOutput(true); // Triggers POST.
	    			connection.setRequestProperty("Accept-Charset", "UTF-8");
	    			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

	    			writer = new OutputStreamWriter(connection.getOutputStream());
	    			writer.write(values[1]);
	    			writer.close();

	    			// Asking for the input stream makes the connection send the buffered POST and
	    			// wait for the reply; errors here are ignored and still count as sent.
	    			try {
	    			    connection.getInputStream();
	    			} catch (Exception e) {
	    			}
	    			
	    			return "2";
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	        // Reached only when every request threw before returning; with the single request
	        // passed here, that means the one POST failed.
	        return "1";
	    }
	    @Override
	    protected void onPostExecute(String result) {
	       if (result.equals("2")) {
	    	   wifiDetailsSent = 2;
	       } else {
	    	   wifiDetailsSent = 1;
	       }
	    }
	}
}
