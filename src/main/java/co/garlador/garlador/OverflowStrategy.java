package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Decides which captured frames of a recording are kept on disk once it holds maxFrames frames.
 */
abstract class OverflowStrategy {
    protected final Context context;

    protected OverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * "highlight" keeps the best-scoring frames, "drop" the first ones; any other name, "latest"
     * included, keeps the newest.
     */
    static OverflowStrategy create(Context context, String name) {
        if ("highlight".equals(name)) {
            return new HighlightOverflowStrategy(context);
        }
        if ("drop".equals(name)) {
            return new DropOverflowStrategy(context);
        }
        return new LatestOverflowStrategy(context);
    }

    abstract void initialize(Recording recording);

    abstract Map<String, String> getState();

    abstract void restoreState(Map<String, String> state);

    /**
     * The frame files to play, oldest first.
     */
    abstract List<File> getHighlightFrames();

    /**
     * The number of frames added so far.
     */
    abstract int getFrameNumber();

    abstract void addFrame(Frame frame, String recordingId);

    abstract String getName();

    /**
     * Scores only rank frames in the highlight strategy; the others ignore them.
     */
    void addScore(int score) {
    }

    /**
     * By default every frame is captured. The drop strategy stops at maxFrames unless a frame is
     * forced.
     */
    boolean shouldCaptureFrame(Recording recording, boolean forceAdd) {
        return true;
    }

    /**
     * Writes {"name": ..., "state": {...}}.
     */
    static class Serializer implements JsonSerializer<OverflowStrategy> {
        @Override
        public JsonElement serialize(OverflowStrategy strategy, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("name", strategy.getName());
            // Every strategy's state is a map of strings, so all of them round-trip through the
            // same Map<String, String> type.
            json.add("state", context.serialize(strategy.getState()));
            return json;
        }
    }

    static class Deserializer implements JsonDeserializer<OverflowStrategy> {
        /**
         * The Context is not in the JSON, so the deserializer supplies it to each strategy it
         * builds.
         */
        private final Context context;

        Deserializer(Context context) {
            this.context = context;
        }

        @Override
        public OverflowStrategy deserialize(JsonElement json, Type type, JsonDeserializationContext jsonContext) {
            JsonObject object = json.getAsJsonObject();
            // The name picks the subclass. An unknown name gives latest, which then reads its own
            // keys from this state. A missing "name" throws NullPointerException.
            OverflowStrategy strategy = create(context, object.get("name").getAsString());
            Map<String, String> state = jsonContext.deserialize(object.get("state"),
                    new TypeToken<Map<String, String>>() {}.getType());
            // Used in place of initialize, so a restored strategy goes on from its saved frame
            // number.
            strategy.restoreState(state);
            return strategy;
        }
    }
}
