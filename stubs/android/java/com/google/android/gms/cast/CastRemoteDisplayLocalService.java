package com.google.android.gms.cast;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

/**
 * Stand-in for com.google.android.gms.cast.CastRemoteDisplayLocalService: the served
 * play-services-cast lacks the members that StopRemoteDisplayListener calls. It holds only
 * those: log(String), the callbacks reference, Callbacks.onRemoteDisplaySessionError(Status)
 * and setSession(service, session).
 */
public class CastRemoteDisplayLocalService {

    private static final String TAG = "CastRemoteDisplayLocalService";

    /** Holds no callbacks until some are set. */
    WeakReference<Callbacks> callbacks = new WeakReference<Callbacks>(null);

    /** The current remote display session; null when there is none. */
    Object session;

    /**
     * One method only, unlike the library's interface, which declares several.
     */
    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    void log(String message) {
        Log.d(TAG, message);
    }

    static void setSession(CastRemoteDisplayLocalService service, Object session) {
        service.session = session;
    }
}
