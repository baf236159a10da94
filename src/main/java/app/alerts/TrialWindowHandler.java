package app.alerts;

import b0.a_2;
import c0.n_2;
import r0.k_2;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import h0.c_2;
import platform.PlatformServices;

/**
 * The constructor decides kind. (state, job, report) gives 0, which answers "window". (job,
 * report, state) gives 1, which answers "capture".
 */
public final class TrialWindowHandler implements k_2 {
    public final int kind;
    public final TrialBackgroundJob job;
    public final c_2 report;
    public final TrialWindow stateStore;

    public TrialWindowHandler(TrialBackgroundJob job, c_2 report, TrialWindow state) {
        this.kind = 1;
        this.job = job;
        this.report = report;
        this.stateStore = state;
    }

    @Override
    public final void p(a_2 call, n_2 callback) {
        switch (this.kind) {
            case 0:
                boolean activeJob = TrialBackgroundJob.inForeground;
                call.getClass();
                if (!((String) call.c).equals("window")) {
                    callback.b();
                } else {
                    try {
                        // Both calls need isActiveJob to pass. Otherwise they return a fixed error
                        // code with no detail.
                        if (!TrialBackgroundJob.isActiveJob(this.job, this.report, this.stateStore)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        callback.d(this.stateStore.getTrialState());
                    } catch (Exception unused) {
                        callback.a("trial_inactive", null, null);
                    }
                }
                break;
            default:
                boolean z2 = TrialBackgroundJob.inForeground;
                call.getClass();
                if (!((String) call.c).equals("capture")) {
                    callback.b();
                } else {
                    try {
                        if (!TrialBackgroundJob.isActiveJob(this.job, this.report, this.stateStore)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // The reader is built on the job's context, not an activity.
                        PlatformServices metadataReader = new PlatformServices(this.job);
                        callback.d(metadataReader.capture());
                    } catch (Exception unused2) {
                        callback.a("observation_unavailable", null, null);
                    }
                }
                break;
        }
    }

    public TrialWindowHandler(TrialWindow state, TrialBackgroundJob job, c_2 report) {
        this.kind = 0;
        this.stateStore = state;
        this.job = job;
        this.report = report;
    }
}
