/*
 * Shared Robolectric setup for the app tests. Every test starts with the static job slot empty,
 * can launch MainActivity through its full lifecycle, and sends MethodCall messages on a channel
 * through a BinaryMessenger, capturing the outcome in a Reply. Other helpers act as the system or
 * the user would: they start whatever job JobScheduler has pending, install a browser package,
 * change a notification channel's importance, and push the stored trial clock to its end.
 */
package dev.lormenix.vuln_notify_personal;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.alerts.TrialWindow;

import channels.MethodCall;

import embedding.BinaryMessenger;
import embedding.ResponseCallback;

import java.util.Objects;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the system does and sends calls as the Dart side sends them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Records a call's outcome; answered tells an answered call from one still waiting, and
     * toString gives a readable form for assertion messages.
     */
    public static final class Reply implements ResponseCallback {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return !answered ? "(waiting)" : notImplemented ? "notImplemented" : code != null ? "error " + code + ": " + message : "success " + value;
        }
    }

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Runs before every test because inForeground and instance are static and would otherwise
     * carry one test's job into the next.
     */
    @Before
    public void resetJobSlot() {
        app = RuntimeEnvironment.getApplication();
        TrialBackgroundJob.inForeground = false;
        TrialBackgroundJob.instance = null;
    }

    protected MainActivity startActivity() {
        // setup drives create, start, postCreate, resume and visible, and windowFocusChanged(true)
        // then gives the shown window focus.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return activity = controller.get();
    }

    protected static Reply send(BinaryMessenger messenger, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    protected Reply call(String channel, String method, Object arguments) {
        // Valid only after startActivity, since it reaches the messenger through the activity's
        // engine.
        return send(activity.getFlutterEngine().dartExecutor.binaryMessenger, channel, method, arguments);
    }

    protected static JobParameters jobParams(int id) {
        // Only the job id and two empty bundles are set; every other argument is null, false or
        // zero.
        return new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null,
                null, null);
    }

    /** Starts the job JobScheduler holds, as the system would; null when none is pending. */
    protected TrialBackgroundJob startPendingJob() {
        // Each pending entry gets a newly created service, but the loop returns on the first one,
        // so at most one job starts.
        for (JobInfo pending : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            TrialBackgroundJob job = Robolectric.buildService(TrialBackgroundJob.class).create().get();
            job.onStartJob(jobParams(pending.getId()));
            return job;
        }
        return null;
    }

    protected void installChrome(String versionName) {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = versionName;
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        // Registers the package with the shadow package manager, so a later lookup by this package
        // name finds it with this versionName.
        Shadows.shadowOf(app.getPackageManager()).installPackage(chrome);
    }

    /** The user sets a notification channel's importance; 0 turns it off. */
    protected void setImportance(String channelId, int importance) {
        app.getSystemService(NotificationManager.class).getNotificationChannel(channelId).setImportance(importance);
    }

    /** Raises the stored "latest" to the trial's end: the state is "expired" at any date. */
    protected void expireTrial() {
        // commit writes synchronously, so the next TrialWindow a test builds already reads the new
        // value.
        app.getSharedPreferences("patchfin_trial_window", 0).edit().putLong("latest", TrialWindow.endMillis).commit();
    }

    protected boolean trialActive() {
        // Tests branch on this because most outcomes depend on where the current date falls
        // relative to the trial's end.
        return Objects.equals(new TrialWindow(app).getTrialState().get("state"), "active");
    }
}
