package com.calladex.inspire;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Turns incoming GCM messages into one status-bar notification that opens MainActivity.
 */
public class GcmIntentService extends JobIntentService {

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    
    public GcmIntentService() {
    }

    /**
     * Job ID shared by every enqueueWork call for this service, so all work goes to the same
     * queue.
     */
    static final int SERVICE_JOB_ID = 50;


    public static final String TAG = "GCM Demo";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {

    	// getExtras() may return null for an intent with no extras, and the isEmpty() call below
    	// would then throw.
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.
            		MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
            		MESSAGE_TYPE_DELETED.equals(messageType)) {
            	sendNotification("Deleted messages on server: " +
            			extras.toString());
            	// If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.
            		MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	try {
            		// The handler blocks its worker thread for 25 seconds before posting. Later
            		// queued work waits behind it.
            		Thread.sleep(25000);
            	} catch (InterruptedException e) {}

            	// Post notification of received message.
            	String body = "";

            	// Only "gcm.notification.body" is used. If it is absent, the notification is
            	// posted with empty text.
            	for (String key : extras.keySet()) {
            		if(key.equals("gcm.notification.body")){
            			body = extras.get(key).toString();
            		}
            		
            	}
            	
            	sendNotification(body);
            }
        }
     }

 private NotificationManager mNotificationManager;

 // Put the message into a notification and post it.
 private void sendNotification(String msg) {
     mNotificationManager = (NotificationManager)
     		this.getSystemService(Context.NOTIFICATION_SERVICE);

     PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
     		new Intent(this, MainActivity.class), 0);

     NotificationCompat.Builder mBuilder =
     		new NotificationCompat.Builder(this)
     .setColor(Color.WHITE)
     .setSmallIcon(R.drawable.noti_icon)
     .setContentTitle("Inspire Home Automation")
     .setStyle(new NotificationCompat.BigTextStyle()
     .bigText(msg))
     .setAutoCancel(true)
     .setContentText(msg);

     // Android O and later need a channel. The same id is created below, and creating it again is
     // harmless.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         mBuilder.setChannelId("my_channel_01");
     }

     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
     {
         String name = "Inspire Home Automation";
         int importance = NotificationManager.IMPORTANCE_DEFAULT;
         NotificationChannel channel = new NotificationChannel("my_channel_01", name, importance);

         if (mNotificationManager != null) {
             mNotificationManager.createNotificationChannel(channel);
         }
     }

     mBuilder.setContentIntent(contentIntent);
     // The fixed ID means each new message replaces the previous notification rather than
     // stacking.
     mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
 }

   
}
