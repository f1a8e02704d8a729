/*
 * Persists each Recording as JSON through the injected Gson, in a state file whose location
 * MiscUtils.recordingStateFileFor derives from the context and the recording's identifier. load
 * and save do not throw on read, write or parse failures: load logs and returns null, and save
 * logs and gives up. Deletion works by id on the whole directory MiscUtils.peekDir gives for it.
 * encodeAsync adds the stored context to the caller's arguments and hands them all to the encoder.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CyclicBarrier;

/**
 * Keeps the state of each recording as JSON in its directory, next to its frames.
 */
class RecordingStore {
    private final Context context;
    private final Gson serializer;

    RecordingStore(Context context, Gson serializer) {
        this.context = context;
        this.serializer = serializer;
    }

    /**
     * Returns the stored recording, or null when there is none or its state can't be read.
     */
    @Nullable
    Recording load(@NonNull String id) {
        File stateFile = MiscUtils.recordingStateFileFor(context, id);
        // A missing state file is the ordinary case of no stored recording, so it returns null
        // without a warning.
        if (!stateFile.exists()) {
            return null;
        }
        // Declared outside the try so the finally can reach it; it is still null if the FileReader
        // constructor throws.
        FileReader reader = null;
        try {
            reader = new FileReader(stateFile);
            return serializer.fromJson(reader, Recording.class);
        } catch (IOException | JsonParseException e) {
            Logger.warn("Failed to load recording %s: %s", id, e.getMessage());
            return null;
        } finally {
            MiscUtils.closeQuietly(reader);
        }
    }

    void save(@NonNull Recording recording) {
        File stateFile = MiscUtils.recordingStateFileFor(context, recording.getIdentifier());
        FileWriter writer = null;
        try {
            // FileWriter truncates any earlier state on opening, so a failure partway through
            // leaves only what was written so far.
            writer = new FileWriter(stateFile);
            serializer.toJson(recording, writer);
        } catch (IOException | JsonParseException e) {
            Logger.warn("Failed to save recording %s: %s", recording.getIdentifier(), e.getMessage());
        } finally {
            MiscUtils.closeQuietly(writer);
        }
    }

    void delete(@NonNull Recording recording) {
        deleteById(recording.getIdentifier());
    }

    /**
     * Deletes the recording's directory with its frames and state; false when nothing was stored.
     */
    boolean deleteById(@NonNull String id) {
        File dir = MiscUtils.peekDir(context, id);
        // A missing directory returns false without calling deleteRecursively; otherwise the
        // result is whatever deleteRecursively reports.
        return dir.exists() && MiscUtils.deleteRecursively(dir);
    }

    void encodeAsync(@NonNull MediaEncoder encoder,
                     @NonNull Recording recording,
                     @NonNull ShareConfig config,
                     @NonNull Share share,
                     @NonNull ApiClient apiClient,
                     @Nullable CyclicBarrier barrier) {
        encoder.encodeAsync(context, recording, config, share, apiClient, barrier);
    }
}
