package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's answer to a batch of events.
 */
class SyncResponse {
    /**
     * Gson leaves any field null whose key the response lacks.
     */
    @SerializedName("notifications")
    List<Event> notifications;
    @SerializedName("referralCode")
    String referralCode;
    @SerializedName("deviceId")
    String deviceId;
    @SerializedName("debug")
    String debug;
}
