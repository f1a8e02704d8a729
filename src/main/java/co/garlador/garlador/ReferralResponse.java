package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an uploaded share.
 */
class ReferralResponse {
    /**
     * Gson matches this key, whatever the Java field is named.
     */
    @SerializedName("referralCode")
    private String referralCode;

    String getReferralCode() {
        return referralCode;
    }
}
