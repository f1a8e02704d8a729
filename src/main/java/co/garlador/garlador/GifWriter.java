package co.garlador.garlador;

class GifWriter {
    /**
     * Read once in each constructor, so a change affects only writers created afterwards.
     */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;
    final GifColorTable colorTable;

    GifWriter(int width, int height, String outputFile) {
        colorTable = defaultColorTable;

        JNI.fab(width, height, outputFile, colorTable.libValue);
    }

    public void addFrame(byte[] rgba) {
        JNI.fab(rgba);
    }

    public void addFrameWithDelay(byte[] rgba, int delayMs) {
        JNI.fab(rgba, delayMs);
    }

    public boolean finishEncoding() {
        return JNI.fab();
    }
}
