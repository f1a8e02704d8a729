/*
 * Holds the settings for one screen recording. Each instance copies the process-wide static
 * defaults when it is constructed, and chained setters then adjust that copy. Static setters only
 * change the values that later instances copy; existing instances keep what they already have.
 * Frame rate and playback rate are linked at both levels: unless a playback rate was set
 * explicitly, setting the frame rate recomputes playback as 1.2 times it. The overflow strategy
 * stays a name until build resolves it with a Context and hands this config to a new Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordingConfig {
    /**
     * Restores the static defaults. It does not touch defaultCapturer or
     * defaultPlaybackFrameRateSet, so a playback rate set explicitly before a reset stays locked.
     */
    static void resetDefaults() {
        // The playback default of 12 is round(10 * 1.2), so it matches what
        // updateDefaultPlaybackFrameRate would derive from the default frame rate of 10.
        defaultMaxFrames = 50;
        defaultFrameRate = 10;
        defaultPlaybackFrameRate = 12;
        defaultLastFrameDelay = 1000;
        defaultPeakLocation = 0.7;
        // This is only a name; build turns the copied name into an OverflowStrategy through
        // OverflowStrategy.create.
        defaultOverflowStrategy = "latest";
        defaultForceAdd = false;
        // Zero means no drawable overlay. toString treats a nonzero value or a non-null overlay
        // URL as having an overlay.
        defaultLastFrameOverlay = 0;
        defaultLastFrameOverlayUrl = null;
    }

    static {
        // This block runs before the field declarations below. Those fields have no initializers,
        // so the values assigned here are kept. defaultCapturer is then assigned by its own
        // initializer.
        resetDefaults();
    }

    private static int defaultMaxFrames;
    private static int defaultFrameRate;
    private static int defaultPlaybackFrameRate;
    private static int defaultLastFrameDelay; // in millis
    private static double defaultPeakLocation;
    private static String defaultOverflowStrategy;
    private static boolean defaultForceAdd;
    private static int defaultLastFrameOverlay;
    private static String defaultLastFrameOverlayUrl;
    private static ViewCapturer defaultCapturer = new DefaultScreenCapture();

    /**
     * Once this is true, frame-rate changes no longer recompute defaultPlaybackFrameRate. Nothing
     * in this class sets it back to false.
     */
    private static final AtomicBoolean defaultPlaybackFrameRateSet = new AtomicBoolean(false);

    /**
     * The value is stored unchecked, unlike the instance setter maxFrames, which raises anything
     * below 2 to 2.
     */
    static void setDefaultMaxFrames(int maxFrames) {
        defaultMaxFrames = maxFrames;
    }

    /**
     * Values below 1 are clamped before the playback default is derived. For example, 0 becomes 1,
     * and playback becomes round(1.2) = 1 unless it is locked.
     */
    static void setDefaultFrameRate(int frameRate) {
        if (frameRate < 1) {
            Logger.warn("Attempted to set default frame rate less than 1, setting to 1");
            defaultFrameRate = 1;
            updateDefaultPlaybackFrameRate();
            return;
        }

        defaultFrameRate = frameRate;
        updateDefaultPlaybackFrameRate();
    }

    static void setDefaultPlaybackFrameRate(int playbackFrameRate) {
        // The lock is set before validation, so even a clamped value stops later frame-rate
        // changes from deriving the playback default.
        defaultPlaybackFrameRateSet.set(true);

        if (playbackFrameRate < 1) {
            Logger.warn("Attempted to set default playback frame rate less than 1, setting to 1");
            defaultPlaybackFrameRate = 1;
            return;
        }

        defaultPlaybackFrameRate = playbackFrameRate;
    }

    /**
     * Negative values clamp to 0. At instance level, 0 makes getLastFrameDelay derive one frame
     * interval from the frame rate.
     */
    static void setDefaultLastFrameDelay(int lastFrameDelay) {
        if (lastFrameDelay < 0) {
            Logger.warn("Attempted to set default last frame delay to less than 0, setting to 0");
            defaultLastFrameDelay = 0;
        } else {
            defaultLastFrameDelay = lastFrameDelay;
        }
    }

    static void setDefaultLastFrameOverlay(@DrawableRes int lastFrameOverlay) {
        defaultLastFrameOverlay = lastFrameOverlay;
    }

    static void setDefaultLastFrameOverlayUrl(String lastFrameOverlayUrl) {
        defaultLastFrameOverlayUrl = lastFrameOverlayUrl;
    }

    /**
     * An out-of-range value keeps the previous default instead of being clamped, and it is logged
     * only at debug level. The instance setter peakLocation clamps instead.
     */
    static void setDefaultPeakLocation(double peakLocation) {
        if (peakLocation < 0 || peakLocation > 1) {
            Logger.logDebug("Attempted to set default peak location to less than 0 or greater than 1, ignoring");
        } else {
            defaultPeakLocation = peakLocation;
        }
    }

    static void setDefaultCapturer(@NonNull ViewCapturer viewCapturer) {
        defaultCapturer = viewCapturer;
    }

    static int getDefaultMaxFrames() {
        return defaultMaxFrames;
    }

    static int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    static int getDefaultPlaybackFrameRate() {
        return defaultPlaybackFrameRate;
    }

    static int getDefaultLastFrameDelay() {
        return defaultLastFrameDelay;
    }

    static double getDefaultPeakLocation() {
        return defaultPeakLocation;
    }

    /**
     * Playback is derived as 1.2 times the frame rate, rounded. For example, 25 fps gives 30 and 7
     * fps gives round(8.4) = 8.
     */
    private static void updateDefaultPlaybackFrameRate() {
        if (defaultPlaybackFrameRateSet.get()) return;

        defaultPlaybackFrameRate = Math.round(defaultFrameRate * 1.2f);
    }

    /**
     * This is the per-instance counterpart of the static lock, and it starts false in every
     * instance. A playback rate copied from a locked default is therefore still recomputed by a
     * later frameRate call on the instance.
     */
    private final AtomicBoolean playbackFrameRateSet = new AtomicBoolean(false);
    private void updatePlaybackFrameRate() {
        if (playbackFrameRateSet.get()) return;

        playbackFrameRate = Math.round(frameRate * 1.2f);
    }

    private String id;
    private Rect cropRect;
    private int maxFrames;
    private int frameRate;
    private int playbackFrameRate;
    private int lastFrameDelay;
    private double peakLocation;
    /**
     * This stays null until build resolves overflowStrategyName.
     */
    private OverflowStrategy overflowStrategy;
    private String overflowStrategyName;
    private boolean forceAdd;
    private int lastFrameOverlay;
    private String lastFrameOverlayUrl;

    /**
     * id starts as "default", while cropRect and overflowStrategy stay null until they are set or
     * until build runs.
     */
    public RecordingConfig() {
        id = "default";
        maxFrames = defaultMaxFrames;
        frameRate = defaultFrameRate;
        playbackFrameRate = defaultPlaybackFrameRate;
        lastFrameDelay = defaultLastFrameDelay;
        peakLocation = defaultPeakLocation;
        overflowStrategyName = defaultOverflowStrategy;
        forceAdd = defaultForceAdd;
        lastFrameOverlay = defaultLastFrameOverlay;
        lastFrameOverlayUrl = defaultLastFrameOverlayUrl;
    }

    String getId() {
        return id;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    int getLastFrameDelay() {
        // Zero means one frame interval by integer division: 10 fps gives 100 ms and 3 fps gives
        // 333 ms. frameRate is at least 1 whenever it comes from the setters or the defaults.
        if (lastFrameDelay == 0) {
            return 1000 / frameRate;
        } else {
            return lastFrameDelay;
        }
    }

    double getPeakLocation() {
        return peakLocation;
    }

    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    static ViewCapturer getDefaultCapturer() {
        return defaultCapturer;
    }

    boolean isForceAdd() {
        return forceAdd;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    int getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    @Keep
    public RecordingConfig id(@Nullable String id) {
        // A null id maps back to "default", the same value the constructor uses, so getId never
        // returns null.
        this.id = id == null ? "default" : id;
        return this;
    }

    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDelay) {
        // The range annotation is only a lint hint, so negative values are clamped here at run
        // time.
        if (lastFrameDelay < 0) {
            Logger.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 2) int maxFrames) {
        // Any value below 2 is stored as 2.
        if (maxFrames < 2) {
            Logger.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
            return this;
        }

        this.maxFrames = maxFrames;
        return this;
    }

    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        // Locking happens before validation, so later frameRate calls leave even a clamped
        // playback rate alone.
        playbackFrameRateSet.set(true);

        if (playbackFrameRate < 1) {
            Logger.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
            return this;
        }

        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0, to = 1) double peakLocation) {
        // Out-of-range values clamp to the nearest bound, so 1.5 becomes 1 and -0.2 becomes 0.
        if (peakLocation < 0) {
            Logger.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0;
            return this;
        }

        if (peakLocation > 1) {
            Logger.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1;
            return this;
        }

        this.peakLocation = peakLocation;
        return this;
    }

    @Keep
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            Logger.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            updatePlaybackFrameRate();
            return this;
        }

        this.frameRate = frameRate;
        updatePlaybackFrameRate();
        return this;
    }

    @Keep
    public RecordingConfig cropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    @Keep
    public RecordingConfig overflowStrategy(@NonNull String overflowStrategy) {
        // The name is not checked here; it is only resolved when build runs.
        this.overflowStrategyName = overflowStrategy;
        return this;
    }

    @Keep
    public RecordingConfig lastFrameOverlayUrl(String lastFrameOverlayUrl) {
        this.lastFrameOverlayUrl = lastFrameOverlayUrl;
        return this;
    }

    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    @Keep
    public RecordingConfig forceAdd(boolean forceAdd) {
        this.forceAdd = forceAdd;
        return this;
    }

    @Override
    public String toString() {
        // lastFrameDelay is printed as stored, so a derived delay shows as 0ms.
        return String.format(
                Locale.ENGLISH,
                "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", cropRect=%s, lastFrameOverlay=%b)",
                id,
                maxFrames,
                lastFrameDelay,
                frameRate,
                playbackFrameRate,
                overflowStrategyName,
                cropRect,
                lastFrameOverlay != 0 || lastFrameOverlayUrl != null);
    }

    /**
     * getOverflowStrategy returns null until this runs. Every call resolves the strategy again and
     * creates a new Recording that receives this same config object.
     */
    Recording build(Context context) {
        overflowStrategy = OverflowStrategy.create(context, overflowStrategyName);
        return new Recording(this);
    }
}
