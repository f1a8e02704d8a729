/*
 * Base class for capturing a view's contents. prepareCapture runs the subclass's prepareView until
 * it succeeds once. The class tracks the capture size and forwards size changes to an optional
 * listener, while scheduling and cancelling captures are left to subclasses.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

abstract class ViewCapturer {
    private boolean prepared = false;
    private int width;
    private int height;
    private DimensionListener listener;

    abstract void cancelPendingCaptures();

    abstract void postCaptureTask(Runnable runnable);

    @CallSuper
    @Nullable
    public Frame prepareCapture(@Nullable View view, @Nullable Rect captureRect) {
        // Once preparation has succeeded, later calls do nothing; a failed preparation leaves
        // prepared false, so the next call retries.
        if (prepared) {
            return null;
        }

        try {
            prepareView(view);
            prepared = true;
        } catch (InvalidViewException e) {
            Logger.debug("Failed to prepare view for capture: %s",
                    e.getMessage());
        }
        // Returns null in every case; the annotation requires overriding subclasses to call this
        // method.
        return null;
    }

    protected abstract void prepareView(View view) throws InvalidViewException;

    void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;

        if (listener != null) {
            listener.onDimensionsChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public interface DimensionListener {
        void onDimensionsChanged(int width, int height);
    }

    public void setListener(DimensionListener listener) {
        this.listener = listener;
    }
}
