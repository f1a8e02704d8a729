/*
 * Lifecycle states of a share, written to and read from JSON as lower-case names through
 * SerializedName.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum ShareState {
    @SerializedName("sent")
    SENT,
    @SerializedName("clicked")
    CLICKED,
    @SerializedName("opened")
    OPENED,
    @SerializedName("installed")
    INSTALLED
}
