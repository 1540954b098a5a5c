package com.calladex.inspire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each received GCM message (com.google.android.c2dm.intent.RECEIVE) to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // All handling is in GcmIntentService; this receiver only queues each intent as it was
        // received.
        GcmIntentService.enqueueWork(context, intent);
    }
}
