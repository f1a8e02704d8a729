/*
 * Derives a device identifier by hashing the secure Android ID joined with the build serial using
 * SHA-256, then formatting the first 16 digest bytes as a UUID string. The value is computed once
 * at construction, and resetDeviceId can replace it with a random UUID.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class DeviceId {

    private String deviceId;

    public DeviceId(Context context) {
        deviceId = computeDeviceId(context);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Replaces the derived device ID with a random UUID.
     */
    public void resetDeviceId() {
        deviceId = UUID.randomUUID().toString();
    }

    private String computeDeviceId(Context context) {
        // Build the ID and hash it using sha256.
        String idSeed = buildIdSeed(context);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(idSeed.getBytes());
            return bytesToUuid(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable the ID is null, and getDeviceId and toString then return
            // null.
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private String buildIdSeed(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }

        // Build.SERIAL can be null.
        String serial = Build.SERIAL;
        if (serial == null) {
            serial = "";
        }

        // Missing parts become empty strings, so the seed is the Android ID followed directly by
        // the serial, with no separator.
        return androidId + serial;
    }

    private String bytesToUuid(byte[] bytes) {
        // The 32-byte digest is read as two big-endian longs, which use only its first 16 bytes as
        // the UUID's high and low halves.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        UUID uuid = new UUID(bb.getLong(), bb.getLong());
        return uuid.toString();
    }

    @Override
    public String toString() {
        return getDeviceId();
    }
}
