package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Measures the capture frame rate over the last few frames.
 */
class FrameRateTracker {
    private final RingBuffer<Long> timestamps;

    FrameRateTracker(int capacity) {
        timestamps = new RingBuffer<>(capacity);
    }

    /**
     * Records a frame now and returns the frames per second over the recorded frames, or 0 until
     * two frames lie apart in time.
     */
    int currentFrameRate() {
        long now = SystemClock.elapsedRealtime();
        timestamps.add(now);
        long elapsed = now - timestamps.iterator().next();
        // The first frame compares its timestamp with itself, so the elapsed time is 0.
        if (elapsed <= 0) {
            return 0;
        }
        // For example, 10 timestamps 900 ms apart end to end give 9 intervals: 9 * 1000 / 900 = 10
        // fps.
        return (int) Math.round((timestamps.size() - 1) * 1000.0 / elapsed);
    }
}
