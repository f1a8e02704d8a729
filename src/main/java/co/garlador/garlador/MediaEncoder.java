package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Encodes sequences of frames, packaged as a {@link Recording}, into media files
 * that can be shared by the user.
 */
abstract class MediaEncoder {

    /**
     * Built once by getEncoders and then shared; later calls return this same list no matter which
     * context is passed.
     */
    private static volatile List<MediaEncoder> encoders;
    private static final Matrix identityMatrix = new Matrix();
    private volatile Handler handler;

    /**
     * After a first call with a context, this returns the cached list. Called first, it reports
     * the null context and builds with the default 800x640 size.
     */
    public static synchronized List<MediaEncoder> getDefaultEncoders() {
        return getEncoders(null);
    }

    /**
     * Returns a list of all supported encoders. MP4 encoding is only included
     * if the device can create a video codec. If a context is not available,
     * default values for the phone screen size will be used as a fallback.
     *
     * @param context A context to use for getting the device width and height.
     * Only required the first time the encoders are requested.
     * @return A list of encoders.
     */
    public static synchronized List<MediaEncoder> getEncoders(@Nullable Context context) {
        if (encoders != null) {
            return encoders;
        }

        final List<MediaEncoder> result = new ArrayList<>();

        // Fallback size, used when there is no context or no window manager.
        int width = 800;
        int height = 640;
        if (context != null) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                width = size.x;
                height = size.y;
            }
        } else {
            Logger.reportThrowable(new IllegalStateException("Context shouldn't be null for the first call to MediaEncoder.getEncoders()"));
        }

        try {
            Mp4Encoder mp4 = new Mp4Encoder();
            // Trial format and codec at the screen size, released again. MP4 is only offered when
            // both can be created here, and a RuntimeException simply leaves MP4 out.
            MediaFormat mediaFormat = mp4.createMediaFormat(width, height, 10, false);
            MediaCodec codec = mediaFormat == null ? null : mp4.createCodec(mediaFormat);
            if (codec == null) {
                Logger.reportThrowable(new RuntimeException("This device doesn't support video encoding"));
            }
            else {
                codec.release();
                mp4.setHandler(MiscUtils.newBackgroundHandler("MP4Encoder"));
                result.add(mp4);
            }
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }

        // GIF is always added, so the list is never empty.
        GifEncoder gif = new GifEncoder();
        gif.setHandler(MiscUtils.newBackgroundHandler("GIFEncoder"));
        result.add(gif);

        encoders = result;
        return encoders;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Begin asynchronously encoding media from a {@link Recording} and upload it.
     * Calls {@link ApiClient#uploadGif(Context, ShareType, File, Share)} when
     * the encoding completes. Puts a fallback image next to the media file if encoding fails.
     *
     * @param context The context used for storage locations
     * @param recording The recording to encode
     * @param config The share config providing the fallback image and its file name
     * @param share The share the encoded media is uploaded for
     * @param apiClient A client to upload the file when encoding is finished
     * @param barrier An optional barrier shared with the other encoders
     */
    void encodeAsync(@NonNull final Context context,
                     @NonNull final Recording recording,
                     @NonNull final ShareConfig config,
                     @NonNull final Share share,
                     @NonNull final ApiClient apiClient,
                     @Nullable final CyclicBarrier barrier) {

        // Taken before posting so the recorded wait covers the time spent in the handler's queue.
        long queueStartTime = System.nanoTime();
        Runnable encodeRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("encode");
                Logger.recordQueueWait(queueStartTime);

                final File mediaFile = getShareType().getFile(context, recording.getIdentifier());
                File media;
                try {
                    // make sure any stale version of the file is removed
                    if (!MiscUtils.deleteFile(mediaFile)) {
                        Logger.warn("Unable to delete existing media file at %s. This may result in a stale version of the media being shared",
                                mediaFile.getAbsolutePath());
                    }

                    List<File> frames = recording.getFiles();

                    ReferralCode referralCode = share.getReferralCode();
                    if (referralCode != null) {
                        Logger.addActionString("referralCode", referralCode.toString());
                    }
                    Logger.addActionInt("frames", frames.size());
                    Logger.addActionInt("height", recording.getHeight());
                    Logger.addActionInt("width", recording.getWidth());
                    Logger.addActionInt("targetFrameRate", recording.getTargetFrameRate());
                    Logger.addActionString("format", getShareType().name().toLowerCase());
                    media = encodeFrames(context, recording, frames);
                } catch (RuntimeException e) {
                    Logger.reportThrowable(e);
                    media = null;
                } finally {
                    Logger.endAction();
                }

                if (media == null) {
                    // The barrier is still awaited on failure so the other encoders are not left
                    // waiting for this party until they time out.
                    useFallbackImage(context, config);
                    awaitBarrier(barrier);

                } else {
                    moveToFile(context, media, recording.getIdentifier());

                    // MP4 uploads without waiting for the other encoders first
                    if (MediaEncoder.this instanceof Mp4Encoder || awaitBarrier(barrier)) {
                        if (hasEncodedFile(context, recording.getIdentifier())) {
                            apiClient.uploadGif(context, getShareType(), mediaFile, share);
                        }

                        if (MediaEncoder.this instanceof Mp4Encoder) {
                            awaitBarrier(barrier);
                        }
                    }
                }
            }
        };

        if (handler == null) {
            Logger.logDebug("No handler to post to, running encoding synchronously");
            encodeRunnable.run();
            return;
        }

        handler.post(encodeRunnable);
    }

    /**
     * Returns false only when the wait is interrupted or the barrier breaks. A null barrier or a 5
     * s timeout returns true, so a slow peer does not block the upload.
     */
    private boolean awaitBarrier(CyclicBarrier barrier) {
        if(barrier == null) {
            return true;
        }

        try {
            barrier.await(5, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException e) {
            Logger.logDebug("Interrupted while waiting for other encoders to finish");
            // Restores the interrupt flag that the exception cleared, so code later on this thread
            // can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            Logger.logDebug("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e){
            Logger.logDebug("Timed out while waiting for other encoders to finish");
            return true;
        }
    }

    /**
     * A drawable id takes precedence over an asset path; with neither, nothing is written. The
     * copy goes to a file named "fallback" in the directory where config's media file would live.
     */
    void useFallbackImage(Context context, ShareConfig config) {
        Logger.logDebug("Failed to add frames or failed to persist. Attempting to use fallback image.");
        boolean shouldUseFallbackImage = false;

        if (config.getFallbackImage() != 0 || config.getFallbackImageUrl() != null) {
            shouldUseFallbackImage = true;
        }

        File temp = null;
        if (shouldUseFallbackImage) {
            if (config.getFallbackImage() != 0) {
                temp = MiscUtils.copyDrawableToFile(context, config.getFallbackImage());
            } else {
                temp = MiscUtils.copyAssetToFile(context, config.getFallbackImageUrl());
            }
        }
        if (temp == null) {
            return;
        }

        File media = getShareType().getFile(context, config.getRecordingId());
        File fallbackFile = new File(media.getParentFile(), "fallback");
        renameMedia(temp, fallbackFile);
    }

    private void moveToFile(Context context, File temp, String recordingId) {
        File media = getShareType().getFile(context, recordingId);
        renameMedia(temp, media);
    }

    /**
     * If the rename fails the temp file is deleted, so no stray temp file stays behind; the target
     * is then left missing.
     */
    private void renameMedia(File temp, File media) {
        if (!temp.renameTo(media)) {
            Logger.debug("Failed to rename temp media: %s", temp.getAbsolutePath());
            if (!temp.delete()) {
                Logger.debug("Unable to delete temp media at %s", temp.getAbsolutePath());
            }
        }
    }

    /**
     * Returns a duplicate of the bitmap with the overlay layered on top. The overlay
     * image is scaled to the size of the destination.
     *
     * @param context Context used to access assets
     * @param recording The recording containing the resource identifier for the overlay
     * @param last The bitmap with which to draw the overlay
     * @return A copy of the last parameter, with the overlay added
     */
    public static Bitmap withLastFrameOverlay(@NonNull Context context,
                                                    @NonNull Recording recording,
                                                    @NonNull Bitmap last) {
        long overlayStartTime = System.nanoTime();
        // Mutable ARGB_8888 copy, so the overlay can be drawn without touching the caller's
        // bitmap, which is returned unchanged on any error.
        Bitmap result = last.copy(Bitmap.Config.ARGB_8888, true);
        int drawableId = recording.getLastFrameOverlayImage();
        String assetPath = recording.getLastFrameOverlayUrl();

        InputStream is = null;
        try {
            if (drawableId != 0) {
                Logger.addActionString("lastFrameOverlay", "bitmap");
                Uri bitmapUri = Uri.parse(MiscUtils.drawableUri(drawableId, context));
                is = context.getContentResolver().openInputStream(bitmapUri);
            } else if (assetPath != null) {
                Logger.addActionString("lastFrameOverlay", "path");
                is = context.getAssets().open(assetPath);
            }
            // is stays null when neither a drawable id nor an asset path is set; decoding then
            // yields no bitmap and drawOverlay returns early.
            drawOverlay(result, is);
        } catch (IOException e) {
            Logger.warn("Failed to get lastFrameOverlay image, got %s (traceback: %s)", e.getMessage(), Logger.stackTraceToString(e));
            Logger.addActionString("lastFrameOverlay", "error");
            Logger.addActionString("lastFrameOverlayError", e.getMessage());
            return last;
        } catch (RuntimeException e) {
            Logger.addActionString("lastFrameOverlay", "error");
            Logger.addActionString("lastFrameOverlayError", e.getMessage());
            Logger.reportThrowable(e);
            return last;
        } finally {
            MiscUtils.closeQuietly(is);
        }

        Logger.recordTiming("getLastFrameWithOverlay", overlayStartTime);
        return result;
    }

    private static void drawOverlay(Bitmap picture, InputStream is) {
        long drawOverlayStartTime = System.nanoTime();
        Bitmap overlay = BitmapFactory.decodeStream(is, null, null);

        if (overlay == null) {
            Logger.logDebug("Last frame overlay could not be decoded, skipping");
            Logger.addActionString("lastFrameOverlay", "error");
            Logger.addActionString("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
            return;
        }

        Logger.addActionInt("lastFrameOverlayHeight", overlay.getHeight());
        Logger.addActionInt("lastFrameOverlayWidth", overlay.getWidth());
        // Stretched to exactly fill the picture, with no aspect ratio kept, so drawing at identity
        // covers the whole frame.
        Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay, picture.getWidth(), picture.getHeight(), false);
        Canvas canvas = new Canvas(picture);
        canvas.drawBitmap(scaledOverlay, identityMatrix, null);
        Logger.recordTiming("addLastFrameOverlay", drawOverlayStartTime);
    }

    /**
     * @return The share type of the encoded media
     */
    abstract ShareType getShareType();

    /**
     * Encode a recording into a media file. Blocks the current thread.
     *
     * @param context A context.
     * @param recording A recording to add to the encoder.
     * @return The encoded {@link File} or null if encoding doesn't succeed
     */
    abstract File encodeFrames(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames);

    /**
     * Creates bitmap decoding options that reuse a bitmap of the given size.
     *
     * @return An inBitmap options object.
     */
    BitmapFactory.Options createOptions(int width, int height) {
        // A fresh ARGB_8888 bitmap per call; decodes using these options write into it rather than
        // allocating, so they need a matching size.
        Bitmap reusableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = reusableBitmap;
        return options;
    }

    /**
     * Whether the encoded media file of the recording exists and is not empty
     */
    abstract boolean hasEncodedFile(@NonNull Context context, @NonNull String recordingId);
}
