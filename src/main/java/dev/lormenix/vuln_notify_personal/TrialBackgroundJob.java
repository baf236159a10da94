/*
 * Runs a scheduled background job on trial builds while the UI is not in the foreground. The job
 * starts a headless Flutter engine at a named Dart entry point and registers its own channel
 * handlers on that engine. A job starts only if the trial is active, the official store reports
 * "granted" and the saved state enables notifications. The static instance allows one job at a
 * time. Handlers use isActiveJob to confirm their job and engine are still the live ones. release,
 * called on timeout, stop, destroy or a start failure, removes the timeout and destroys the
 * engine.
 */
package dev.lormenix.vuln_notify_personal;

import util.AppFiles;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.alerts.OfficialAlertStore;
import app.alerts.PrivateStoreBridgeHandler;
import app.alerts.TrialMessageHandler;
import app.alerts.TrialWindow;
import app.alerts.TrialWindowHandler;

import embedding.BinaryMessenger;
import embedding.FlutterInjector;

import runtime.FlutterEngine;

import dart.DartEntrypoint;
import dart.DartExecutor;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Map;
import java.util.Objects;

import startup.FlutterLoader;

import org.json.JSONObject;

import channels.MethodChannel;

public final class TrialBackgroundJob extends JobService {
    /**
     * Runs on the main looper, which is where the timeout task is posted and removed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final JobTimeout timeoutTask = new JobTimeout(this);

    public JobParameters params;
    public FlutterEngine engine;

    /**
     * Written by MainActivity's onStart and onStop, and read here to refuse or abandon background
     * work.
     */
    public static boolean inForeground;
    public static TrialBackgroundJob instance;

    public static final boolean isActiveJob(
            TrialBackgroundJob job,
            FlutterEngine checker,
            TrialWindow trial
    ) {
        // All four conditions must hold. A stale job or engine, a visible UI or a trial that has
        // ended makes handlers treat the job as over.
        return instance == job
                && job.engine == checker
                && !inForeground
                && Objects.equals(trial.getTrialState().get("state"), "active");
    }

    public final void finishJob() {
        JobParameters currentJob = params;
        // params is null when no job is running, which makes a repeated call harmless.
        if (currentJob == null) {
            return;
        }
        release();
        // Passing false asks the system not to reschedule this run.
        jobFinished(currentJob, false);
    }

    public final void release() {
        handler.removeCallbacks(timeoutTask);
        // The static slot is cleared only if this job owns it, so another job's registration is
        // left alone. A repeated call finds nothing left to release.
        if (instance == this) {
            instance = null;
        }
        params = null;
        FlutterEngine checker = engine;
        if (checker != null) {
            checker.destroy();
        }
        engine = null;
    }

    @Override
    public final void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters jobParams) {
        Objects.requireNonNull(jobParams);
        // Returning false tells the system no work continues, so nothing holds the job open.
        if (inForeground || instance != null) {
            return false;
        }
        String appId = getPackageName();
        Objects.requireNonNull(appId);
        if (!appId.endsWith(".trial")) {
            return false;
        }
        try {
            TrialWindow trial = new TrialWindow(this);
            Map<String, Object> trialState = trial.getTrialState();
            if (!Objects.equals(trialState.get("state"), "active")) {
                if (Objects.equals(trialState.get("state"), "expired")) {
                    // An expired trial also clears its saved state before declining.
                    AppFiles.clearExpiredState(this);
                }
                return false;
            }
            OfficialAlertStore store = new OfficialAlertStore(this);
            if (!store.getNotificationPermission().equals("granted")
                    || !new JSONObject(store.readState(false)).optBoolean("notifications", false)) {
                return false;
            }

            // These are set before the engine exists, so release in the catch can undo a partial
            // start.
            params = jobParams;
            instance = this;
            FlutterInjector injector = FlutterInjector.instance();
            FlutterLoader loader = injector.flutterLoader;
            // The loader must finish initializing before an engine can be built and the bundle
            // path read.
            loader.startInitialization(getApplicationContext());
            loader.ensureInitializationComplete(getApplicationContext(), null);

            FlutterEngine checker = new FlutterEngine(
                    getApplicationContext(),
                    null,
                    new PlatformViewsController(),
                    false,
                    false
            );
            DartExecutor executor = checker.dartExecutor;
            engine = checker;

            BinaryMessenger messenger = executor.binaryMessenger;
            Objects.requireNonNull(messenger);
            new MethodChannel(messenger, "dev.exampledev.patchfin/trial")
                    .setMethodCallHandler(new TrialWindowHandler(trial, this, checker));
            new MethodChannel(messenger, "dev.exampledev.vulnnotify/alerts")
                    .setMethodCallHandler(new TrialMessageHandler(store, this, checker, trial));
            new MethodChannel(messenger, "dev.exampledev.vulnnotify/observations")
                    .setMethodCallHandler(new TrialWindowHandler(this, checker, trial));
            new MethodChannel(messenger, "dev.exampledev.patchfin/job")
                    .setMethodCallHandler(new PrivateStoreBridgeHandler(1, this, checker));
            executor.executeDartEntrypoint(
                    new DartEntrypoint(
                            loader.settings.appBundlePath,
                            "patchfinTrialBackground"
                    ),
                    null
            );

            // Stop after at most a minute, or earlier when the trial ends.
            long remaining = (Long) trialState.get("end")
                    - System.currentTimeMillis();
            // The delay is clamped between 0 and 60,000 ms. A trial ending in 20,000 ms stops the
            // job after 20 s, and an already-ended trial gives 0.
            handler.postDelayed(timeoutTask, Math.min(60_000, Math.max(0, remaining)));
            // True means the work continues on its own until jobFinished or the timeout ends it.
            return true;
        } catch (Exception ignored) {
            release();
        }
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters stoppedParams) {
        Objects.requireNonNull(stoppedParams);
        release();
        // Returning false after release asks the system not to retry the stopped job.
        return false;
    }
}
