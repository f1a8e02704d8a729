package co.garlador.garlador;

import android.os.Handler;
import android.view.View;

/**
 * Capture for apps that render with OpenGL. The native library reads frames back on the app's
 * render thread (see {@link Garlador#initCapture}), so no frame is drawn from a view here; the
 * capture size is the one native code reports.
 */
final class OpenGLScreenCapture extends ViewCapturer {

    /**
     * Captures run on this handler's background thread, not the main thread.
     */
    private final Handler handler = MiscUtils.newBackgroundHandler("OpenGLScreenCapture");

    @Override
    void postCaptureTask(Runnable task) {
        handler.post(task);
    }

    @Override
    void cancelPendingCaptures() {
        // null removes every task and message on this handler, including captures posted but not
        // yet run.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void prepareView(View view) {
        int[] size = JNI.getSize();
        setDimensions(size[0], size[1]);
    }
}
