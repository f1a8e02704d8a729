package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

class RecordingManager {
    private final Context appContext;
    private final RecordingStore recordingStore;
    @Nullable
    private Recording currentRecording;
    private boolean active;

    /**
     * Whether completed recordings are kept. While it is false, completed recordings are deleted
     * when a recording is started, and a paused recording that is already finished is not
     * persisted.
     */
    private static volatile boolean keepCompletedRecordings = false;

    /**
     * Creates a new recording manager instance.
     *
     * @param context        preferably the global application context
     * @param recordingStore store for saving and loading recordings
     */
    public RecordingManager(Context context, RecordingStore recordingStore) {
        // The application context is kept so the manager does not hold a shorter-lived context
        // passed in.
        this.appContext = context.getApplicationContext();
        this.recordingStore = recordingStore;
    }

    /**
     * Adds a score to the {@link #currentRecording} while recording is active.
     *
     * @param score the score to add.
     */
    public void addScore(int score) {
        // Ignored while not active or when there is no current recording; the score is not stored
        // for a later start.
        if (this.active && this.currentRecording != null) {
            this.currentRecording.getOverflowStrategy().addScore(score);
        }
    }

    /**
     * Obtains a recording:
     * 1. Returns the current recording in memory if it has the same identifier.
     * 2. Restore a recording from disk if it exists with that identifier.
     * 3. Creates a new recording.
     *
     * @param config Recording configuration
     * @return a recording to use
     */
    Recording obtainRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }

        // Unlike selection, this lookup never pauses, saves or deletes anything, and it returns
        // finished recordings too, so it suits read-only queries.
        if (this.currentRecording != null && this.currentRecording.matchesConfig(config)) {
            Logger.logDebug("Getting in-memory recording");
            return this.currentRecording;
        }

        Recording recording;

        // A loaded recording is returned but not made current, so later calls load it from the
        // store again.
        recording = this.recordingStore.load(config.getId());

        if (recording != null) {
            Logger.logDebug("Getting restored recording " + recording);
            return recording;
        }

        recording = config.build(this.appContext);
        Logger.logDebug("Created new recording " + recording);
        return recording;
    }

    /**
     * Sets whether completed recordings are kept.
     */
    public static void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        RecordingManager.keepCompletedRecordings = keepCompletedRecordings;
    }

    public static boolean shouldKeepCompletedRecordings() {
        return RecordingManager.keepCompletedRecordings;
    }

    /**
     * Get the number of stored frames available for the recording identified by `recordingId`.
     *
     * @param recordingId identifier of the recording
     * @return the number or stored frames
     */
    public int getFrameCount(String recordingId) {
        Recording recording = this.obtainRecording(new RecordingConfig().id(recordingId));
        return recording.getFrameCount();
    }

    /**
     * Get the framerate currently saved for the recording identified by `recordingId`.
     *
     * @param recordingId identifier of the recording
     * @return the framerate
     */
    public int getFrameRate(String recordingId) {
        Recording recording = this.obtainRecording(new RecordingConfig().id(recordingId));
        return recording.getFrameRate();
    }

    /**
     * Make sure to start the recording that matches the given recordingId if not already started.
     * Pauses all other recordings.
     *
     * @param config containing data about the recording
     */
    public void startRecording(View rootView, @Nullable RecordingConfig config) {
        // Calling start again for the recording already running is a no-op, so no capture is
        // scheduled twice.
        if (this.currentRecording != null && this.currentRecording.matchesConfig(config) && this.active) {
            return;
        }

        // Completed recordings are deleted unless keeping them is set.
        if (!RecordingManager.shouldKeepCompletedRecordings()) {
            // This runs before selecting, so a finished recording on disk may already be gone when
            // the store is read.
            MiscUtils.deleteCompletedRecordings(this.appContext);
        }

        this.selectRecording(config).scheduleCapture(rootView);
        this.active = true;
    }

    /**
     * Captures the final frame of the selected recording and deletes any previously generated share
     * media files of that recording.
     *
     * @param rootView containing the finished frame to store
     * @param config   describing the given recording.
     */
    public void finishRecording(@Nullable View rootView, @Nullable RecordingConfig config) {
        Recording recordingToStore = this.selectRecording(config);
        // A null config selects the default recording and captures without forcing the frame in.
        boolean forceAdd = config != null && config.isForceAdd();
        recordingToStore.captureFrame(rootView, forceAdd);

        // Share media built from earlier frames no longer match once a final frame is added; a
        // failed delete only logs a warning and does not stop the loop.
        for (ShareType type : ShareType.values()) {
            final File file = type.getFile(this.appContext, recordingToStore.getIdentifier());
            // Deletion is attempted for every share media type, even ones that were never
            // generated.
            if (!MiscUtils.deleteFile(file)) {
                Logger.warn(
                        "Unable to delete %s file for recording. Share media may be stale. File path: %s",
                        type.label,
                        file.getAbsolutePath());
            }
        }
    }

    /**
     * Select if the current, disk or a new recording to handle the screen capture.
     *
     * @param config Recording configuration.
     * @return the selected recording
     */
    private Recording selectRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }
        if (this.currentRecording != null) {
            if (this.currentRecording.matchesConfig(config)) {
                if (!this.currentRecording.isFinished()) {
                    return this.currentRecording;
                }
                // A finished recording with this config is not resumed: it is paused and removed
                // from disk, so a fresh one is loaded or created below.
                Logger.logDebug("Pausing and deleting current finished recording");
                this.currentRecording.cancelPending();
                this.recordingStore.delete(this.currentRecording);
            } else {
                Logger.logDebug("Pausing current recording");
                this.currentRecording.cancelPending();

                // Switching away keeps an unfinished recording on disk so it can resume later; a
                // finished one is kept only while completed recordings are kept.
                boolean autoPersistence =
                        RecordingManager.shouldKeepCompletedRecordings() || !this.currentRecording.isFinished();
                if (autoPersistence) {
                    Logger.logDebug("Persisting the paused recording to disk");
                    this.recordingStore.save(this.currentRecording);
                }
            }
        }

        // A stored recording that is already finished is deleted here rather than resumed, so
        // starting again under the same id begins from scratch.
        Recording recording = this.recordingStore.load(config.getId());

        if (recording != null) {
            if (recording.isFinished()) {
                Logger.debug("Deleting finished recording %s", recording);
                this.recordingStore.delete(recording);
            } else {
                Logger.debug("Restored recording %s", recording);
                this.currentRecording = recording;
                return recording;
            }
        }

        // Only this path and the restore above replace the current recording; the caller's view is
        // then captured into it.
        this.currentRecording = config.build(appContext);
        Logger.debug("Loaded new recording %s", this.currentRecording);

        return this.currentRecording;
    }

    /**
     * Stops the current recording, resets it and saves it to the recording store.
     */
    public void stopRecording() {
        if (this.currentRecording != null) {
            // Stop resets before saving, unlike pause, which saves the captured state for
            // resumption.
            this.currentRecording.reset();
            this.recordingStore.save(this.currentRecording);
            this.active = false;
        }
    }


    /**
     * Pauses the current recording and saves it to the recording store for later resumption.
     */
    public void pauseRecording() {
        if (this.currentRecording != null) {
            this.currentRecording.cancelPending();
            this.recordingStore.save(this.currentRecording);
            this.active = false;
        }
    }

    /**
     * Discards recording and all its stored data, both in memory and on disk.
     *
     * @param recordingId identifier for the recording to be deleted.
     * @return whether the deletion was successful or not.
     */
    public boolean discardRecording(@Nullable String recordingId) {
        // A null id falls back to the same "default" id used by getPreviewData.
        if (recordingId == null) {
            recordingId = "default";
        }

        // The in-memory recording is cleared only when its id matches; the store deletion below
        // runs either way and decides the result.
        if (this.currentRecording != null && recordingId.equals(this.currentRecording.getIdentifier())) {
            this.currentRecording.reset();
            this.currentRecording = null;
        }

        return this.recordingStore.deleteById(recordingId);
    }

    /**
     * Returns preview data for the recording with the given identifier.
     *
     * @param recordingId default is the id used when null is passed.
     * @return PreviewData ready for sharing
     */
    PreviewData getPreviewData(@Nullable String recordingId, String action) {
        if (recordingId == null) {
            recordingId = "default";
        }
        Recording recording =
                this.obtainRecording(new RecordingConfig().id(recordingId));

        return this.createPreviewData(recording, action);
    }

    /**
     * Creates an instance of {@link PreviewData} from a {@link Recording}, with the latter's frames
     * (if any existed) and properties.
     *
     * @param recording to fetch frames from.
     * @return preview data, or null if the recording has no frames.
     */
    PreviewData createPreviewData(@NonNull Recording recording, String action) {
        List<File> files = recording.getFiles();

        // A null or empty file list yields null instead of preview data.
        if (files != null && files.size() != 0) {
            String[] screens = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                screens[i] = files.get(i).getAbsolutePath();
            }

            // Only the last frame gets the overlay; its path in screens is swapped for the saved
            // overlay frame, and all other paths stay the originals.
            if (recording.hasOverlay()) {
                Bitmap lastFrame =
                        BitmapFactory.decodeFile(files.get(files.size() - 1).getPath(), null);
                if (lastFrame != null) {
                    Bitmap lastFrameWithOverlay =
                            MediaEncoder.withLastFrameOverlay(this.appContext, recording, lastFrame);

                    File frameWithOverlayFile =
                            recording.saveOverlayFrame(this.appContext, lastFrameWithOverlay);
                    screens[files.size() - 1] = frameWithOverlayFile.getAbsolutePath();
                } else {
                    Logger.warn("Failed to decode last frame");
                }
            }

            PreviewData preview = new PreviewData(
                    screens, recording.getPlaybackFrameRate(), recording.getLastFrameDelay());

            // Event logging happens only when preview data is actually produced.
            Garlador.sendEvent(ActionEvent.create(action));
            Logger.addActionInt("frames", files.size());
            Logger.addActionInt("height", recording.getHeight());
            Logger.addActionInt("width", recording.getWidth());
            Logger.addActionInt("targetFrameRate", recording.getTargetFrameRate());
            Logger.addActionInt("frameRate", recording.getFrameRate());
            Logger.addActionInt("playbackFrameRate", recording.getPlaybackFrameRate());

            return preview;
        }
        return null;
    }

}
