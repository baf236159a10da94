/*
 * Classifies the current wall-clock time against a fixed trial period and detects a clock set
 * back, by keeping the latest time seen in private SharedPreferences. getTrialState holds a
 * class-wide lock while it reads, classifies and advances that stored value, so concurrent calls
 * read and store "latest" one after another. The returned map carries the state string, the end
 * time and the time used for the check.
 */
package app.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class TrialWindow {
    /**
     * Static rather than per instance, so calls through separate TrialWindow objects that share
     * the same preferences file are still serialized.
     */
    public static final Object lock = new Object();
    public static final long startMillis =
            Instant.parse("2026-12-05T15:00:00Z").toEpochMilli();
    public static final long endMillis =
            Instant.parse("2027-01-04T15:00:00Z").toEpochMilli();

    public final SharedPreferences prefs;

    public TrialWindow(final Context context) {
        prefs = context.getSharedPreferences(
                "patchfin_trial_window",
                Context.MODE_PRIVATE
        );
    }

    public Map<String, Object> getTrialState() {
        synchronized (lock) {
            final long now = System.currentTimeMillis();
            // A missing value reads as 0, so the first call can never report "clock".
            final long latest = prefs.getLong("latest", 0L);
            if (latest < 0L || now <= 0L) {
                throw new IllegalStateException("Check failed.");
            }
            final String state;
            // The order of checks matters: expiry wins over a clock set back. If latest already
            // lies past the end, the state is "expired" whatever the current clock says.
            if (latest >= endMillis || now >= endMillis)
                state = "expired";
            else if (now < latest)
                // the clock went back behind the latest time seen
                state = "clock";
            else
                state = (now < startMillis) ? "not_started" : "active";
            // The stored latest time only moves forward. A failed synchronous commit throws,
            // instead of returning a state whose later clock-back check would rest on an old
            // value.
            if (now > latest && !prefs.edit().putLong("latest", now).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            return MapsKt.mapOf(new Pair[]{
                    new Pair("state", state),
                    new Pair("end", endMillis),
                    new Pair("now", now)
            });
        }
    }
}
