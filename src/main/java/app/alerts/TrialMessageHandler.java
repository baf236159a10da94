package app.alerts;

import java.util.Objects;

import app.trial.TrialChecker;

import b0.a_2;

import c0.n_2;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import r0.k_2;

public final class TrialMessageHandler
        implements k_2 {
    public final OfficialAlertStore officialStore;
    public final TrialBackgroundJob job;
    public final TrialChecker checker;
    public final TrialWindow trialWindow;

    public TrialMessageHandler(
            OfficialAlertStore officialStore,
            TrialBackgroundJob job,
            TrialChecker checker,
            TrialWindow trialWindow
    ) {
        this.officialStore = officialStore;
        this.job = job;
        this.checker = checker;
        this.trialWindow = trialWindow;
    }

    @Override
    public void p(
            a_2 call,
            n_2 result
    ) {

        try {
            // The check runs before every method name, so none of them is handled outside the
            // trial. Its failure, and any other exception below, ends in the catch.
            if (!TrialBackgroundJob.checkTest(job, checker, trialWindow)) {
                throw new IllegalStateException("Check failed.");
            }
            // A non-String value here throws ClassCastException and a null one throws
            // NullPointerException. Both are caught and answered as "trial_unavailable".
            switch ((String) call.c) {

                case "permission":
                case "officialPermission": {
                    result.d(officialStore.getNotificationPermission());
                    break;
                }
                case "loadOfficialState": {
                    result.d(officialStore.readState(false));
                    break;
                }
                case "saveOfficialState": {
                    // A missing state is rejected by requireNonNull instead of being written.
                    officialStore.writeState(
                            Objects.requireNonNull((String) call.d),
                            false
                    );
                    result.d(null);
                    break;
                }
                case "officialNotification": {
                    final String fingerprint = (String) call.D("fingerprint");
                    final Number expires = (Number) call.D("expires");
                    officialStore.showAlert(
                            fingerprint,
                            expires != null ? expires.longValue() : 0L
                    );
                    result.d(null);
                    break;
                }
                default:
                    result.b();
                    break;
            }
        } catch (final Exception ignored) {
            result.a("trial_unavailable", null, null);
        }
    }

}
