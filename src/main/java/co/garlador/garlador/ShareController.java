/*
 * Ties the app lifecycle to analytics sessions. Coming to the foreground sends a session-started
 * event once per session. Going to the background sends session-ended, flushes the sender, resets
 * the session store and pauses recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;

class ShareController implements LifecycleCallbacks.LifecycleListener {

    private final RecordingManager manager;
    private final Stateful sessionStore;
    private final EventSender eventSink;
    private final SharedPreferences prefs;
    /**
     * Guards startSession so that repeated foreground callbacks send only one start event until
     * onBackground clears it.
     */
    private boolean sessionStarted;

    ShareController(Context context, EventSender eventSink, RecordingManager manager, Stateful sessionStore) {
        this.eventSink = eventSink;
        this.manager = manager;
        this.sessionStore = sessionStore;
        this.prefs = MiscUtils.preferences(context);
    }

    @Override
    public void onForeground() {
        startSession(null, false);
    }

    @Override
    public void onResumed() {}

    @Override
    public void onPaused() {
        manager.pauseRecording();
    }

    @Override
    public void onBackground() {
        // The end event reads the session name before reset, so it must be sent first.
        eventSink.send(SessionEndedEvent.create(sessionStore.getName()));
        eventSink.flush();
        sessionStore.reset();

        sessionStarted = false;
        manager.pauseRecording();

        // Save the local time offset
        prefs.edit().putLong(
                "garlador-local-time-offset",
                HawkAuthenticator.getClockOffsetMillis()
        ).apply();
    }

    /**
     * force skips the started check and sends another start event carrying shareUri.
     */
    void startSession(@Nullable Uri shareUri, boolean force) {
        if (!force && sessionStarted) {
            return;
        }

        eventSink.send(SessionStartedEvent.create(sessionStore.getName(), shareUri));
        sessionStarted = true;
    }
}
