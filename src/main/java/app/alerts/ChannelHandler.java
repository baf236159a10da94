/*
 * Handles the app's alert method calls from the Dart side, reading shared state from the
 * AlertController passed in as owner. The calls cover notification permission, the single
 * status-bar notice, saved JSON state files, picking a JSON document and opening advisory pages.
 * The permission prompt and the file picker finish later in MainActivity's result callbacks, so
 * these branches park the reply callback in the controller's pendingStateOther or pendingState and
 * return without answering. A second call made while a callback is parked gets a "busy" error. The
 * "official" variants require a trial window and go through the controller's OfficialAlertStore.
 * Any exception in a branch becomes one generic "alerts_unavailable" error.
 */
package app.alerts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import channels.MethodCall;

import embedding.ResponseCallback;

import dev.lormenix.vuln_notify_personal.MainActivity;
import dev.lormenix.vulnnotify.personal.preview.trial.R;

import util.AppFiles;

import host.KeyEventCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

import handlers.KeyEventListener;
import handlers.MethodHandler;

/**
 * One instance serves as both the method call handler and a key event reply listener.
 */
public final class ChannelHandler implements MethodHandler, KeyEventListener {
    /**
     * Typed as Object, so each method casts it to the type it expects before use.
     */
    public final Object owner;

    public ChannelHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, ResponseCallback result) {
        // These controller fields are read once per call; trial is null unless the app runs as a
        // trial build.
        NotificationManager notifications = ((AlertController) owner).notificationManager;
        int notificationId = ((AlertController) owner).notificationId;
        TrialWindow trial = ((AlertController) owner).state;
        MainActivity activity = ((AlertController) owner).activity;
        Objects.requireNonNull(call);
        Object arguments = call.arguments;
        String method = (String) call.method;
        try {
            switch (method) {
                case "permission":
                    // Answers right away with the controller's own permission value, without
                    // prompting.
                    result.success(((AlertController) owner).getNotificationPermission());
                    return;
                case "requestPermission": {
                    AlertController controller = ((AlertController) owner);
                    // Only one permission prompt can be pending, because the prompt's result is
                    // matched by request code alone.
                    if (controller.pendingStateOther != null) {
                        result.error(
                                "busy",
                                "通知許可の確認中です。",
                                null
                        );
                        return;
                    }
                    // When the permission is already granted, no prompt is shown and the current
                    // value is returned.
                    if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                        result.success(((AlertController) owner).getNotificationPermission());
                        return;
                    }
                    ((AlertController) owner).pendingStateOther = result;
                    ((AlertController) owner).ready = false;
                    // ready set to false tells onRequestPermissionsResult to answer with the
                    // controller's permission rather than the official store's. 8461 is the code
                    // it checks for.
                    activity.requestPermissions(
                            new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS
                            },
                            8461
                    );
                    return;
                }
                case "notification": {
                    String fingerprint = (String) call.argument("fingerprint");
                    Number callExpires = (Number) call.argument("expires");
                    // A missing expiry counts as 0, so the notice is cancelled further down.
                    long rawExpires = callExpires != null
                            ? callExpires.longValue()
                            : 0;
                    // trialState stays null when there is no trial window or no fingerprint. A
                    // trial that is not "active" makes validUntil 0, which cancels the notice.
                    Map<String, Object> trialState = trial == null || fingerprint == null
                            ? null : trial.getTrialState();
                    // During a trial the notice never outlives the trial end.
                    long validUntil = trialState == null
                            ? rawExpires * 1000
                            : Objects.equals(trialState.get("state"), "active")
                                    ? Math.min(
                                            rawExpires * 1000,
                                            (Long) trialState.get("end")
                                    )
                                    : 0;
                    // expires arrives in seconds and is compared in milliseconds. For example,
                    // expires set two hours ahead with a trial ending in one hour gives validUntil
                    // equal to the trial end, so remaining is about 3,600,000 ms.
                    long remaining = validUntil - System.currentTimeMillis();
                    if (fingerprint == null || remaining <= 0) {
                        // A null fingerprint or a lapsed time removes any shown notice and still
                        // reports success.
                        notifications.cancel(notificationId);
                        result.success(null);
                        return;
                    }
                    Pattern fingerprintPattern = Pattern.compile("[0-9a-f]{64}");
                    Objects.requireNonNull(fingerprintPattern);
                    // The fingerprint must be exactly 64 lowercase hex characters, and remaining
                    // may not exceed 43,200,000 ms, which is 12 hours. Either failure goes to the
                    // generic error.
                    if (!fingerprintPattern.matcher(fingerprint).matches()
                            || remaining > 43_200_000) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Posting needs the permission to read exactly "granted". Any other value
                    // fails the call instead of silently not showing.
                    if (!Objects.equals(
                            ((AlertController) owner).getNotificationPermission(),
                            "granted"
                    )) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Finds the notice already shown under this id, if there is one, so its stored
                    // fingerprint can be compared.
                    StatusBarNotification[] activeNotifications = notifications.getActiveNotifications();
                    Objects.requireNonNull(activeNotifications);
                    StatusBarNotification current = null;
                    for (StatusBarNotification candidate : activeNotifications) {
                        if (candidate.getId() == notificationId) {
                            current = candidate;
                            break;
                        }
                    }
                    Notification source = current == null ? null : current.getNotification();
                    // Reads back the fingerprint that an earlier post stored in the notice extras
                    // under the same key.
                    String currentFingerprint = source == null || source.extras == null
                            ? null : source.extras.getString("vn-fingerprint");
                    // Only post again when the shown notice is for other content.
                    if (!Objects.equals(currentFingerprint, fingerprint)) {
                        Intent opener = new Intent(activity, MainActivity.class);
                        int launcherFlags = PendingIntent.FLAG_IMMUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT;
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // every post. FLAG_IMMUTABLE supplies the mutability flag that recent
                        // Android versions require.
                        PendingIntent launcher = PendingIntent.getActivity(
                                activity,
                                0,
                                opener,
                                launcherFlags
                        );
                        Bundle noticeData = new Bundle();
                        noticeData.putString("vn-fingerprint", fingerprint);
                        // The notice uses the controller's channel id. It is hidden from the lock
                        // screen entirely, alerts only once, clears when tapped and is removed by
                        // the system when remaining elapses.
                        Notification notice = new Notification.Builder(
                                activity,
                                ((AlertController) owner).channelId
                        )
                                .setSmallIcon(R.drawable.ic_alert)
                                .setContentTitle("端末内の重要情報を再確認")
                                .setContentText("最新の該当状況をアプリで確認してください。")
                                .setContentIntent(launcher)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .setVisibility(Notification.VISIBILITY_SECRET)
                                .setTimeoutAfter(remaining)
                                .addExtras(noticeData)
                                .build();
                        notifications.notify(notificationId, notice);
                    }
                    // When the fingerprint matches, nothing is reposted, so the timeout set by the
                    // first post stays in force.
                    result.success(null);
                    return;
                }
                case "officialPermission": {
                    // The official variants exist only on trial builds. Without a trial window the
                    // call fails.
                    if (trial == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    result.success(((AlertController) owner).getOfficialState()
                            .getNotificationPermission());
                    return;
                }
                case "officialNotification": {
                    if (trial == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    AlertController controller = (AlertController) owner;
                    OfficialAlertStore officialStore = controller.getOfficialState();
                    String fingerprint = (String) call.argument("fingerprint");
                    Number callExpires = (Number) call.argument("expires");
                    long callValidUntil = callExpires != null
                            ? callExpires.longValue()
                            : 0;
                    // The raw expiry is handed to the store unchanged, with no conversion to
                    // milliseconds here. A missing expiry becomes 0.
                    officialStore.showAlert(fingerprint, callValidUntil);
                    result.success(null);
                    return;
                }
                case "requestOfficialPermission": {
                    AlertController controller = ((AlertController) owner);
                    // The prompt may be raised only during an active trial and only while the
                    // activity is resumed.
                    if (trial == null || !Objects.equals(trial.getTrialState().get("state"), "active")
                            || activity.lifecycleRegistry.currentState != Lifecycle.State.RESUMED) {
                        throw new IllegalStateException("Check failed.");
                    }
                    if (controller.pendingStateOther != null) {
                        result.error(
                                "busy",
                                "通知許可の確認中です。",
                                null
                        );
                        return;
                    }
                    // Below Android 13 there is no runtime notification permission, so the answer
                    // comes at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                        result.success(controller.getOfficialState()
                                .getNotificationPermission());
                        return;
                    }
                    controller.pendingStateOther = result;
                    // ready set to true makes onRequestPermissionsResult answer with the official
                    // store's permission.
                    controller.ready = true;
                    activity.requestPermissions(
                            new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS
                            },
                            8461
                    );
                    return;
                }
                case "loadState":
                case "loadNoticeState": {
                    File stateFile;
                    // Both names read from the no-backup files directory and differ only in the
                    // file name they use.
                    if (method.equals("loadNoticeState")) {
                        stateFile = new File(activity.getNoBackupFilesDir(), "notice-state.json");
                    } else {
                        stateFile = new File(activity.getNoBackupFilesDir(), "alert-state.json");
                    }
                    String saved;
                    if (stateFile.exists()) {
                        // Files over 262,144 bytes (256 KiB) are refused rather than read. A
                        // missing file is returned as an empty JSON object, "{}".
                        if (stateFile.length() > 262144L) {
                            throw new IllegalStateException("Check failed.");
                        }
                        saved = AppFiles.readText(stateFile, Charsets.UTF_8);
                    } else {
                        saved = "{}";
                    }
                    result.success(saved);
                    return;
                }
                case "loadOfficialState":
                case "loadOfficialNoticeState": {
                    if (trial == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    AlertController controller = (AlertController) owner;
                    String saved = controller.getOfficialState().readState(
                            method.equals("loadOfficialNoticeState")
                    );
                    result.success(saved);
                    return;
                }
                case "saveState":
                case "saveNoticeState": {
                    // The argument must be a String, and its UTF-8 size is capped at the same 256
                    // KiB that the load path accepts.
                    Objects.requireNonNull(arguments);
                    String content = (String) arguments;
                    byte[] encoded = content.getBytes(Charsets.UTF_8);
                    if (encoded.length > 262144) {
                        throw new IllegalStateException("Check failed.");
                    }
                    File stateFile;
                    if (method.equals("saveNoticeState")) {
                        stateFile = new File(activity.getNoBackupFilesDir(), "notice-state.json");
                    } else {
                        stateFile = new File(activity.getNoBackupFilesDir(), "alert-state.json");
                    }
                    // Write to a temporary file first, then swap it in.
                    File tempFile = new File(activity.getNoBackupFilesDir(), stateFile.getName() + ".tmp");
                    // The temp file is synced before the rename, so the swapped-in file already
                    // holds all of its bytes.
                    try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                        stream.write(content.getBytes(Charsets.UTF_8));
                        stream.getFD().sync();
                    }
                    // A failed rename leaves the previous state file in place and fails the call.
                    if (!tempFile.renameTo(stateFile)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Sync the directory so the rename is durable.
                    FileDescriptor directory = Os.open(
                            activity.getNoBackupFilesDir().getAbsolutePath(),
                            OsConstants.O_RDONLY,
                            0
                    );
                    try {
                        Os.fsync(directory);
                    } finally {
                        Os.close(directory);
                    }
                    result.success(null);
                    return;
                }
                case "saveOfficialState":
                case "saveOfficialNoticeState": {
                    if (trial == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    AlertController controller = (AlertController) owner;
                    OfficialAlertStore officialStore = controller.getOfficialState();
                    Objects.requireNonNull(arguments);
                    // The boolean picks between the notice state and the other state, mirroring
                    // the load branch.
                    officialStore.writeState(
                            (String) arguments,
                            method.equals("saveOfficialNoticeState")
                    );
                    result.success(null);
                    return;
                }
                case "pickFile":
                case "pickNoticeFile": {
                    String notice = method;
                    AlertController previousWinner = (AlertController) owner;
                    // Only one picker can be open at a time, because onActivityResult answers the
                    // single parked callback.
                    if (previousWinner.pendingState != null) {
                        result.error(
                                "busy",
                                "ファイル選択中です。",
                                null
                        );
                        return;
                    }
                    previousWinner.pendingState = result;
                    // The size limit is 32 MiB (33,554,432 bytes) for notice files and 2 MiB
                    // (2,097,152 bytes) otherwise. UriReader enforces it later.
                    previousWinner.maxBytes = (Objects.equals(notice, "pickNoticeFile")
                            ? 32 : 2) * 1048576;
                    Intent picker = new Intent(
                            Intent.ACTION_OPEN_DOCUMENT
                    );
                    picker.addCategory(Intent.CATEGORY_OPENABLE);
                    picker.setType("application/json");
                    // 8460 is the code onActivityResult checks for. The reply is sent from there,
                    // not from this branch.
                    activity.startActivityForResult(picker, 8460);
                    return;
                }
                case "openSource": {
                    Object urlValue = arguments;
                    Objects.requireNonNull((String) urlValue);
                    Pattern pattern = Pattern.compile("CVE-[0-9]{4}-[0-9]{4,}");
                    Objects.requireNonNull(pattern);
                    // Only a whole CVE identifier passes, made of a four-digit year and at least
                    // four digits after it. Anything else, including a full address, fails the
                    // call.
                    if (!pattern.matcher((String) urlValue).matches()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // The page address is built here from the checked identifier, so the caller
                    // supplies only the identifier.
                    String href = "https://www.cve.org/CVERecord?id=" + urlValue;
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(href)
                    ));
                    result.success(null);
                    return;
                }
                case "openNoticeSource": {
                    Object urlValue = arguments;
                    Objects.requireNonNull((String) urlValue);
                    // Unlike openSource, the caller passes a full address, and it is opened only
                    // when AlertController.isAdvisoryUrl accepts it.
                    if (!AlertController.isAdvisoryUrl((String) urlValue)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse((String) urlValue)
                    ));
                    result.success(null);
                    return;
                }
                default:
                    // Unknown method names are reported as not implemented rather than as an
                    // error.
                    result.notImplemented();
            }
        } catch (Exception ignored) {
            // Frees the slot taken above, so the next pick or prompt is not refused as busy. A
            // prompt slot that another call holds stays with it.
            if (method.equals("pickFile") || method.equals("pickNoticeFile")) {
                ((AlertController) owner).pendingState = null;
            }
            // The identity check ensures a failing call clears only the slot it parked its own
            // callback in.
            if ((method.equals("requestPermission") || method.equals("requestOfficialPermission"))
                    && ((AlertController) owner).pendingStateOther == result) {
                ((AlertController) owner).pendingStateOther = null;
            }
            result.error(
                    "alerts_unavailable",
                    "端末で操作を完了できませんでした。",
                    null
            );
        }
    }

    @Override
    public void onReply(Object reply) {
        boolean isHandled = false;
        if (reply != null) {
            try {
                isHandled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException exception) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
            }
        }
        ((KeyEventCallback) ((ChannelHandler) owner).owner).onResult(isHandled);
    }

}
