/*
 * Captures a View into fixed-size RGBA frames, with capture tasks run on a background handler
 * thread. prepareView must run first: it sizes an ARGB_8888 Bitmap and scaled Canvas, and
 * allocates one Frame whose byte array the ByteBuffer wraps. Each prepareCapture draws the view
 * through that canvas and copies the pixels into the same array, so every returned Frame is that
 * one reused object, overwritten by the next capture.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Default renderer for the screen capture utilities
 */
final class DefaultScreenCapture extends ViewCapturer {

    private final Handler handler;

    Canvas canvas;
    Bitmap bitmap;
    ByteBuffer buffer;

    private Frame frame;

    public DefaultScreenCapture() {
        super();
        handler = MiscUtils.newBackgroundHandler("DefaultScreenCapture");
    }

    @Override
    void postCaptureTask(Runnable task) {
        handler.post(task);
    }

    @Override
    void cancelPendingCaptures() {
        // Passing null drops every pending task and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void prepareView(View view) throws InvalidViewException {

        Matrix matrix = new Matrix();
        int oldWidth = view.getWidth();
        int oldHeight = view.getHeight();
        if (oldWidth == 0 || oldHeight == 0) {
            throw new InvalidViewException("View had 0 size in one dimension");
        }

        // For example, a 1080x1920 view with factor 0.5 becomes 540x960; the casts truncate any
        // fraction.
        double factor = Recording.calculateScaleFactor(oldWidth, oldHeight);
        int width = (int) (oldWidth * factor);
        int height = (int) (oldHeight * factor);
        Logger.debug("Resizing frames from %dx%d to %dx%d", oldWidth, oldHeight, width, height);

        // ScaleToFit.START applies one uniform scale, the smaller of the two axis ratios, so
        // truncation cannot stretch an axis; the final size is read back from this matrix.
        matrix.setRectToRect(
                new RectF(0, 0, oldWidth, oldHeight),
                new RectF(0, 0, width, height),
                Matrix.ScaleToFit.START
        );

        float[] values = new float[9];
        matrix.getValues(values);
        int scaledWidth = (int) (values[Matrix.MSCALE_X] * oldWidth);
        int scaledHeight = (int) (values[Matrix.MSCALE_Y] * oldHeight);

        frame = new Frame(scaledWidth, scaledHeight);
        bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The buffer shares the frame's array, sized 4 bytes per pixel to match ARGB_8888, so
        // copying bitmap pixels fills the frame directly.
        buffer = ByteBuffer.wrap(frame.getData());

        // scale down to set height/width
        canvas.setMatrix(matrix);

        setDimensions(scaledWidth, scaledHeight);
        JNI.initializeScreenCapture(scaledWidth, scaledHeight);
    }

    @Override
    @Nullable
    public Frame prepareCapture(View view, @Nullable Rect subRegion) {
        long start = System.nanoTime();

        super.prepareCapture(view, subRegion);

        try {
            view.draw(canvas);
        } catch (NullPointerException e) {
            Logger.warn("Skipping frame due to NullPointerException");
            return null;
        } catch (IndexOutOfBoundsException e) {
            Logger.warn("Skipping frame due to IndexOutOfBoundsException");
            return null;
        } catch (RuntimeException e) {
            Logger.warn("Skipping frame due to RuntimeException: %s", Logger.stackTraceToString(e));
            return null;
        }
        bitmap.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer advances the position; rewinding lets the next capture write from the
        // start.
        buffer.rewind();
        frame.setData(buffer.array());

        Logger.recordTiming("defaultCapture", start);
        return frame;
    }
}
