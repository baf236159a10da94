package app.alerts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import b0.a_2;
import c0.n_2;
import r0.k_2;

import dev.lormenix.vuln_notify_personal.MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import platform.PlatformServices;
import z0.g_2;

/**
 * kind 0 serves the "window", legacy-state and "openStart" calls. Any other value answers only
 * "capture".
 */
public final class TrialBridgeHandler implements k_2 {
    public final int kind;
    public final TrialWindow stateSource;
    public final MainActivity activity;

    public TrialBridgeHandler(TrialWindow trialWindow, MainActivity mainActivity, int i) {
        this.kind = i;
        this.stateSource = trialWindow;
        this.activity = mainActivity;
    }

    @Override
    public final void p(a_2 methodCall, final n_2 callback) {
        switch (this.kind) {
            case 0: {
                final a_2 call = methodCall;
                a_2 methodCall2 = call;
                n_2 responseCallback = callback;
                MainActivity activity = TrialBridgeHandler.this.activity;
                int i = MainActivity.ZERO;
                methodCall2.getClass();
                try {
                    String string = (String) methodCall.c;
                    switch (string) {
                        case "window": {
                            Map<String, Object> trialState = stateSource.getTrialState();
                            if (k1.h_2.a(trialState.get("state"), "active")) {
                                a.a_2.J(activity);
                            } else {
                                a.a_2.b(activity);
                            }
                            // The state map goes back to the caller whichever branch ran above.
                            responseCallback.d(trialState);
                            break;
                        }
                        case "legacyState": {
                            boolean exists = false;
                            // Only the base names count here. The .tmp and .bak copies that
                            // clearLegacyState also removes are not checked.
                            List<String> legacyFiles = g_2.l(new String[]{"alert-state.json", "notice-state.json"});
                            final Context context = activity;
                            Iterator<String> it = legacyFiles.iterator();
                            while (it.hasNext()) {
                                File file = new File(context.getNoBackupFilesDir(), it.next());
                                if (file.exists()) {
                                    exists = true;
                                    break;
                                }
                            }
                            responseCallback.d(exists);
                            break;
                        }
                        case "clearLegacyState": {
                            // These calls take no arguments and run only while the activity
                            // lifecycle is RESUMED and its window has focus. Any failed check
                            // becomes "trial_unavailable" in the catch below.
                            if (methodCall2.d != null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (activity.c.c_3 != Lifecycle.State.RESUMED) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (!activity.hasWindowFocus()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            List<String> legacyFiles = z0.g_2.l(new String[]{"alert-state.json", "notice-state.json"});
                            Iterator<String> filesIterator = legacyFiles.iterator();
                            while (filesIterator.hasNext()) {
                                String fileName = filesIterator.next();
                                List<String> suffixes = g_2.l(new String[]{"", ".tmp", ".bak"});
                                Iterator<String> suffixIterator = suffixes.iterator();
                                while (suffixIterator.hasNext()) {
                                    String suffix = suffixIterator.next();
                                    File file = new File(activity.getNoBackupFilesDir(), fileName + suffix);
                                    // A file that exists but cannot be deleted stops the loop.
                                    // Files already deleted stay deleted, and the notification is
                                    // not cancelled.
                                    if (file.exists() && !file.delete()) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                }
                            }
                            // Must equal AlertController.notificationId.
                            activity.getSystemService(NotificationManager.class).cancel(4187);
                            responseCallback.d(null);
                            break;
                        }
                        case "openStart": {
                            if (methodCall2.d != null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (activity.c.c_3 != Lifecycle.State.RESUMED) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (!activity.hasWindowFocus()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // The start page opens only once the trial state is "expired".
                            if (!k1.h_2.a(stateSource.getTrialState().get("state"), "expired")) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // The BROWSABLE category limits the target to activities that accept
                            // links opened from a browser.
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/start")).addCategory("android.intent.category.BROWSABLE"));
                            responseCallback.d(null);
                            break;
                        }
                        default:
                            responseCallback.b();
                            break;
                    }
                } catch (Exception unused) {
                    // Every exception becomes the same "trial_unavailable" error with no detail.
                    // This includes check failures and a non-String method name.
                    responseCallback.a("trial_unavailable", null, null);
                }
                break;
            }
            default: {
                int i = MainActivity.ZERO;
                methodCall.getClass();
                if (((String) methodCall.c).equals("capture")) {
                    try {
                        // With a null stateSource the trial check is skipped and capture runs
                        // anyway.
                        if (this.stateSource != null && !k1.h_2.a(this.stateSource.getTrialState().get("state"), "active")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        PlatformServices metadataReader = new PlatformServices(this.activity);
                        Object nResult = metadataReader.capture();
                        callback.d(nResult);
                    } catch (RuntimeException ignored) {
                        callback.a("metadata_unavailable", "OSから情報を取得できませんでした。", null);
                    }
                } else {
                    callback.b();
                }
                break;
            }
        }
    }
}
