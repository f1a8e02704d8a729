/*
 * Wraps native GIF calls: construction starts an encoder using the color table copied once from
 * the shared default, frames pass to native code, and finishEncoding reports whether persisting
 * succeeded.
 */
package co.garlador.garlador;

class GifWriter {
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;
    final GifColorTable colorTable;

    GifWriter(int width, int height, String outputFile) {
        colorTable = defaultColorTable;

        JNI.initializeGif(width, height, outputFile, colorTable.libValue);
    }

    public void addFrame(byte[] rgba) {
        JNI.analyzeGifFrame(rgba);
    }

    public void addFrameWithDelay(byte[] rgba, int delayMs) {
        JNI.addGifFrame(rgba, delayMs);
    }

    public boolean finishEncoding() {
        return JNI.persistGif();
    }
}
