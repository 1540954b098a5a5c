/*
 * Drives a home-screen widget that shows the selected unit's name, lights the button for its
 * current function and sends a new function when a button is pressed. Each button broadcast
 * carries a "key" extra and arrives in onReceive. onReceive paints a fresh RemoteViews from the
 * device map held in Globals, sends the pressed function, and stores that view in painted before
 * the base class dispatches to onUpdate. onUpdate copies painted for each widget, wires the seven
 * buttons, stamps the time and starts getData. getData fetches the unit's XML, refills the shared
 * map and repaints the same views once it finishes. unitData and canUpdate are shared between the
 * press path and the running fetch.
 */
package com.calladex.inspire;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MyWidgetProvider extends AppWidgetProvider
{

	Globals globs;
	/**
	 * Replaced by whatever Globals.getDeviceData returns at the start of onReceive and onUpdate;
	 * getData writes parsed values into it and hands it back through setDeviceData.
	 */
	HashMap<String, String> unitData = new HashMap<String, String>(100, 100);
	/**
	 * Bound to the thread that creates the provider; onPostExecute posts delayed retries on it.
	 */
	private Handler handler = new Handler();
	private boolean canUpdate = true;
	/**
	 * The views that onReceive painted (name, lit function). onUpdate starts each widget's views
	 * from a copy of them, since every update replaces the whole widget.
	 */
	private RemoteViews painted;

	public void onReceive(Context context, Intent intent)
	{
		// -1 when the intent carries no widget id; the button intents built in onUpdate always put
		// one.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Bundle extras = intent.getExtras();
		try
		{
			// Assigned before anything here can throw, so even when a missing map key aborts the
			// painting below, painted holds the partial views that onUpdate then copies.
			RemoteViews views = painted = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			globs = (Globals)context.getApplicationContext();
			unitData = globs.getDeviceData();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			views.setViewVisibility(R.id.imageButtonBoost, View.GONE);
			String boost = "";
			// A missing key or a non-numeric version throws here; the empty catch then skips this
			// paint, but super.onReceive still runs. For a Roomstat reporting version "3.1" the
			// boost value comes from "Boost-Boost_Length", the key the parser builds for a
			// Boost_Length element inside Boost; other units use plain "Boost".
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.059 && unitData.get("Unit_Type").equals("Roomstat"))
			{
				boost = globs.getDeviceData().get("Boost-Boost_Length");
			}
			else
			{
				boost = globs.getDeviceData().get("Boost");
			}
			// Boost shows only on Landlord or Plus units whose boost value is not "Disabled";
			// otherwise it stays hidden.
			if (unitData.get("Landlord_Version").equals("Yes") || unitData.get("Plus_Version").equals("Yes"))
			{
				if (!boost.equals("Disabled"))
				{
					views.setViewVisibility(R.id.imageButtonBoost, View.VISIBLE);
				}
			}
			if (unitData.get("Unit_Type").equals("Wireless"))
			{
				views.setViewVisibility(R.id.imageButtonBoth, View.GONE);
				views.setViewVisibility(R.id.imageButtonP2, View.GONE);
			}
			else
			{
				views.setViewVisibility(R.id.imageButtonBoth, View.VISIBLE);
				views.setViewVisibility(R.id.imageButtonP2, View.VISIBLE);
			}
			if (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch"))
			{
				views.setViewVisibility(R.id.imageButtonOn, View.VISIBLE);
			}
			// From device version 3.049 a unit on a "Profile" program hides the Both button, even
			// for non-wireless units, which show it above.
			if (Float.parseFloat(unitData.get("Versions-Device")) >= 3.049 )
			{
				if(globs.getDeviceData().get("Program_Type").equals("Profile"))
				{
					views.setViewVisibility(R.id.imageButtonBoth, View.GONE);
				}
			}
			views.setTextViewText(R.id.deviceName, globs.getSelectedDeviceName());
			// getExtras is null on an intent without extras, which throws into the catch; a
			// broadcast with extras but no key leaves key null and only repaints.
			String key = extras.getString("key");
			// Every button is first set to its off image, so after the checks below at most the
			// one matching Current_Function is lit.
			views.setImageViewResource(R.id.imageButtonOff, R.drawable.ipad_off_off);
			views.setImageViewResource(R.id.imageButtonP1, R.drawable.ipad_p1_off);
			views.setImageViewResource(R.id.imageButtonP2, R.drawable.ipad_p2_off);
			views.setImageViewResource(R.id.imageButtonBoth, R.drawable.ipad_both_off);
			views.setImageViewResource(R.id.imageButtonOn, R.drawable.ipad_on_off);
			views.setImageViewResource(R.id.imageButtonBoost, R.drawable.ipad_boost_off);
			if (key != null && !key.equals("Refresh"))
			{
				// A function press clears canUpdate so a fetch already running does not repaint
				// over the choice just made; onPostExecute sets it back to true after skipping that
				// one repaint. Refresh keeps it, so the fetch shows the unit's state.
				canUpdate = false;
				// Each press sends its function number (Off 1, P1 2, P2 3, Both 4, On 5, Boost 6)
				// and writes the matching Current_Function text, so the lighting below shows the
				// choice at once instead of waiting for the next fetch.
				if (key.equals("Off"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 1);
					views.setImageViewResource(R.id.imageButtonOff, R.drawable.ipad_off_on);
					unitData.put("Current_Function", "Off");
				}
				if (key.equals("P1"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 2);
					unitData.put("Current_Function", "Program 1");
				}
				if (key.equals("P2"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 3);
					unitData.put("Current_Function", "Program 2");
				}
				if (key.equals("Both"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 4);
					unitData.put("Current_Function", "Both");
				}
				if (key.equals("On"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 5);
					unitData.put("Current_Function", "On");
				}
				if (key.equals("Boost"))
				{
					globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendFunction, 6);
					unitData.put("Current_Function", "Boost");
				}
			}
			// A map without Current_Function throws here and the catch drops this paint.
			if (unitData.get("Current_Function").equals("Off"))
			{
				views.setImageViewResource(R.id.imageButtonOff, R.drawable.ipad_off_on);
			}
			if (unitData.get("Current_Function").equals("Program 1"))
			{
				views.setImageViewResource(R.id.imageButtonP1, R.drawable.ipad_p1_on);
			}
			if (unitData.get("Current_Function").equals("Program 2"))
			{
				views.setImageViewResource(R.id.imageButtonP2, R.drawable.ipad_p2_on);
			}
			if (unitData.get("Current_Function").equals("Both"))
			{
				views.setImageViewResource(R.id.imageButtonBoth, R.drawable.ipad_both_on);
			}
			if (unitData.get("Current_Function").equals("On"))
			{
				views.setImageViewResource(R.id.imageButtonOn, R.drawable.ipad_on_on);
			}
			if (unitData.get("Current_Function").equals("Boost"))
			{
				views.setImageViewResource(R.id.imageButtonBoost, R.drawable.ipad_boost_on);
			}
			// Only the widget that sent the intent is updated here; onUpdate then repaints every
			// widget.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		catch (Exception e)
		{
		}
		// Must run after painted is set: for update-action intents that carry widget ids the base
		// class calls onUpdate, which clones painted.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] requestedIds)
	{
		globs = (Globals)context.getApplicationContext();
		unitData = globs.getDeviceData();
		// requestedIds is not used; every widget of this provider is rebuilt, so one press
		// repaints all of them.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
		for (int widgetId : appWidgetIds)
		{
			// Each widget gets its own copy because the click intents and the fetch below change
			// this object per widget.
			RemoteViews views = painted.clone();

			// Every button intent targets this provider with the update action and the full id
			// list, so a press goes through onReceive and then back into onUpdate.
			Intent intent = new Intent(context, MyWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.putExtra("key", "Off");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Request codes 0 to 6 keep the seven PendingIntents apart: the intents differ only in
			// extras, which do not make PendingIntents distinct, so with one code
			// FLAG_UPDATE_CURRENT would overwrite each key with the next.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonOff, pendingIntent);

			Intent intent2 = new Intent(context, MyWidgetProvider.class);
			intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent2.putExtra("key", "P1");
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonP1, pendingIntent2);

			Intent intent3 = new Intent(context, MyWidgetProvider.class);
			intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent3.putExtra("key", "P2");
			intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 2, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonP2, pendingIntent3);

			Intent intent4 = new Intent(context, MyWidgetProvider.class);
			intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent4.putExtra("key", "Both");
			intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 3, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonBoth, pendingIntent4);

			Intent intent5 = new Intent(context, MyWidgetProvider.class);
			intent5.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent5.putExtra("key", "On");
			intent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent5 = PendingIntent.getBroadcast(context, 4, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonOn, pendingIntent5);

			Intent intent6 = new Intent(context, MyWidgetProvider.class);
			intent6.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent6.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent6.putExtra("key", "Boost");
			intent6.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent6 = PendingIntent.getBroadcast(context, 5, intent6, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonBoost, pendingIntent6);

			Intent intent7 = new Intent(context, MyWidgetProvider.class);
			intent7.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent7.putExtra("key", "Refresh");
			intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			PendingIntent pendingIntent7 = PendingIntent.getBroadcast(context, 6, intent7, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButtonRefresh, pendingIntent7);
			// Started before the time stamp and update below; the task keeps this same views
			// object, so its later repaint still carries the click intents and time text.
			new getData(views, appWidgetManager, widgetId).execute();

			// Pattern gives weekday, day, short month, year and 24-hour time in the default
			// locale.
			String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm").format(Calendar.getInstance().getTime());

			views.setTextViewText(R.id.updateTime, "As of " + date);
			appWidgetManager.updateAppWidget(widgetId, views);
			appWidgetManager.updateAppWidget(widgetId, views);

		}
	}

	/**
	 * Fetches the selected unit's information as XML, flattens each element's text into unitData
	 * under a dash-joined path key, registers device names in Globals and, on success, relights
	 * the function buttons of one widget. A run that reads no text counts as "No Connection" and
	 * is retried.
	 */
	class getData extends AsyncTask<String,Void,String>
	{
		/**
		 * Stays "No Connection" until the parser delivers any text, then becomes empty, or an
		 * error text for codes 6, 26 and 27; onPostExecute retries only on the initial value.
		 */
		String response = "No Connection";
		/**
		 * Depth of the element being parsed; allLevels[i] holds the element name open at depth i,
		 * so nesting more than ten deep throws out of the parse into the catch.
		 */
		int level = 0;
		/**
		 * Counts Segment and geofence elements since the last day element ended, giving each its
		 * number in the key.
		 */
		int segment_count = 0;
		String[] allLevels = new String[10];
		String currentKey = "";
		String lastDeviceID = "";
		/**
		 * Carried into each retry task so the limit in onPostExecute counts across tasks.
		 */
		int retryCount = 0;
		boolean dataReceived = true;
		int widgetId;
		AppWidgetManager appWidgetManager;
		RemoteViews views;

		public getData(RemoteViews views, AppWidgetManager appWidgetManager, int widgetId)
		{
			this.views = views;
			this.appWidgetManager = appWidgetManager;
			this.widgetId = widgetId;
		}

		private Runnable retry = new Runnable()
		{
			public void run()
			{
				// An AsyncTask runs only once, so each retry is a new getData sharing this widget,
				// views and count.
				getData retry = new getData(views, appWidgetManager, widgetId);
				retry.retryCount = retryCount;
				retry.execute();
			}
		};

		protected String doInBackground(String...sUrl)
		{
			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				DefaultHandler xmlHandler = new DefaultHandler()
				{

					// Set by a device_id element and used by the next name element, so a device_id
					// must come before its name.
					private long theDeviceId = 0;
					// The element's text so far, as the parser may hand it over in several pieces.
					private String joinedText = "";

					// External entities are never loaded.
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}

					public void startElement(String namespaceURI, String localName, String qName, org.xml.sax.Attributes atts)
						throws org.xml.sax.SAXException
					{
						allLevels[level] = qName;
						level++;
						joinedText = "";
						if (qName.equals("Segment"))
						{
							segment_count++;
						}
						if (qName.equals("geofence"))
						{
							segment_count++;
						}

					}

					public void endElement(String namespaceURI, String localName, String qName)
						throws org.xml.sax.SAXException
					{
						// joinedText is cleared at both ends, so whitespace between child elements
						// is gathered afresh and stored under the parent's path key.
						level--;
						joinedText = "";
						if (qName.equals("Weekdays") || qName.equals("Weekend") ||
							qName.equals("Sunday") || qName.equals("Monday") ||
							qName.equals("Tuesday") || qName.equals("Wednesday") ||
							qName.equals("Thursday") || qName.equals("Friday") ||
							qName.equals("Saturday"))
						{
							// Ending a day element restarts numbering: two Segment elements under
							// Monday and one under Tuesday give keys ending Segment1, Segment2 and
							// then Segment1 again.
							segment_count = 0;
						}
					}

					public void characters(char ch[], int start, int length) throws org.xml.sax.SAXException
					{
						// Each call rewrites the entry with the text joined so far, so the map
						// ends with the element's full text even when the parser splits it.
						joinedText = joinedText + new String(ch, start, length);
						String theText = joinedText;
						dataReceived = true;
						currentKey = "";
						if (response.equals("No Connection"))
						{
							response = "";
						}
						// Key is the element path below the second level, joined with "-"
						for (int x=2; x < level; x++)
						{
							if (x > 2)
							{
								currentKey += "-";
							}
							currentKey += allLevels[x];
							if (allLevels[x].equals("Segment"))
							{
								currentKey += segment_count;
							}
							if (allLevels[x].equals("geofence"))
							{
								currentKey += segment_count;
							}

						}

						// Example: a root, one wrapper element, then Versions and Device puts
						// Versions and Device in allLevels[2] and allLevels[3], giving the key
						// "Versions-Device"; the first Segment under a day adds "Segment1".
						unitData.put(currentKey, theText);

						// Only a code element at the third level matches; 6 and 26 both set
						// "Invalid Key", 27 sets "No units Found", and any other code leaves the
						// response as is.
						if (currentKey.equalsIgnoreCase("code"))
						{
							if (theText.equals("6"))
							{
								response = "Invalid Key";
							}
							if (theText.equals("26"))
							{
								response = "Invalid Key";
							}
							if (theText.equals("27"))
							{
								response = "No units Found";
							}
						}
						if (currentKey.equalsIgnoreCase("device_id"))
						{
							// A non-numeric device_id throws and ends the parse in the catch.
							theDeviceId = Long.parseLong(theText);
						}
						if (currentKey.equalsIgnoreCase("name"))
						{
							globs.addDevice(theDeviceId, theText);
						}
					}
				};
				// With no device selected lastDeviceID stays empty, so the request omits an id,
				// and the parseLong of "" below throws into the catch after the data was parsed.
				if (globs.getSelectedDevice() > 0)
				{
					lastDeviceID = String.valueOf(globs.getSelectedDevice());
				}
				URL url = new URL(globs.getServer() + "/api.php?action=get_device_information&device_id=" + lastDeviceID + "&apikey=android&key=" + globs.getKey());
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// getInputStream throws when the server cannot be reached, leaving response at "No
				// Connection" so onPostExecute retries.
				InputStream inputStream = urlConnection.getInputStream();
				parser.parse(inputStream, xmlHandler);
				globs.setSelectedDevice(Long.parseLong(lastDeviceID));
			}
			catch (UnknownHostException uhe)
			{}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String result)
		{
			// Hands the map back to Globals on every outcome, a failed fetch included.
			globs.setDeviceData(unitData);
			if ( result.equals("No Connection"))
			{
				// retryCount goes 1, 2, 3, 4 on successive failures, each posting a new task one
				// second later; the fifth failure reaches 5 and stops, so at most five fetches
				// run.
				retryCount++;
				if (retryCount < 5)
				{
					handler.postDelayed(retry, 1000);
				}
			}
			else
			{
				// A result such as "Invalid Key" still repaints from whatever the map holds.
				if (canUpdate)
				{
					if (unitData.containsKey("Current_Function"))
					{
						views.setImageViewResource(R.id.imageButtonOff, R.drawable.ipad_off_off);
						views.setImageViewResource(R.id.imageButtonP1, R.drawable.ipad_p1_off);
						views.setImageViewResource(R.id.imageButtonP2, R.drawable.ipad_p2_off);
						views.setImageViewResource(R.id.imageButtonBoth, R.drawable.ipad_both_off);
						views.setImageViewResource(R.id.imageButtonOn, R.drawable.ipad_on_off);
						views.setImageViewResource(R.id.imageButtonBoost, R.drawable.ipad_boost_off);
						if (unitData.get("Current_Function").equals("Off"))
						{
							views.setImageViewResource(R.id.imageButtonOff, R.drawable.ipad_off_on);
						}
						if (unitData.get("Current_Function").equals("Program 1"))
						{
							views.setImageViewResource(R.id.imageButtonP1, R.drawable.ipad_p1_on);
						}
						if (unitData.get("Current_Function").equals("Program 2"))
						{
							views.setImageViewResource(R.id.imageButtonP2, R.drawable.ipad_p2_on);
						}
						if (unitData.get("Current_Function").equals("Both"))
						{
							views.setImageViewResource(R.id.imageButtonBoth, R.drawable.ipad_both_on);
						}
						if (unitData.get("Current_Function").equals("On"))
						{
							views.setImageViewResource(R.id.imageButtonOn, R.drawable.ipad_on_on);
						}
						if (unitData.get("Current_Function").equals("Boost"))
						{
							views.setImageViewResource(R.id.imageButtonBoost, R.drawable.ipad_boost_on);
						}
						appWidgetManager.updateAppWidget(widgetId, views);
					}
				}
			}
			// Set back on every finished task, failed ones included, so only the fetch in progress
			// at a press skips its repaint.
			canUpdate = true;
		}
	}
}
