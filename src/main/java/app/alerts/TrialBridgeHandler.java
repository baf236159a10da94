/*
 * Handles method-channel calls from the activity side, in two roles chosen by kind. Role 0 answers
 * trial-window queries and keeps the background job scheduled only while the trial is "active". It
 * also reports and deletes legacy state files, and opens a fixed web page once the trial has
 * "expired"; any exception in role 0 becomes a "trial_unavailable" error. Other kinds answer only
 * "capture", which gathers platform metadata through PlatformServices when the trial is active or
 * no TrialWindow was supplied.
 */
package app.alerts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import channels.MethodCall;
import embedding.ResponseCallback;
import handlers.MethodHandler;

import dev.lormenix.vuln_notify_personal.MainActivity;
import dev.lormenix.vuln_notify_personal.TrialJobScheduler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import platform.PlatformServices;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class TrialBridgeHandler implements MethodHandler {
    public final int kind;
    public final TrialWindow stateSource;
    public final MainActivity activity;

    public TrialBridgeHandler(TrialWindow trialWindow, MainActivity mainActivity, int i) {
        this.kind = i;
        this.stateSource = trialWindow;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, final ResponseCallback callback) {
        switch (this.kind) {
            case 0: {
                final MethodCall call = methodCall;
                MethodCall methodCall2 = call;
                ResponseCallback responseCallback = callback;
                MainActivity activity = TrialBridgeHandler.this.activity;
                methodCall2.getClass();
                try {
                    String string = (String) methodCall.method;
                    switch (string) {
                        case "window": {
                            // Each "window" call re-syncs the job with the current state: it
                            // schedules the job when the state is "active" and cancels it for any
                            // other state, then returns the full state map.
                            Map<String, Object> trialState = stateSource.getTrialState();
                            if (Objects.equals(trialState.get("state"), "active")) {
                                TrialJobScheduler.schedule(activity);
                            } else {
                                TrialJobScheduler.cancel(activity);
                            }
                            responseCallback.success(trialState);
                            break;
                        }
                        case "legacyState": {
                            boolean exists = false;
                            // The answer is true as soon as either base file exists in the
                            // no-backup directory; leftover .tmp or .bak copies alone do not
                            // count.
                            List<String> legacyFiles = CollectionsKt.listOf(new String[]{"alert-state.json", "notice-state.json"});
                            final Context context = activity;
                            Iterator<String> it = legacyFiles.iterator();
                            while (it.hasNext()) {
                                File file = new File(context.getNoBackupFilesDir(), it.next());
                                if (file.exists()) {
                                    exists = true;
                                    break;
                                }
                            }
                            responseCallback.success(exists);
                            break;
                        }
                        case "clearLegacyState": {
                            // This call and "openStart" both require no arguments, a RESUMED
                            // lifecycle and window focus. Any failed check throws and becomes
                            // trial_unavailable, so these actions run only while the activity is
                            // in the foreground with focus.
                            if (methodCall2.arguments != null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (activity.lifecycleRegistry.currentState != Lifecycle.State.RESUMED) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (!activity.hasWindowFocus()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            List<String> legacyFiles = CollectionsKt.listOf(new String[]{"alert-state.json", "notice-state.json"});
                            Iterator<String> filesIterator = legacyFiles.iterator();
                            while (filesIterator.hasNext()) {
                                String fileName = filesIterator.next();
                                // For each legacy name, the base file and its .tmp and .bak
                                // variants are removed, six paths in all. A file that exists but
                                // cannot be deleted aborts the loop, and the remaining paths are
                                // left untouched.
                                List<String> suffixes = CollectionsKt.listOf(new String[]{"", ".tmp", ".bak"});
                                Iterator<String> suffixIterator = suffixes.iterator();
                                while (suffixIterator.hasNext()) {
                                    String suffix = suffixIterator.next();
                                    File file = new File(activity.getNoBackupFilesDir(), fileName + suffix);
                                    if (file.exists() && !file.delete()) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                }
                            }
                            // 4187 is the notification id AlertController posts under, so its
                            // alert is removed together with the legacy files.
                            activity.getSystemService(NotificationManager.class).cancel(4187);
                            responseCallback.success(null);
                            break;
                        }
                        case "openStart": {
                            if (methodCall2.arguments != null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (activity.lifecycleRegistry.currentState != Lifecycle.State.RESUMED) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (!activity.hasWindowFocus()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // The page opens only in the "expired" state; "active" and any other
                            // state are refused.
                            if (!Objects.equals(stateSource.getTrialState().get("state"), "expired")) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // The BROWSABLE category limits resolution to activities that accept
                            // browser-style links. If none exists, startActivity throws and the
                            // caller gets trial_unavailable.
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/start")).addCategory("android.intent.category.BROWSABLE"));
                            responseCallback.success(null);
                            break;
                        }
                        default:
                            responseCallback.notImplemented();
                            break;
                    }
                } catch (Exception unused) {
                    responseCallback.error("trial_unavailable", null, null);
                }
                break;
            }
            default: {
                methodCall.getClass();
                if (((String) methodCall.method).equals("capture")) {
                    try {
                        // A null stateSource skips the trial check entirely, while a non-null one
                        // must report "active".
                        if (this.stateSource != null && !Objects.equals(this.stateSource.getTrialState().get("state"), "active")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        PlatformServices metadataReader = new PlatformServices(this.activity);
                        Object nResult = metadataReader.capture();
                        callback.success(nResult);
                    } catch (RuntimeException ignored) {
                        callback.error("metadata_unavailable", "OSから情報を取得できませんでした。", null);
                    }
                } else {
                    callback.notImplemented();
                }
                break;
            }
        }
    }
}
