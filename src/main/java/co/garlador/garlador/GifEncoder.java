package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes the frames of a recording into a looping GIF through the native GifWriter. Every frame
 * lasts one playback interval except the last, which lasts the last-frame delay and carries the
 * overlay.
 */
class GifEncoder extends MediaEncoder {

    @Nullable
    @Override
    File encodeFrames(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) {
        // An empty frame list gives null, the same result as a failed encode.
        if (frames.isEmpty()) {
            return null;
        }
        int width = recording.getWidth();
        int height = recording.getHeight();
        File gifFile = getShareType().getOutputFile(context, recording.getIdentifier());
        GifWriter writer = new GifWriter(width, height, gifFile.getAbsolutePath());
        BitmapFactory.Options options = createOptions(width, height);

        // The palette is built from every frame before the first one is written.
        for (int i = 0; i < frames.size(); i++) {
            byte[] pixels = readPixels(context, recording, frames, i, options);
            if (pixels == null) {
                return null;
            }
            // This pass only feeds the palette. The second pass decodes every file again and
            // writes it with its delay.
            writer.addFrame(pixels);
        }
        // Integer division: 10 fps gives 100 ms a frame, and 15 fps gives 66 ms. A rate of 0
        // throws ArithmeticException.
        int frameDelay = 1000 / recording.getPlaybackFrameRate();
        for (int i = 0; i < frames.size(); i++) {
            boolean last = i == frames.size() - 1;
            // readPixels adds the overlay to the last frame in this pass too, so the palette and
            // the written frame match.
            writer.addFrameWithDelay(readPixels(context, recording, frames, i, options),
                    last ? recording.getLastFrameDelay() : frameDelay);
        }
        // Null when the native writer reports a failure.
        return writer.finishEncoding() ? gifFile : null;
    }

    /**
     * The RGBA bytes of a frame, or null when it can't be decoded.
     */
    @Nullable
    private byte[] readPixels(Context context, Recording recording, List<File> frames, int index,
                              BitmapFactory.Options options) {
        Bitmap frame = BitmapFactory.decodeFile(frames.get(index).getAbsolutePath(), options);
        if (frame == null) {
            Logger.logDebug("Unable to decode frame to bitmap");
            return null;
        }
        if (index == frames.size() - 1 && recording.hasOverlay()) {
            frame = withLastFrameOverlay(context, recording, frame);
        }
        // Sized at 4 bytes a pixel, so 320 x 240 gives 307,200 bytes. copyPixelsToBuffer throws if
        // the bitmap needs more.
        ByteBuffer pixels = ByteBuffer.allocate(frame.getWidth() * frame.getHeight() * 4);
        frame.copyPixelsToBuffer(pixels);
        return pixels.array();
    }

    @Override
    boolean hasEncodedFile(@NonNull Context context, @NonNull String recordingId) {
        File gifFile = getShareType().getFile(context, recordingId);
        // An empty file counts as not encoded.
        return gifFile.exists() && gifFile.length() > 0;
    }

    @Override
    ShareType getShareType() {
        return ShareType.GIF;
    }
}
