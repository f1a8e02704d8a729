package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * An event sent to the server in batches. Its details are serialized as "data".
 */
class BaseEvent {
    /**
     * Volatile, so a version set on one thread is seen by events created on another.
     */
    private static volatile String appVersion;

    @SerializedName("type")
    final String type;

    /**
     * A field initializer reads the static field at construction, so events made before
     * setAppVersion hold null.
     */
    @SerializedName("appVersion")
    final String version = appVersion;

    @SerializedName("data")
    EventBuilder builder;

    BaseEvent(String type, String sessionId) {
        this.type = type;
        this.builder = new EventBuilder(sessionId);
    }

    /**
     * Sets the host app's version, carried by every event created afterwards.
     */
    static void setAppVersion(String version) {
        appVersion = version;
    }

    /**
     * Serialized as the event's "data". Only sessionId is fixed; callers fill the other fields as
     * needed.
     */
    static class EventBuilder {
        @SerializedName("sessionId")
        final String sessionId;
        @SerializedName("url")
        String url;
        @SerializedName("shareId")
        String shareId;
        @SerializedName("channel")
        String channel;
        @SerializedName("packageName")
        String packageName;
        @SerializedName("priority")
        Integer priority;

        EventBuilder(String sessionId) {
            this.sessionId = sessionId;
        }

        EventBuilder(String sessionId, String url) {
            this(sessionId);
            this.url = url;
        }
    }
}
