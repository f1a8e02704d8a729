package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event delivered to the app. The data map always holds "url" and "referralCode" when built
 * here; the sender and receiver ids are only read from it.
 */
public class Event implements Serializable {
    /**
     * The type of event that has occurred
     */
    @SerializedName("type")
    @Keep
    @NonNull
    public final EventType type;

    @SerializedName("data")
    private final Map<String, Object> data;

    /**
     * Whether the event happened in the user's first session.
     */
    @SerializedName("isFirstSession")
    private final boolean firstSession;

    /**
     * Date of when event was created
     */
    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("share")
    private Share share;

    /**
     * This constructor leaves createdAt and share null. The referral code stored under
     * "referralCode" may itself be null.
     */
    Event(@NonNull EventType type, boolean firstSession, @NonNull ParsedUrl parsedUrl) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = new HashMap<String, Object>();
        data.put("url", parsedUrl.url);
        data.put("referralCode", parsedUrl.referralCode);
    }

    static class ParsedUrl {
        final String url;
        final ReferralCode referralCode;

        ParsedUrl(@NonNull String url, @Nullable ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }

    @NonNull
    static ParsedUrl parseUrl(@NonNull Uri uri, @NonNull ReferralCodeStore referralCodeStore) {
        // Reconstruct the url from its parts, then strip the _m parameter from it

        StringBuilder urlBuilder = new StringBuilder();
        String scheme = uri.getScheme();
        int startIndex = (scheme != null && scheme.equals("https")) ? 1 : 0;
        List<String> path = uri.getPathSegments();

        // When no segments remain the url starts with "/", so it never begins with "?" or "#",
        // e.g. "/?x=1".
        if (path.size() <= startIndex) {
            urlBuilder.append("/");
        }

        for (int i = startIndex; i < path.size(); i++) {
            urlBuilder.append("/");
            urlBuilder.append(Uri.encode(path.get(i), "!$&'()*+,;=:@"));
        }
        // Android returns the decoded path segments, so each is escaped again; the query and
        // fragment are taken as they were escaped.
        String query = uri.getEncodedQuery();
        if (query != null) {
            urlBuilder.append("?");
            urlBuilder.append(uri.getEncodedQuery());
        }
        String fragment = uri.getEncodedFragment();
        if (fragment != null) {
            urlBuilder.append("#");
            urlBuilder.append(uri.getEncodedFragment());
        }

        // Only the first _m is removed. Example: "/level?_m=ab12&x=1" becomes "/level&x=1" after
        // the first replace and "/level?x=1" after the second. "/level?x=1&_m=ab" becomes
        // "/level?x=1".
        String url = urlBuilder
                .toString()
                // Remove the _m query parameter
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                // Replace any &, as first occurring in the query, with the correct query separator
                .replaceFirst("^([^?]*)&", "$1?");

        // getQueryParameter returns null when there is no _m parameter, and that null is passed on
        // to the store as is.
        String referralCodeParameter = uri.getQueryParameter("_m");
        ReferralCode referralCode = referralCodeStore.parseReferralCode(referralCodeParameter);

        return new ParsedUrl(url, referralCode);
    }

    /**
     * @return {@link Share} for the event, or null
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Data associated with the event
     *
     * @return Map of key/values for the event
     */
    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * @return ID of the receiving user from the event data, or null
     */
    @Keep
    @Nullable
    public String getReceiverUserId() {
        // These casts throw ClassCastException if the map holds a value of another type under the
        // key.
        return (String)getData().get("receiverUserId");
    }

    /**
     * @return ID of the sending user from the event data, or null
     */
    @Keep
    @Nullable
    public String getSenderUserId() {
        return (String)getData().get("senderUserId");
    }

    /**
     * @return Referral code from the event data, or null if it is not set.
     */
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return (ReferralCode)getData().get("referralCode");
    }

    /**
     * Path for the deep link the user was sent to open the app, without the referral
     * code, or "/" if no url is set
     *
     * @return Path of the deep link the user was sent to open the app, without the referral code.
     */
    @Keep
    @NonNull
    public String getUrl() {
        String url = (String)getData().get("url");
        // The fallback only applies to a missing url; parseUrl always yields at least "/".
        return url == null ? "/" : url;
    }

    /**
     * @return Whether this is the first session, always false for LINK_CLICKED events
     */
    @Keep
    public boolean isFirstSession() {
        // For LINK_CLICKED this returns false and logs a warning, whatever flag was stored.
        if (type == EventType.LINK_CLICKED) {
            Logger.warn("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        } else {
            return firstSession;
        }
    }

    /**
     * @return Date the event occurred
     */
    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{" +
            "type=" + type +
            ", data=" + data +
            ", firstSession=" + firstSession +
            ", createdAt=" + createdAt +
            ", share=" + share +
            '}';
    }
}
