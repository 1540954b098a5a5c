/*
 * Handles geofence transition intents delivered by the Play services location API on the
 * IntentService worker thread. On a dwell or exit transition, it collects the request ids of the
 * triggering geofences and sends one enter or exit message per id through Globals. Each message
 * carries the key, the selected device, this device's ANDROID_ID and the geofence id. Events
 * within 30 seconds of the geofence creation time send nothing.
 */
package com.calladex.inspire;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceIntentService extends IntentService {
    Globals globs;
    public GeofenceIntentService() {
        super("GeofenceIntentService");

    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent reaches onHandleIntent.
        globs = (Globals) getApplication();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        String androidId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);


        // Error events are dropped; only dwell and exit transitions are handled, so any other
        // transition sends nothing.
        if (!geofencingEvent.hasError())
        {
            int transitionType = geofencingEvent.getGeofenceTransition();
            switch (transitionType) {
                // Dwelling inside a fence counts as entering it
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    for (String geoId : getTriggeringGeofences(intent)) {

                        // For example, with creation at time T, an event at T+20000 ms is skipped
                        // and one at T+31000 ms is sent.
                        if (System.currentTimeMillis() - 30000 > globs.getGeoCreationTime()) {
                            globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendEnterGeo, androidId, geoId);
                        }

                    }
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    for (String geoId : getTriggeringGeofences(intent)) {

                        if (System.currentTimeMillis() - 30000 > globs.getGeoCreationTime()) {
                            globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendExitGeo, androidId, geoId);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Parses the intent a second time and returns the request ids in the order the event lists
     * them; the array is empty when no fence triggered.
     */
    private String[] getTriggeringGeofences(Intent intent)  {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        String[] geofenceIds = new String[triggeringGeofences.size()];

        for (int index = 0; index < triggeringGeofences.size(); index++) {
            geofenceIds[index] = triggeringGeofences.get(index).getRequestId();
        }

        return geofenceIds;
    }
}
