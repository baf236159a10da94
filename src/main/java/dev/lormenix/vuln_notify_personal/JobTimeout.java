/*
 * Calls finishJob on the TrialBackgroundJob it was built with whenever it runs, so it can be
 * queued to end that job after a delay.
 */
package dev.lormenix.vuln_notify_personal;

/**
 * The background job's timeout: finishes the job without reschedule.
 */
public final class JobTimeout implements Runnable {
    public final TrialBackgroundJob job;

    public JobTimeout(TrialBackgroundJob job) {
        this.job = job;
    }

    @Override
    public final void run() {
        job.finishJob();
    }
}
