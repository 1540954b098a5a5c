/*
 * Scans a QR code with the camera and, when it holds WiFi details, stores that network's name and
 * password and moves on to the automatic add-device screen. onResume builds a fresh barcode
 * detector and camera source, and onPause releases them. The camera starts from the surface
 * callback only once camera permission is held. Otherwise permission is requested, and a grant
 * replaces this screen with a new instance so the surface is created again. Detection results
 * arrive off the UI thread, so they are posted to the text view before the shared Globals state or
 * the screen is touched.
 */
package com.calladex.inspire;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class AddDeviceFragmentPasswordQR extends Fragment {
	private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
	private static boolean wifiConnected;
	private static boolean mobileConnected;

	/**
	 * Request code used when asking for the camera in surfaceCreated and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 201;

	View rootView;
	Globals globs;
	Button one, two, week, month, twomonth, threemonth;
	Button btnAction;
	String thePage;
	SurfaceView surfaceView;
	private CameraSource cameraSource;
	private BarcodeDetector barcodeDetector;
	private NetworkReceiver receiver;
	TextView txtBarcodeValue;
	private WebView webView;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION:
				// An empty result array means the request was cancelled, and a denial leaves this
				// screen as it is. A grant swaps in a new instance, whose surface creation now
				// passes the permission check and starts the camera.
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
					FragmentTransaction transaction = getFragmentManager().beginTransaction(); 
					transaction .replace(R.id.frame_container, new AddDeviceFragmentPasswordQR());
					transaction.commit();
				}
				break;
		}
	}
	
	int selectedButton = 1;

	@Override 
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// The first back-stack change only sets canCancel, and later changes try to unregister the
		// receiver. Any exception, such as unregistering a receiver that is not registered, is
		// swallowed.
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
		rootView = inflater.inflate(R.layout.fragment_auto_register_password_qr, container, false);

		if(globs.getReconnect()) {
			getActivity().setTitle("Reconnect Device");
		}

		// Logs that the QR route was chosen and stamps the start time of the add-device attempt in
		// Globals.
		globs.addConnectionLog("Connecting via QR Code");
		globs.setAddDeviceTimestamp(System.currentTimeMillis());

		initViews();

		return rootView;
	}

	private void initViews() {
		txtBarcodeValue = (TextView)rootView.findViewById(R.id.txtBarcodeValue);
		surfaceView = (SurfaceView)rootView.findViewById(R.id.surfaceView);

	}

	/**
	 * Runs on every resume, because onPause releases the previous camera source. The detector
	 * accepts every barcode format, and the WiFi check happens later in receiveDetections.
	 * 1920x1080 is only a requested preview size.
	 */
	private void initialiseDetectorsAndSources() {
		barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
		cameraSource = new CameraSource.Builder(getContext(),barcodeDetector)
				.setRequestedPreviewSize(1920,1080)
				.setAutoFocusEnabled(true).build();
		txtBarcodeValue = (TextView)rootView.findViewById(R.id.txtBarcodeValue);
		surfaceView = (SurfaceView)rootView.findViewById(R.id.surfaceView);

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					// Without camera permission nothing is started here. The permission result
					// handler recreates the fragment, and that brings this callback back.
					if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						cameraSource.start(surfaceView.getHolder());
					} else {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Stopping here leaves the camera source usable; the full release happens in
				// onPause.
				cameraSource.stop();
			}
		});

		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				final SparseArray<Barcode> barcodes = detections.getDetectedItems();

				// Frames with no barcode are ignored, so scanning goes on silently.
				if (barcodes.size() != 0) {
					txtBarcodeValue.post(new Runnable() {
						@Override
						public void run() {
							// A frame's result that arrives after an earlier one has left this
							// screen is dropped.
							if (!isAdded()) {
								return;
							}
							// Only the first detected barcode is checked. Its wifi field is set
							// only for codes that encode a WiFi network.
							if(barcodes.valueAt(0).wifi != null) {
								isEmail = false;
								scannedText = barcodes.valueAt(0).displayValue;
								txtBarcodeValue.setText(scannedText);
								System.out.println(barcodes.valueAt(0).wifi.encryptionType);

								// SSID and password go into the application-wide Globals, where
								// they outlive this fragment.
								globs.setCurrentQRNetwork(barcodes.valueAt(0).wifi.ssid);
								globs.setRouterPassword(barcodes.valueAt(0).wifi.password);
								// Stopping the camera ends further detections once a valid code is
								// found.
								cameraSource.stop();
							}
							else {
								// For a non-WiFi code the camera keeps running, so the user can
								// aim at another code.
								txtBarcodeValue.setText("Invalid WiFi Code");
								System.out.println("Incorrect Barcode");
								return;
							}

							FragmentTransaction transaction = getFragmentManager().beginTransaction(); 
							transaction.replace(R.id.frame_container, new AddDeviceFragmentAuto());
							// commitNow removes this fragment at once. Any later posted result
							// then sees isAdded() false and is dropped instead of starting a
							// second replacement.
							transaction.commitNow();

						}
					});
				}
			}
		});
	}
	@Override
	public void onPause() {
		super.onPause();
		// Frees the camera, and onResume builds a new camera source and detector.
		cameraSource.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		initialiseDetectorsAndSources();
	}

	WifiConfiguration conf;
	WifiReceiver receiverWifi;
	WifiManager wifiManager;

	boolean isWifiConn = false;
	boolean isMobileConn = false;
	String inspire_network = "";
	boolean canCancel = false;
	String scannedText = "";
	boolean isEmail = false;
}
