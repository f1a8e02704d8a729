/*
 * Routes Java calls to native code for building GIFs, saving and reading frames, and screen
 * capture. The static block loads the native library once, when the class is first used. If
 * loading fails, every call goes to a bridge that does nothing and returns false, null or a
 * zero-filled size. Callers use the static wrappers, which forward to whichever bridge was chosen,
 * so they need no check of their own for the library. log forwards text to the debug logger and is
 * kept under its name by @Keep.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

class JNI {
    /**
     * Set only in the static initializer, to either the native-backed bridge or the no-op one,
     * before any wrapper can run.
     */
    private static NativeImpl bridge;
    private static volatile boolean loaded = false;

    static {
        try {
            // Catching Error also covers UnsatisfiedLinkError when libgarlador.so cannot be
            // loaded. The fallback is then installed and the failure is reported.
            System.loadLibrary("garlador");
            // Reached only if loadLibrary returned without throwing.
            bridge = new NativeImpl();
        } catch (Exception|Error e) {
            bridge = new NoOpBridge();
            Logger.reportThrowable(e);
        }
    }

    /**
     * Each wrapper passes its arguments unchanged to the bridge chosen at class load.
     */
    static void initializeGif(int width, int height, String path, int colorTable) {
        bridge.initializeGif(width, height, path, colorTable);
    }

    static void analyzeGifFrame(byte[] data) {
        bridge.analyzeGifFrame(data);
    }

    static void addGifFrame(byte[] data, int delay) {
        bridge.addGifFrame(data, delay);
    }

    /**
     * Returns false when the library failed to load.
     */
    static boolean persistGif() {
        return bridge.persistGif();
    }

    static void saveFrame(byte[] data, String path, int index) {
        bridge.saveFrame(data, path, index);
    }

    static void saveFrameFlip(byte[] data, String path, int index, boolean flip) {
        bridge.saveFrameFlip(data, path, index, flip);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    /**
     * object and methodName are forwarded as given; the no-op bridge ignores both.
     */
    static void setRenderThreadInitMethod(Object object, String methodName) {
        bridge.setRenderThreadInitMethod(object, methodName);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void initializeScreenCapture(int width, int height) {
        bridge.initializeScreenCapture(width, height);
    }

    /**
     * Marked nullable; the no-op bridge always returns null here.
     */
    @Nullable
    static byte[] readFrame(byte[] filePath) {
        return bridge.readFrame(filePath);
    }

    /**
     * Without the native library this is a two-element array of zeros.
     */
    static int[] getSize() {
        return bridge.getSize();
    }

    static void initCapture(int bufferId, int fps, String path) {
        bridge.initCapture(bufferId, fps, path);
    }

    static void initRenderThread() {
        bridge.initRenderThread();
    }

    static void notifyRenderComplete() {
        bridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        bridge.setDebugLogger();
    }

    static void setDebug(boolean enabled) {
        bridge.setDebug(enabled);
    }

    /**
     * Writes msg through Logger.logDebug and not through a bridge, so it works whether or not the
     * library loaded.
     */
    @Keep
    static void log(String msg) {
        Logger.logDebug(msg);
    }

    /**
     * Instance wrapper over the private static natives, so a subclass can override each call.
     */
    private static class NativeImpl {
        void initializeGif(int width, int height, String path, int colorTable) {
            JNI.native_initializeGif(width, height, path, colorTable);
        }

        void analyzeGifFrame(byte[] data) {
            JNI.native_analyzeGifFrame(data);
        }

        void addGifFrame(byte[] data, int delay) {
            JNI.native_addGifFrame(data, delay);
        }

        boolean persistGif() {
            return JNI.native_persistGif();
        }

        void saveFrame(byte[] data, String path, int index) {
            JNI.native_saveFrame(data, path, index);
        }

        void saveFrameFlip(byte[] data, String path, int index, boolean flip) {
            JNI.native_saveFrameFlip(data, path, index, flip);
        }

        void signalCaptureSemaphore() {
            JNI.native_signalCaptureSemaphore();
        }

        void setRenderThreadInitMethod(Object object, String methodName) {
            JNI.native_setRenderThreadInitMethod(object, methodName);
        }

        void initBackgroundCaptureThread() {
            JNI.native_initBackgroundCaptureThread();
        }

        void resetCaptureBuffers() {
            JNI.native_resetCaptureBuffers();
        }

        void initializeScreenCapture(int width, int height) {
            JNI.native_initializeScreenCapture(width, height);
        }

        @Nullable
        byte[] readFrame(byte[] filePath) {
            return JNI.native_readFrame(filePath);
        }

        int[] getSize() {
            return JNI.native_getSize();
        }

        void initCapture(int bufferId, int fps, String path) {
            JNI.native_initCapture(bufferId, fps, path);
        }

        void initRenderThread() {
            JNI.native_initRenderThread();
        }

        void notifyRenderComplete() {
            JNI.native_notifyRenderComplete();
        }

        void setDebugLogger() {
            JNI.native_setDebugLogger();
        }

        void setDebug(boolean enabled) {
            JNI.native_setDebug(enabled);
        }
    }

    /**
     * Overrides every method of NativeImpl, so no native method is reached when the library failed
     * to load.
     */
    private static class NoOpBridge extends NativeImpl {
        @Override
        void initializeGif(int width, int height, String path, int colorTable) {
        }

        @Override
        void analyzeGifFrame(byte[] data) {
        }

        @Override
        void addGifFrame(byte[] data, int delay) {
        }

        @Override
        boolean persistGif() {
            return false;
        }

        @Override
        void saveFrame(byte[] data, String path, int index) {
        }

        @Override
        void saveFrameFlip(byte[] data, String path, int index, boolean flip) {
        }

        @Override
        void signalCaptureSemaphore() {
        }

        @Override
        void setRenderThreadInitMethod(Object object, String methodName) {
        }

        @Override
        void initBackgroundCaptureThread() {
        }

        @Override
        void resetCaptureBuffers() {
        }

        @Override
        void initializeScreenCapture(int width, int height) {
        }

        @Nullable
        @Override
        byte[] readFrame(byte[] filePath) {
            return null;
        }

        @Override
        int[] getSize() {
            // A two-element array of zeros rather than null, so reading [0] and [1] still works.
            return new int[2];
        }

        @Override
        void initCapture(int bufferId, int fps, String path) {
        }

        @Override
        void initRenderThread() {
        }

        @Override
        void notifyRenderComplete() {
        }

        @Override
        void setDebugLogger() {
        }

        @Override
        void setDebug(boolean enabled) {
        }
    }

    /**
     * Arguments reach native code by position, not by name.
     */
    private static native void native_initializeGif(int width, int height, String path, int colorTable);

    /**
     * Renaming any of these natives or changing its signature breaks its link to the library.
     */
    private static native void native_analyzeGifFrame(byte[] byteArray);

    private static native void native_addGifFrame(byte[] byteArray, int delay);

    /**
     * The only native that returns a boolean; false is also what the no-op bridge gives.
     */
    private static native boolean native_persistGif();

    private static native void native_saveFrame(byte[] byteArray, String path, int index);

    /**
     * Same arguments as native_saveFrame, plus the flip flag.
     */
    private static native void native_saveFrameFlip(byte[] byteArray, String path, int index, boolean flip);

    private static native void native_signalCaptureSemaphore();

    private static native void native_setRenderThreadInitMethod(Object object, String methodName);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    private static native void native_initializeScreenCapture(int width, int height);

    /**
     * Here the path arrives as a byte array, unlike the String paths the other natives take.
     */
    @Nullable
    private static native byte[] native_readFrame(byte[] path);

    /**
     * NoOpBridge returns two zeros in place of this.
     */
    private static native int[] native_getSize();

    private static native void native_initCapture(int bufferId, int fps, String path);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

    private static native void native_setDebugLogger();

    /**
     * Only the native library acts on this flag; without the library it is ignored.
     */
    private static native void native_setDebug(boolean enabled);
}
