/*
 * Passes method-channel calls about official alerts to an OfficialAlertStore, but only after a
 * static check on TrialBackgroundJob confirms the trial is active, given the job, the engine and
 * the TrialWindow. Each method name it knows either returns a value from the store, or writes to
 * the store and then replies with null. Unknown names get notImplemented. Any exception, including
 * a failed check, a bad cast or a null state argument, is reported as one "trial_unavailable"
 * error with no message or details.
 */
package app.alerts;

import java.util.Objects;

import runtime.FlutterEngine;

import channels.MethodCall;

import embedding.ResponseCallback;

import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import handlers.MethodHandler;

public final class TrialMessageHandler
        implements MethodHandler {
    public final OfficialAlertStore officialStore;
    public final TrialBackgroundJob job;
    public final FlutterEngine checker;
    public final TrialWindow trialWindow;

    public TrialMessageHandler(
            OfficialAlertStore officialStore,
            TrialBackgroundJob job,
            FlutterEngine checker,
            TrialWindow trialWindow
    ) {
        this.officialStore = officialStore;
        this.job = job;
        this.checker = checker;
        this.trialWindow = trialWindow;
    }

    @Override
    public void onMethodCall(
            MethodCall call,
            ResponseCallback result
    ) {

        try {
            // The check runs before the switch, so when it fails even an unknown method name gets
            // the error reply instead of notImplemented.
            if (!TrialBackgroundJob.isActiveJob(job, checker, trialWindow)) {
                throw new IllegalStateException("Check failed.");
            }
            switch ((String) call.method) {

                // Both names are aliases and return the same permission value.
                case "permission":
                case "officialPermission": {
                    result.success(officialStore.getNotificationPermission());
                    break;
                }
                case "loadOfficialState": {
                    result.success(officialStore.readState(false));
                    break;
                }
                case "saveOfficialState": {
                    // A missing argument makes requireNonNull throw, and a non-String argument
                    // fails the cast; the catch below reports either one as trial_unavailable.
                    officialStore.writeState(
                            Objects.requireNonNull((String) call.arguments),
                            false
                    );
                    result.success(null);
                    break;
                }
                case "officialNotification": {
                    final String fingerprint = (String) call.argument("fingerprint");
                    // A missing expires argument becomes 0L; any Number is narrowed with
                    // longValue, so an Integer 30 gives 30 and a Double 1.5 gives 1.
                    final Number expires = (Number) call.argument("expires");
                    officialStore.showAlert(
                            fingerprint,
                            expires != null ? expires.longValue() : 0L
                    );
                    result.success(null);
                    break;
                }
                default:
                    result.notImplemented();
                    break;
            }
        } catch (final Exception ignored) {
            // The exception itself is dropped, so the channel error code is the only sign of which
            // kind of failure happened.
            result.error("trial_unavailable", null, null);
        }
    }

}
