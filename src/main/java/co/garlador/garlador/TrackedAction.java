package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * One instrumented operation of the Logger: its name, the thread it ran on, how long it took and
 * the properties attached to it while it was open.
 */
final class TrackedAction {
    final String name;
    final String thread;
    final long startTime;
    final Map<String, Object> properties = new HashMap<>();
    double timeTakenMs;

    TrackedAction(String name) {
        this.name = name;
        this.thread = Thread.currentThread().getName();
        // nanoTime only measures intervals; it is not a wall-clock time.
        this.startTime = System.nanoTime();
    }

    void finish() {
        // Nanoseconds to milliseconds: 2,500,000 ns is 2.5 ms. A second call measures again from
        // the same start.
        timeTakenMs = (System.nanoTime() - startTime) / 1000000d;
    }

    @Override
    public String toString() {
        // Shows only the properties, not the name, thread or time.
        return properties.toString();
    }
}
