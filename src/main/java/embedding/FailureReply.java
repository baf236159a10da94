/*
 * Delivers a fixed error to the held callback whenever it runs: code alerts_unavailable, the fixed
 * message and null details. This lets the answer be queued as a Runnable on another thread's loop.
 */
package embedding;

/**
 * Answers a waiting alerts call with "alerts_unavailable", posted to the UI thread.
 */
public final class FailureReply implements Runnable {
    public final ResponseCallback callback;
    public final int kind;

    public FailureReply(ResponseCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.error("alerts_unavailable", "端末で操作を完了できませんでした。", null);
    }
}
