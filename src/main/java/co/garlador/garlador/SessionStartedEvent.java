/*
 * Builds a session-started event whose URL keeps only what redactUrl lets through.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Event for a started session, carrying the launch URL with
 * potentially sensitive details redacted.
 */
class SessionStartedEvent extends BaseEvent {

    private SessionStartedEvent(String sessionId, @Nullable Uri url) {
        super("session-started", sessionId);
        String redactedUrl = redactUrl(url);
        // The builder is replaced with one built from the redacted URL.
        this.builder = new EventBuilder(sessionId, redactedUrl);
    }

    private String redactUrl(@Nullable Uri url) {
        if (url == null) {
            return null;
        }
        if (MiscUtils.isTrustedLink(url)) {
            return url.toString();
        }
        String scheme = url.getScheme();
        String path = url.getPath();
        if ((path == null || path.equals("/") || path.equals(""))
                && url.getQuery() == null) {
            return url.toString();
        }
        if (Logger.isEnabled()) {
            Log.d("ClipShare", "Redacting details from potentially sensitive url: "+url.toString());
        }
        String host = "";
        if (url.getHost() != null) {
            host = url.getHost();
        }

        if (scheme == null) {
            return String.format(Locale.ENGLISH, "%s/<REDACTED>", host);
        } else {
            return String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
        }
    }

    public static SessionStartedEvent create(String sessionId, @Nullable Uri url) {
        return new SessionStartedEvent(sessionId, url);
    }

}
