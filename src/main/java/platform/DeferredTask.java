/*
 * Finishes the job only if the job still holds the same FlutterEngine, compared by identity, that
 * was captured when the task was built. After a stop and restart the job holds a new engine, so a
 * late task from the old engine does nothing; completeEndsOnlyTheEngineThatTheJobHolds checks both
 * outcomes.
 */
package platform;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import runtime.FlutterEngine;

/**
 * Posted after "complete": ends the job only while the engine that asked is still the job's.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final TrialBackgroundJob job;
    public final FlutterEngine engine;

    public DeferredTask(int kind, TrialBackgroundJob job, FlutterEngine engine) {
        this.kind = kind;
        this.job = job;
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (job.engine == engine) {
            job.finishJob();
        }
    }
}
