/*
 * Registers and cancels one periodic JobScheduler job that runs TrialBackgroundJob. Both use
 * JOB_ID, so scheduling again replaces the earlier job and cancel removes it.
 */
package dev.lormenix.vuln_notify_personal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules and cancels the periodic background job that runs during the trial.
 */
public final class TrialJobScheduler {
    public static final int JOB_ID = 4189;

    public static void schedule(Context context) {
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(context, TrialBackgroundJob.class))
                        .setPeriodic(15 * 60 * 1000L)
                        .build());
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }
}
