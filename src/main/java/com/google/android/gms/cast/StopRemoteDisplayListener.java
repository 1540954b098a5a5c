/*
 * Completion callback for a stop-remote-display task. It logs the outcome and, on failure, reports
 * an error Status to the service's callbacks when one is present. In both cases the service
 * session is then cleared.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class StopRemoteDisplayListener implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    StopRemoteDisplayListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.service.log("remote display stopped");
        } else {
            this.service.log("Unable to stop the remote display, result unsuccessful");
            if (this.service.callbacks.get() != null) {
                this.service.callbacks.get().onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs whether or not the stop succeeded, so the session is dropped even after a failed
        // stop.
        CastRemoteDisplayLocalService.setSession(this.service, null);
    }
}
