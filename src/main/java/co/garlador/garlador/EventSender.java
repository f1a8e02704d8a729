package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues events for the next batch. The queue is kept in preferences so it survives a restart, and
 * events the ApiClient could not deliver come back to it.
 */
class EventSender implements ApiClient.EventsListener {
    /**
     * Stored events are read back as plain BaseEvent, whatever subclass they were created as.
     */
    private static final Type eventListType = new TypeToken<List<BaseEvent>>() {}.getType();

    private final ApiClient apiClient;
    private final Gson serializer;
    private final SharedPreferences preferences;
    private final List<BaseEvent> queue = new ArrayList<>();

    EventSender(Context context, ApiClient apiClient, Gson serializer) {
        this.apiClient = apiClient;
        this.serializer = serializer;
        this.preferences = MiscUtils.preferences(context);
        // Reloads events still queued when the process ended. The "[]" default makes the first run
        // start empty.
        List<BaseEvent> stored = serializer.fromJson(
                preferences.getString("garlador-pending-events", "[]"), eventListType);
        queue.addAll(stored);
        apiClient.setEventsListener(this);
    }

    void send(@NonNull BaseEvent event) {
        synchronized (queue) {
            queue.add(event);
            // Written on every change, so an event queued before a restart is not lost.
            store();
        }
    }

    /**
     * Hands every queued event to the ApiClient as one batch.
     */
    void flush() {
        List<BaseEvent> events;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, then sent outside it, so send can keep queuing
            // while the request runs.
            events = new ArrayList<>(queue);
            queue.clear();
            store();
        }
        apiClient.sendEvents(events, true);
    }

    @Override
    public void onEventsFailed(@NonNull List<BaseEvent> events) {
        synchronized (queue) {
            // Failed events go back in front of those queued since, in their original order.
            queue.addAll(0, events);
            store();
        }
    }

    private void store() {
        preferences.edit().putString("garlador-pending-events", serializer.toJson(queue, eventListType)).apply();
    }
}
