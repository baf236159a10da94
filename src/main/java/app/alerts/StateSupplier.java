/*
 * Builds an OfficialAlertStore for the holder's activity when the holder has a trial state, and
 * fails through Failures.fail otherwise.
 */
package app.alerts;

import app.errors.Failures;

import java.util.function.Supplier;

public final class StateSupplier implements Supplier {
    public final AlertController holder;

    public StateSupplier(AlertController holder) {
        this.holder = holder;
    }

    @Override
    public final Object get() {
        if (holder.state == null) {
            Failures.fail("Check failed.");
            return null;
        }
        return new OfficialAlertStore(holder.activity);
    }
}
