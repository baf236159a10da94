package androidx.lifecycle;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

/**
 * The background job's timeout: finishes the job without reschedule.
 */
public final class k_2 implements Runnable {
    public final int kind;
    public final TrialBackgroundJob job;

    public k_2(int kind, TrialBackgroundJob job) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public final void run() {
        job.finishJob();
    }
}
