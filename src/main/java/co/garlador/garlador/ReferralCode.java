/*
 * Pairs a user id with a share id. The text form, the user id followed by the share id, is what
 * equality, hashing and URL building compare. The user id can be loaded lazily from
 * SharedPreferences, which is transient and therefore absent after Java deserialization.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

public class ReferralCode implements Serializable {

    private String userId;
    private String shareId;
    private transient SharedPreferences preferences;

    ReferralCode(@Nullable String userId, @Nullable String shareId, @Nullable SharedPreferences preferences) {
        // User ids shorter than 8 characters are dropped and left null, so getUserId falls back to
        // the preferences.
        if (userId != null && userId.length() >= 8) {
            this.userId = userId;
        }
        this.shareId = shareId;
        this.preferences = preferences;
    }

    @Keep
    @Nullable
    public String getUserId() {
        final long startTime = System.nanoTime();

        try {
            // The cached value wins. A lookup that yields null is stored as null, so the next call
            // reads the preferences again.
            if (this.userId != null) {
                return this.userId;
            }

            if (this.preferences != null) {
                this.userId = this.preferences.getString("garlador-referral-link", null);
                return this.userId;
            }

            Logger.recordTiming("ReferralCode.getUserId", startTime);
        } catch (RuntimeException rte) {
            Logger.reportThrowable(rte);
        }
        // Null is returned both when no preferences are available and after a reported exception.
        return null;
    }

    @Keep
    @NonNull
    public String getShareId() {
        if (this.shareId == null) {
            return "";
        }
        return this.shareId;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;

        // Two codes without a user id have null text, so distinct instances of them are never
        // equal.
        return toString() != null && toString().equals(that.toString());

    }

    @Override
    public int hashCode() {
        // The same string that equals compares, so equal codes hash alike.
        return toString() == null ? 0 : toString().hashCode();
    }

    @Nullable
    @Override
    public String toString() {
        String userId = getUserId();
        if (userId != null) {
            // This uses the field that getUserId just loaded. For example, "abcdefgh" plus share
            // id "42" gives "abcdefgh42", and a null share id adds nothing.
            return String.format(Locale.ENGLISH, "%s%s", this.userId, getShareId());
        }
        return null;
    }

}
