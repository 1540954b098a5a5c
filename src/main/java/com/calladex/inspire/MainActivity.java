/*
 * Hosts the app's navigation drawer and one content frame, swapping fragments into that frame and
 * acting as the click target for the device control buttons. onCreate asks for fine location
 * access, registers with cloud messaging in the background, shows a login or loading fragment
 * depending on whether the Globals application object holds a key, and builds the drawer through
 * loadMenu. loadMenu tags each drawer row with a numeric code in bands (0–2, 10s, 20s, 30s, 40s,
 * 50s), which displayView maps to a fragment, a selected-page name stored in Globals and a title.
 * The button handlers swap button images, send commands through Globals.sendMessage, write the new
 * state into the shared device-data map, and then schedule SummaryTask and a widget refresh.
 * GeoTask and SummaryTask each read an XML reply from the server with a SAX handler: the first
 * turns it into geofences, the second into the summary text.
 */
package com.calladex.inspire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.calladex.inspire.Globals.sendFunctions;
import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainActivity extends FragmentActivity
{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * The Application object cast to Globals, assigned at the start of onCreate; onResume,
	 * onRestart, loadMenu and every handler read it, so nothing that uses it may run before
	 * onCreate.
	 */
	Globals globs;
	/**
	 * Static so that getAppContext and the background tasks can reach it; holds the application
	 * context rather than the activity, and stays null until the first onCreate.
	 */
	static private Context context;
	/**
	 * Always the full nav_drawer_items array, even when loadMenu shows a shortened menu;
	 * displayView indexes it by code minus 20.
	 */
	private String[] menuTitles;
	/**
	 * Title arrays read by displayView: device titles by code minus 10, unit titles by code minus
	 * 30, program titles by code minus 0, 40 or 50.
	 */
	private String[] deviceTitles;
	private String[] programTitles;
	private String[] unitTitles;
	/**
	 * onDrawerOpened shows mDrawerTitle and onDrawerClosed restores mTitle; setTitle keeps mTitle
	 * current, so the page title comes back when the drawer closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Scratch arrays that loadMenu overwrites section by section while it builds the drawer rows.
	 */
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;
	/**
	 * Rebuilt from scratch on each loadMenu call and handed to a new NavDrawerListAdapter.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	/**
	 * The most recently created activity, returned by getInstance.
	 */
	private static MainActivity mInstance; 
	/**
	 * Set to true once Play services checks out in onCreate, and again after a successful
	 * registration.
	 */
	boolean allowLogin = false;
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code that onRequestPermissionsResult matches to spot the location permission reply.
	 */
	private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

	/**
	 * SharedPreferences keys. The registration id is stored together with the app version it was
	 * obtained under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * The current device's key/value data taken from Globals. loadMenu and viewSummary refresh it,
	 * allButtonsOff and SummaryTask read it, and functionChange works on its own local copy.
	 */
	HashMap<String,String> unitData;

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	/**
	 * Filled by GeoTask.onPostExecute: coordinates, radius in metres, and the Geofence objects
	 * handed to GeofenceStore.
	 */
	ArrayList<LatLng> mGeofenceCoordinates;
	ArrayList<Integer> mGeofenceRadius;
	ArrayList<Geofence> mGeofences;
	/**
	 * Sender id passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Requests the permission only when shouldShowRequestPermissionRationale is false. When the
	 * platform says a rationale should be shown, no request is made and no rationale is shown
	 * either.
	 */
	public static void requestPermission(String permission,int requestCode, Context context, Activity activity){
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
			ActivityCompat.requestPermissions(activity,new String[]{permission},requestCode);
		}
	}

	/**
	 * True only when the permission is granted; a denial of any kind gives false.
	 */
	public static boolean checkPermission(String permission,Context context,Activity activity){
		int result = ContextCompat.checkSelfPermission(context, permission);
		if (result == PackageManager.PERMISSION_GRANTED){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_LOCATION:
				// An empty grantResults array, which is what a cancelled request returns, counts
				// as denied and shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// All good!
				} else {
					Toast.makeText(getApplicationContext(), "Permission Denied, You cannot use Geo location with this device.", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	/**
	 * Runs on the AsyncTask worker thread from registerInBackground. It passes the new id to
	 * Globals and enables login.
	 */
	private void sendRegistrationIdToBackend()
	{
		allowLogin=true;
		((Globals) getApplication()).setRegId(regid);
	}

	/**
	 * Saves the id together with the current versionCode so that getRegistrationId can reject it
	 * after an app update. commit() writes synchronously, which is acceptable here because the
	 * caller runs off the UI thread.
	 */
	private void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	/**
	 * Registers on an AsyncTask worker. It runs whether or not getRegistrationId found a stored
	 * id, so each fresh launch with Play services available asks for a new id. On IOException,
	 * regid keeps its earlier value and nothing is stored.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// gcm is normally set in onCreate before this task starts; this fallback
					// fetches it with the static application context.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					sendRegistrationIdToBackend();
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();     
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) 
			{
			}
		}.execute(null, null, null);
	}
	/**
	 * Returns true only on SUCCESS. A recoverable error shows the Play services dialog and an
	 * unrecoverable one finishes the activity; both return false.
	 */
	private boolean checkPlayServices() 
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else 
			{
				finish();
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs only while Globals reports an empty network value. buildGeoFences is called
		// whatever checkPlayServices returns, so geofences are requested on every such resume.
		if (globs.getInspireNetwork().equals(""))
		{
			checkPlayServices();
			buildGeoFences();
		}

	}
	/**
	 * Returns "" when no id is stored or when it was stored under another versionCode. The
	 * Integer.MIN_VALUE default makes a missing version count as a mismatch. For example, an id
	 * saved at versionCode 5 is dropped once the app runs as 6.
	 */
	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) 
		{
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) 
		{
			return "";
		}
		return registrationId;
	}
	/**
	 * Reads versionCode for this app's own package. NameNotFoundException is turned into an
	 * unchecked RuntimeException, so callers never handle it.
	 */
	private static int getAppVersion(Context context) 
	{
		try 
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) 
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	private SharedPreferences getGCMPreferences(Context context)
	{
		// All registration values live in a private preferences file named after this class's
		// simple name.
		return getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
	}
	/**
	 * Returns null if read before the first onCreate has run.
	 */
	public static Context getAppContext()
	{
		return context;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// A non-empty key means a logged-in session; an empty one sends the user back to
		// LoginFragment.
		if (!globs.getKey().equals(""))
		{
			System.out.println(getActionBar().getTitle());
			// Reloads unless the user is on "Add Device" and less than 30*60*1000 = 1,800,000 ms
			// (30 minutes) has passed since the add-device timestamp. Example: on Add Device 10
			// minutes after that timestamp, the current fragment is kept; after 31 minutes it is
			// replaced by LoadingFragment.
			if (!getActionBar().getTitle().equals("Add Device") || globs.getAddDeviceTimestamp() + 30*60*1000 <= System.currentTimeMillis())
			{
				Fragment fragment = new LoadingFragment();
				// commitAllowingStateLoss lets the replace go through even if the activity's state
				// was already saved when it stopped.
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
			}
		}
		else
		{
			Fragment fragment = new LoginFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key toggles the drawer. The event is still passed to super afterwards,
		// so default handling also runs.
		if( keyCode==KeyEvent.KEYCODE_MENU )
		{
			if (mDrawerLayout.isDrawerOpen(mDrawerList))
			{
				mDrawerLayout.closeDrawer(mDrawerList);
			} 
			else 
			{
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first so that getInstance returns this activity as soon as onCreate starts.
		mInstance = this;
		// globs must be assigned before anything below, or any later lifecycle method, reads it.
		globs = (Globals) getApplication();

		setContentView(R.layout.activity_main);

		context = getApplicationContext();

		// Asks for fine location at startup; the outcome arrives in onRequestPermissionsResult,
		// and geofencing depends on it.
		if(!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,getApplicationContext(),this)){
			requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,PERMISSION_REQUEST_CODE_LOCATION,getApplicationContext(),this);
		}
		final AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		manager.isEnabled();
		manager.isTouchExplorationEnabled();
		// Only a fresh start picks the first fragment and starts registration; after recreation
		// the FragmentManager restores the fragment that was showing.
		if (savedInstanceState == null)
		{
			context = getApplicationContext();
			if (checkPlayServices())
			{
				gcm = GoogleCloudMessaging.getInstance(this);
				// Loads any stored id for the current app version, "" otherwise;
				// registerInBackground then replaces it when it succeeds.
				regid = getRegistrationId(context);
				registerInBackground();
				allowLogin = true;
			}

			// A stored key skips login and goes straight to LoadingFragment.
			if (!globs.getKey().equals(""))
			{
				Fragment fragment = new LoadingFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			}
			else
			{
				Fragment fragment = new LoginFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			}


		}

		navDrawerItems = new ArrayList<NavDrawerItem>();
		
		// Both titles start as the activity title; setTitle later replaces mTitle only.
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Makes the action bar home icon act as the drawer toggle; onOptionsItemSelected passes
		// its taps to mDrawerToggle.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, /* "open drawer" description for accessibility */
				R.string.app_name /* "close drawer" description for accessibility */
				) 
		{
			@Override
			public void onDrawerClosed(View view)
			{   
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}
			@Override
			public void onDrawerOpened(View drawerView)
			{
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		// The toggle listens to drawer slides so that it can swap the title and animate the icon.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		if (savedInstanceState == null)
		{
			// Code 0 matches no case in displayView, so this call only clears the message flag,
			// forces a send and logs; the fragment committed above stays in place.
			displayView(0, 0);
		}

		// Must run after mDrawerList has been found, since it sets the list's adapter and click
		// listener.
		loadMenu();
	}

	public void buildGeoFences()
	{
		// Records when geofences were last requested before the asynchronous fetch starts.
		globs.setGeoCreationTime(System.currentTimeMillis());
		new GeoTask().execute();
	}

	/**
	 * Rebuilds the drawer from the current device data in up to four sections: main menu (codes
	 * 20+), programs or profiles (0+, 40+ or 50+), units (30+, only with more than one device) and
	 * device (10+). The first row of each section is flagged true. Without a Program_Type entry it
	 * returns early, leaving the list empty and the adapter as it was.
	 */
	public void loadMenu()
	{
		navDrawerItems.clear();
		// Refreshes the shared field, so later button handlers also see this snapshot.
		unitData = globs.getDeviceData();

		if (unitData.containsKey("Program_Type"))
		{
			boolean isPlus = false;
			boolean isLandlord = false;
			// Missing Plus_Version or Landlord_Version keys leave the flags false; only the exact
			// value "Yes" sets them.
			if (unitData.containsKey("Plus_Version"))
			{
				isPlus = unitData.get("Plus_Version").equals("Yes");
			}
			if (unitData.containsKey("Landlord_Version"))
			{
				isLandlord = unitData.get("Landlord_Version").equals("Yes");
			}
			// Both sensor-system models are treated as non-landlord whatever Landlord_Version
			// says.
			if (unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
			{
				isLandlord = false;
			}
			
			// Picks one of three main-menu arrays: the hot-water set for relay, hot-water,
			// Wireless and sensor-system models; the electric set for round thermostats and
			// electric types; the general array for everything else.
			if (unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("MeshHotWater") || unitData.get("Unit_Model").equals("MeshHotWater3CH") || unitData.get("Unit_Model").equals("Wireless") || unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
				navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_hot_water);
			else if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Type").equals("Electric_With_Thermostat") || unitData.get("Unit_Type").equals("Electric"))
				navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_electric);
			else
				navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

			// Non-landlord devices lose the final title of the chosen array; for example, 9 titles
			// become 8.
			if (!isLandlord)
			{
				navMenuTitles = Arrays.copyOf(navMenuTitles, navMenuTitles.length - 1);

			}
			navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

			// Devices outside all the listed models and types get one row per title, coded
			// index+20: row 0 is the section header with code 20, which matches no case, and row 1
			// is Home with code 21.
			if (!unitData.get("Unit_Model").equals("WiredRoundThermostatCH") && !unitData.get("Unit_Model").equals("WiredRoundThermostatHW") && !unitData.get("Unit_Model").equals("WifiRelayModule") && !unitData.get("Unit_Model").equals("WifiRelayModule3ch") && !unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") && !unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") && !unitData.get("Unit_Model").equals("WiredRoundThermostat") && !unitData.get("Unit_Model").equals("WirelessRoundThermostat") && !unitData.get("Unit_Type").equals("Electric_With_Thermostat") && !unitData.get("Unit_Type").equals("Electric")  && !unitData.get("Unit_Model").equals("MeshHotWater") && !unitData.get("Unit_Model").equals("MeshHotWater3CH") && !unitData.get("Unit_Model").equals("Wireless") && !unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") && !unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
			{
				for (int i=0;i<navMenuTitles.length;i++)
				{
					if (i==0)
						navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true, i+20));
					else
						navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+20));
				}
			}
			else
			{
				// Listed models get fixed codes 20 and 21, then index+21 from row 2 onward, so row
				// 2 becomes 23 (Setup) and code 22 (ScheduledStart) never appears.
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), true, 20));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1), false, 21));
				for (int i=2;i<navMenuTitles.length;i++)
				{
					// For hot-water, relay and Wireless models, row 6 gets index+22 = 28 (Locks)
					// instead of 27 (Advanced); every other row still uses index+21.
					if (i==6 && (unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("MeshHotWater") || unitData.get("Unit_Model").equals("MeshHotWater3CH") || unitData.get("Unit_Model").equals("Wireless")))
						navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+22));
					else
						navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+21));
				}
			}
			
			// Electric_With_Thermostat units get no program or profile section.
			if (!unitData.get("Unit_Type").equals("Electric_With_Thermostat"))
			{
				// 5/2 programs use codes equal to the row index: 0 is the header, 1 opens Weekday
				// and 2 opens Weekend in displayView.
				if (unitData.get("Program_Type").equals("5/2"))
				{
					navMenuTitles = getResources().getStringArray(R.array.Programs5);
					navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
					for (int i=0;i<navMenuTitles.length;i++)
					{
						if (i==0)
							navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true,i));
						else
							navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i));
					}
				}
				// 7-day programs use index+50, so rows 1 to 7 become codes 51 (Sunday) to 57
				// (Saturday).
				if (unitData.get("Program_Type").equals("7 Day"))
				{
					navMenuTitles = getResources().getStringArray(R.array.Programs7);
					navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
					for (int i=0;i<navMenuTitles.length;i++)
					{
						if (i==0)
							navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true,i+50));
						else
							navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+50));
					}
				}
				if (unitData.get("Program_Type").equals("Profile"))
				{
					// Profile rows use index+40. The title array starts as Profiles and is
					// replaced below for the two sensor-system models.
					navMenuTitles = getResources().getStringArray(R.array.Profiles);

					if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch"))
					{
						navMenuTitles = getResources().getStringArray(R.array.profiles_sensor);
						// A Combi boiler on the 2-channel sensor system drops the last profile
						// title. This reads the Boiler-Boiler_Type key directly, so that key must
						// be present for this model.
						String boilerType = globs.getDeviceData().get("Boiler-Boiler_Type");
						if (boilerType.equals("Combi"))
						{
							navMenuTitles = Arrays.copyOf(navMenuTitles, navMenuTitles.length - 1);
						}
					}
					if (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
					{
						// Counts named smart sensors among keys Sensor_5 to Sensor_40 inclusive,
						// 36 possible slots. Any named sensor selects profiles_sensor minus its
						// last title; none selects profiles_sensor_hw.
						int sensorCount = 0;

						for (int i=5;i<=40;i++)
						{
							if (unitData.containsKey("Smart_Sensors-Sensor_" + i + "-Name"))
							{
								sensorCount++;
							}
						}
						if (sensorCount>0)
						{
							navMenuTitles = getResources().getStringArray(R.array.profiles_sensor);
							navMenuTitles = Arrays.copyOf(navMenuTitles, navMenuTitles.length - 1);

						}
						else
						{
							navMenuTitles = getResources().getStringArray(R.array.profiles_sensor_hw);

						}
					}

					// Round thermostats whose Versions-Device parses to at least 4.019 get a
					// managed profile list. "4.019" gives exactly 0 and qualifies; "4.01" gives a
					// negative result and does not. The key must hold a parsable number, or
					// parseFloat throws.
					if ((Float.parseFloat(unitData.get("Versions-Device"))-4.019f>=0) && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat")))
					{

						List<String> list = new ArrayList<String>();
						// The header takes code 40 and the profile manager row code 49, which
						// displayView maps to ProfileManagerFragment.
						navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), true, 40));
						navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.profile_manager), navMenuIcons.getResourceId(1, -1), false, 49));


						// Adds one row per active profile among slots 1 to 4, named from the
						// device data and coded 40+slot. For example, with profiles 1 and 3
						// active, the rows get codes 41 and 43. Each slot's Active key must exist,
						// because equals is called on its value.
						for (int i=1;i<=4;i++)
						{
							if ((unitData.get("Profiles-Profile_Management-Profile_"+i+"-Active").equals("Yes")))
							{
								list.add(unitData.get("Profiles-Profile_Management-Profile_"+i+"-Name"));
								navDrawerItems.add(new NavDrawerItem(unitData.get("Profiles-Profile_Management-Profile_"+i+"-Name"), navMenuIcons.getResourceId(i,-1),false, 40+i));
							}
						}
					}

					else{
						// Listed non-sensor models lose the last profile title. Units whose
						// Unit_Type is Wireless or Electric are matched here too.
						if (!((unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")) || (unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))))
						{
							if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Type").equals("Wireless") || unitData.get("Unit_Type").equals("Electric"))
							{
								navMenuTitles = Arrays.copyOf(navMenuTitles, navMenuTitles.length - 1);
							}
						}
						navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

						for (int i=0;i<navMenuTitles.length;i++)
						{
							if (i==0)
								navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true, i+40));
							else
								navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+40));
						}
					}
				}
			}
		}
		else
		{
			return;
		}
		// The units section is added only when Globals reports more than one device; row 1 gets
		// code 31, which opens UnitsFragment.
		if (globs.countDevices()> 1)
		{
			navMenuTitles = getResources().getStringArray(R.array.Units);
			navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
			for (int i=0;i<navMenuTitles.length;i++)
			{
				if (i==0)
					navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true, i+30));
				else
					navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+30));
			}
		}
		// Always added last: codes 10+index, where 11 is Devices, 12 is Loading and 13 logs out.
		navMenuTitles = getResources().getStringArray(R.array.Device);
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		for (int i=0;i<navMenuTitles.length;i++)
		{
			if (i==0)
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), true, i+10));
			else
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1),false, i+10));
		}


		menuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// programTitles is chosen here for displayView's titles. A Program_Type other than these
		// three leaves it as it was, null on first use.
		if (unitData.get("Program_Type").equals("5/2")) programTitles = getResources().getStringArray(R.array.Programs5);
		if (unitData.get("Program_Type").equals("7 Day")) programTitles = getResources().getStringArray(R.array.Programs7);
		if (unitData.get("Program_Type").equals("Profile")) 
		{

			if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
			{
				programTitles = getResources().getStringArray(R.array.Profiles_sensor);
			}
			else {
				programTitles = getResources().getStringArray(R.array.Profiles);
			}

			// Newer firmware (at least 4.019) on these models switches titles to Profiles_ignite.
			// This model list is wider than the one loadMenu uses for the profile rows: it also
			// includes the HW and relay models.
			if ((Float.parseFloat(unitData.get("Versions-Device"))-4.019f>=0) && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat")))
			{
				programTitles = getResources().getStringArray(R.array.Profiles_ignite);
			}
		}
		// unitTitles is set only when the Units section exists, matching the only codes (30s) that
		// index it.
		if (globs.countDevices()> 1)
		{
			unitTitles = getResources().getStringArray(R.array.Units);
		}
		deviceTitles = getResources().getStringArray(R.array.Device);

		// recycling the typed array
		navMenuIcons.recycle();
		// The listener forwards the row id reported by the adapter and the row position to
		// displayView.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
		mDrawerList.setAdapter(adapter);

	}

	/**
	 * Null until the first onCreate; after that it is the last activity created.
	 */
	public static MainActivity getInstance()
	{
		return mInstance;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) 
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without adding items keeps the options menu enabled but empty.
		return true;
	}

	/***
	 * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			// display view for selected nav drawer item
			MainActivity.this.displayView(id,position);
		}

		
	}
	/***
	 * Displaying fragment view for selected nav drawer list item
	 * **/
	public void displayView(long id, int position) 
	{
		// update the main content by replacing fragments
		Fragment fragment = null;
		// Every navigation clears the message-shown flag and makes Globals send any pending change
		// before the page switches.
		globs.setMessageShown(false);
		globs.forceSend();
		// Casting to int selects the page. Codes not listed here, such as the section headers 0,
		// 10, 20, 30 and 40, leave fragment null.
		switch ((int)id)
		{
		case 31:
			globs.setSelectedPage("Units");
			fragment = new UnitsFragment();
			break;
		case 21:
			globs.setSelectedPage("Home");
			fragment = new HomeFragment();
			break;
		case 22:
			globs.setSelectedPage("ScheduledStart");
			fragment = new ScheduledStart();
			break;

		case 23:
			globs.setSelectedPage("Setup");
			fragment = new SetupFragment();
			break;
		case 24:
			globs.setSelectedPage("User");
			fragment = new UserFragment();
			break;
		case 25:
			globs.setSelectedPage("Graphs");
			fragment = new GraphsFragment();
			break;
		case 26:
			globs.setSelectedPage("Messages");
			fragment = new MessageFragment();
			break;
			
		case 27:
			globs.setSelectedPage("Advanced");
			fragment = new AdvancedFragment();
			break;
		case 28:
			globs.setSelectedPage("Locks");
			fragment = new LocksFragment();
			break;
		case 12:
			globs.setSelectedPage("Loading");
			fragment = new LoadingFragment();
			break;
		case 11:
			globs.setSelectedPage("Devices");
			fragment = new DevicesFragment();
			break;
		case 13:
			// Logout clears the key, resets the selected device to 0, drops all devices and shows
			// LoginFragment; onRestart then also lands on login because the key is empty.
			globs.setSelectedPage("logout");
			globs.setKey("");
			globs.setSelectedDevice(0L);
			globs.clearAllDevices();
			fragment = new LoginFragment();
			break;
		// Codes 41 to 48 and 50 all open ProfileFragment; only the selected-page name tells that
		// fragment which profile to show.
		case 41:
			globs.setSelectedPage("Profile_One");
			fragment = new ProfileFragment();
			break;
		case 42:
			globs.setSelectedPage("Profile_Two");
			fragment = new ProfileFragment();
			break;
		case 43:
			globs.setSelectedPage("Profile_Three");
			fragment = new ProfileFragment();
			break;
		case 44:
			globs.setSelectedPage("Profile_Four");
			fragment = new ProfileFragment();
			break;
		case 45:
			globs.setSelectedPage("Profile_Five");
			fragment = new ProfileFragment();
			break;
		case 46:
			globs.setSelectedPage("Profile_Six");
			fragment = new ProfileFragment();
			break;
		case 47:
			globs.setSelectedPage("Profile_Seven");
			fragment = new ProfileFragment();
			break;
		case 48:
			globs.setSelectedPage("Profile_Eigth");
			fragment = new ProfileFragment();
			break;
		// Code 49 is the profile manager row that loadMenu adds for newer round thermostats.
		case 49:
			globs.setSelectedPage("Profile_Manager");
			fragment = new ProfileManagerFragment();
			break;
		case 50:
			globs.setSelectedPage("Profile_Ten");
			fragment = new ProfileFragment();
			break;
		// Codes 51 to 57 are the 7-day program days, all shown by ProgramFragment and told apart
		// by the page name.
		case 51:
			globs.setSelectedPage("Sunday");
			fragment = new ProgramFragment();
			break;
		case 52:
			globs.setSelectedPage("Monday");
			fragment = new ProgramFragment();
			break;
		case 53:
			globs.setSelectedPage("Tuesday");
			fragment = new ProgramFragment();
			break;
		case 54:
			globs.setSelectedPage("Wednesday");
			fragment = new ProgramFragment();
			break;
		case 55:
			globs.setSelectedPage("Thursday");
			fragment = new ProgramFragment();
			break;
		case 56:
			globs.setSelectedPage("Friday");
			fragment = new ProgramFragment();
			break;
		case 57:
			globs.setSelectedPage("Saturday");
			fragment = new ProgramFragment();
			break;
		// Codes 1 and 2 are the 5/2 program rows.
		case 1:
			globs.setSelectedPage("Weekday");
			fragment = new ProgramFragment();
			break;

		case 2:
			globs.setSelectedPage("Weekend");
			fragment = new ProgramFragment();
			break;

		default:
			break;
		}

		// Home clears the back stack so it becomes the root page. Each popBackStack call queues
		// one asynchronous pop, so count calls empty the stack taken at that moment.
		if (id == 21)
		{
			FragmentManager manager = getSupportFragmentManager();

			int count = manager.getBackStackEntryCount();

			for (int i = 0; i < count; ++i)
			{
				manager.popBackStack();
			}
		}
		if (fragment != null) 
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			// Every other page is pushed onto the back stack, so Back returns to the previous
			// page.
			transaction.addToBackStack(null);
			transaction.commit();
			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			
			// Only one branch matches any code. Examples: 2 gives programTitles[2], 11 gives
			// deviceTitles[1], 23 gives menuTitles[3] and 31 gives unitTitles[1]. Header codes 10,
			// 20, 30 and 40 match none of the strict bounds.
			if (id<10)
				setTitle(programTitles[(int)id]);
			if (id>10 && id < 20)
				setTitle(deviceTitles[(int)id-10]);
			if (id>20 && id < 30)
				setTitle(menuTitles[(int)id-20]);
			if (id>30 && id < 40)
				setTitle(unitTitles[(int)id-30]);
			// The 40s band includes 50, so 49 gives programTitles[9] and 50 gives
			// programTitles[10]. Codes 51 to 57 fall to the next branch, for example 53 gives
			// programTitles[3].
			if (id>40 && id<=50)
			{
				System.out.println("arr: " +Arrays.toString(programTitles));
				setTitle(programTitles[(int)id-40]);
			}
			if (id>50 && id < 60)
				setTitle(programTitles[(int)id-50]);
			// Loading marks row 1 as checked in place of the clicked position.
			if (id == 12)
			{
				mDrawerList.setItemChecked(1, true);
				mDrawerList.setSelection(1);
			}
			mDrawerLayout.closeDrawer(mDrawerList);
		} 
		else 
		{
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}


	}


	@Override
	public void setTitle(CharSequence title)
	{
		// Saving the title in mTitle lets onDrawerClosed restore it after the drawer temporarily
		// shows mDrawerTitle.
		mTitle = title;
		getActionBar().setTitle(mTitle);

	}

	/***
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Lets the drawer toggle adapt to the new configuration, as the note above this method
		// requires.
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The View-taking signature fits an XML onClick handler. Only when both fields read "admin"
	 * does it show LoadingFragment and set the title to "Loading"; otherwise nothing happens.
	 */
	public void login(View view)
	{
		EditText uname = (EditText) findViewById(R.id.login); 
		EditText pass = (EditText) findViewById(R.id.password);
		
		if (uname.getText().toString().equals("admin"))
		if (pass.getText().toString().equals("admin"))
		{
			Fragment fragment = new LoadingFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			setTitle("Loading");
		}
	}

	/**
	 * Resets the three hot-water function buttons to their off images so the handler can light
	 * only the chosen one.
	 */
	public void allButtonsOffHW(View view)
	{
		//turn off all other buttons
		ImageButton offButton = (ImageButton) findViewById(R.id.imageButtonOff_hw);
		ImageButton p1Button = (ImageButton) findViewById(R.id.imageButtonP1_hw);
		ImageButton onButton = (ImageButton) findViewById(R.id.imageButtonOn_hw);

		offButton.setImageResource(R.drawable.ipad_off_off);
		p1Button.setImageResource(R.drawable.ipad_auto_off);
		onButton.setImageResource(R.drawable.man_off);

	}

	/**
	 * Resets every heating function button to its off image and hides the active-profile views
	 * before functionChange lights one button. It reads the unitData field, so loadMenu or
	 * viewSummary must have filled it. Each looked-up view must exist in the current layout, or
	 * findViewById returns null and the next call on it throws.
	 */
	public void allButtonsOff(View view)
	{
		//turn off all other buttons
		ImageButton offButton = (ImageButton) findViewById(R.id.imageButtonOff);
		ImageButton p1Button = (ImageButton) findViewById(R.id.imageButtonP1);
		ImageButton p2Button = (ImageButton) findViewById(R.id.imageButtonP2);
		ImageButton bothButton = (ImageButton) findViewById(R.id.imageButtonBoth);
		ImageButton onButton = (ImageButton) findViewById(R.id.imageButtonOn);
		ImageButton boostButton = (ImageButton) findViewById(R.id.imageButtonBoost);
		ImageButton advButton = (ImageButton) findViewById(R.id.imageButtonAdv);

		offButton.setImageResource(R.drawable.ipad_off_off);

		Spinner targetTempSpin = (Spinner) findViewById(R.id.targetTempSpin); 
		SeekBar slider = (SeekBar) findViewById(R.id.currentTempSlider);
		TextView activeProfileTextView = (TextView) findViewById(R.id.activeProfileText);
		Spinner activeProfileSpinnerView = (Spinner) findViewById(R.id.activeProfileSpinner);
		
		activeProfileTextView.setVisibility(View.GONE);
		activeProfileSpinnerView.setVisibility(View.GONE);
		
		// Roomstat units show the temperature slider and target spinner again; functionChange may
		// hide them afterwards.
		if (unitData.get("Unit_Type").equals("Roomstat"))
		{
			slider.setVisibility(View.VISIBLE);		
			targetTempSpin.setVisibility(View.VISIBLE);
	
		}
		// Round thermostats, relay modules, the HW model and sensor systems use Auto/Man images
		// for these two buttons; other models use P1/On.
		if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch")  || unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch")  || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
		{
			p1Button.setImageResource(R.drawable.ipad_auto_off);
			onButton.setImageResource(R.drawable.man_off);
		}
		else
		{
			p1Button.setImageResource(R.drawable.ipad_p1_off);
			onButton.setImageResource(R.drawable.ipad_on_off);
		}
		p2Button.setImageResource(R.drawable.ipad_p2_off);
		bothButton.setImageResource(R.drawable.ipad_both_off);
		boostButton.setImageResource(R.drawable.ipad_boost_off);
		advButton.setImageResource(R.drawable.ipad_adv_off);
		String timerValue;
		// Firmware at least 3.059 on a Roomstat reads the boost length from Boost-Boost_Length,
		// everything else from Boost. For example, "3.059" gives 0 and uses the new key, while
		// "3.05" uses Boost.
		if (Float.parseFloat(unitData.get("Versions-Device"))-3.05900f>=0 && unitData.get("Unit_Type").equals("Roomstat"))
			timerValue = globs.getDeviceData().get("Boost-Boost_Length");
		else
			timerValue = globs.getDeviceData().get("Boost");

		// When boost is "Disabled" but an override timer is configured, the boost button is shown
		// greyed out and disabled rather than hidden.
		if ((globs.getDeviceData().containsKey("Restrict_Set_Points-OverrideTimer")))
		{
			if (timerValue.equals("Disabled") && !globs.getDeviceData().get("Restrict_Set_Points-OverrideTimer").equals("Disabled"))
			{
				boostButton.setVisibility(View.VISIBLE);
				boostButton.setEnabled(false);
				boostButton.setImageResource(R.drawable.ipad_boost_disabled);
			}
		}

	}
	/**
	 * The clicked view's tag selects the mode: "Off" sends value 1 and stores "Off", "Auto" sends
	 * 2 and stores "On". Images are swapped so only the chosen button looks active.
	 */
	public void functionChangeThermostaticControl(View view)
	{
		ImageButton offButton = (ImageButton) findViewById(R.id.imageButtonTOff);
		ImageButton autoButton = (ImageButton) findViewById(R.id.imageButtonTAuto);

		if(view.getTag().equals("Off"))
		{
			autoButton.setImageResource(R.drawable.ipad_auto_off);
			offButton.setImageResource(R.drawable.ipad_off_on);
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendThermostaticFunction, 1);
			unitData.put("Thermostatic_Function", "Off");
			globs.setDeviceData(unitData);

		}

		if(view.getTag().equals("Auto"))
		{
			autoButton.setImageResource(R.drawable.ipad_auto_on);
			offButton.setImageResource(R.drawable.ipad_off_off);
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendThermostaticFunction, 2);

			unitData.put("Thermostatic_Function", "On");
			globs.setDeviceData(unitData);
		}

	}

	public void viewSummary(View view)
	{
		// Re-reads the device data before showing the stored summary text in a long toast.
		unitData = globs.getDeviceData();
		Toast.makeText(getApplicationContext(), unitData.get("UnitSummary"), Toast.LENGTH_LONG).show();
	}

	/**
	 * Dispatches on the clicked view's tag; each branch resets the buttons, lights the chosen one,
	 * sends the function code through Globals and stores the new state. Codes sent: Off 1, P1 2,
	 * P2 3, Both 4, On 5, Boost 6; the hot-water buttons use 1, 2 and 5. Every press then re-syncs
	 * the Roomstat slider, schedules a summary refresh and updates the home-screen widgets.
	 */
	public void functionChange(View view)
	{
		ImageButton offButtonHw = (ImageButton) findViewById(R.id.imageButtonOff_hw);
		ImageButton p1ButtonHw = (ImageButton) findViewById(R.id.imageButtonP1_hw);
		ImageButton onButtonHw = (ImageButton) findViewById(R.id.imageButtonOn_hw);

		ImageButton offButton = (ImageButton) findViewById(R.id.imageButtonOff);
		ImageButton p1Button = (ImageButton) findViewById(R.id.imageButtonP1);
		ImageButton p2Button = (ImageButton) findViewById(R.id.imageButtonP2);
		ImageButton bothButton = (ImageButton) findViewById(R.id.imageButtonBoth);
		ImageButton onButton = (ImageButton) findViewById(R.id.imageButtonOn);
		ImageButton boostButton = (ImageButton) findViewById(R.id.imageButtonBoost);
		ImageButton advButton = (ImageButton) findViewById(R.id.imageButtonAdv);
		TextView currentFunction = (TextView) findViewById(R.id.currentFunction);
		
		Spinner targetTempSpin = (Spinner) findViewById(R.id.targetTempSpin); 
		SeekBar slider = (SeekBar) findViewById(R.id.currentTempSlider);
		TextView activeProfileTextView = (TextView) findViewById(R.id.activeProfileText);
		Spinner activeProfileSpinnerView = (Spinner) findViewById(R.id.activeProfileSpinner);
		
		// This local copy shadows the field; the changes are written back with globs.setDeviceData
		// in each branch.
		HashMap<String, String> unitData = globs.getDeviceData();
		if(view.getTag().equals("Off_hw"))
		{
			allButtonsOffHW(view);
			offButtonHw.setImageResource(R.drawable.ipad_off_on);
			// The hot-water channel is addressed by replacing the device id's last digit with 2,
			// using integer division. For example, 1234/10*10+2 gives 1232.
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()/10*10+2), sendFunctions.sendFunction, 1);
			unitData.put("Current_Function_hw", "Off");
			globs.setDeviceData(unitData);
		}
		
		if(view.getTag().equals("P1_hw"))
		{
			allButtonsOffHW(view);
			p1ButtonHw.setImageResource(R.drawable.ipad_auto_on);
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()/10*10+2), sendFunctions.sendFunction, 2);
			unitData.put("Current_Function_hw", "Program 1");
			globs.setDeviceData(unitData);

		}

		if(view.getTag().equals("On_hw"))
		{
			allButtonsOffHW(view);
			onButtonHw.setImageResource(R.drawable.man_on);
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()/10*10+2), sendFunctions.sendFunction, 5);
			unitData.put("Current_Function_hw", "On");
			globs.setDeviceData(unitData);

		}

		// A function whose lock value is "Disabled" asks for confirmation first. Yes runs the same
		// steps as the unlocked path and No does nothing. The lock key must be present, or equals
		// is called on null.
		if(view.getTag().equals("Off"))
		{
			//Locks
			if (globs.getDeviceData().get("Locks-Function-Off").equals("Disabled"))
			{
				new AlertDialog.Builder(this)

						.setTitle(R.string.locked_function)
						.setMessage(R.string.locked_desc_off)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								// The dialog callback runs later, so it fetches the device data
								// again instead of using the map read when the button was pressed.
								HashMap<String, String> unitData = globs.getDeviceData();
								if (unitData.get("Unit_Type").equals("Roomstat"))
								{
									slider.setVisibility(View.VISIBLE);		
									targetTempSpin.setVisibility(View.VISIBLE);							
								}					
								allButtonsOff(view);
								offButton.setImageResource(R.drawable.ipad_off_on);
								advButton.setImageResource(R.drawable.ipad_adv_disabled);
								// allButtonsOff makes the slider and spinner visible for Roomstat
								// units, so they are hidden only after it runs; Off leaves no set
								// point to show.
								if (unitData.get("Unit_Type").equals("Roomstat"))
								{
									slider.setVisibility(View.INVISIBLE);		
									targetTempSpin.setVisibility(View.INVISIBLE);							
								}					
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 1);
								unitData.put("Current_Function", "Off");
								// The label shortens "Program N" to "PN" behind a leading space;
								// for example, "Off" shows " Off" and "Program 2" shows " P2".
								currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
								currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
								globs.setDeviceData(unitData);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
			else
			{
				if (unitData.get("Unit_Type").equals("Roomstat"))
				{
					slider.setVisibility(View.VISIBLE);		
					targetTempSpin.setVisibility(View.VISIBLE);
				}					
				allButtonsOff(view);
				offButton.setImageResource(R.drawable.ipad_off_on);
				advButton.setImageResource(R.drawable.ipad_adv_disabled);
				if (unitData.get("Unit_Type").equals("Roomstat"))
				{
					slider.setVisibility(View.INVISIBLE);		
					targetTempSpin.setVisibility(View.INVISIBLE);
				}					
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 1);
				unitData.put("Current_Function", "Off");
				currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
				currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
				globs.setDeviceData(unitData);
			}
		}

		
		if(view.getTag().equals("P1"))
		{
			// && binds tighter than ||, so this reads as (Program_1 lock exists and is Disabled)
			// or (Profile lock exists and is Disabled). A missing lock key counts as unlocked.
			if ((globs.getDeviceData().containsKey("Locks-Function-Program_1")) && globs.getDeviceData().get("Locks-Function-Program_1").equals("Disabled") || (globs.getDeviceData().containsKey("Locks-Function-Profile")) && globs.getDeviceData().get("Locks-Function-Profile").equals("Disabled"))
			{

				int lockMessageId;
				// Round thermostats, relay modules and the HW model get the profile wording in the
				// lock dialog; other models get the P1 wording.
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch"))
				{
					lockMessageId = R.string.locked_desc_profile;
				}
				else
				{
					lockMessageId = R.string.locked_desc_p1;
				}
				new AlertDialog.Builder(this)

						.setTitle(R.string.locked_function)
						.setMessage(lockMessageId)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								HashMap<String, String> unitData = globs.getDeviceData();
								allButtonsOff(view);
								// These models label the first function "Auto" and show the Auto
								// image; all others show "P1".
								if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
								{
									p1Button.setImageResource(R.drawable.ipad_auto_on);
									currentFunction.setText(" Auto");
									currentFunction.setContentDescription("Current Function Auto");
								}
								else
								{
									p1Button.setImageResource(R.drawable.ipad_p1_on);

									currentFunction.setText(" P1");
									currentFunction.setContentDescription("Current Function P1");
								}		
								
								// Round thermostats at firmware 4.019 or later, and both sensor
								// systems, show the active-profile picker while on P1.
								if ((Float.parseFloat(unitData.get("Versions-Device"))-4.019f>=0) && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
								{
									activeProfileTextView.setVisibility(View.VISIBLE);		
									activeProfileSpinnerView.setVisibility(View.VISIBLE);		
								}
								
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 2);
								unitData.put("Current_Function", "Program 1");
								globs.setDeviceData(unitData);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
			else
			{
				allButtonsOff(view);
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
				{
					p1Button.setImageResource(R.drawable.ipad_auto_on);
					currentFunction.setText(" Auto");
					currentFunction.setContentDescription("Current Function Auto");
					
				}
				else
				{
					p1Button.setImageResource(R.drawable.ipad_p1_on);

					currentFunction.setText(" P1");
					currentFunction.setContentDescription("Current Function P1");
					
				}
				if ((Float.parseFloat(unitData.get("Versions-Device"))-4.019f>=0) && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
				{
					activeProfileTextView.setVisibility(View.VISIBLE);		
					activeProfileSpinnerView.setVisibility(View.VISIBLE);		
				}
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 2);
				unitData.put("Current_Function", "Program 1");
				globs.setDeviceData(unitData);
			}
		}

		if(view.getTag().equals("P2"))
		{
			if (globs.getDeviceData().get("Locks-Function-Program_2").equals("Disabled"))
			{
				new AlertDialog.Builder(this)

						.setTitle(R.string.locked_function)
						.setMessage(R.string.locked_desc_p2)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								HashMap<String, String> unitData = globs.getDeviceData();
								allButtonsOff(view);
								p2Button.setImageResource(R.drawable.ipad_p2_on);
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 3);
								unitData.put("Current_Function", "Program 2");

								currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
								currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
								globs.setDeviceData(unitData);

							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
			else
			{
				allButtonsOff(view);
				p2Button.setImageResource(R.drawable.ipad_p2_on);
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 3);
				unitData.put("Current_Function", "Program 2");
				currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
				currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
				globs.setDeviceData(unitData);
			}
		}

		if(view.getTag().equals("Both"))
		{
			if (globs.getDeviceData().get("Locks-Function-Both").equals("Disabled"))
			{
				new AlertDialog.Builder(this)

						.setTitle(R.string.locked_function)
						.setMessage(R.string.locked_desc_both)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								HashMap<String, String> unitData = globs.getDeviceData();
								allButtonsOff(view);
								bothButton.setImageResource(R.drawable.ipad_both_on);
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 4);
								unitData.put("Current_Function", "Both");
								currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
								currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
								globs.setDeviceData(unitData);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
			else
			{
				allButtonsOff(view);
				bothButton.setImageResource(R.drawable.ipad_both_on);
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 4);
				unitData.put("Current_Function", "Both");
				currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
				currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
				globs.setDeviceData(unitData);
			}
		}
		if(view.getTag().equals("On"))
		{
			if (globs.getDeviceData().get("Locks-Function-On").equals("Disabled"))
			{
				int lockMessageId;

				// The dialog text says "manual" for round thermostats, relay modules and the HW
				// model, and "on" otherwise.
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch"))
				{
					lockMessageId = R.string.locked_desc_man;
				}else{
					lockMessageId = R.string.locked_desc_on;
				}
				new AlertDialog.Builder(this)

						.setTitle(R.string.locked_function)
						.setMessage(lockMessageId)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								HashMap<String, String> unitData = globs.getDeviceData();
								allButtonsOff(view);
								// The Man label covers the 4-channel sensor system but not the
								// 2-channel one, which shows "On".
								if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
								{
									onButton.setImageResource(R.drawable.man_on);
									currentFunction.setText(" Man");
									currentFunction.setContentDescription("Current Function Man");
								}
								else
								{
									onButton.setImageResource(R.drawable.ipad_on_on);
									currentFunction.setText(" On");
									currentFunction.setContentDescription("Current Function On");
								}		
								// Advance is greyed out in On mode, as in Off and Boost.
								advButton.setImageResource(R.drawable.ipad_adv_disabled);
								globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 5);
								unitData.put("Current_Function", "On");
								globs.setDeviceData(unitData);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
			else
			{
				
				allButtonsOff(view);
				if (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
				{
					onButton.setImageResource(R.drawable.man_on);
					currentFunction.setText(" Man");
					currentFunction.setContentDescription("Current Function Man");
				}
				else
				{
					onButton.setImageResource(R.drawable.ipad_on_on);
					currentFunction.setText(" On");
					currentFunction.setContentDescription("Current Function On");
				}	
				advButton.setImageResource(R.drawable.ipad_adv_disabled);
				globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 5);
				unitData.put("Current_Function", "On");
				globs.setDeviceData(unitData);
			}
		}
		// Boost has no lock check and no confirmation.
		if(view.getTag().equals("Boost"))
		{
			allButtonsOff(view);
			boostButton.setImageResource(R.drawable.ipad_boost_on);
			advButton.setImageResource(R.drawable.ipad_adv_disabled);
			globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendFunction, 6);
			unitData.put("Current_Function", "Boost");
			currentFunction.setText(" " + unitData.get("Current_Function").replace("Program ", "P"));
			currentFunction.setContentDescription("Current Function " + unitData.get("Current_Function").replace("Program ", "P"));
			globs.setDeviceData(unitData);
		}
		// The Adv button works only for Roomstat units, relay modules and the HW model.
		if(unitData.get("Unit_Type").equals("Roomstat") || unitData.get("Unit_Model").equals("WifiRelayModule") || unitData.get("Unit_Model").equals("WifiRelayModule3ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-2ch") || unitData.get("Unit_Model").equals("WifiRelayModule2-4ch") || unitData.get("Unit_Model").equals("WiredRoundThermostatHW"))
		{
			if (view.getTag().equals("Adv"))
			{
				// Advance toggles only while a program runs (Program 1, Program 2 or Both). A
				// value containing "Advance" sends 1 and stores Off; anything else sends 2 and
				// stores Advance.
				if(unitData.get("Current_Function").equals("Program 1") || unitData.get("Current_Function").equals("Program 2") || unitData.get("Current_Function").equals("Both"))
				{
					if(unitData.get("Program_Advance").contains("Advance"))
					{
						unitData.put("Program_Advance", "Off");
						globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendAdvance, 1);
						advButton.setImageResource(R.drawable.ipad_adv_off);
					}
					else
					{
						unitData.put("Program_Advance", "Advance");
						globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), sendFunctions.sendAdvance, 2);
						advButton.setImageResource(R.drawable.ipad_adv_on);
					}				
					globs.setDeviceData(unitData);
					if ((Float.parseFloat(unitData.get("Versions-Device"))-4.019f>=0) && (unitData.get("Unit_Model").equals("WiredRoundThermostatCH") || unitData.get("Unit_Model").equals("WiredRoundThermostat") || unitData.get("Unit_Model").equals("WirelessRoundThermostat") || unitData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
					{
						activeProfileTextView.setVisibility(View.VISIBLE);		
						activeProfileSpinnerView.setVisibility(View.VISIBLE);		
					}	
				}
			}
		}
		//touching any button will change slider, do the check now
		if(unitData.get("Unit_Type").equals("Roomstat"))
		{
			// The slider position is twice the set temperature minus an offset: 0 from firmware
			// 3.049 onward, 20 below it. For example, 21.5 gives 43 on new firmware and 23 on old.
			// The int cast truncates, so 21.3 gives 42.
			int subtract = 0;
			if (Float.parseFloat(unitData.get("Versions-Device"))>=3.04900f)
			{
				subtract = 0;
			}
			else
			{
				subtract = 20;
			}
			if (Float.parseFloat(unitData.get("Versions-Device"))>=3.04900f)
			{
				// On newer firmware the temperature comes from the key for the active mode:
				// profile temperature for programs, the on-temperature for On and the boost set
				// temperature for Boost. Off leaves the slider unchanged.
				if(unitData.get("Current_Function").equals("Program 1") || unitData.get("Current_Function").equals("Program 2") || unitData.get("Current_Function").equals("Both"))
				{
					slider.setProgress((int)((Float.parseFloat(unitData.get("Set_Temperatures-Profile_Temperature"))*2)-subtract));
				}

				if(unitData.get("Current_Function").equals("On"))
				{
					slider.setProgress((int)((Float.parseFloat(unitData.get("Set_Temperatures-On_Temperature"))*2)-subtract));
				}
				if(unitData.get("Current_Function").equals("Boost"))
				{
					slider.setProgress((int)((Float.parseFloat(unitData.get("Boost-Boost_Set_Temperature"))*2)-subtract));
				}
			}
			else
			{
				// Older firmware keeps a single Set_Temperature for every mode.
				slider.setProgress((int)((Float.parseFloat(unitData.get("Set_Temperature"))*2)-subtract));
			}
			
			final AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
			// With accessibility and touch exploration both enabled, the slider is removed from
			// the layout, leaving the target temperature spinner for input.
			if (manager.isEnabled() && manager.isTouchExplorationEnabled())
			{
				slider.setVisibility(View.GONE);		
			}
		}
		// The summary is fetched again 5000 ms after any button press, giving the device time to
		// apply the change. A new Timer thread is created on each press and ended after its run.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				new SummaryTask().execute();
				timer.cancel();
			}
		};
		timer.schedule(task,5000);
		
		// Asks each home-screen widget of MyWidgetProvider to redraw. One broadcast goes out per
		// widget, each carrying the full id array and that widget's id; with three widgets the
		// provider receives three broadcasts.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName widgetComponent = new ComponentName(getApplication(), MyWidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        for (int widgetId : widgetIds)
        {
        	Intent updateIntent = new Intent(getBaseContext(), MyWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            getBaseContext().sendBroadcast(updateIntent);
        }
	}
	
	/**
	 * Downloads the selected device's geofence XML, flattens it into a map of dash-joined paths,
	 * then in onPostExecute builds Geofence objects and passes them to GeofenceStore.
	 */
	class GeoTask extends AsyncTask<String, Void, String> {
		/**
		 * Starts as "No Connection" and becomes "" at the first text received, unless a code
		 * element sets an error message; onPostExecute does not read it.
		 */
		String response = "No Connection";
		String currentKey;
		/**
		 * level is the current element depth and allLevels the element name at each depth. A path
		 * deeper than ten elements overflows the array; the exception is caught in doInBackground
		 * and parsing stops there.
		 */
		int level = 0;
		int segment_count = 0;
		String[] allLevels = new String[10];
		/**
		 * Collects every text value under its path key; onPostExecute stores it in Globals and
		 * reads the geofence entries from it.
		 */
		HashMap<String,String> unitGeo = new HashMap<String, String>(5,5);
		
		boolean dataReceived = true;
		@Override
		protected String doInBackground(String... urls)
		{

			try
			{
				/* Get a SAXParser from the SAXParserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				DefaultHandler handler = new DefaultHandler(){
					@Override 
					public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException 
					{
						allLevels[level] = qName;
						level++;
						// Segment and geofence elements share one counter, so successive geofences
						// are numbered 1, 2, 3... in document order.
						if (qName.equals("Segment"))
						{
							segment_count++;
						}
						if (qName.equals("geofence"))
						{
							segment_count++;
						}
					}
					@Override
					public void endElement (String uri, String localName, String qName) throws SAXException 
					{
						level--;
						// Closing any day or period element resets the counter, so numbering
						// restarts for the next block.
						if (qName.equals("Weekdays") || (qName.equals("Weekend")) || qName.equals("Sunday") || qName.equals("Monday") || qName.equals("Tuesday") || qName.equals("Wednesday") || qName.equals("Thursday") || qName.equals("Friday") || qName.equals("Saturday"))
						{
							segment_count=0;
						}
					}
					@Override 
					public void characters (char ch[], int start, int length) throws SAXException 
					{
						// Builds the key from the element names at depth 2 and deeper, joined by
						// "-", with the counter appended to geofence elements. For example, text
						// under root/list/geofence/name in the second geofence becomes
						// "geofence2-name".
						String data = new String(ch, start, length);

						dataReceived = true;
						currentKey ="";

						if (response.equals("No Connection"))
							response = "";

						for (int i=2;i<level;i++)
						{
							if (i>2)
							{
								currentKey =currentKey + "-";
							}	
							currentKey = currentKey + allLevels[i];
							if (allLevels[i].equals("geofence"))
								currentKey = currentKey + segment_count;
						}
						// put replaces any earlier value under the same key, so the last text seen
						// for a path wins.
						unitGeo.put(currentKey,data);
						//codes from the API
						if (currentKey.equalsIgnoreCase("code"))
						{
							if (data.equals("6"))       {
									response ="Invalid Key";
							}
							if (data.equals("26"))      {response ="Invalid Key";}
							if (data.equals("27"))		{response ="No units Found";}
						}
					}
				};
				// Sends a GET with the server address, selected device id and session key as query
				// parameters, and parses the reply stream as it arrives.
				URL url = new URL(globs.getServer() + "/api.php?action=get_geo_information&device_id=" + globs.getSelectedDevice() + "&apikey=android&key=" + globs.getKey());
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				sp.parse(connection.getInputStream(), handler);
			}  catch (UnknownHostException e)
			{
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			// Walks geofence1, geofence2, ... while a "-name" key exists and stops at the first
			// missing number.
			if (isCancelled()) return;
			globs.setGeoData(unitGeo);
			int count = 1;
			boolean more = true;
			mGeofences = new ArrayList<Geofence>();
			mGeofenceCoordinates = new ArrayList<LatLng>();
			mGeofenceRadius = new ArrayList<Integer>();
			while (more)
			{
				if (unitGeo.containsKey("geofence"+count+"-name"))
				{
					// A missing home location becomes "0", which the check below skips, so that
					// entry adds no fence and the walk moves on.
					if (unitGeo.get("geofence"+count+"-home_location") == null)
					{
						unitGeo.put("geofence"+count+"-home_location","0");
					}
					// The location is "lat,lng". Entries whose latitude is empty or "0" are
					// skipped; any other value needs a second part, or coordinates[1] throws.
					String[] coordinates = unitGeo.get("geofence"+count+"-home_location").split(",");
					if (!coordinates[0].equals("") && !coordinates[0].equals("0"))
					{
						mGeofenceCoordinates.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
						// The distance value is multiplied by 1600 to get the radius in metres;
						// for example, "2" gives 3200.
						int distanceMeters = Integer.parseInt(unitGeo.get("geofence"+count+"-distance"))*1600;
						mGeofenceRadius.add(distanceMeters);
						// Each fence uses the server id as request id, never expires, and reports
						// enter, exit and dwell, with dwell reported after 1000 ms inside the
						// fence.
						mGeofences.add(new Geofence.Builder()
								.setRequestId(unitGeo.get("geofence"+count+"-id"))
								.setCircularRegion(
										Double.parseDouble(coordinates[0]),
										Double.parseDouble(coordinates[1]),
										distanceMeters
										)
								.setExpirationDuration(Geofence.NEVER_EXPIRE)
								.setLoiteringDelay(1000)
								.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
										Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
								.build());
					}
					count++;
					if (!unitGeo.containsKey("geofence"+count+"-name"))
						more = false;
				}
				else
					more = false;
			}
			// Passes the fences, possibly none, together with the static application context.
			new GeofenceStore(context,mGeofences);

		}
	}
	
	/**
	 * Fetches the device summary after a button press. Text inside message elements is collected
	 * once a code element has carried "7", then the cleaned text is stored in the device data and
	 * shown.
	 */
	class SummaryTask extends AsyncTask<String, Void, String> {
		String response = "";
		int level = 0;
		int segment_count = 0;
		String[] allLevels = new String[10];
		String theSummary = "";
		boolean summaryFound = false;
		
		boolean dataReceived = false;
		@Override
		protected String doInBackground(String... urls)
		{

			try
			{
				/* Get a SAXParser from the SAXParserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				DefaultHandler handler = new DefaultHandler(){
					// Each flag is set when its element starts and never cleared, so once both are
					// true, every later text chunk, including whitespace between elements, is
					// appended.
					boolean code = false;
					boolean message = false;

					@Override 
					public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException 
					{
						if (qName.equalsIgnoreCase("code"))
	                    {
	                        code = true;
	                    }
						
						if (qName.equalsIgnoreCase("message"))
	                    {
	                        message = true;
	                    }
					}
					@Override
					public void endElement (String uri, String localName, String qName) throws SAXException 
					{
					}
					@Override 
					public void characters (char ch[], int start, int length) throws SAXException 
					{
						String data = new String(ch, start, length);

						dataReceived = true;
						// A code value of "7" marks the reply as holding a summary; text arriving
						// before it is ignored.
						if (code && (data.equals("7")))
						{
							summaryFound=true;
						}
						if (message)
						{
							if (summaryFound)
							{
								theSummary += data;
							}
						}
							
					}
				};
				// Same request pattern as GeoTask, but with the get_summary action for the
				// selected device.
				URL url = new URL(globs.getServer() + "/api.php?action=get_summary&device_id=" + globs.getSelectedDevice() + "&apikey=android&key=" + globs.getKey());
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				sp.parse(connection.getInputStream(), handler);
			}  catch (Exception e)
			{
				e.printStackTrace();
			}
			// response stays "", so the result passed to onPostExecute carries nothing; the
			// collected text lives in theSummary.
			return response;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			// A fetch that received nothing keeps the stored summary.
			if (isCancelled() || !dataReceived) return;
			// Html.fromHtml turns markup and entities in the summary into plain text before it is
			// stored.
			theSummary = Html.fromHtml(theSummary).toString();		
			// Writes into the activity's unitData field, which must hold the current device's map,
			// and then hands that map to Globals.
			unitData.put("UnitSummary", theSummary);
			globs.setDeviceData(unitData);
			
			TextView summary = (TextView) findViewById(R.id.summary);
			// The catch absorbs the failure when the current layout has no summary view and
			// findViewById returns null.
			try
			{
				summary.setText(unitData.get("UnitSummary"));
			} catch (Exception e)
			{
				
			}
		}
	}
}
