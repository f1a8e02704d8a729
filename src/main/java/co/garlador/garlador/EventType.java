package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * The kinds of {@link Event} delivered to the app.
 */
@Keep
public enum EventType {
    LINK_CLICKED,
    SENT_SHARE_OPENED,
    RECEIVED_SHARE_OPENED
}
