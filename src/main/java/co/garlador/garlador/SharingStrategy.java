package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * SharingStrategy determines which method of sharing is used
 */
@Keep
public enum SharingStrategy {
    /**
     * Declared order fixes the ordinals. No serialized names are given, so Gson uses the constant
     * names.
     */
    MEDIA,

    LINK
}
