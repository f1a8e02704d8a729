/*
 * Collects a caller's options for a share — URL, data, recording id, and a fallback image given as
 * a drawable or a URL — through chained setters, and turns them into a Share with build.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class ShareConfig {
    @DrawableRes private int fallbackImage;
    private String fallbackImageUrl;
    private String recordingId;
    private Share share;
    private Uri url;
    private Map<String, String> data;

    @Keep
    public ShareConfig() {}

    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    @Keep
    public ShareConfig fallbackImageUrl(@Nullable String fallbackImageUrl) {
        this.fallbackImageUrl = fallbackImageUrl;
        return this;
    }

    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    @Keep
    public ShareConfig data(@Nullable Map<String, String> data) {
        this.data = data;
        return this;
    }

    @NonNull
    Share build() {
        // A stored share is returned as it is. Otherwise each call builds a new Share from url and
        // data, so two calls give distinct shares with their own creation times.
        return this.share != null ? this.share : new Share(this.url, this.data);
    }

    int getFallbackImage() {
        return fallbackImage;
    }

    @Nullable
    String getFallbackImageUrl() {
        return fallbackImageUrl;
    }

    @NonNull
    String getRecordingId() {
        // A null id maps to "default", the same id RecordingConfig uses when none is given.
        return this.recordingId == null ? "default" :
                this.recordingId;
    }
}
