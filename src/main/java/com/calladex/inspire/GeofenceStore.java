package com.calladex.inspire;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Hands the unit's geofences to the location API; the constructor does all the work. The fences
 * registered before are removed, and the new ones are added when there are any. Transitions go to
 * GeofenceIntentService.
 */
public class GeofenceStore {

    public GeofenceStore(Context context, ArrayList<Geofence> geofences) {
        // Request code 0 and the same target make this match any earlier PendingIntent for the
        // service. removeGeofences can therefore clear fences from earlier runs, and
        // FLAG_UPDATE_CURRENT reuses that intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        // Removal runs even for an empty list, so an empty list just clears every fence.
        geofencingClient.removeGeofences(pendingIntent);
        // GeofencingRequest rejects an empty list.
        if (!geofences.isEmpty()) {
            // GeofenceIntentService counts a dwell as entering, so a phone already inside a fence
            // reports it.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofences(geofences)
                    .build();
            geofencingClient.addGeofences(request, pendingIntent);
        }
    }
}
