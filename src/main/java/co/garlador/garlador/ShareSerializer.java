/*
 * Converts Share objects to and from JSON with Gson. Deserialization builds a Share from the url
 * and data fields and overrides state, timestamps, submission flag and gif state when they are
 * present. It then resolves the referral code through ReferralCodeStore, falling back to a bare
 * share id. Serialization writes an "id" field with the full referral text, or a "shareId" field
 * when the code has no user id. Dates pass through the shared DateFormatter in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // The raw JsonDeserializer interface makes the return type Object, but the value returned
        // is the Share from parseShare.
        return parseShare(jsonElement, type, jsonDeserializationContext);
    }

    private final ReferralCodeStore referralCodeStore;

    ShareSerializer(@NonNull ReferralCodeStore referralCodeStore) {
        this.referralCodeStore = referralCodeStore;
    }

    public Share parseShare(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        DateFormatter dateFormatter = DateFormatter.getInstance();
        JsonObject obj = json.getAsJsonObject();

        // A missing url becomes "/", which Share keeps as the root path.
        String rawShareUrl = obj.get("url") != null ? obj.get("url").getAsJsonPrimitive().getAsString() : "/";
        Map<String, String> parsedData = new HashMap<String, String>();
        if (obj.get("data") != null) {
            Set<Map.Entry<String, JsonElement>> entrySet = obj.get("data").getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                // Each value is read with getAsString, so data entries must be JSON primitives.
                parsedData.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // The constructor sets SENT, unsubmitted and the current time. The steps below overwrite a
        // field only when it is present, so a missing createdAt keeps the time of deserialization.
        Share parsedShare = new Share(Uri.parse(rawShareUrl), parsedData);
        if (obj.get("state") != null) {
            // Going through the context lets ShareState's lower-case @SerializedName values map
            // back to the enum constants.
            parsedShare.setState(context.<ShareState>deserialize(obj.get("state"), ShareState.class));
        }
        if (obj.get("createdAt") != null) {
            parsedShare.setCreatedAt(dateFormatter.parse(obj.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (obj.get("updatedAt") != null) {
            parsedShare.setUpdatedAt(dateFormatter.parse(obj.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (obj.get("isSubmitted") != null) {
            parsedShare.setSubmitted(obj.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }

        // Only the presence of gifState is checked, not its value; serialize only ever writes
        // "fallback".
        if (obj.get("gifState") != null){
            parsedShare.setGifStateFallback();
        }

        // A missing id passes an empty string to the store.
        String referralCode = "";
        if (obj.get("id") != null) {
            referralCode = obj.get("id").getAsJsonPrimitive().getAsString();
        }
        parsedShare.setReferralCode(referralCodeStore.parseReferralCode(referralCode));
        // The referral code may fail to parse and be null.
        // In this case, simply parse the shareId directly.
        if (parsedShare.getReferralCode() == null) {
            String shareId = "";
            if (obj.get("shareId") != null) {
                shareId = obj.get("shareId").getAsJsonPrimitive().getAsString();
            }
            if (shareId != null) {
                // This code has no user id and no preferences, so its text form is null, and
                // serialize writes it back as "shareId". A missing shareId field yields an empty
                // share id.
                parsedShare.setReferralCode(new ReferralCode(null, shareId, null));
            }
        }
        return parsedShare;
    }

    public JsonElement serialize(Share share, Type type, JsonSerializationContext context) {
        DateFormatter dateFormatter = DateFormatter.getInstance();
        JsonObject ret = new JsonObject();
        ReferralCode referralCode = share.getReferralCode();
        if (referralCode != null) {
            // If the referral code bears the share id only (no user id),
            // serialize it as the shareId instead of the id.
            if (referralCode.getUserId() == null) {
                // This mirrors the shareId fallback in parseShare, so a code without a user id
                // round-trips.
                ret.add("shareId", new JsonPrimitive(referralCode.getShareId()));
            } else {
                // The text form is the user id followed by the share id, for example "abcdefgh42",
                // which the store parses back on read.
                ret.add("id", new JsonPrimitive(referralCode.toString()));
            }
        }
        ret.add("url", new JsonPrimitive(share.getUrl().toString()));
        ret.add("state", context.serialize(share.getState(), ShareState.class));
        ret.add("isSubmitted", new JsonPrimitive(share.getSubmitted()));
        ret.add("createdAt", share.getCreatedAt() != null ? new JsonPrimitive(dateFormatter.format(share.getCreatedAt())) : JsonNull.INSTANCE);
        ret.add("updatedAt", share.getUpdatedAt() != null ? new JsonPrimitive(dateFormatter.format(share.getUpdatedAt())) : JsonNull.INSTANCE);

        if (share.isGifStateFallback()) {
            ret.add("gifState", new JsonPrimitive("fallback"));
        }

        JsonObject shareData = new JsonObject();
        for (String key : share.getData().keySet()) {
            // Values are written as string primitives, which parseShare reads back with
            // getAsString.
            shareData.add(key, new JsonPrimitive(share.getData().get(key)));
        }
        ret.add("data", shareData);

        return ret;
    }
}
