package co.garlador.garlador;

import android.net.Uri;

/**
 * URLs made of a protocol, a host and path segments.
 */
final class ApiUrl {

    static final class UrlBuilder {
        private final StringBuilder url = new StringBuilder();

        UrlBuilder(String protocol, String host) {
            url.append(protocol).append("://").append(host);
        }

        /**
         * Appends the value's string form as an encoded path segment.
         */
        UrlBuilder add(Object segment) {
            // Encoding stops a '/' or space inside a value from splitting or breaking the path.
            // For example, "a b" becomes "a%20b".
            url.append('/').append(Uri.encode(String.valueOf(segment)));
            return this;
        }

        String build() {
            return url.toString();
        }
    }
}
