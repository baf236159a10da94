/*
 * Persists two JSON state strings, one per boolean key, in the no-backup files directory, and
 * posts or cancels a single alert notification tied to the trial window. readState loads a file
 * and records its content in cache. writeState re-reads the file and refuses to write unless it
 * still equals the cached copy, so a write must follow a readState or writeState for the same key
 * with no outside change in between. All file access runs under the class-wide LOCK. showAlert
 * checks trial state, fingerprint format, permission and the display window before posting, and
 * skips re-posting an identical fingerprint.
 */
package app.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.AtomicFile;

import dev.lormenix.vuln_notify_personal.MainActivity;
import dev.lormenix.vulnnotify.personal.preview.trial.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import app.errors.Failures;

import java.util.Objects;

public final class OfficialAlertStore {
    /**
     * The lock is static, so every instance shares it and two stores over the same files serialise
     * their reads and writes.
     */
    public static final Object LOCK = new Object();
    public final Context context;
    public final NotificationManager notificationManager;
    /**
     * Holds the last content read or written for each key (false for the alert file, true for the
     * notice file). The value is null until readState or writeState has run for that key, so a
     * first writeState with no prior read always fails its comparison.
     */
    public final LinkedHashMap<Boolean, String> cache;
    public final String channelId;
    public final int notificationId;
    public final TrialWindow stateStore;

    /**
     * A missing file with no base file on disk yields "{}". FileNotFoundException is rethrown only
     * when the base file exists but cannot be opened. The result is never null.
     */
    public static String readFile(AtomicFile atomicFile) throws IOException {
        FileInputStream openRead;
        try {
            openRead = atomicFile.openRead();
        } catch (FileNotFoundException e) {
            if (atomicFile.getBaseFile().exists()) {
                throw e;
            }
            return "{}";
        }
        String byteBuffer;
        try {
            // Files over 262144 bytes (256 KiB) are refused before any bytes are read.
            if (openRead.getChannel().size() > 262144) {
                throw new IllegalStateException("Check failed.");
            }
            // A fresh CharsetDecoder reports malformed input by default, so invalid UTF-8 throws
            // CharacterCodingException instead of being replaced.
            CharsetDecoder newDecoder = Charsets.UTF_8.newDecoder();
            // The buffer starts at the larger of 8192 and the stream's available() estimate, which
            // avoids regrowth for most small files.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, openRead.available()));
            byte[] bArr = new byte[8192];
            int read = openRead.read(bArr);
            while (read >= 0) {
                byteArrayOutputStream.write(bArr, 0, read);
                read = openRead.read(bArr);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArray.getClass();
            byteBuffer = newDecoder.decode(ByteBuffer.wrap(byteArray)).toString();
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(openRead, th);
                throw th2;
            }
        }
        // The close on the success path is needed because the catch block above closes the stream
        // only on failure.
        openRead.close();
        byteBuffer.getClass();
        return byteBuffer;
    }

    
    public final void writeState(String str, boolean z) throws IOException {
        str.getClass();
        synchronized (LOCK) {
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            bytes.getClass();
            // The limit matches readFile's 256 KiB cap, so anything written here can be read back
            // later.
            if (bytes.length > 262144) {
                throw new IllegalStateException("Check failed.");
            } else {
                // false selects the alert file and true the notice file. readState uses the same
                // mapping with the ternary written the other way round.
                String str2 = !z ? "trial-official-alert-state.json" : "trial-official-notice-state.json";
                AtomicFile atomicFile = new AtomicFile(new File(this.context.getNoBackupFilesDir(), str2));
                // This is an optimistic check: it throws when the file changed since the last
                // readState or writeState, or when no cached copy exists for this key.
                if (!Objects.equals(this.cache.get(z), OfficialAlertStore.readFile(atomicFile))) {
                    throw new IllegalStateException("Check failed.");
                }
                // startWrite and finishWrite replace the file in one step. On an exception,
                // failWrite discards the partial data and the previous content stays in place.
                FileOutputStream startWrite = atomicFile.startWrite();
                try {
                    startWrite.write(bytes);
                    atomicFile.finishWrite(startWrite);
                } catch (Exception e) {
                    atomicFile.failWrite(startWrite);
                    throw e;
                }
                // The cache is updated only after a successful write, so after a failed write the
                // next writeState still compares against the old content.
                this.cache.put(z, str);
            }
        }
    }

    /**
     * Always re-reads the file and overwrites the cache for that key, which arms the comparison in
     * writeState.
     */
    public final String readState(boolean z) throws IOException {
        synchronized (OfficialAlertStore.LOCK) {
            String str = z ? "trial-official-notice-state.json" : "trial-official-alert-state.json";
            AtomicFile atomicFile = new AtomicFile(new File(this.context.getNoBackupFilesDir(), str));
            String file = OfficialAlertStore.readFile(atomicFile);
            this.cache.put(z, file);
            return file;
        }
    }

    public final void showAlert(String str, long j) {
        NotificationManager notificationManager = this.notificationManager;
        int i = this.notificationId;
        // A null fingerprint, or any trial state other than "active", removes a shown alert
        // instead of posting one.
        if (str == null || !Objects.equals(stateStore.getTrialState().get("state"), "active")) {
            notificationManager.cancel(i);
            return;
        }
        // The fingerprint must be exactly 64 lowercase hex characters. Uppercase letters, any
        // other length, or missing permission all fail here.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(str).matches() || !getNotificationPermission().equals("granted")) {
            Failures.fail("Check failed.");
            return;
        }
        Object obj = stateStore.getTrialState().get("end");
        obj.getClass();
        // The cast requires the "end" entry to be a Long; an Integer value would throw
        // ClassCastException.
        long longValue = (Long) obj;
        // j is in seconds. For example, with j = 5,000, end = 4,000,000 and a current time of
        // 1,000,000, this gives min(5,000,000, 4,000,000) − 1,000,000 = 3,000,000 ms.
        // multiplyExact throws ArithmeticException on overflow instead of wrapping.
        long min = Math.min(Math.multiplyExact(j, 1000L), longValue) - System.currentTimeMillis();
        if (min <= 0) {
            notificationManager.cancel(i);
            return;
        }
        // Alerts may stay visible for at most 12 hours.
        if (min > 43200000) {
            Failures.fail("Check failed.");
            return;
        }
        // Scans the active notifications for one with this id that carries the same fingerprint
        // extra. If one is found the method returns, so repeated calls with an unchanged
        // fingerprint neither re-post nor re-alert.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        activeNotifications.getClass();
        boolean z = false;
        int i2 = 0;
        int length = activeNotifications.length;
        while (true) {
            if (i2 >= length) {
                break;
            }
            StatusBarNotification statusBarNotification = activeNotifications[i2];
            if (statusBarNotification.getId() != i || !Objects.equals(statusBarNotification.getNotification().extras.getString("vn-fingerprint"), str)) {
                i2++;
            } else {
                z = true;
                break;
            }
        }
        if (z) {
            return;
        }
        Context context = this.context;
        // The request code equals the notification id. FLAG_UPDATE_CURRENT makes a repeated call
        // reuse the existing PendingIntent and replace its extras.
        PendingIntent activity = PendingIntent.getActivity(context, i, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // VISIBILITY_SECRET hides the notification on a secure lock screen. setTimeoutAfter(min)
        // has the system cancel it when the computed window ends, and setOnlyAlertOnce keeps later
        // updates silent.
        Notification.Builder builder = new Notification.Builder(context, this.channelId)
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle("お使いの端末に重要なセキュリティ情報があります")
                .setContentText("Patchfinで対象条件と対応方法を確認できます。")
                .setContentIntent(activity)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setTimeoutAfter(min);
        Bundle bundle = new Bundle();
        // The duplicate scan above reads this same extra back to decide whether to skip posting.
        bundle.putString("vn-fingerprint", str);
        notificationManager.notify(i, builder.addExtras(bundle).build());
    }

    /**
     * Uses the same rule as the controller's permission check, but applied to this store's own
     * channel id.
     */
    public final String getNotificationPermission() {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager.areNotificationsEnabled()) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null || notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                return "granted";
            }
            return "denied";
        }
        return "denied";
    }

    public OfficialAlertStore(Context context) {
        context.getClass();
        this.context = context;
        this.notificationManager = context.getSystemService(NotificationManager.class);
        this.cache = new LinkedHashMap<>();
        this.channelId = "trial-official-v1";
        // This id differs from the controller's 4187, so the two alerts never replace each other.
        this.notificationId = 4188;
        // The store builds its own TrialWindow from the context instead of sharing the
        // controller's instance.
        this.stateStore = new TrialWindow(context);
        notificationManager.createNotificationChannel(new NotificationChannel("trial-official-v1", "公式の重要情報", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
