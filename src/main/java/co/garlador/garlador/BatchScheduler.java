package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

/**
 * Runs the batch flush on the main thread, now and then every interval. A flush asked for
 * between two runs, such as a retry after a failed request, waits one interval.
 */
class BatchScheduler {
    interface Callback {
        void flush();
    }

    private final Handler handler;
    private final Callback callback;
    /**
     * 300000 ms is five minutes.
     */
    private volatile long intervalMillis = 300000L;

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // A failing flush is only reported, so the next run below is still scheduled.
            try {
                callback.flush();
            } catch (RuntimeException e) {
                Logger.reportThrowable(e);
            }
            // Re-posting itself makes the flush periodic. A changed interval applies from the next
            // post.
            handler.postDelayed(this, intervalMillis);
        }
    };

    BatchScheduler(Context context, Callback callback) {
        this.handler = new Handler(context.getMainLooper());
        this.callback = callback;
    }

    void start() {
        // Removing first keeps a repeated start from running two chains of flushes.
        handler.removeCallbacks(flushTask);
        handler.post(flushTask);
    }

    void flush() {
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, intervalMillis);
    }

    void setInterval(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
}
