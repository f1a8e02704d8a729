/*
 * Captures frames of a View at a target rate and passes the accepted ones to an OverflowStrategy,
 * while its non-transient fields are serialized with Gson. scheduleCapture posts a FrameTicker on
 * a shared background handler. Each tick calls captureFrame, which borrows one of three pooled
 * FrameCaptureTasks and posts it to the ViewCapturer. The task asks the strategy whether to keep a
 * frame, prepares and adds it, refreshes the measured frame rate, then returns itself to the pool.
 * cancelPending and reset stop the ticks and pending captures, and getFiles waits briefly for
 * in-flight captures before reading frames.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class Recording implements ViewCapturer.DimensionListener {

    /**
     * Because this handler is static, it is shared by every Recording, so cancelPending removes
     * the callbacks posted by all of them, not only this one.
     */
    private static final transient Handler handler = MiscUtils.newBackgroundHandler("CaptureScheduler");
    /**
     * Set by attach, which the constructor calls; capture, cancel, toString and
     * awaitPendingCaptures all dereference it.
     */
    private transient ViewCapturer screenCapture;

    // Reusable capture tasks
    private final transient ArrayBlockingQueue<FrameCaptureTask> runnablePool = new ArrayBlockingQueue<>(3);

    // Recording properties
    @SerializedName("identifier")
    private final String identifier;

    /**
     * Passed unchanged to prepareCapture for every frame.
     */
    @SerializedName("cropRect")
    private final Rect cropRect;

    @SerializedName("targetFrameRate")
    private final int targetFrameRate;

    /**
     * Starts equal to targetFrameRate and is replaced by the tracker's measured rate whenever a
     * capture task reads a positive value; getPlaybackFrameRate scales by it.
     */
    @SerializedName("frameRate")
    private int frameRate;

    @SerializedName("targetPlaybackFrameRate")
    private final int targetPlaybackFrameRate;

    @SerializedName("lastFrameDelay")
    private final int lastFrameDelay;

    @SerializedName("maxFrames")
    private final int maxFrames;

    /**
     * Sized by maxFrames; read by capture tasks only when the strategy is not a
     * DropOverflowStrategy.
     */
    private final transient FrameRateTracker frameRateTracker;

    @SerializedName("peakLocation")
    private double peakLocation;

    @SerializedName("overflowStrategy")
    private final OverflowStrategy overflowStrategy;

    @SerializedName("lastFrameOverlayUrl")
    private String lastFrameOverlayUrl;

    @SerializedName("lastFrameOverlayImage")
    private int lastFrameOverlayImage;

    @SerializedName("height")
    private int height;

    @SerializedName("width")
    private int width;

    // Runtime set properties
    @SerializedName("dateFinished")
    private Date dateFinished;

    @SerializedName("dateCreated")
    private Date dateCreated;

    /**
     * Order matters: attach must run before the capturer's size is read, and the task pool is
     * filled before markStarted hands this object to the strategy.
     */
    private Recording(@NonNull final RecordingConfig rc, final boolean startImmediately) {
        identifier = rc.getId();
        cropRect = rc.getCropRect();

        targetFrameRate = rc.getFrameRate();
        frameRate = targetFrameRate;

        targetPlaybackFrameRate = rc.getPlaybackFrameRate();
        lastFrameDelay = rc.getLastFrameDelay();
        maxFrames = rc.getMaxFrames();
        frameRateTracker = new FrameRateTracker(maxFrames);

        peakLocation = rc.getPeakLocation();
        overflowStrategy = rc.getOverflowStrategy();

        lastFrameOverlayUrl = rc.getLastFrameOverlayUrl();
        lastFrameOverlayImage = rc.getLastFrameOverlay();

        attach(RecordingConfig.getDefaultCapturer());
        onDimensionsChanged(screenCapture.getWidth(), screenCapture.getHeight());
        prefillTasks();
        if (startImmediately) {
            markStarted();
        }
    }

    /**
     * Built from a default config and not started, so dateCreated stays null until markStarted
     * runs.
     */
    Recording() {
        this(new RecordingConfig(), false);
    }

    Recording(RecordingConfig rc) {
        this(rc, true);
    }

    /**
     * Clears any earlier finish date and lets the strategy initialize itself against the now fully
     * set fields.
     */
    private void markStarted() {
        dateCreated = new Date();
        dateFinished = null;
        overflowStrategy.initialize(this);
    }

    /**
     * With all three tasks in flight the poll returns null and the frame is dropped, so no more
     * than three captures are ever queued at once.
     */
    public void captureFrame(@Nullable final View view, final boolean forceAdd) {
        FrameCaptureTask task = runnablePool.poll();
        if (task == null) {
            Logger.logDebug("No available runnables, discarding frame");
            return;
        }
        task.setPendingView(view, forceAdd);
        screenCapture.postCaptureTask(task);
    }

    // Scales large views down, but keeps the shorter side at no less than 200 pixels
    static double calculateScaleFactor(int width, int height) {
        // Example: 300x800 gives base 0.5, but 300*0.5=150 is under 200, so the factor is
        // ceil(200/300*10)/10 = 0.7 and the short side becomes 210. Example: 1080x1920 gives base
        // 0.25, and both sides stay at or above 200, so the factor is 0.25.
        double base = Math.max(width, height) > 1500 ? 0.25 : 0.5;
        boolean scaledBelowLimit = width * base < 200.0 || height * base < 200.0;
        return scaledBelowLimit ? Math.ceil((width > height) ? (200.0 / height) * 10.0 : (200.0 / width) * 10.0) / 10.0 : base;
    }

    /**
     * Waits up to 200 ms for queued captures, then returns the strategy's chosen frames whether or
     * not the wait finished.
     */
    public List<File> getFiles() {
        awaitPendingCaptures();
        return overflowStrategy.getHighlightFrames();
    }

    boolean hasOverlay() {
        // An image value of 0 means no bitmap overlay.
        return lastFrameOverlayUrl != null || lastFrameOverlayImage != 0;
    }

    /**
     * Copies the bitmap's pixels into a buffer of 4 bytes per pixel and writes them natively as
     * the frame after the current last one. The strategy's count is not advanced here.
     */
    public File saveOverlayFrame(Context context, Bitmap bitmap) {
        final long startNs = System.nanoTime();
        final int bmWidth = bitmap.getWidth();
        final int bmHeight = bitmap.getHeight();
        final Bitmap copyOfBitmap = Bitmap.createBitmap(bitmap);
        final ByteBuffer buffer = ByteBuffer.allocate(bmWidth * bmHeight * 4);
        copyOfBitmap.copyPixelsToBuffer(buffer);
        buffer.rewind(); // must rewind in order to reset position to start
        final byte[] pixelContent = buffer.array();

        final Frame frame = new Frame(pixelContent, bmWidth, bmHeight);
        final File dir = MiscUtils.framesDirFor(context, getIdentifier());
        // Example: with 12 frames counted, the overlay is written as frame 13, and the returned
        // File is named "13".
        final int frameNumber = overflowStrategy.getFrameNumber() + 1;
        JNI.saveFrameFlip(frame.getData(), dir.toString(), frameNumber, false);

        Logger.recordTiming("storeOverlayFrame", startNs);
        return new File(dir, Integer.toString(frameNumber));
    }

    /**
     * Posts a marker task to the capturer and waits until it runs. If the capturer runs tasks in
     * posting order, this means earlier captures have finished. It gives up after 200 ms, or
     * quietly on interruption, and returns in both cases.
     */
    void awaitPendingCaptures() {
        final CountDownLatch latch = new CountDownLatch(1);
        screenCapture.postCaptureTask(new Runnable() {
            @Override public void run() { latch.countDown(); }
        });

        try {
            if (!latch.await(200, TimeUnit.MILLISECONDS)) {
                Logger.logDebug("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException e) { /* Interrupted */ }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTargetPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    public String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    public int getLastFrameOverlayImage() {
        return lastFrameOverlayImage;
    }

    public int getFrameCount() {
        // The strategy owns the count; this class keeps no frame tally of its own.
        return overflowStrategy.getFrameNumber();
    }

    /**
     * Replaces any earlier capturer and registers this object for its size callbacks.
     */
    public void attach(ViewCapturer capturer) {
        this.screenCapture = capturer;
        screenCapture.setListener(this);
    }

    public boolean isFinished() {
        return dateFinished != null;
    }

    private void markFinished() {
        dateFinished = new Date();
    }

    /**
     * Each call starts an independent ticker chain, so calling it twice doubles the tick rate
     * until cancelPending.
     */
    public void scheduleCapture(final View view) {
        handler.post(new FrameTicker(view));
    }

    /**
     * The queue's capacity is 3, so topping up to 3 never overflows it.
     */
    private void prefillTasks() {
        while (runnablePool.size() < 3) {
            runnablePool.add(new FrameCaptureTask(this));
        }
    }

    /**
     * Stops scheduling before marking the finish time, so no new tick can start a capture after
     * the recording counts as finished.
     */
    public void reset() {
        // Cancel pending tasks
        cancelPending();

        // Mark the recording as finished
        markFinished();

        // Only the OpenGL capturer has native capture buffers to clear.
        if (screenCapture instanceof OpenGLScreenCapture) {
            Logger.logDebug("Resetting capture buffers");
            JNI.resetCaptureBuffers();
        }
    }

    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
        screenCapture.cancelPendingCaptures();
    }

    /**
     * Requires the frames directory to exist, known positive dimensions and at least one counted
     * frame.
     */
    public boolean isStored(Context context) {
        return MiscUtils.peekDir(context, getIdentifier()).exists() &&
                getHeight() > 0 &&
                getWidth() > 0 &&
                getFrameCount() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Recording recording = (Recording) o;

        // Identity rests only on the identifier, matching hashCode.
        return identifier.equals(recording.identifier);
    }

    /**
     * A null config matches only a recording whose identifier is "default".
     */
    public boolean matchesConfig(@Nullable final RecordingConfig rc) {
        if (rc == null) {
            return getIdentifier().equals("default");
        } else {
            return getIdentifier().equals(rc.getId());
        }
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        // The overlay is reported as "bitmap" when both an image and a URL are set.
        return "Recording{" +
                "screenCapture=" + screenCapture.getClass().getName() +
                ", overflowStrategy=" + overflowStrategy.getName() +
                ", identifier='" + identifier + '\'' +
                ", cropRect=" + cropRect +
                ", originalFrameRate=" + targetFrameRate +
                ", lastFrameDelay=" + lastFrameDelay +
                ", originalPlaybackFrameRate=" + targetPlaybackFrameRate +
                ", maxFrames=" + maxFrames +
                ", peakLocation=" + peakLocation +
                ", lastFrameOverlay=" + (lastFrameOverlayImage != 0 ? "bitmap" : lastFrameOverlayUrl != null ? "path" : "null") +
                ", dateFinished=" + dateFinished +
                ", dateCreated=" + dateCreated +
                '}';
    }

    /**
     * Called by the attached capturer when its size changes, and once by the constructor with the
     * capturer's current size.
     */
    @Override
    public void onDimensionsChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    // Scales the playback frame rate by how far the measured capture rate fell behind the target
    public int getPlaybackFrameRate() {
        // A zero rate returns the configured playback rate. Otherwise, for example with target 30,
        // measured 15 and playback 20, the factor is 0.5 and the result is floor(10)=10, never
        // below 1.
        if (getFrameRate() == 0) {
            return getTargetPlaybackFrameRate();
        }
        int targetRate = getTargetFrameRate();
        float adjustmentFactor = (float) getFrameRate() / targetRate;
        int playbackRate = Math.max((int) Math.floor(getTargetPlaybackFrameRate() * adjustmentFactor), 1);
        Logger.addActionInt("targetFrameRate", targetRate);
        Logger.addActionDouble("adjustmentFactor", adjustmentFactor);
        Logger.addActionInt("playbackFrameRate", playbackRate);
        return playbackRate;
    }

    /**
     * Reposts itself every 1000/targetFrameRate ms using integer division, so 30 fps gives 33 ms.
     * A RuntimeException skips the repost and ends this chain.
     */
    private class FrameTicker implements Runnable {
        private final View view;

        public FrameTicker(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            try {
                captureFrame(view, false);
                handler.postDelayed(this, 1000 / targetFrameRate);
            } catch (RuntimeException e) {
                Logger.reportThrowable(e);
            }
        }
    }

    /**
     * The lock guards view and forceAdd, which setPendingView writes from the ticker thread while
     * run reads them on the capturer's thread.
     */
    private class FrameCaptureTask implements Runnable {
        private final Object lock = new Object();
        private final Recording recording;
        private View view;
        private boolean forceAdd;

        FrameCaptureTask(Recording recording) {
            this.recording = recording;
        }

        @Override
        public void run() {
            final long startNs = System.nanoTime();

            View taskView;
            boolean taskForceAdd;
            synchronized (lock) {
                taskView = this.view;
                taskForceAdd = forceAdd;
            }

            // The strategy decides per frame, and forceAdd is handed to it for that decision.
            if (recording.overflowStrategy.shouldCaptureFrame(recording, taskForceAdd)) {
                if (recording.screenCapture instanceof OpenGLScreenCapture) {
                    // For the OpenGL capturer, the native semaphore is signaled before the capture
                    // is prepared.
                    JNI.signalCaptureSemaphore();
                }
                Frame frame = recording.screenCapture.prepareCapture(taskView, recording.cropRect);
                if (frame != null) {
                    recording.overflowStrategy.addFrame(frame, recording.getIdentifier());
                    // A null frame leaves the strategy and the measured rate untouched.
                    if (!(recording.overflowStrategy instanceof DropOverflowStrategy)) {
                        int rate = frameRateTracker.currentFrameRate();
                        if (rate > 0) {
                            frameRate = rate;
                        }
                    }
                }
            }

            // Returning to the pool after both the capture and no-capture paths keeps three tasks
            // cycling.
            recording.runnablePool.add(this);
            Logger.recordTiming("Recording.captureFrame", startNs);
        }

        public void setPendingView(@Nullable final View view, final boolean forceAdd) {
            synchronized (lock) {
                this.view = view;
                this.forceAdd = forceAdd;
            }
        }
    }
}
