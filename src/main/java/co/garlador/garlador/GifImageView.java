/*
 * Plays a sequence of image files as an animation in an ImageView, each frame with its own delay.
 * A background looper decodes each frame into one of two reused bitmaps and leaves it in
 * pendingDrawable. On the main thread, each swap moves that drawable to the screen, waits the
 * frame's delay and queues the next decode. The first addFrame call sizes the buffers and preloads
 * the opening frames; start does nothing until a frame is added, and destroy shuts the decoding
 * looper down.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {
    /**
     * advanceFrame is posted to frameLoaderHandler to decode the next frame; swapFrame is posted
     * to mainHandler to show it and schedule the following swap.
     */
    private final Runnable advanceFrame = new FrameAdvancer();
    private final Runnable swapFrame = new FrameSwapper();
    /**
     * Index of the frame on screen; the main thread advances it and the loader thread reads it to
     * choose the next file.
     */
    private final AtomicInteger frameIndex = new AtomicInteger(0);
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * When false, playback ends once the index wraps back to zero.
     */
    private final AtomicBoolean repeat = new AtomicBoolean(true);

    private final Handler frameLoaderHandler = MiscUtils.newBackgroundHandler("GifImageViewFrameLoader");
    private final Handler mainHandler;
    /**
     * Written on the loader thread and taken on the main thread, both under bitmapLock; it is null
     * again after each hand-off.
     */
    private Drawable pendingDrawable;
    private Drawable currentDrawable;
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * This flips on every successful decode, so consecutive frames go into different bitmaps and
     * the one being displayed is not reused for the next decode.
     */
    private boolean useFirstBitmap = true;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;

    /**
     * frameDelays and frameFiles are parallel lists appended together under framesLock; a delay is
     * in milliseconds, as postDelayed takes it.
     */
    private final List<Integer> frameDelays = new ArrayList<>();
    private final Object framesLock = new Object();
    private final List<File> frameFiles = new ArrayList<>();
    private final Object bitmapLock = new Object();

    /**
     * Lets regaining focus resume only a playback that was on when focus was lost.
     */
    private boolean wasRunning = false;

    public GifImageView(Context context) {
        super(context);
        mainHandler = new Handler(context.getMainLooper());
    }

    @Keep
    @Override
    public void start() {
        long startTime = System.nanoTime();
        try {
            if (getNumberOfFrames() == 0) {
                Logger.logDebug("No frames to show");
                return;
            } else {
                running.set(true);
                // A swap still queued, from this run or one just stopped, is replaced, so only one
                // swap chain plays.
                mainHandler.removeCallbacks(swapFrame);
                mainHandler.post(swapFrame);
            }
            Logger.recordTiming("GifImageView.start", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    @Keep
    @Override
    public void stop() {
        long startTime = System.nanoTime();
        try {
            if (!running.get()) {
                // stop should be idempotent
                return;
            } else {
                running.set(false);
            }
            Logger.recordTiming("GifImageView.stop", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (wasRunning) {
                start();
            }
        } else {
            // Saved before stop, because stop clears running.
            wasRunning = running.get();
            stop();
        }

    }

    @Keep
    public int getNumberOfFrames() {
        synchronized (framesLock) {
            return frameFiles.size();
        }
    }

    @Keep
    public void destroy() {
        long startTime = System.nanoTime();
        try {
            stop();
            // Queued decodes are removed first, so none of them runs while the looper winds down.
            frameLoaderHandler.removeCallbacksAndMessages(null);
            frameLoaderHandler.getLooper().quitSafely();
            Logger.recordTiming("GifImageView.destroy", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Runs on the main thread at each swap: it shows currentDrawable, moves the index on, waits
     * that frame's delay for the next swap and asks the loader for the frame after it.
     */
    private void showNextFrame() {
        if (!running.get()) {
            return;
        } else {
            // currentDrawable is null when this frame's decode hadn't finished or failed, and the
            // previous image stays up.
            if (currentDrawable != null) {
                setImageDrawable(currentDrawable);
            }
        }

        // With 3 frames and index 2, incrementAndGet gives 3 and 3 % 3 = 0; storing the wrapped
        // value keeps the counter below the frame count.
        int currentFrameIndex = frameIndex.incrementAndGet() % getNumberOfFrames();
        frameIndex.set(currentFrameIndex);

        // Without repeat, wrapping to zero ends playback and leaves the last frame on screen.
        if (currentFrameIndex == 0 && !repeat.get()) {
            running.set(false);
            return;
        }

        int frameDelay;
        synchronized (framesLock) {
            // After the increment, the index names the frame just shown, so that frame's own delay
            // is waited.
            frameDelay = frameDelays.get(currentFrameIndex);
        }
        mainHandler.postDelayed(swapFrame, frameDelay);

        // With repeat off, the last frame has no next frame to decode; for 3 frames, index 2 gives
        // 3 < 3, which is false.
        if (currentFrameIndex + 1 < getNumberOfFrames() || repeat.get()) {
            frameLoaderHandler.post(advanceFrame);
        }
    }

    private class FrameSwapper implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (bitmapLock) {
                    currentDrawable = pendingDrawable;
                    pendingDrawable = null;
                }
                showNextFrame();
            } catch (RuntimeException e) {
                Logger.reportThrowable(e);
            }
        }
    }

    private class FrameAdvancer implements Runnable {
        @Override
        public void run() {
            // Decodes the frame after the one shown; with 3 frames and index 2, that is (2 + 1) %
            // 3 = 0.
            loadFrame((frameIndex.get() + 1) % getNumberOfFrames());
        }
    }

    private void loadFrame(int frameIndex) {
        long startTime = System.nanoTime();
        try {
            // decodeFile fills the chosen bitmap instead of allocating a new one for each frame.
            decodeOptions.inBitmap = useFirstBitmap ? firstBitmap : secondBitmap;
            String imageFilePath;
            synchronized (framesLock) {
                imageFilePath = frameFiles.get(frameIndex).getPath();
            }
            Bitmap frame = BitmapFactory.decodeFile(imageFilePath, decodeOptions);
            // A failed decode leaves pendingDrawable unchanged, and the next decode goes into the
            // same bitmap, not the one on screen.
            if (frame == null) {
                Logger.warn("Unable to decode frame, skipping");
                Logger.recordTiming("GifImageView.loadFileBytesUnsuccessful", startTime);
                return;
            }
            useFirstBitmap = !useFirstBitmap;
            Drawable d = new BitmapDrawable(getContext().getResources(), frame);
            synchronized (bitmapLock) {
                pendingDrawable = d;
            }
            Logger.recordTiming("GifImageView.loadFileBytes", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    @Keep
    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    private void startLoading(final BitmapFactory.Options options) {
        // Allocation and preloading run on the loader looper, so they are queued ahead of any
        // decode that start triggers later.
        frameLoaderHandler.post(new Runnable() {
            @Override
            public void run() {
                allocateBuffers(options);
                preloadFrames();
            }
        });
    }

    /**
     * Decodes frame 0 and hands it to the main thread to show, then decodes frame 1 into
     * pendingDrawable so the first swap after start has it ready.
     */
    private void preloadFrames() {
        loadFrame(0);

        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (bitmapLock) {
                        currentDrawable = pendingDrawable;
                        pendingDrawable = null;
                        latch.countDown();
                    }
                    setImageDrawable(currentDrawable);
                } catch (RuntimeException e) {
                    Logger.reportThrowable(e);
                }
            }
        });

        // only load the next frame if we have more than one frame
        if (getNumberOfFrames() > 1) {
            try {
                // Waits, up to two seconds, for the main thread to take frame 0 out of
                // pendingDrawable before frame 1 is decoded into it.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.logDebug("Interrupted while waiting for first frame to be displayed");
                // await clears the interrupt flag when it throws, so the flag is set again.
                Thread.currentThread().interrupt();
                return;
            }

            loadFrame(1);
        }
    }

    /**
     * Only the first added frame has its bounds read; they size both decode buffers, and that call
     * also starts preloading, while later frames are just appended.
     */
    void addFrame(@NonNull File imageFile, int frameDelay) {
        BitmapFactory.Options options = null;
        if (getNumberOfFrames() == 0) {
            options = readDimensions(imageFile);
            // Bounds below 1 mean the file could not be read as an image, and the frame is not
            // added.
            if (options.outHeight < 1 || options.outWidth < 1) {
                Logger.debug("Unable to decode frame from %s, ignoring", imageFile.getAbsolutePath());
                // No point in continuing if we can't even read the dimensions
                return;
            }
        }

        synchronized (framesLock) {
            frameFiles.add(imageFile);
            frameDelays.add(frameDelay);
        }

        if (options != null) {
            startLoading(options);
        }
    }

    /**
     * Buffers have the full frame size while decodes are downsampled, so a 400x300 frame decodes
     * to 200x150 into a 400x300 RGB_565 buffer.
     */
    private void allocateBuffers(@NonNull BitmapFactory.Options options) {
        firstBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);
        secondBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);
        decodeOptions.inBitmap = firstBitmap;
        decodeOptions.inSampleSize = 2; // Downsample by a factor of 2
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @NonNull
    private static BitmapFactory.Options readDimensions(@NonNull File imageFile) {
        long startTime = System.nanoTime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        Logger.recordTiming("GifImageView.getFrameDimensions", startTime);
        return options;
    }
}
