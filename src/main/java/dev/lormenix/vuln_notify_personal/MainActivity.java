/*
 * Hosts the Flutter UI and receives the system results for the file picker and the notification
 * prompt that ChannelHandler starts, answering the callbacks parked on the AlertController held in
 * plugin. On trial builds, meaning a package name ending in ".trial", onStart and onStop keep
 * TrialBackgroundJob.inForeground current. onStart also ends a running background job when the UI
 * comes forward.
 */
package dev.lormenix.vuln_notify_personal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.alerts.AlertController;
import app.alerts.PrivateStoreBridgeHandler;
import app.alerts.TrialBridgeHandler;
import app.alerts.TrialWindow;
import app.alerts.UriReader;

import channels.MethodChannel;

import embedding.BinaryMessenger;
import embedding.ResponseCallback;

import host.FlutterActivity;

import java.util.Objects;

import platform.PlatformServices;

import runtime.FlutterEngine;

public final class MainActivity extends FlutterActivity {

    /**
     * Null until configureFlutterEngine runs. Until then both result callbacks return without
     * doing anything.
     */
    public AlertController plugin;

    /**
     * Registers the four foreground channels. The trial window exists only on the ".trial" build;
     * elsewhere the handlers get null.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        TrialWindow trial = getPackageName().endsWith(".trial") ? new TrialWindow(this) : null;
        BinaryMessenger messenger = engine.dartExecutor.binaryMessenger;
        plugin = new AlertController(this, messenger, trial);
        new MethodChannel(messenger, "dev.exampledev.patchfin/trial")
                .setMethodCallHandler(new TrialBridgeHandler(trial, this, 0));
        new MethodChannel(messenger, "dev.exampledev.vulnnotify/observations")
                .setMethodCallHandler(new TrialBridgeHandler(trial, this, 1));
        new MethodChannel(messenger, "dev.exampledev.vulnnotify/private_store")
                .setMethodCallHandler(new PrivateStoreBridgeHandler(0, new PlatformServices(this), this));
    }

    @Override
    public final void onActivityResult(int action, int result, Intent selectedIntent) {
        super.onActivityResult(action, result, selectedIntent);
        AlertController current = plugin;
        // 8460 is the request code of the JSON file picker.
        if (current == null || action != 8460) {
            return;
        }
        ResponseCallback pendingState = current.pendingState;
        if (pendingState == null) {
            return;
        }
        // The slot is cleared before the read starts, so a new pick is accepted while the reader
        // thread is still running.
        current.pendingState = null;
        // A cancelled picker or a result with no data answers with null instead of an error.
        Uri chosenUri = result == Activity.RESULT_OK && selectedIntent != null ? selectedIntent.getData() : null;
        if (chosenUri == null) {
            pendingState.success(null);
            return;
        }
        int limit = current.maxBytes;
        // The read runs on its own thread so that file I/O stays off the UI thread. UriReader
        // posts the reply back.
        new Thread(new UriReader(current, chosenUri, limit, pendingState)).start();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        Objects.requireNonNull(permissions);
        Objects.requireNonNull(grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AlertController current = plugin;
        // 8461 is the request code of the notification permission prompt.
        if (current == null || requestCode != 8461) {
            return;
        }
        ResponseCallback pending = current.pendingStateOther;
        if (pending != null) {
            // ready, set by the request branch, decides whether the official store or the
            // controller supplies the answer.
            pending.success(
                    current.ready
                            ? current.getOfficialState().getNotificationPermission()
                            : current.getNotificationPermission()
            );
        }
        // Both fields are reset even when nothing was pending, so the next prompt starts from the
        // controller's path.
        current.pendingStateOther = null;
        current.ready = false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        String appId = getPackageName();
        Objects.requireNonNull(appId);
        if (!appId.endsWith(".trial")) {
            return;
        }
        // The flag is set before the job is finished, so isActiveJob already reports false while
        // the job winds down.
        TrialBackgroundJob.inForeground = true;
        TrialBackgroundJob activeJob = TrialBackgroundJob.instance;
        if (activeJob != null) {
            // Destroys the headless engine, so background work never runs alongside the visible
            // UI.
            activeJob.finishJob();
        }
    }

    @Override
    public final void onStop() {
        String appId = getPackageName();
        Objects.requireNonNull(appId);
        if (appId.endsWith(".trial")) {
            // From this point onStartJob may run a background job again.
            TrialBackgroundJob.inForeground = false;
        }
        super.onStop();
    }
}
