package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Static entry point to the native library. Every call goes through bridge, so when the library
 * fails to load, calls do nothing and return neutral values.
 */
class JNI {
    private static NativeImpl bridge;
    private static volatile boolean loaded = false;

    static {
        try {
            // Catching Error also covers UnsatisfiedLinkError when libmegacool.so cannot be
            // loaded. The fallback is then installed and the failure is reported.
            System.loadLibrary("garlador");
            bridge = new NativeImpl();
        } catch (Exception|Error e) {
            bridge = new NoOpBridge();
            Logger.reportThrowable(e);
        }
    }

    static void initializeGif(int size, int n, String cacheDir, int colorSpace) {
        bridge.initializeGif(size, n, cacheDir, colorSpace);
    }

    static void analyzeGifFrame(byte[] data) {
        bridge.analyzeGifFrame(data);
    }

    static void addGifFrame(byte[] data, int delay) {
        bridge.addGifFrame(data, delay);
    }

    static boolean persistGif() {
        return bridge.persistGif();
    }

    static void saveFrame(byte[] data, String path, int delay) {
        bridge.saveFrame(data, path, delay);
    }

    static void saveFrameFlip(byte[] data, String path, int delay, boolean flip) {
        bridge.saveFrameFlip(data, path, delay, flip);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    static void setRenderThreadInitMethod(Object object, String methodName) {
        bridge.setRenderThreadInitMethod(object, methodName);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void initializeScreenCapture(int scale, int maxFps) {
        bridge.initializeScreenCapture(scale, maxFps);
    }

    @Nullable
    static byte[] readFrame(byte[] filePath) {
        return bridge.readFrame(filePath);
    }

    /**
     * In the fallback bridge this is {0, 0}.
     */
    static int[] getSize() {
        return bridge.getSize();
    }

    static void initCapture(int scale, int format, String path) {
        bridge.initCapture(scale, format, path);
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

    @Keep
    static void log(String msg) {
        Logger.logDebug(msg);
    }

    /**
     * Forwards each call to its native method. It is an instance type so that NoOpBridge can
     * override every method.
     */
    private static class NativeImpl {
        void initializeGif(int size, int n, String cacheDir, int colorSpace) {
            JNI.native_initializeGif(size, n, cacheDir, colorSpace);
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

        void saveFrame(byte[] data, String path, int delay) {
            JNI.native_saveFrame(data, path, delay);
        }

        void saveFrameFlip(byte[] data, String path, int delay, boolean flip) {
            JNI.native_saveFrameFlip(data, path, delay, flip);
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

        void initializeScreenCapture(int scale, int maxFps) {
            JNI.native_initializeScreenCapture(scale, maxFps);
        }

        @Nullable
        byte[] readFrame(byte[] filePath) {
            return JNI.native_readFrame(filePath);
        }

        int[] getSize() {
            return JNI.native_getSize();
        }

        void initCapture(int scale, int format, String path) {
            JNI.native_initCapture(scale, format, path);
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
     * Every method returns without effect. A new native method must be overridden here as well, or
     * the fallback would call an unlinked native and throw UnsatisfiedLinkError.
     */
    private static class NoOpBridge extends NativeImpl {
        @Override
        void initializeGif(int size, int n, String cacheDir, int colorSpace) {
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
        void saveFrame(byte[] data, String path, int delay) {
        }

        @Override
        void saveFrameFlip(byte[] data, String path, int delay, boolean flip) {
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
        void initializeScreenCapture(int scale, int maxFps) {
        }

        @Nullable
        @Override
        byte[] readFrame(byte[] filePath) {
            return null;
        }

        @Override
        int[] getSize() {
            return new int[2];
        }

        @Override
        void initCapture(int scale, int format, String path) {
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
     * Arguments reach native code by position, not by name. Some names here differ from the
     * wrappers: delay arrives as scale, maxFps as format, and scale and format as width and
     * height.
     */
    private static native void native_initializeGif(int size, int n, String cacheDir, int colorSpace);

    private static native void native_analyzeGifFrame(byte[] byteArray);

    private static native void native_addGifFrame(byte[] byteArray, int delay);

    private static native boolean native_persistGif();

    private static native void native_saveFrame(byte[] byteArray, String path, int scale);

    private static native void native_saveFrameFlip(byte[] byteArray, String path, int scale, boolean flip);

    private static native void native_signalCaptureSemaphore();

    private static native void native_setRenderThreadInitMethod(Object object, String methodName);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    private static native void native_initializeScreenCapture(int scale, int format);

    @Nullable
    private static native byte[] native_readFrame(byte[] path);

    private static native int[] native_getSize();

    private static native void native_initCapture(int width, int height, String path);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

    private static native void native_setDebugLogger();

    private static native void native_setDebug(boolean enabled);
}
