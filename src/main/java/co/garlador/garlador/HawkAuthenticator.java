/*
 * Builds Hawk authorization headers for HTTP requests. The header's MAC is an HMAC-SHA1 or
 * HMAC-SHA256 of a newline-separated string made from timestamp, nonce, method, path with query,
 * host, port, optional payload hash and ext, keyed by the shared key and base64 encoded.
 * Timestamps come from one clock offset shared by all instances, which setServerTimeMillis or
 * setClockOffsetMillis can set to correct a skewed device clock. createAuthorizationHeader is the
 * entry point: it makes a nonce, hashes the body when a content type is given, signs, then formats
 * the header fields.
 */
package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okio.Buffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HawkAuthenticator {
    private final String key;
    private final String keyId;
    private final HawkAlgorithm algorithm;
    private static final SecureRandom random = new SecureRandom();
    private static final int NONCE_ALPHABET_LENGTH;
    /**
     * Server time minus local time, shared by every instance; 0 until set, so the local clock is
     * used as is.
     */
    private static long clockOffsetMillis;

    public HawkAuthenticator(@NonNull String id, @NonNull String key, @NonNull HawkAlgorithm algorithm) {

        this.keyId = id;
        this.key = key;
        this.algorithm = algorithm;
    }

    public static void setServerTimeMillis(long serverTimeMillis) {
        // If the server reports 10000 while the local clock reads 7000, the offset becomes 3000,
        // which getServerTimeMillis adds back to later readings.
        HawkAuthenticator.clockOffsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public static void setClockOffsetMillis(long clockOffsetMillis) {
        HawkAuthenticator.clockOffsetMillis = clockOffsetMillis;
    }

    public static long getClockOffsetMillis() {
        return clockOffsetMillis;
    }

    public static long getServerTimeMillis() {
        return (System.currentTimeMillis() + HawkAuthenticator.clockOffsetMillis);
    }

    public String createAuthorizationHeader(@NonNull URI url, @NonNull String method,
                                            @Nullable String contentType, @Nullable String ext, @Nullable Buffer body)
            throws IOException {
        String payloadHash = null;
        // Hawk timestamps are whole seconds; integer division truncates, so 1234567 ms becomes
        // 1234.
        long timestamp = HawkAuthenticator.getServerTimeMillis() / 1000;
        String nonce = generateNonce();
        if (body != null && contentType != null) {
            payloadHash = hashPayload(contentType, body);
        }

        String mac = calculateMac(timestamp, url, nonce, method, payloadHash, ext);

        StringBuilder buffer = new StringBuilder(1024);
        buffer.append("Hawk id=\"");
        buffer.append(keyId);
        buffer.append("\", ts=\"");
        buffer.append(timestamp);
        buffer.append("\", nonce=\"");
        buffer.append(nonce);
        // The hash field is written whenever the payload was hashed, that is for a body with a
        // content type.
        if (payloadHash != null) {
            buffer.append("\", hash=\"");
            buffer.append(payloadHash);
        }
        // An empty ext is left out of the header; calculateMac appends it whenever it is non-null,
        // but an empty string adds nothing, so the signed text matches either way.
        if (ext != null && !"".equals(ext)) {
            buffer.append("\", ext=\"");
            buffer.append(ext);
        }
        buffer.append("\", mac=\"");
        buffer.append(mac);
        buffer.append('"');
        return buffer.toString();
    }

    /**
     * Six characters drawn by SecureRandom from the 62-symbol alphabet give 62^6 = 56800235584
     * possible nonces.
     */
    private static String generateNonce() {
        StringBuilder buffer = new StringBuilder(6);
        String nonceAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        for (int i = 0; i < 6; i++) {
            buffer.append(nonceAlphabet.charAt(random.nextInt(NONCE_ALPHABET_LENGTH)));
        }

        return buffer.toString();
    }

    private String calculateMac(long timestamp, @NonNull URI uri, @NonNull String nonce,
                                @NonNull String method, String payloadHash, String ext) {
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append("hawk.1.header\n");
        buffer.append(timestamp);
        buffer.append('\n');
        buffer.append(nonce);
        buffer.append('\n');
        buffer.append(method.toUpperCase(Locale.ENGLISH));
        buffer.append('\n');
        buffer.append(uri.getRawPath());
        // Checks the decoded query but appends the raw one, so percent-escapes are signed exactly
        // as sent.
        if (uri.getQuery() != null) {
            buffer.append('?');
            buffer.append(uri.getRawQuery());
        }
        buffer.append('\n');
        buffer.append(uri.getHost().toLowerCase(Locale.ENGLISH));
        buffer.append('\n');
        // The URI's port, or the default port of its scheme.
        buffer.append(uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
        buffer.append('\n');
        if (payloadHash != null) {
            buffer.append(payloadHash);
        }
        buffer.append('\n');
        if (ext != null) {
            buffer.append(ext);
        }
        buffer.append('\n');

        return hmacSign(buffer.toString());
    }

    /**
     * The key's UTF-8 bytes form the HMAC key. The checked exceptions become AssertionError
     * because the algorithm names and UTF-8 are assumed to exist on every runtime.
     */
    private String hmacSign(String message) {
        try {
            Mac mac = Mac.getInstance(algorithm.jcaName);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algorithm.jcaName));
            return base64Encode(mac.doFinal(message.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (InvalidKeyException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @NonNull
    private String hashPayload(@NonNull String contentType, @NonNull Buffer body) throws IOException {
        String payloadHeader = "hawk.1.payload\n" + contentType + "\n";
        Buffer buffer = new Buffer();
        buffer.write(payloadHeader.getBytes());
        buffer.write(body.snapshot());
        buffer.write("\n".getBytes());
        return buffer.sha256().base64();
    }

    private String base64Encode(@NonNull byte[] bytes) {
        return Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static enum HawkAlgorithm {
        HMAC_SHA1("HmacSHA1"),
        HMAC_SHA256("HmacSHA256");

        private final String jcaName;

        HawkAlgorithm(String jcaName) {
            this.jcaName = jcaName;
        }
    }

    static {
        // Fixed at 62, the length of the same alphabet that generateNonce uses.
        NONCE_ALPHABET_LENGTH = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length();
    }
}
