package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), which no
 * registry here serves. It holds only what the app calls: MainActivity registers for push
 * messages with register(), GcmIntentService sorts a received message by getMessageType().
 * No push service is reached: register() makes the registration id itself.
 */
public class GoogleCloudMessaging {

    /** Message types carried in the "message_type" extra of a received message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Returns a new registration id made of the sender ids and a random UUID.
     */
    public String register(String... senderIds) throws IOException {
        // Never throws, unlike the library's, which throws IOException when it cannot register.
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    /**
     * Reads the intent's "message_type" extra; a message without one is a plain message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
