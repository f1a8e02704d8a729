/*
 * Holds one frame's pixel bytes with its width and height; setData can replace the array after
 * construction.
 */
package co.garlador.garlador;

/**
 * Pixel data of a captured frame, 4 bytes per pixel.
 */
final class Frame {

    private byte[] data;
    private final int width;
    private final int height;

    public Frame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public Frame(int width, int height) {
        // Four bytes per pixel: a 2x3 frame gets a 24-byte array.
        this.data = new byte[width*height*4];
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] rgb) {
        this.data = rgb;
    }

    @Override
    public String toString() {
        return "Frame{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
