/*
 * A read-only holder of frame paths, the playback rate and the last frame's delay, passed out to
 * apps.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The frame files of a recording with the timing to play them back.
 */
@Keep
public class PreviewData {
    private final String[] framePaths;
    private final int playbackFrameRate;
    private final int lastFrameDelayMs;

    PreviewData(@NonNull String[] framePaths, int playbackFrameRate, int lastFrameDelayMs) {
        this.framePaths = framePaths;
        this.playbackFrameRate = playbackFrameRate;
        this.lastFrameDelayMs = lastFrameDelayMs;
    }

    @Keep
    @NonNull
    public String[] getFramePaths() {
        // The stored array itself is returned.
        return framePaths;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelayMs() {
        // This is the hold time in milliseconds for the final frame, used in place of the regular
        // frame interval.
        return lastFrameDelayMs;
    }
}
