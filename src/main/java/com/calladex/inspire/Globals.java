/*
 * Keeps the app-wide state that every screen shares: the known devices and their types, sensors
 * and zone names; the selected device; the current unit's settings map; Wi-Fi setup fields; and a
 * connection log. The selected device, user name, access point and key are also saved to private
 * files, and their getters read them back from those files. The sendMessage overloads turn a
 * sendFunctions constant and its values into a form body. They either post it at once through
 * postURL or put it in queue_messages, where queueURL's countdown thread hands it to forceSend
 * once about 1.5 s pass with no new queued send. postTask sends each body, reads the XML reply,
 * shows toasts for some result codes, and writes activation flags back into unitData.
 */
package com.calladex.inspire;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calladex.inspire.model.NavDrawerItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only forceSend is synchronized. The queue fields are also read and written by the countdown
 * thread that queueURL starts, and unitData is written by postTask's background parser.
 */
public class Globals extends Application {

	/**
	 * Names the settings a thermostat unit reports, written with the same spelling as keys such as
	 * "Landlord_Version" and "Plus_Version" that postTask puts into unitData.
	 */
	public enum thermostatSettingsEnum {
		Unit_Type,
		Current_Function,
		Set_Temperature,
		Current_Temperature,
		Program_Type,
		Scheduled_Start_Time,
		Scheduled_Start_Temperature,
		Battery,
		Auto_Time,
		Boost,
		Timezone,
		Landlord_Version,
		Power_Saving,
		Plus_Version,
		Program_Advance,
		Signal_Strength,
		Signal_Strength_Date,
		Battery_Voltage,
		Battery_Voltage_Date,
		Connections_Lost_Gateway,
		Connections_Lost_Thermostat,
		Last_Message_Gateway,
		Last_Message_Thermostat,
		Gateway_Version,
		Thermostat_Version,
		Log_Data,
		Unit_Summary,
		Switch_Status,
		Lock_Function_Off,
		Lock_Function_P1,
		Lock_Function_P2,
		Lock_Function_Both,
		Lock_Function_On,
		Lock_Menu,
		Lock_Set_Point,
		Restrict_Set_Point_Low,
		Restrict_Set_Point_High,
		Lock_Block_Registration,
		Offset,
		Hysteresis,
		Frost_Temperature,
		Set_Back_Temperature,
		Profile_Threshold,
		On_Temperature,
		Profile_Temperature,
		Boost_Temperature,
		Boost_Length,
		Boost_Set_Temperature,
		Profile_Type_1,
		Profile_Type_2,
		geo_active,
		Connections_Status,
		Phone_Devices,
		geo_data,
		geo_phone,
		device_home_location,
		Program_Data,
		Profile_Data,
		/**
		 * Kept last, so its ordinal equals the number of settings listed before it.
		 */
		thermostatSettingsEnumCount,
	}

	public enum geoEnum {
		miles,
		enterFunction,
		enterTemp,
		exitFunction,
		exitTemp,
		geoTitle,
		startTime,
		stopTime,
		geoEnabled,
		the_id,
		home_location
	}

	/**
	 * Each constant picks a branch in one of the sendMessage overloads and is also the key in
	 * queue_messages. A second queued send with the same constant therefore replaces the first one
	 * while the countdown is still running.
	 */
	public enum sendFunctions {
		sendFunction,
		sendTemp,
		sendScheduledStart,
		cancelScheduledStart,
		sendProgram,
		sendProfile,
		sendBoostTemp,
		sendBoostLength,
		sendPowersaving,
		sendDisplayBrightness,
		sendDisplayStandby,
		sendHideLights,
		sendProgramAdvance,
		sendHysteresis,
		SendOffset,
		sendFrostTemp,
		SendSetBack,
		sendPGMType,
		sendGeoFences,
		sendAutoTime,
		sendTimeZone,
		sendUnitName,
		sendZoneName,
		sendSensorName,
		sendMotionType,
		sendMotionSettings,
		sendFollow,
		sendAutoRegister,
		sendRegCode,
		sendNewPassword,
		sendBlockRegistration,
		sendLockThermostaticControl,
		sendOptStart,
		sendOptTemp,
		sendBoilerType,
		sendSetPoints,
		sendLockOff,
		sendLockP1,
		sendLockP2,
		sendLockBoth,
		sendLockOn,
		sendLockMenu,
		sendLockSetPoint,
		sendAdvance,
		sendLockLowSetpoint,
		sendLockHighSetpoint,
		sendLockThreshold,
		sendLocksOverride,
		sendLocks,
		sendRST,
		sendUnitCode,
		sendActiveProfile,
		sendProfileType1,
		sendProfileType2,
		sendProfileType3,
		sendProfileType4,
		sendProfileManagerName,
		sendProfileManagerActive,
		sendPhoneRename,
		sendPhoneDelete,
		sendPhoneActive,
		setHomeLocation,
		setSameHomeLocation,
		setGeoActive,
		setIndividualGeoActive,
		deleteGeoFence,
		sendGeoData,
		copyGeoData,
		sendEnterGeo,
		sendExitGeo,
		sendThermostaticFunction,
		sendWifiPin
	}

	/**
	 * The system property inspire.server overrides the built-in base address. postURL and
	 * sendConnectionLog add "/api.php" to whichever value is chosen.
	 */
	private String server = System.getProperty("inspire.server", "https://www.homeheating.example/client/api1_3");

	private String appHelp = "apphelp";

	private String reg_id = "";
	private long selectedDevice = 0;
	private long addDeviceTimestamp = 0;
	private String selectedDeviceName = "";
	private String userName = "";
	private String selectedPage = "";
	private String selectedProfilePage = "";
	private String selectedGeo = "";
	private boolean messages_shown = false;
	private String router_password;
	private String inspire_network = "";
	private String current_network = "";
	private String current_networkQR = "";
	private String check_ssid = "";
	/**
	 * Six flags, indexed 0 to 5, set by setFrequencyFound and cleared together by
	 * resetFrequencyFound.
	 */
	private boolean[] FrequencyFound = new boolean[6];
	private String inspire_mac = "";
	private int connectWiFiNoLogin;
	/**
	 * One counter shared by every postTask. It is only ever increased, so the limit in
	 * onPostExecute counts failures across all requests, not per request.
	 */
	private int retryCount = 0;
	/**
	 * True while a countdown thread from queueURL is running. This stops a second thread from
	 * starting while the first is still waiting.
	 */
	private boolean queue_active;
	/**
	 * Remaining 500 ms ticks before the queue is flushed. Each queued send sets it back to 3.
	 */
	private int queue_time;
	private long geofenceCreationTime = 0;
	/**
	 * Holds the pending form body for each function; a later put for the same function overwrites
	 * the earlier body. The load factor of 5 lets buckets hold several entries each before the
	 * table resizes.
	 */
	private HashMap<sendFunctions, String> queue_messages = new HashMap<sendFunctions, String>(5, 5);
	/**
	 * A TreeMap, so the devices iterate in ascending serial-number order.
	 */
	private TreeMap<Long, String> allDevices = new TreeMap<Long, String>();
	private HashMap<Long, String> allDevicesType = new HashMap<Long, String>(5, 5);
	private HashMap<Long, String> allDevicesSensors = new HashMap<Long, String>(5, 5);
	private HashMap<Long, String> allDevicesZoneName = new HashMap<Long, String>(5, 5);
	/**
	 * Settings of the selected unit, keyed by strings such as "Unit_Model". setDeviceData replaces
	 * the whole map, and postTask's parser adds keys to it from a background thread.
	 */
	private HashMap<String, String> unitData = new HashMap<String, String>(5, 5);
	/**
	 * Working copy for profile editing. It stays separate from unitData until
	 * updateDeviceDataFromCopy copies it back.
	 */
	private HashMap<String, String> unitDataProfiles = new HashMap<String, String>(5, 5);
	private HashMap<String, String> phoneData = new HashMap<String, String>(5, 5);
	private HashMap<String, String> unitGeo = new HashMap<String, String>(5, 5);
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
	private List<Long> copyGeoList = new ArrayList<Long>();
	/**
	 * Created while the Application object is built, so it is bound to the main thread's looper.
	 * postTask uses it to schedule retries there.
	 */
	private Handler handler = new Handler();
	private boolean reconnect = false;
	/**
	 * Grows with each addConnectionLog call until clearConnectionLog or sendConnectionLog empties
	 * it.
	 */
	private StringBuilder connectionLog = new StringBuilder();

	public TreeMap<Long, String> getAllDevices() {
		return allDevices;
	}

	public void clearConnectionLog() {
		connectionLog.setLength(0);
	}

	/**
	 * Each entry is the current time in milliseconds, a colon, the text and a "<br />" separator,
	 * so the log reads as HTML lines.
	 */
	public void addConnectionLog(String log) {
		connectionLog.append(System.currentTimeMillis()+":"+log);
		connectionLog.append("<br />");
	}
	
	public String getConnectionLog() {
		return connectionLog.toString();
	}
	
    /**
     * Returns "" for null or empty input. It upper-cases only the first character when it is lower
     * case, so "abc 1" becomes "Abc 1" and the rest of the string is never changed.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    /**
     * When the model already starts with the manufacturer, only the model is returned, which
     * avoids saying the maker twice. Manufacturer "abc" with model "abc 1" gives "Abc 1", and with
     * model "Z1" it gives "Abc Z1".
     */
    public String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      if (model.startsWith(manufacturer)) {
        return capitalize(model);
      } else {
        return capitalize(manufacturer) + " " + model;
      }
    }
    

    /**
     * Does nothing when the log is empty. Otherwise it posts the whole log together with this
     * phone's description as one send_message request.
     */
    public void sendConnectionLog() {
		if (getConnectionLog().length()>0) {
            	
            postTask oTask = new postTask();
            String sPostParams = "action=send_message&apikey=android&key="+getKey()+
            		"&message=send_connecting_log&value2="+getDeviceName()+
            		"&value="+getConnectionLog();
            // The "------" marker separates the endpoint from the form body; doInBackground splits
            // the string on it again.
            String sURL = getServer()+"/api.php------" + sPostParams;
            oTask.execute(sURL);

            // Safe to clear right away, because the log text was already copied into sPostParams
            // before the asynchronous task ran.
            clearConnectionLog();
            
		}        
	}

	public void setReconnect(boolean active) {
		reconnect = active;
	}

	public boolean getReconnect() {
		return reconnect;
	}

	public void setConnectWiFiNoLogin(int value)
	{
		connectWiFiNoLogin = value;
	}

	public int getConnectWiFiNoLogin()
	{
		return connectWiFiNoLogin;
	}

	public int countDevices() {
		return allDevices.size();
	}

	/**
	 * Empties the serial-to-name, type and sensor maps.
	 */
	public void clearAllDevices() {
		allDevices.clear();
		allDevicesType.clear();
		allDevicesSensors.clear();
	}

	public void setNavDrawerItems(ArrayList<NavDrawerItem> items) {
		this.navDrawerItems = items;
	}

	public ArrayList<NavDrawerItem> getNavDrawerItems() {
		return this.navDrawerItems;
	}

	public void setMessageShown(boolean shown) {
		messages_shown = shown;
	}

	public boolean getMessageShown() {
		return messages_shown;
	}

	public String getSelectedGeo() {
		return selectedGeo;
	}

	public void setSelectedGeo(String geo) {
		selectedGeo = geo;
	}

	public void setGeoData(HashMap<String, String> data) {
		unitGeo = data;
	}

	public Long getGeoCreationTime() {
		return geofenceCreationTime;
	}

	public void setGeoCreationTime(Long time) {
		geofenceCreationTime = time;
	}

	public HashMap<String, String> getGeoData() {
		return unitGeo;
	}

	public void setPhoneData(HashMap<String, String> data) {
		phoneData = data;
	}

	public HashMap<String, String> getPhoneData() {
		return phoneData;
	}

	public void addGeoList(long id) {
		copyGeoList.add(id);
	}

	/**
	 * Long.valueOf makes the call resolve to List.remove(Object) and remove the matching value. A
	 * plain long would be taken as an int index.
	 */
	public void removeGeoList(long id) {
		if (copyGeoList.contains(id)) {
			copyGeoList.remove(Long.valueOf(id));
		}
	}

	public void clearGeoList() {
		copyGeoList.clear();
	}

	public List<Long> getGeoList() {
		return copyGeoList;
	}

	public void addDevice(long serialNo, String name) {

		allDevices.put(serialNo, name);

	}

	public void addDeviceType(long serialNo, String type) {

		allDevicesType.put(serialNo, type);

	}

	public void addZoneName(long serialNo, String name) {

		allDevicesZoneName.put(serialNo, name);

	}

	public void addSensorCount(long serialNo, String sensors) {

		allDevicesSensors.put(serialNo, sensors);

	}

	/**
	 * Returns "0" for a serial that was never given a sensor count.
	 */
	public String getDeviceSensors(long serialNo) {

		if (allDevicesSensors.containsKey(serialNo)) {
			return allDevicesSensors.get(serialNo);
		} else {
			return "0";
		}

	}

	/**
	 * Serials with no recorded type are reported as "Roomstat".
	 */
	public String getDeviceType(long serialNo) {

		if (allDevicesType.containsKey(serialNo)) {
			return allDevicesType.get(serialNo);
		} else {
			return "Roomstat";
		}

	}

	/**
	 * Returns an empty string when no zone name was stored for the serial.
	 */
	public String getZoneName(long serialNo) {

		if (allDevicesZoneName.containsKey(serialNo)) {
			return allDevicesZoneName.get(serialNo);
		} else {
			return "";
		}

	}

	public void setDeviceData(HashMap<String, String> data) {
		unitData = data;
	}

	public HashMap<String, String> getDeviceData() {
		return unitData;
	}

	public HashMap<String, String> getCopyDeviceData() {
		return unitDataProfiles;
	}

	/**
	 * Makes a fresh map with the same entries. Later edits to the copy's entries do not reach
	 * unitData until updateDeviceDataFromCopy.
	 */
	public void createCopyDeviceData() {
		unitDataProfiles = new HashMap<String, String>(unitData);
	}

	/**
	 * Replaces unitData with a new map built from the copy. Anyone holding the old map from
	 * getDeviceData keeps the previous values.
	 */
	public void updateDeviceDataFromCopy() {
		unitData = new HashMap<String, String>(unitDataProfiles);
	}

	public String getServer() {
		return server;
	}

	public String getAppHelp() {
		return appHelp;
	}

	public String getSelectedPage() {
		return selectedPage;
	}

	public void setSelectedPage(String page) {
		selectedPage = page;
	}

	public String getSelectedProfilePage() {
		return selectedProfilePage;
	}

	public void setSelectedProfilePage(String page) {
		selectedProfilePage = page;
	}

	public String getRouterPassword() {
		return router_password;
	}

	public void setRouterPassword(String password) {
		router_password = password;
	}

	public String getInspireNetwork() {
		return inspire_network;
	}

	public void setInspireNetwork(String network) {
		inspire_network = network;
	}

	public String getCurrentNetwork() {
		return current_network;
	}

	public String getCurrentQRNetwork() {
		return current_networkQR;
	}

	public void setCurrentQRNetwork(String network) {
		current_networkQR = network;
	}

	public void setCurrentNetwork(String network) {
		current_network = network;
	}

	public String getCheckSSID() {
		return check_ssid;
	}

	public void setCheckSSID(String network) {
		check_ssid = network;
	}

	/**
	 * Clears all six slots, 0 through 5.
	 */
	public void resetFrequencyFound() {
		for (int x = 0; x <= 5; ++x) {
			FrequencyFound[x] = false;
		}
	}

	/**
	 * x must be 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public boolean getFrequencyFound(int x) {
		return FrequencyFound[x];
	}

	public void setFrequencyFound(int x) {
		FrequencyFound[x] = true;
	}

	public String getInspireMac() {
		return inspire_mac;
	}

	public void setInspireMac(String mac) {
		inspire_mac = mac;
	}

	public Long getAddDeviceTimestamp() {
		return addDeviceTimestamp;
	}

	public void setAddDeviceTimestamp(Long time) {
		addDeviceTimestamp = time;
	}

	/**
	 * The saved file takes priority over the in-memory field. All lines are joined with no
	 * separator, and if the file is missing or cannot be read, the last value held in the field is
	 * returned instead.
	 */
	public String getUserName() {
		try {
			InputStream inputStream = openFileInput("selected_username.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();

				userName = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found: " + e.toString());
		} catch (IOException e) {
			System.out.println("Can not read file: " + e.toString());
		}

		return userName;
	}

	/**
	 * Updates the field first, so getUserName still returns the new name from memory even if
	 * writing the file fails.
	 */
	public void setUserName(String username) {
		userName = username;
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("selected_username.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(username);
			outputStreamWriter.close();
		} catch (IOException e) {
			System.out.println("File write failed: " + e.toString());
		}
		userName = username;
	}

	public String getSelectedDeviceName() {
		return selectedDeviceName;
	}

	/**
	 * Stores the new name under whatever serial selectedDevice holds right now. That serial was
	 * set by the most recent setSelectedDevice or getSelectedDevice call.
	 */
	public void setSelectedDeviceName(String name) {
		allDevices.put(selectedDevice, name);
		selectedDeviceName = name;
	}

	/**
	 * Refreshes selectedDevice from the saved file on every call. If the file is missing, it keeps
	 * the value already in memory, which starts at 0.
	 */
	public long getSelectedDevice() {
		try {
			InputStream inputStream = openFileInput("selected_device.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();

				selectedDevice = Long.parseLong(stringBuilder.toString());
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found: " + e.toString());
		} catch (IOException e) {
			System.out.println("Can not read file: " + e.toString());
		}

		return selectedDevice;
	}

	/**
	 * The name is looked up in allDevices, so it is null for a serial that addDevice never stored.
	 * The serial is then written to a file so the selection survives a restart.
	 */
	public void setSelectedDevice(Long serialNo) {
		selectedDevice = serialNo;
		selectedDeviceName = allDevices.get(selectedDevice);
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("selected_device.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(String.valueOf(serialNo));
			outputStreamWriter.close();
		} catch (IOException e) {
			System.out.println("File write failed: " + e.toString());
		}
	}

	/**
	 * Falls back to 0 when no access_point.txt exists.
	 */
	public int getAccessPoint() {
		int accessPoint = 0;

		try {
			InputStream inputStream = openFileInput("access_point.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();

				accessPoint = Integer.parseInt(stringBuilder.toString());
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found: " + e.toString());
		} catch (IOException e) {
			System.out.println("Can not read file: " + e.toString());
		}

		return accessPoint;
	}

	public void setAccessPoint(int accessPoint) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("access_point.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(String.valueOf(accessPoint));
			outputStreamWriter.close();
		} catch (IOException e) {
			System.out.println("File write failed: " + e.toString());
		}
	}

	public String getRegId() {
		return reg_id;
	}

	public void setRegId(String id) {
		reg_id = id;
	}

	/**
	 * Reads only the first line of the smart_key file under the app's files directory. A missing
	 * file, or one with no lines, leaves the result as "".
	 */
	public String getKey() {
		String key = "";
		String filesPath = getFilesDir().getAbsolutePath();

		File keyFile = new File(filesPath + "/smart_key");
		if (keyFile.exists()) {

			File filesDir = new File(getFilesDir().getAbsolutePath());

			try {
				BufferedReader in = new BufferedReader(new FileReader(filesDir + "/smart_key"));

				key = in.readLine();

				in.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// readLine returns null on an empty file, and this turns that case into "".
		if (key == null) {
			key = "";
		}

		return key;
	}

	/**
	 * Deletes the old file and then writes the key bytes in the platform's default charset. Any
	 * failure is printed and otherwise ignored.
	 */
	public void setKey(String key) {

		File keyFile = new File(getFilesDir().getAbsolutePath() + "/smart_key");
		keyFile.delete();

		FileOutputStream fos;
		try {
			fos = openFileOutput("smart_key", Context.MODE_PRIVATE);
			fos.write(key.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only cancelScheduledStart builds a body here. Like every queued send, it waits in
	 * queue_messages until the countdown runs out.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function) {

		String sPostParams = "";

		switch (function) {
			case cancelScheduledStart:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=cancel_scheduled_start";
				break;


			default:
				break;
		}

		// The order matters: queue_time is reset and the body stored before queueURL runs, so a
		// countdown thread that is already running picks up this body when it reaches forceSend.
		queue_time = 3;
		queue_messages.put(function, sPostParams);
		queueURL(sPostParams, function);

	}

	/**
	 * Only sendGeoData is handled here. It is posted straight away rather than queued, and only
	 * the last function text is URL-encoded.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, String id, String time, String time2, String function1, String temp1,
			String function2, String temp2, String function3, String temp3) {

		String sPostParams = "";
		boolean queueit = true;

		switch (function) {
			case sendGeoData:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_geofence&value_id=" + id +
						"&value_time=" + time + "&value_time2=" + time2 + "&value=" + function1 + "&value_temp=" + temp1 + "&value2=" + function2 +
						"&value_temp2=" + temp2 + "&value3=" + encode(function3) + "&value4=" + temp3;
				break;


			default:
				break;
		}

		if (queueit) {

			queue_time = 3;
			queue_messages.put(function, sPostParams);
			queueURL(sPostParams, function);

		} else {
			postURL(sPostParams, function);
		}

	}

	/**
	 * Only setGeoActive builds a body. It is posted at once, which skips the debounce delay.
	 */
	public void sendInstantMessage(String apikey, String unit, sendFunctions function, int value) {

		String sPostParams = "";
		boolean queueit = true;

		switch (function) {
			case setGeoActive:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_geo_active&value=" + value;
				break;


			default:
				break;
		}

		if (queueit) {

			queue_time = 3;
			queue_messages.put(function, sPostParams);
			queueURL(sPostParams, function);

		} else {
			postURL(sPostParams, function);
		}

	}

	/**
	 * The main single-value overload. Most functions encode value directly or scale it first, and
	 * the switch decides whether the result is queued or posted at once.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, int value) {

		String sPostParams = "";
		boolean queueit = true;

		switch (function) {
			case sendFunction:
				// Needs unitData to hold "Unit_Model". On those two sensor-system models, a
				// function change is posted at once instead of being queued.
				if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
						unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")) {
					queueit = false;
				}
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_function&value=" + value;
				break;

			case sendThermostaticFunction:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_thermostatic_function&value=" + value;
				break;

			case sendWifiPin:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_pin_lock&value=" + value;
				break;

			case sendTemp:
				// Set-point values arrive as twice the figure sent, so 41 is sent as 20.5. The
				// boost, frost, set-back and lock temperatures below use the same halving.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_set_point&value_temp=" + (float) value / 2;
				break;

			case sendAdvance:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_advance&value=" + value;
				break;

			case sendProgramAdvance:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_advance_enabled&value=" + value;
				break;

			case sendBoostLength:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_boost_length&value=" + value;
				break;

			case sendOptStart:
				// Multiplied by ten before sending, so 3 is sent as 30.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_opt_start&value=" + value * 10;
				break;

			case sendFollow:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_follow&value=" + value;
				break;

			case sendMotionType:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_motion_type&value=" + value;
				break;

			case sendBoilerType:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_boiler_type&value=" + value;
				break;

			case sendOptTemp:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_opt_temp&value=" + value;
				break;

			case sendBoostTemp:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_boost_temp&value_temp=" + (float) value / 2;
				break;

			case sendFrostTemp:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_frost_temp&value_temp=" + (float) value / 2;
				break;

			case SendSetBack:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_set_back&value_temp=" + (float) value / 2;
				break;

			case sendLockLowSetpoint:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_min_set_point&value_temp=" + (float) value / 2;
				break;

			case sendLockHighSetpoint:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_max_set_point&value_temp=" + (float) value / 2;
				break;

			case sendLockThreshold:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_profile_threshold&value_temp=" + (float) value / 2;
				break;

			case sendHysteresis:
				// Divided by four here and for the offset below, so 3 is sent as 0.75.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_hysteresis&value_temp=" + (float) value / 4;
				break;

			case SendOffset:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_offset&value_temp=" + (float) value / 4;
				break;

			case sendPowersaving:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_powersaving&value=" + value;
				break;

			case sendDisplayBrightness:
				// Moves from a zero-based value to one-based, so 0 is sent as 1; display standby
				// uses the same shift.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_display_brightness&value=" + (value + 1);
				break;

			case sendDisplayStandby:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_display_standby&value=" + (value + 1);
				break;

			case sendHideLights:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_hide_unused_lights&value=" + value;
				break;

			case sendAutoTime:
				// Shifts down by one, so 1 is sent as 0.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_autotime&value=" + (value - 1);
				break;

			case sendPGMType:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_pgmtype&value=" + value;
				break;

			case sendBlockRegistration:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_block_registration&value=" + value;
				break;

			case sendLocksOverride:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_override&value=" + value;
				break;

			case sendLockThermostaticControl:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_thermostatic_control&value=" + value;
				break;

			case sendActiveProfile:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_active_profile&value=" + value;
				break;

			case sendProfileType1:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_type1&value=" + value;
				break;

			case sendProfileType2:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_type2&value=" + value;
				break;

			case sendProfileType3:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_type3&value=" + value;
				break;

			case sendProfileType4:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_type4&value=" + value;
				break;

			case setSameHomeLocation:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=same_home_location&value=" + value;
				break;

			// Deleting a geofence and copying geofences are posted straight away rather than
			// waiting in the queue.
			case deleteGeoFence:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=delete_geofence&value_id=" + value;
				break;

			case copyGeoData:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=copy_geofences&value_id=" + value;

				break;

			default:
				break;
		}

		if (queueit) {

			queue_time = 3;
			queue_messages.put(function, sPostParams);
			queueURL(sPostParams, function);

		} else {
			postURL(sPostParams, function);
		}

	}

	/**
	 * Float variant for the same temperature settings as the int overload. Here the value is sent
	 * exactly as given, with no halving or quartering.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, float value) {

		String sPostParams = "";

		switch (function) {
			case sendBoostTemp:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_boost_temp&value_temp=" + value;
				break;

			case sendFrostTemp:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_frost_temp&value_temp=" + value;
				break;

			case SendSetBack:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_set_back&value_temp=" + value;
				break;

			case sendLockLowSetpoint:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_min_set_point&value_temp=" + value;
				break;

			case sendLockHighSetpoint:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_max_set_point&value_temp=" + value;
				break;

			case sendLockThreshold:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_lock_profile_threshold&value_temp=" + value;
				break;

			case sendHysteresis:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_hysteresis&value_temp=" + value;
				break;

			case SendOffset:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_offset&value_temp=" + value;
				break;

			default:
				break;
		}

		queue_time = 3;
		queue_messages.put(function, sPostParams);
		queueURL(sPostParams, function);

	}

	/**
	 * Starts at most one countdown thread at a time. The sPostParams and function arguments are
	 * not used here, because the bodies are already in queue_messages.
	 */
	public void queueURL(final String sPostParams, final sendFunctions function) {

		if (!queue_active) {
			queue_active = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Waits 500 ms per tick. A send at 0 s sets the count to 3, and another at 1 s
					// sets it back to 3, so the flush happens about 1.5 s after the last queued
					// send.
					while (queue_time > 0) {
						try {
							Thread.sleep(500);
						} catch (Exception ignored) {
						}
						--queue_time;
					}
					// Cleared before forceSend, so a send queued while the flush is running starts
					// a new countdown.
					queue_active = false;
					forceSend();
				}
			}).start();

		}

	}

	/**
	 * Copies the pending map first, so the loop can remove entries from queue_messages without a
	 * ConcurrentModificationException. Each body is then posted once and removed.
	 */
	public synchronized void forceSend() {

		if (queue_messages.size() > 0) {

			HashMap<sendFunctions, String> queue_duplicate = new HashMap<sendFunctions, String>(5, 5);
			queue_duplicate.putAll(queue_messages);

			for (sendFunctions function : queue_duplicate.keySet()) {
				// Posts the body returned by remove. If a newer body replaced the entry after the
				// copy was taken, the newer one is sent.
				postURL(queue_messages.remove(function), function);
			}

		}

	}

	/**
	 * Handles functions that take one or two text values. Names and passwords are URL-encoded,
	 * while times, codes and locations are sent as given.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, String value, String value2) {

		String sPostParams = "";
		boolean queueit = true;

		switch (function) {
			case sendScheduledStart:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_scheduled_start&value_time=" +
						value.replaceAll("[^0-9]", "") + "&value_temp=" + value2;
				break;

			case sendUnitName:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_unitname&value=" + encode(value);
				break;

			case sendZoneName:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_zonename&value=" + encode(value);
				break;

			case sendSensorName:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_sensorname&value=" + encode(value) +
						"&value2=" + value2;
				break;

			case sendUnitCode:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_unit_code&value=" + value;
				break;

			case sendTimeZone:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_timezone&value=" + value;
				break;

			// A password change and both registration requests are posted at once, so the server's
			// reply and any result-code toast come without the queue delay.
			case sendNewPassword:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_password&value=" + encode(value) +
						"&value2=" + encode(value2);
				break;

			case sendAutoRegister:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=auto_register&value=" + value +
						"&value2=" + value2;
				break;

			case sendRegCode:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=manual_register&value=" + value +
						"&value2=" + value2;
				break;

			case setHomeLocation:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_home_location&value=" + value +
						"&value2=" + value2;
				break;

			// For geofence enter and exit, value holds the phone id and value2 holds the fence id.
			// Both are posted straight away.
			case sendEnterGeo:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&phone_id=" + value +
						"&message=send_enter_geofence&value_id=" + value2;
				break;

			case sendExitGeo:
				queueit = false;
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&phone_id=" + value +
						"&message=send_exit_geofence&value_id=" + value2;
				break;

			default:
				break;
		}

		if (queueit) {

			queue_time = 3;
			queue_messages.put(function, sPostParams);
			queueURL(sPostParams, function);

		} else {
			postURL(sPostParams, function);
		}

	}

	/**
	 * Seven-value settings, always sent through the queue.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, int value, int value2, int value3, int value4, int value5, int value6,
			int value7) {

		String sPostParams = "";

		System.out.println(value4);

		switch (function) {
			case sendLocks:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_locks&value=" + value +
						"&value2=" + value2 + "&value3=" + value3 + "&value4=" + value4 + "&value5=" + value5 + "&value6=" + value6 + "&value7=" + value7;
				break;

			case sendMotionSettings:
				// The fourth value is multiplied by four, so 5 is sent as 20; the other six values
				// are sent unchanged.
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_motion_settings&value=" +
						value + "&value2=" + value2 + "&value3=" + value3 + "&value4=" + value4 * 4 + "&value5=" + value5 + "&value6=" + value6 +
						"&value7=" + value7;
				break;

			default:
				break;
		}

		queue_time = 3;
		queue_messages.put(function, sPostParams);
		queueURL(sPostParams, function);

	}

	/**
	 * Only sendRST builds a body here, and it is always queued.
	 */
	public void sendMessage(String apikey, String unit, sendFunctions function, int value, int value2, int value3) {

		String sPostParams = "";

		switch (function) {
			case sendRST:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_rst&value=" +
						value + "&value2=" + value2 + "&value3=" + value3;
				break;

			default:
				break;
		}

		queue_time = 3;
		queue_messages.put(function, sPostParams);
		queueURL(sPostParams, function);

	}

	public void sendMessage(String apikey, String unit, sendFunctions function, int value, String value2, String value3, String value4) {

		String sPostParams = "";
		// Starts as false, so every listed case is posted at once; only the default case sets the
		// flag and queues.
		boolean queueit = false;

		switch (function) {
			case sendProgram:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_program_time&value_time=" +
						value2.replaceAll("[^0-9]", "") + "&value_time2=" + value3.replaceAll("[^0-9]", "") + "&value_temp=" + value4 + "&value=" +
						(value + 1);
				break;

			case sendProfile:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile&value=" +
						value + value2;
				break;

			case sendPhoneDelete:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=delete_phone&value_id=" +
						value;

				break;

			case sendPhoneRename:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=rename_phone&value_id=" +
						value + "&value=" + encode(value2);

				break;

			case sendPhoneActive:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=active_phone&value_id=" +
						value + "&value=" + value2;
				break;

			case setIndividualGeoActive:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_single_geo_active&value_id=" +
						value + "&value=" + value2;
				break;

			case sendProfileManagerActive:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_manager_active&value_id=" +
						value + "&value=" + value2;
				break;

			case sendProfileManagerName:
				sPostParams = "action=send_message&apikey=android&key=" + apikey + "&device_id=" + unit + "&message=set_profile_manager_name&value_id=" +
						value + "&value=" + encode(value2);
				break;

			default:
				queueit = true;
				break;
		}

		if (queueit) {

			queue_time = 3;
			queue_messages.put(function, sPostParams);
			queueURL(sPostParams, function);

		} else {
			postURL(sPostParams, function);
		}

	}

	/**
	 * Starts a new postTask for one request. function is not used when building the request
	 * string.
	 */
	public void postURL(String sPostParams, sendFunctions function) {
		postTask oTask = new postTask();
		String sURL = getServer() + "/api.php------" + sPostParams;
		oTask.execute(sURL);
	}

	/** Form-encodes a typed name or password, so that "&", "+" and "%" reach the server as typed. */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were ever not supported, the raw text is sent unchanged.
			return value;
		}
	}

	/**
	 * Posts each "url------body" string and parses the XML reply with SAX. Its callbacks show
	 * toasts, write flags into unitData and refresh the setup page, and onPostExecute resends the
	 * request when no reply text arrived.
	 */
	class postTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays at this sentinel unless the parser receives at least one text chunk. onPostExecute
		 * reads the sentinel as "no reply" and retries.
		 */
		String response = "No Connection";
		/**
		 * Remembers the last request this task sent, so sendingTask can send the same string
		 * again.
		 */
		String theURL = "";
		/**
		 * doInBackground(Params... params) Override this method to perform a
		 * computation on a background thread.
		 */
		@Override
		protected String doInBackground(String... params) {

			// params comes from the execute() call: each entry is "url------post parameters".
			for (String url : params) {

				try {

					// Flags set by startElement mark which element the next text belongs to;
					// characters then acts on that text.
					DefaultHandler xmlHandler = new DefaultHandler() {

						boolean key = false;
						boolean code = false;
						boolean message = false;

						@Override
						public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
							if (qName.equalsIgnoreCase("key")) {
								key = true;
							}
							if (qName.equalsIgnoreCase("code")) {
								code = true;
							}
							if (qName.equalsIgnoreCase("message")) {
								message = true;
							}
						}

						@Override
						public void endElement(String uri, String localName, String qName) throws SAXException {
						}

						@Override
						public void characters(char ch[], int start, int length) throws SAXException {
							// Any text chunk in the reply, even whitespace, changes the result
							// away from "No Connection", and that blocks the retry.
							response = "";

							String msg = new String(ch, start, length);

							if (code) {

								// Only this one text chunk is compared, so a code counts only when
								// its whole text arrives in a single characters call.
								if (msg.equals("25")) {

									// Old password is incorrect
									
									try {
										Thread thread = new Thread() {
											@Override
											public void run() {
												Looper.prepare(); // For Preparing Message
																	// Pool for the child Thread

												Toast.makeText(MainActivity.getAppContext(),
														getResources().getString(R.string.old_password_is_incorrect), Toast.LENGTH_LONG).show();

												Looper.loop(); // Loop in the message queue
											}
										};

										thread.start();

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								if (msg.equals("34")) {

									// Invalid unit code

									try {
										Thread thread = new Thread() {
											@Override
											public void run() {
												Looper.prepare(); // For Preparing Message
																	// Pool for the child Thread

												Toast.makeText(MainActivity.getAppContext(),
														getResources()
																.getString(R.string.invalid_unit_code), Toast.LENGTH_LONG).show();

												Looper.loop(); // Loop in the message queue
											}
										};

										thread.start();

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								if (msg.equals("35")) {

									// Code activated successfully

									try {
										Thread thread = new Thread() {
											@Override
											public void run() {
												Looper.prepare(); // For Preparing Message
																	// Pool for the child Thread

												Toast.makeText(MainActivity.getAppContext(),
														getResources().getString(R.string.code_activated), Toast.LENGTH_LONG).show();

												Looper.loop(); // Loop in the message queue
											}
										};

										thread.start();

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								// Reset after the first text chunk inside <code>, so later text is
								// not read as a code.
								code = false;
							}

							boolean updatePage = false;

							if (message) {
								// The activation messages set one or both version flags in
								// unitData. The Landlord Plus and Holiday Let messages set the
								// same two flags.
								if (msg.equals("Landlord Unit Activated")) {
									unitData.put("Landlord_Version", "Yes");
									updatePage = true;
								}
								if (msg.equals("Plus Unit Activated")) {
									unitData.put("Plus_Version", "Yes");
									updatePage = true;
								}
								if (msg.equals("Landlord Plus Unit Activated")) {
									unitData.put("Landlord_Version", "Yes");
									unitData.put("Plus_Version", "Yes");
									updatePage = true;
								}
								if (msg.equals("Holiday Let Unit Activated")) {
									unitData.put("Landlord_Version", "Yes");
									unitData.put("Plus_Version", "Yes");
									updatePage = true;
								}

								// The page refresh runs on its own looper thread, so switchPGMtype
								// does not run on the network thread.
								if (updatePage) {
									
									try {
										Thread thread = new Thread() {
											@Override
											public void run() {
												Looper.prepare(); // For Preparing Message
																	// Pool for the child Thread

												SetupFragment.getInstance().switchPGMtype();

												Looper.loop(); // Loop in the message queue
											}
										};

										thread.start();

									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
							}

						}

					};

					theURL = url;
					// values[0] is the endpoint and values[1] is the form body written as the POST
					// data.
					String[] values = url.split("------");

					URL endpoint = new URL(values[0]);
					URLConnection conn = endpoint.openConnection();

					// Turning on output makes the connection send a POST with the body written
					// below.
					conn.setDoOutput(true);
					conn.setRequestProperty("Accept-Charset", "UTF-8");

					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
					osw.write(values[1]);
					osw.close();

					SAXParserFactory factory = SAXParserFactory.newInstance();
					// Do not resolve external entities in server responses
					try {
						// Stops the parser from fetching external entities named in a reply.
						// Parsers that do not support these features throw, and the error is
						// ignored so parsing still goes ahead.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception ignored) {
					}
					SAXParser saxParser = factory.newSAXParser();
					// Reading the input stream sends the request and parses the whole reply. All
					// results come back through the handler callbacks.
					saxParser.parse(conn.getInputStream(), xmlHandler);

				} catch (UnknownHostException e) { } catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Returns the result for the last URL processed; callers here always pass exactly one
			// URL.
			return response;

		}

		/**
		 * onPostExecute(Result result) Runs on the UI thread after doInBackground(Params...). The specified result is the value
		 * returned by doInBackground(Params...). This method won't be invoked if the task was cancelled.
		 */

		@Override
		protected void onPostExecute(String result) {

			// A result of "success" leads to no action; any other value besides the sentinel is
			// ignored too.
			if (result.equals("No Connection")) { // No response from the server, so retry the request

				retryCount++;
				// The counter goes 1 to 99 with a retry each time. The 100th failure shows the
				// no-internet toast instead of retrying.
				if (retryCount < 100) {

					// Waits 100 ms on the main looper before sending again.
					handler.postDelayed(sendingTask, 100);

				} else {

					try {
						Thread thread = new Thread() {
							@Override
							public void run() {
								Looper.prepare(); // For Preparing Message
													// Pool for the child Thread

								Toast.makeText(MainActivity.getAppContext(),
										getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();

								Looper.loop(); // Loop in the message queue
							}
						};

						thread.start();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} else if (result.equals("success")) {

			}

		}

		/**
		 * Builds a new postTask, because an AsyncTask can be executed only once, and sends the
		 * same stored request again.
		 */
		private Runnable sendingTask = new Runnable() {
			@Override
			public void run() {
				
				postTask oTask = new postTask();
				oTask.execute(theURL);
				
			}
		};

	}

}
