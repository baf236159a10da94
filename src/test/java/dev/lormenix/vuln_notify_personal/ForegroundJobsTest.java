/*
 * Exercises the channels that MainActivity's engine serves in the foreground: notification
 * permission prompts, local and official notices, the size-capped state files, file picking, link
 * opening, the trial window, legacy cleanup, device capture and the private store. Calls go
 * through AppTestBase.call, and replies that arrive later are awaited by idling the main looper.
 * Many outcomes depend on whether the trial is active today, so tests branch on trialActive or on
 * the window's own answer, and expireTrial forces the expired branch.
 */
package dev.lormenix.vuln_notify_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.alerts.TrialWindow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class ForegroundJobsTest extends AppTestBase {
    /**
     * A 64-character lowercase hex value that the notice handlers accept, unlike ABC.
     */
    static final String FINGERPRINT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    Reply alerts(String method, Object arguments) {
        return call("dev.example.vulnnotify/alerts", method, arguments);
    }

    Reply trial(String method) {
        return call("dev.exampledev.patchfin/trial", method, null);
    }

    Reply store(String method, Object arguments) {
        return call("dev.exampledev.vulnnotify/private_store", method, arguments);
    }

    /**
     * A HashMap rather than Map.of, because Map.of rejects null values and notice(null, ...) is
     * needed to cancel.
     */
    static Map<String, Object> notice(String fingerprint, long expiresSeconds) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("fingerprint", fingerprint);
        arguments.put("expires", expiresSeconds);
        return arguments;
    }

    static long inSeconds(long millis) {
        // Epoch seconds at now plus millis; 3_600_000 gives one hour ahead, and a negative value
        // lies in the past.
        return (System.currentTimeMillis() + millis) / 1000;
    }

    ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void permissionPromptsOnceAndAnswersFromTheResult() {
        startActivity();
        Reply first = alerts("requestPermission", null);
        // The first request shows the system prompt with request code 8461 and stays waiting; a
        // second request made while it is pending is answered busy.
        assertEquals(8461, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("busy", alerts("requestPermission", null).code);
        // An official prompt refused while paused keeps the pending prompt, which the result answers.
        controller.pause();
        assertEquals("alerts_unavailable", alerts("requestOfficialPermission", null).code);
        // A result for the same request code answers the first waiting call; grant result 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(8461, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("granted", first.value);
        // Once the permission is actually held, a new request is answered immediately.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", alerts("requestPermission", null).value);
    }

    @Test
    public void permissionDeniedWhenNotificationsOrTheChannelAreOff() {
        startActivity();
        // Either the channel at importance 0 or disabled app notifications is enough for
        // permission to report denied.
        setImportance("important-local-v1", 0);
        assertEquals("denied", alerts("permission", null).value);
        setImportance("important-local-v1", 3);
        notifications().setNotificationsEnabled(false);
        assertEquals("denied", alerts("permission", null).value);
    }

    @Test
    public void localNoticePostsOnceWithinTheTrialAndCancels() {
        startActivity();
        // The call is answered whether or not the trial allows posting.
        assertTrue(alerts("notification", notice(FINGERPRINT, inSeconds(3_600_000))).answered);
        Notification posted = notifications().getNotification(4187);
        // Outside the trial nothing is posted under 4187, and the remaining checks do not apply.
        if (!trialActive()) {
            assertNull(posted);
            return;
        }
        assertEquals("important-local-v1", posted.getChannelId());
        assertEquals(FINGERPRINT, posted.extras.getString("vn-fingerprint"));
        // The timeout never reaches past the trial's end; the extra second covers the time elapsed
        // between posting and this check.
        assertTrue(posted.getTimeoutAfter() <= TrialWindow.endMillis - System.currentTimeMillis() + 1000);
        // Posting the same fingerprint again leaves the same Notification object in place;
        // assertSame shows that nothing replaced it.
        alerts("notification", notice(FINGERPRINT, inSeconds(3_600_000)));
        assertSame(posted, notifications().getNotification(4187));
        // A null fingerprint succeeds and cancels the posted notice.
        assertNull(alerts("notification", notice(null, inSeconds(3_600_000))).code);
        assertNull(notifications().getNotification(4187));
    }

    @Test
    public void localNoticeRefusesBadInputAndCancelsPastOrExpired() {
        startActivity();
        if (trialActive()) {
            // While the trial is active, a malformed fingerprint is refused.
            assertEquals("alerts_unavailable", alerts("notification", notice("ABC", inSeconds(60_000))).code);
            // Past 12 hours, unless the trial's end comes first.
            Reply tooLong = alerts("notification", notice(FINGERPRINT, inSeconds(13 * 3_600_000L)));
            // 43_200_000 ms is 12 hours. With more than 12 hours of trial left, 13 hours is
            // refused; otherwise the trial's end caps the expiry first and the call succeeds.
            assertEquals(TrialWindow.endMillis - System.currentTimeMillis() > 43_200_000 ? "alerts_unavailable" : null, tooLong.code);
            // With app notifications disabled, posting is an error rather than a success.
            notifications().setNotificationsEnabled(false);
            assertEquals("alerts_unavailable", alerts("notification", notice(FINGERPRINT, inSeconds(60_000))).code);
            notifications().setNotificationsEnabled(true);
        }
        // An expiry already in the past succeeds even with a malformed fingerprint, so while the
        // trial is active, the past-expiry case is handled before the fingerprint is checked.
        assertNull(alerts("notification", notice("ABC", inSeconds(-60_000))).code);
        expireTrial();
        // After expiry, a future notice also succeeds, but nothing is posted under 4187.
        assertNull(alerts("notification", notice(FINGERPRINT, inSeconds(60_000))).code);
        assertNull(notifications().getNotification(4187));
    }

    @Test
    public void officialPermissionPromptAndNotice() {
        startActivity();
        // officialPermission answers granted before any prompt.
        assertEquals("granted", alerts("officialPermission", null).value);
        Reply prompt = alerts("requestOfficialPermission", null);
        if (trialActive()) {
            setImportance("trial-official-v1", 0);
            // -1 is PERMISSION_DENIED, so the waiting official prompt is answered with denied.
            activity.onRequestPermissionsResult(8461, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
            assertEquals("denied", prompt.value);
            setImportance("trial-official-v1", 3);
            // The official notice uses channel trial-official-v1 and id 4188, both separate from
            // the local notice.
            alerts("officialNotification", notice(FINGERPRINT, inSeconds(3_600_000)));
            assertEquals("trial-official-v1", notifications().getNotification(4188).getChannelId());
        } else {
            assertEquals("alerts_unavailable", prompt.code);
        }
        // While paused, an official prompt is refused rather than left waiting.
        controller.pause();
        assertEquals("alerts_unavailable", alerts("requestOfficialPermission", null).code);
    }

    @Test
    public void stateFilesSaveAndLoadWithinTheCap() {
        startActivity();
        // A state file that does not exist loads as {}.
        assertEquals("{}", alerts("loadNoticeState", null).value);
        assertTrue(alerts("saveState", "{\"seen\":[1]}").answered);
        assertEquals("{\"seen\":[1]}", alerts("loadState", null).value);
        // Each あ takes 3 bytes in UTF-8, so 262144 / 3 + 1 = 87,382 characters make 262,146 bytes,
        // just over 262,144; the save is refused and the stored content stays {}.
        char[] big = new char[262144 / 3 + 1];
        Arrays.fill(big, 'あ');
        assertEquals("alerts_unavailable", alerts("saveNoticeState", new String(big)).code);
        assertEquals("{}", alerts("loadNoticeState", null).value);
    }

    @Test
    public void officialStateSavesOnlyOverWhatItLastRead() throws Exception {
        startActivity();
        // A save before any load is refused, because saves are accepted only over the state last
        // read.
        assertEquals("alerts_unavailable", alerts("saveOfficialState", "{\"a\":1}").code);
        assertEquals("{}", alerts("loadOfficialState", null).value);
        assertNull(alerts("saveOfficialState", "{\"a\":1}").code);
        // Two saves in a row succeed after one load, so an accepted save itself counts as the
        // state last read.
        assertNull(alerts("saveOfficialState", "{\"a\":2}").code);
        assertEquals("{}", alerts("loadOfficialNoticeState", null).value);
        new app.alerts.OfficialAlertStore(app).readState(true);
        assertNull(alerts("saveOfficialNoticeState", "{\"n\":1}").code);
        // Saving the notice state leaves the alert state as it was last saved.
        assertEquals("{\"a\":2}", alerts("loadOfficialState", null).value);
    }

    /**
     * Acts as the system document picker: checks that the request asks for JSON, registers the
     * content at a content URI, and returns it as the result. It then polls up to 500 × 10 ms = 5
     * s, idling the main looper each time, because the answer arrives asynchronously.
     */
    Reply pick(String method, byte[] content) throws InterruptedException {
        Reply reply = alerts(method, null);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("application/json", picker.getType());
        // The length in the URI gives each picked content a registration of its own.
        Uri uri = Uri.parse("content://docs/" + content.length);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void pickedJsonIsReadOrRefused() throws Exception {
        startActivity();
        assertEquals("{\"x\":1}", pick("pickFile", "{\"x\":1}".getBytes("UTF-8")).value);
        // 2 × 1048576 + 1 bytes is one byte past 2 MiB, and pickFile refuses it.
        assertEquals("alerts_unavailable", pick("pickFile", new byte[2 * 1048576 + 1]).code);
        // A malformed UTF-8 sequence is refused rather than decoded with replacement characters.
        assertEquals("alerts_unavailable", pick("pickNoticeFile", new byte[]{(byte) 0xc3, 0x28}).code);
        // pickNoticeFile accepts the same size, and each zero byte decodes to one character, so
        // its limit differs from pickFile's.
        assertEquals(2 * 1048576 + 1, ((String) pick("pickNoticeFile", new byte[2 * 1048576 + 1]).value).length());
        // While the first picker is open, another picker request is busy; a cancelled picker
        // answers success with a null value.
        Reply cancelled = alerts("pickFile", null);
        assertEquals("busy", alerts("pickNoticeFile", null).code);
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void opensOnlyAdvisoryLinks() {
        startActivity();
        // A bare advisory identifier opens its record page, while the same identifier with extra
        // text is refused.
        assertNull(alerts("openSource", "CVE-2026-12345").code);
        assertEquals("https://www.cve.org/CVERecord?id=CVE-2026-12345", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("alerts_unavailable", alerts("openSource", "CVE-2026-12345 x").code);
        String bulletin = "https://source.android.com/docs/security/bulletin/2026-12-01";
        // A bulletin page opens exactly as given; another host is refused and starts no activity.
        assertNull(alerts("openNoticeSource", bulletin).code);
        assertEquals(bulletin, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("alerts_unavailable", alerts("openNoticeSource", "https://example.com/").code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void windowSchedulesTheJobOnlyWhileActive() {
        startActivity();
        // window reports the trial's end and state; while active it leaves job 4189
        // (TrialJobScheduler.JOB_ID) pending, and once expired the same call leaves none.
        Map<?, ?> window = (Map<?, ?>) trial("window").value;
        assertEquals(TrialWindow.endMillis, window.get("end"));
        boolean active = "active".equals(window.get("state"));
        assertEquals(active, app.getSystemService(JobScheduler.class).getPendingJob(4189) != null);
        expireTrial();
        assertEquals("expired", ((Map<?, ?>) trial("window").value).get("state"));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(4189));
    }

    @Test
    public void legacyStateIsReportedAndCleared() throws Exception {
        startActivity();
        // legacyState becomes true when any of the old files is present, a backup file included.
        assertEquals(false, trial("legacyState").value);
        File dir = activity.getNoBackupFilesDir();
        new File(dir, "notice-state.json").createNewFile();
        new File(dir, "alert-state.json.bak").createNewFile();
        assertEquals(true, trial("legacyState").value);
        // A notice under 4187 is posted by hand to show that clearLegacyState also cancels it.
        app.getSystemService(NotificationManager.class).notify(4187, new Notification());
        // Any argument makes clearLegacyState refuse; it runs only with no argument and only while
        // resumed.
        assertEquals("trial_unavailable", call("dev.exampledev.patchfin/trial", "clearLegacyState", "x").code);
        assertNull(trial("clearLegacyState").code);
        assertEquals(false, trial("legacyState").value);
        assertFalse(new File(dir, "alert-state.json.bak").exists());
        assertNull(notifications().getNotification(4187));
        controller.pause();
        assertEquals("trial_unavailable", trial("clearLegacyState").code);
    }

    @Test
    public void startPageOpensOnlyOnceExpired() {
        startActivity();
        // openStart is refused while the trial is still running and succeeds once it has expired.
        boolean expired = "expired".equals(new TrialWindow(app).getTrialState().get("state"));
        assertEquals(expired ? null : "trial_unavailable", trial("openStart").code);
        expireTrial();
        assertNull(trial("openStart").code);
        assertEquals("https://app.example/start", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void captureReportsChromeWhenInstalled() {
        // Installed before startActivity, so the package exists when capture looks it up.
        installChrome("131.0.6778.39");
        startActivity();
        Reply capture = call("dev.exampledev.vulnnotify/observations", "capture", null);
        if (trialActive()) {
            assertEquals("131.0.6778.39", ((Map<?, ?>) capture.value).get("chromeVersion"));
            assertEquals(35, ((Map<?, ?>) capture.value).get("sdkInt"));
        } else {
            // Outside the trial, capture refuses with metadata_unavailable rather than returning
            // facts.
            assertEquals("metadata_unavailable", capture.code);
        }
    }

    @Test
    public void privateStoreWritesReadsAndDeletes() {
        startActivity();
        // Reading a key that was never written gives null rather than an error.
        assertNull(store("read", Map.of("key", "line_v1")).value);
        assertNull(store("write", Map.of("key", "line_v1", "value", "c2VhbGVk")).code);
        assertEquals("c2VhbGVk", store("read", Map.of("key", "line_v1")).value);
        assertNull(store("delete", Map.of("key", "line_v1")).code);
        assertNull(store("read", Map.of("key", "line_v1")).value);
        // 196,609 characters is one past the accepted size. A missing key and a path-like key are
        // also refused, the latter by resolveKeyFile's file-name check.
        assertEquals("private_store_unavailable", store("write", Map.of("key", "k", "value", "x".repeat(196609))).code);
        assertEquals("private_store_unavailable", store("write", Map.of("value", "x")).code);
        assertEquals("private_store_unavailable", store("read", Map.of("key", "../alert-state.json")).code);
    }

    @Test
    public void boundaryResetsOnceAndReportsProtection() {
        startActivity();
        assertNull(store("write", Map.of("key", "personal_subscription_v1", "value", "old")).code);
        // ensureBoundary answers true the first time and wipes the stored keys, then answers false
        // afterwards.
        assertEquals(true, store("ensureBoundary", null).value);
        assertNull(store("read", Map.of("key", "personal_subscription_v1")).value);
        assertEquals(false, store("ensureBoundary", null).value);
        assertEquals(Map.of("backupExcluded", true), store("protectionStatus", null).value);
        assertEquals(false, store("isTestSurface", null).value);
    }

    @Test
    public void foregroundFlagEndsARunningJob() {
        // The job is put into the slot without onStartJob, so params is set by hand; starting the
        // activity must then finish it and clear the slot.
        TrialBackgroundJob running = Robolectric.buildService(TrialBackgroundJob.class).create().get();
        running.params = jobParams(4189);
        TrialBackgroundJob.instance = running;
        startActivity();
        assertTrue(TrialBackgroundJob.inForeground);
        assertNull(TrialBackgroundJob.instance);
        assertTrue(shadowOf(running).getIsJobFinished());
        // Leaving the foreground clears the flag again.
        controller.pause().stop();
        assertFalse(TrialBackgroundJob.inForeground);
    }
}
