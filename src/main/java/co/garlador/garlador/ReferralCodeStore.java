/*
 * Holds an eight-character referral link, read from preferences by default, and builds
 * ReferralCode objects from it. A code is made either by parsing a full code string or by pairing
 * the link with a random four-character id, which is cached for later calls.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

class ReferralCodeStore {
    private final SharedPreferences preferences;

    private String referralLink;
    private ReferralCode cachedCode;

    public ReferralCodeStore(SharedPreferences preferences) {
        this(preferences.getString("garlador-referral-link", null), preferences);
    }

    public ReferralCodeStore(String referralLink, SharedPreferences preferences) {
        this.preferences = preferences;
        setReferralLink(referralLink);
    }

    /**
     * Codes shorter than 8 characters give null; for example "ABCDEFGHxy12" splits into the link
     * "ABCDEFGH" and the id "xy12".
     */
    ReferralCode parseReferralCode(String code) {
        if (code == null || code.length() < 8) {
            return null;
        }
        String referralLink = code.substring(0, 8);
        // Everything after the first 8 characters is the id, which may be empty when the code is
        // exactly 8 long.
        String referralId = code.substring(8, code.length());
        return new ReferralCode(referralLink, referralId, preferences);
    }

    private String generateRandomCode() {
        return MiscUtils.randomString(4);
    }

    /**
     * Replaces any cached code on every call, so getReferralCode returns this new one afterwards.
     */
    public ReferralCode generateReferralCode() {
        String referralId = generateRandomCode();
        cachedCode = new ReferralCode(referralLink, referralId, preferences);
        return cachedCode;
    }

    public ReferralCode getReferralCode() {
        if (cachedCode == null) {
            cachedCode = generateReferralCode();
        }
        return cachedCode;
    }

    /**
     * Null or values of any other length are ignored and the previous link is kept, which stays
     * null if no valid link was ever set.
     */
    public void setReferralLink(String referralLink) {
        if (referralLink != null && referralLink.length() == 8) {
            this.referralLink = referralLink;
        }
    }
}
