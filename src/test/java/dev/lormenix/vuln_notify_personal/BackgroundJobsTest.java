/*
 * Drives TrialBackgroundJob as JobScheduler would, and checks when it starts, what its headless
 * engine serves and how it ends. Each test first uses the app in the foreground, reading the trial
 * window and saving an official state, then leaves it. useAppThenLeave must come before startJob,
 * because the start gate depends on that state, the channel importance and the static inForeground
 * flag. The outcome also depends on the current date, so most tests compare against trialActive or
 * return early when the job declines.
 */
package dev.lormenix.vuln_notify_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import channels.MethodCall;

import embedding.BinaryMessenger;

import handlers.MethodHandler;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundJobsTest extends AppTestBase {
    /**
     * Set by the latest startJob; each call replaces both.
     */
    TrialBackgroundJob job;
    BinaryMessenger messenger;

    /** The app is used in the foreground with this official state, then leaves it. */
    void useAppThenLeave(String officialState) {
        startActivity();
        // The load comes before the save because an official state is saved only over the state
        // last read, as officialStateSavesOnlyOverWhatItLastRead shows.
        call("dev.exampledev.patchfin/trial", "window", null);
        call("dev.example.vulnnotify/alerts", "loadOfficialState", null);
        call("dev.example.vulnnotify/alerts", "saveOfficialState", officialState);
        // Pausing and stopping clears the foreground flag, as foregroundFlagEndsARunningJob
        // checks, so a job can start afterwards.
        controller.pause().stop();
    }

    boolean startJob() {
        job = Robolectric.buildService(TrialBackgroundJob.class).create().get();
        boolean started = job.onStartJob(jobParams(4189));
        // A declined job has no engine, so a bare BinaryMessenger stands in to keep background
        // calls possible.
        messenger = job.engine == null ? new BinaryMessenger() : job.engine.dartExecutor.binaryMessenger;
        return started;
    }

    Reply background(String channel, String method, Object arguments) {
        return send(messenger, channel, method, arguments);
    }

    @Test
    public void startsTheHeadlessEngineAndStopsWithinAMinute() {
        useAppThenLeave("{\"notifications\":true}");
        TrialBackgroundJob pending = startPendingJob();
        // A job is pending only while the trial is active, and the started job must then hold the
        // static slot.
        assertEquals(trialActive(), pending != null && TrialBackgroundJob.instance == pending);
        if (pending == null) {
            return;
        }
        assertEquals("patchfinTrialBackground", pending.engine.dartExecutor.entrypoint.dartEntrypointFunctionName);
        assertTrue(pending.engine.dartExecutor.entrypoint.pathToBundle.endsWith("flutter_assets"));
        // The headless engine registers exactly these four channels; the private store channel is
        // not among them.
        assertEquals(Set.of("dev.exampledev.patchfin/trial", "dev.exampledev.vulnnotify/alerts",
                "dev.exampledev.vulnnotify/observations", "dev.exampledev.patchfin/job"),
                pending.engine.dartExecutor.binaryMessenger.handlers.keySet());
        // Idling 60 seconds runs the delayed work that ends the job without any complete call: the
        // job is finished, the slot emptied and the engine released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(pending).getIsJobFinished());
        assertNull(TrialBackgroundJob.instance);
        assertNull(pending.engine);
    }

    @Test
    public void startGateDeclines() {
        // Each decline in turn: notifications false, notifications missing, the official channel
        // turned off, and the app in the foreground. Only after all four are cleared does the
        // start depend on the trial state.
        useAppThenLeave("{\"notifications\":false}");
        assertFalse(startJob());
        useAppThenLeave("{}");
        assertFalse(startJob());
        useAppThenLeave("{\"notifications\":true}");
        setImportance("trial-official-v1", 0);
        assertFalse(startJob());
        setImportance("trial-official-v1", 3);
        TrialBackgroundJob.inForeground = true;
        assertFalse(startJob());
        TrialBackgroundJob.inForeground = false;
        assertEquals(trialActive(), startJob());
        TrialBackgroundJob first = job;
        // A second start while the first job holds the slot is declined and leaves the first job
        // in place.
        assertFalse(startJob());
        assertSame(trialActive() ? first : null, TrialBackgroundJob.instance);
    }

    @Test
    public void stopAndDestroyReleaseTheSlotAndEngine() {
        useAppThenLeave("{\"notifications\":true}");
        assertEquals(trialActive(), startJob());
        // onStopJob returns false, which asks for no reschedule. It also frees the slot and
        // unregisters the handlers, so a call through the old messenger is notImplemented.
        assertFalse(job.onStopJob(jobParams(4189)));
        assertNull(TrialBackgroundJob.instance);
        assertTrue(background("dev.exampledev.patchfin/trial", "window", null).notImplemented);
        if (startJob()) {
            // onDestroy by itself must also empty both the slot and the engine's handler table.
            job.onDestroy();
            assertNull(TrialBackgroundJob.instance);
            assertTrue(messenger.handlers.isEmpty());
        }
    }

    @Test
    public void windowAndCaptureOnlyWhileTheJobIsActive() {
        useAppThenLeave("{\"notifications\":true}");
        if (!startJob()) {
            return;
        }
        // Window and capture answer only while the job runs in the background; 35 is the
        // Build.VERSION.SDK_INT that the test runtime reports.
        assertEquals("active", ((Map<?, ?>) background("dev.exampledev.patchfin/trial", "window", null).value).get("state"));
        assertEquals(35, ((Map<?, ?>) background("dev.exampledev.vulnnotify/observations", "capture", null).value).get("sdkInt"));
        // Once the app is marked as in the foreground, the same calls fail, each channel with its
        // own code.
        TrialBackgroundJob.inForeground = true;
        assertEquals("trial_inactive", background("dev.exampledev.patchfin/trial", "window", null).code);
        assertEquals("observation_unavailable", background("dev.exampledev.vulnnotify/observations", "capture", null).code);
    }

    @Test
    public void alertsChannelServesTheOfficialStoreWhileActive() {
        useAppThenLeave("{\"notifications\":true}");
        if (!startJob()) {
            return;
        }
        String alerts = "dev.exampledev.vulnnotify/alerts";
        // Both permission checks answer granted, and the official state saved in the foreground
        // reads back unchanged.
        assertEquals("granted", background(alerts, "permission", null).value);
        assertEquals("granted", background(alerts, "officialPermission", null).value);
        assertEquals("{\"notifications\":true}", background(alerts, "loadOfficialState", null).value);
        assertNull(background(alerts, "saveOfficialState", "{\"notifications\":true,\"n\":1}").code);
        // expires is in epoch seconds: now plus one hour in milliseconds, divided by 1000.
        assertNull(background(alerts, "officialNotification", Map.of("fingerprint", ForegroundJobsTest.FINGERPRINT,
                "expires", (System.currentTimeMillis() + 3_600_000) / 1000)).code);
        // The official notice is posted under id 4188, separate from the local notice's 4187 in
        // ForegroundJobsTest.
        assertEquals(4188, app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getId());
        TrialBackgroundJob.inForeground = true;
        // Every alerts method refuses with trial_unavailable once the foreground flag is set,
        // whatever the argument.
        for (String method : new String[]{"permission", "officialPermission", "loadOfficialState", "saveOfficialState",
                "officialNotification"}) {
            assertEquals(method, "trial_unavailable", background(alerts, method, "{}").code);
        }
    }

    @Test
    public void completeEndsOnlyTheEngineThatTheJobHolds() {
        useAppThenLeave("{\"notifications\":true}");
        if (!startJob()) {
            return;
        }
        // Keeps the first engine's job handler so that a complete call can arrive from it after a
        // restart.
        MethodHandler firstEngine = messenger.handlers.get("dev.exampledev.patchfin/job");
        // Stopping and restarting the same service gives the job a new engine, which makes
        // firstEngine stale.
        job.onStopJob(jobParams(4189));
        assertTrue(job.onStartJob(jobParams(4189)));
        Reply stale = new Reply();
        // The stale complete is still answered, but its deferred finish sees a different engine
        // and does nothing.
        firstEngine.onMethodCall(new MethodCall("complete", null), stale);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stale.answered);
        assertSame(job, TrialBackgroundJob.instance);
        // The current engine's complete is answered at once, yet the job keeps its slot until the
        // queued DeferredTask runs on the next idle.
        Reply complete = send(job.engine.dartExecutor.binaryMessenger, "dev.exampledev.patchfin/job", "complete", null);
        assertTrue(complete.answered);
        assertSame(job, TrialBackgroundJob.instance);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TrialBackgroundJob.instance);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void expiredTrialDeclinesAndClearsTheOfficialState() {
        // An expired trial makes the start gate decline and delete the official state file, the
        // same file clearExpiredState names.
        useAppThenLeave("{\"notifications\":true}");
        File state = new File(app.getNoBackupFilesDir(), "trial-official-alert-state.json");
        assertTrue(state.exists());
        expireTrial();
        assertFalse(startJob());
        assertFalse(state.exists());
    }
}
