/*
 * Holds the three dot-separated parts of an app key, as parsed once from the string.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The parts of an app key, written "appId.appSecret.sharingPath".
 */
final class AppCredentials {
    private final String appId;
    private final String appSecret;
    private final String defaultSharingPath;

    private AppCredentials(String appId, String appSecret, String defaultSharingPath) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.defaultSharingPath = defaultSharingPath;
    }

    /**
     * @throws IllegalArgumentException when the key does not have three non-empty parts
     */
    @NonNull
    static AppCredentials parse(@NonNull String key) {
        // With limit -1, trailing empty parts are kept. So "a.b." gives three parts with an empty
        // last one and is rejected, instead of giving two. "a.b.c.d" gives four parts and "a..c"
        // has an empty middle; both fail the check.
        String[] parts = key.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Malformed app key, expected appId.appSecret.sharingPath");
        }
        return new AppCredentials(parts[0], parts[1], parts[2]);
    }

    String getAppId() {
        return appId;
    }

    String getAppSecret() {
        return appSecret;
    }

    String getDefaultSharingPath() {
        return defaultSharingPath;
    }
}
