/*
 * Records one share: its referral code, delivery state, submission flag, timestamps, string data
 * and a relative URL made of path, query and fragment. The constructor normalizes the URL and
 * starts the share as SENT, unsubmitted and created now. ShareSerializer and the package setters
 * change fields afterwards. buildShareUri turns the stored relative URL into an https link on a
 * given host and adds the referral code as the _m query parameter.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share {
    @SerializedName("id") private ReferralCode referralCode;
    @SerializedName("state") private ShareState state;
    @SerializedName("isSubmitted") private Boolean submitted;
    @SerializedName("createdAt") private Date createdAt;
    @SerializedName("updatedAt") private Date updatedAt;
    @SerializedName("gifState") private String gifState;
    @SerializedName("data") private Map<String, String> data;
    @SerializedName("url") private Uri url;

    Share(@Nullable Uri url, @Nullable Map<String, String> data) {
        final long startTime = System.nanoTime();
        try {
            this.submitted = false;
            this.referralCode = null;
            this.state = ShareState.SENT;
            this.createdAt = MiscUtils.currentDate();
            // A null map becomes an empty one, so getData does not return null after normal
            // construction.
            if (data == null) {
                data = new HashMap<String, String>();
            }
            this.data = data;
            setUrl(url);
            Logger.recordTiming("new Share()", startTime);
        } catch (RuntimeException rte) {
            Logger.reportThrowable(rte);
        }
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return this.referralCode;
    }

    void setReferralCode(@Nullable ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    @Keep
    @NonNull
    public String getShareId() {
        if (referralCode == null) {
            return "";
        }
        return referralCode.getShareId();
    }

    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Keep
    @Nullable
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Keep
    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    private void setUrl(@Nullable Uri url) {
        // Without a URL, the share points at the root path "/".
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        Uri.Builder uriBuilder = new Uri.Builder();

        // Only the path, query and fragment are kept; scheme and host are dropped. For example,
        // "promo?x=1#top" becomes "/promo?x=1#top".
        if (!url.getPath().startsWith("/")) {
            uriBuilder.path("/").appendEncodedPath(url.getEncodedPath());
        } else {
            uriBuilder.encodedPath(url.getEncodedPath());
        }
        uriBuilder.encodedQuery(url.getEncodedQuery())
                .fragment(url.getFragment());
        this.url = uriBuilder.build();
    }

    void setGifStateFallback() {
        this.gifState = "fallback";
    }

    boolean isGifStateFallback() {
        // Only the exact string "fallback" counts, and setGifStateFallback is the only method here
        // that sets gifState.
        return "fallback".equals(this.gifState);
    }

    @NonNull
    @Override
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    @NonNull
    Uri buildShareUri(@Nullable ReferralCode referralCode, @NonNull String host, @NonNull String pathPrefix) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // A root URL contributes no path, so the prefix alone forms the path.
        String sharePath = url.getPath().equals("/") ? "" : url.getEncodedPath();

        uriBuilder.scheme("https");
        uriBuilder.authority(host);
        uriBuilder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", pathPrefix, sharePath));
        if (url.getEncodedQuery() != null) {
            uriBuilder.encodedQuery(url.getEncodedQuery());
        }
        // The _m parameter is added only when a user id exists, and it is appended after any
        // existing query. With user id "abcdefgh" and share id "42", the query becomes
        // "x=1&_m=abcdefgh42".
        if (referralCode != null && referralCode.getUserId() != null) {
            uriBuilder.appendQueryParameter("_m", referralCode.toString());
        }
        uriBuilder.fragment(this.url.getFragment());
        return uriBuilder.build();
    }

    public Boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }
}
