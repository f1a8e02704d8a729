package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * How the colour table of a GIF is chosen. DYNAMIC builds it from the colours of the frames.
 */
@Keep
public enum GifColorTable {
    DYNAMIC(0);

    /**
     * The value handed to the library for this choice. Each new constant needs its own.
     */
    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
