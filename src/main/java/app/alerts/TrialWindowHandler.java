/*
 * Answers method-channel calls for a background run, in a role fixed by which constructor was
 * used. The (job, engine, state) constructor sets kind 1 and answers only "capture"; the (state,
 * job, engine) constructor sets kind 0 and answers only "window". Both roles first require
 * TrialBackgroundJob.isActiveJob to accept the job, engine and state. Any failure becomes an error
 * code with no message or details.
 */
package app.alerts;

import channels.MethodCall;
import embedding.ResponseCallback;
import handlers.MethodHandler;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import runtime.FlutterEngine;
import platform.PlatformServices;

public final class TrialWindowHandler implements MethodHandler {
    public final int kind;
    public final TrialBackgroundJob job;
    public final FlutterEngine report;
    public final TrialWindow stateStore;

    public TrialWindowHandler(TrialBackgroundJob job, FlutterEngine report, TrialWindow state) {
        this.kind = 1;
        this.job = job;
        this.report = report;
        this.stateStore = state;
    }

    @Override
    public final void onMethodCall(MethodCall call, ResponseCallback callback) {
        switch (this.kind) {
            case 0:
                call.getClass();
                if (!((String) call.method).equals("window")) {
                    callback.notImplemented();
                } else {
                    try {
                        // The activity check runs on every call. A "window" request made after the
                        // job stops being active therefore gets "trial_inactive", even if the job
                        // was active when the handler was created.
                        if (!TrialBackgroundJob.isActiveJob(this.job, this.report, this.stateStore)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        callback.success(this.stateStore.getTrialState());
                    } catch (Exception unused) {
                        callback.error("trial_inactive", null, null);
                    }
                }
                break;
            default:
                call.getClass();
                if (!((String) call.method).equals("capture")) {
                    callback.notImplemented();
                } else {
                    try {
                        if (!TrialBackgroundJob.isActiveJob(this.job, this.report, this.stateStore)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Unlike the activity-side capture, metadata here is read through
                        // PlatformServices built from the background job.
                        PlatformServices metadataReader = new PlatformServices(this.job);
                        callback.success(metadataReader.capture());
                    } catch (Exception unused2) {
                        callback.error("observation_unavailable", null, null);
                    }
                }
                break;
        }
    }

    public TrialWindowHandler(TrialWindow state, TrialBackgroundJob job, FlutterEngine report) {
        this.kind = 0;
        this.stateStore = state;
        this.job = job;
        this.report = report;
    }
}
