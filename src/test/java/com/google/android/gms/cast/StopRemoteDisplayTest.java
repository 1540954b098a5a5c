package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 32: the remote display stop handler, run through the CastRemoteDisplayLocalService
 * stand-in. It sits in the handler's package, since the handler is package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class StopRemoteDisplayTest {

	/** Job 32: a stop that completes is logged and the session is cleared. */
	@Test
	public void stoppedLogsAndClearsSession() {
		CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
		service.session = new Object();
		// A task from forResult is already complete and successful, so onComplete takes the
		// success path at once.
		new StopRemoteDisplayListener(service).onComplete(Tasks.forResult((Void) null));
		assertEquals("remote display stopped", lastLog());
		assertNull(service.session);
	}

	/** A failed stop reports status 2202 to the registered callbacks, or to none when there are none; the session is cleared either way. */
	@Test
	public void failedStopReportsToCallbacks() {
		final List<Status> reported = new ArrayList<Status>();
		// This local keeps the callbacks strongly reachable, since the service holds them only
		// through a WeakReference.
		CastRemoteDisplayLocalService.Callbacks callbacks = reported::add;
		CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
		service.callbacks = new WeakReference<CastRemoteDisplayLocalService.Callbacks>(callbacks);
		service.session = new Object();
		new StopRemoteDisplayListener(service).onComplete(Tasks.<Void>forException(new Exception("stop failed")));
		assertEquals("Unable to stop the remote display, result unsuccessful", lastLog());
		assertEquals(1, reported.size());
		assertEquals(2202, reported.get(0).getStatusCode());
		assertNull(service.session);

		// A new service's callbacks reference is empty, yet the failure must still be logged and
		// the session cleared.
		CastRemoteDisplayLocalService alone = new CastRemoteDisplayLocalService();
		alone.session = new Object();
		new StopRemoteDisplayListener(alone).onComplete(Tasks.<Void>forException(new Exception("stop failed")));
		assertEquals("Unable to stop the remote display, result unsuccessful", lastLog());
		assertNull(alone.session);
	}

	private static String lastLog() {
		// Takes the last entry under the tag, and fails with an index error if nothing was logged
		// under it.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CastRemoteDisplayLocalService");
		return logs.get(logs.size() - 1).msg;
	}
}
