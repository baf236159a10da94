/*
 * Connects the main activity to a method channel for alerts and owns the notification channel
 * those alerts use. The constructor creates a default-importance notification channel, opens the
 * method channel on the given messenger, and hands incoming calls to a ChannelHandler built around
 * this instance. The persistent store comes from the lazy stateHolder the first time
 * getOfficialState is called. isAdvisoryUrl is a static filter that accepts a string only when it
 * fully matches one of a fixed list of advisory URL patterns. getNotificationPermission reports
 * whether notifications on this controller's channel can be shown.
 */
package app.alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import channels.MethodChannel;

import dev.lormenix.vuln_notify_personal.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import embedding.BinaryMessenger;
import embedding.ResponseCallback;
import kotlin.text.Charsets;

public final class AlertController {
    public final MainActivity activity;
    public final NotificationManager notificationManager;
    public boolean ready;
    public int maxBytes;
    public final String channelId;
    public final int notificationId;
    public final TrialWindow state;
    public final kotlin.Lazy stateHolder;

    public ResponseCallback pendingState;
    public ResponseCallback pendingStateOther;

    // Only links to known public security advisories are accepted.
    public static boolean isAdvisoryUrl(String str) {
        // The size is measured in UTF-8 bytes, not characters. For example, 1000 characters that
        // each take three bytes come to 3000 bytes, so they are rejected even though the string
        // length is under 2048.
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        // getClass() here only forces a null check and has no other effect; the same idiom recurs
        // throughout these files.
        bytes.getClass();
        // Input over 2048 bytes in UTF-8 is rejected before any pattern runs, which
        // bounds the regex work per call.
        if (bytes.length > 2048) return false;

        // matches() below anchors each pattern at both ends, so the whole string must fit. A
        // trailing query or fragment after an otherwise valid link, such as "#top", makes it fail.
        List<String> patterns = kotlin.collections.CollectionsKt.listOf(new String[]{"https://www\\.cve\\.org/CVERecord\\?id=CVE-[0-9]{4}-[0-9]{4,19}",
                "https://ubuntu\\.com/security/notices/USN-[0-9]+-[0-9]+/?",
                "https://jvn\\.jp/(en/)?(jp|vu)/(JVN|JVNVU)[0-9]+/(index\\.html)?",
                "https://api\\.msrc\\.microsoft\\.com/cvrf/v3\\.0/cvrf/[0-9]{4}-[A-Za-z]{3}",
                "https://chromereleases\\.googleblog\\.com/[0-9]{4}/[0-9]{2}/[a-zA-Z0-9_-]+\\.html",
                "https://support\\.apple\\.com/en-us/[0-9]{5,8}/?",
                "https://source\\.android\\.com/docs/security/bulletin/([0-9]{4}/)?[0-9]{4}-[0-9]{2}-[0-9]{2}/?",
                "https://www\\.mozilla\\.org/en-US/security/advisories/mfsa[0-9]{4}-[0-9]+/?",
                "https://lists\\.debian\\.org/debian-security-announce/[0-9]{4}/msg[0-9]+\\.html"});
        if (!patterns.isEmpty()) {
            Iterator<String> it = patterns.iterator();
            while (it.hasNext()) {
                String pattern = it.next();
                pattern.getClass();
                // The nine patterns are compiled on each call and tried in list order. The first
                // full match returns true, and false is returned only after every pattern has
                // failed.
                Pattern compile = Pattern.compile(pattern);
                compile.getClass();
                if (compile.matcher(str).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final OfficialAlertStore getOfficialState() {
        return (OfficialAlertStore) this.stateHolder.getValue();
    }

    /**
     * The result is "granted" when notifications are enabled for the app and this controller's
     * channel is either absent (null) or at any importance other than IMPORTANCE_NONE.
     * Notifications disabled app-wide, or the channel at IMPORTANCE_NONE, give "denied".
     */
    public final String getNotificationPermission() {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager.areNotificationsEnabled()) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(this.channelId);
            if (notificationChannel == null || notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                return "granted";
            }
        }
        return "denied";
    }

    public AlertController(final MainActivity activity, BinaryMessenger messenger, final TrialWindow trialWindow) {
        activity.getClass();
        messenger.getClass();
        this.activity = activity;
        this.state = trialWindow;
        // Kotlin's lazy defers building the state until getOfficialState first asks for it, and
        // getValue returns that same object on every later call.
        this.stateHolder = kotlin.LazyKt.lazy(new StateSupplier(this)::get);
        MethodChannel channel = new MethodChannel(messenger, "dev.example.vulnnotify/alerts");
        this.notificationManager = activity.getSystemService(NotificationManager.class);
        // This id must equal the literal passed to createNotificationChannel below. If the two
        // differ, getNotificationPermission looks up a channel that was never created, gets null,
        // and reports "granted".
        this.channelId = "important-local-v1";
        this.notificationId = 4187;
        // 2097152 bytes is 2 MiB (2 × 1024 × 1024).
        this.maxBytes = 2097152;
        this.notificationManager.createNotificationChannel(new NotificationChannel("important-local-v1", "端末内の重要情報", NotificationManager.IMPORTANCE_DEFAULT));
        // The handler is attached last, after every field has been assigned, so calls arriving
        // through the channel never see a half-built controller.
        channel.setMethodCallHandler(new ChannelHandler(this));
    }
}
