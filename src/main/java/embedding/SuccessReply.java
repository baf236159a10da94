/*
 * Passes the value given at construction to the callback's success method when run, so work
 * finished elsewhere can deliver its result as a queued Runnable.
 */
package embedding;

/**
 * Answers a waiting call with its value, posted to the UI thread.
 */
public final class SuccessReply implements Runnable {
    public final int kind;
    public final ResponseCallback callback;
    public final Object value;

    public SuccessReply(int kind, ResponseCallback callback, Object value) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
