package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The media a recording is shared as, with the file extension and MIME type of each.
 */
enum ShareType {
    GIF(".gif", "image/gif", "GIF"),
    MP4(".mp4", "video/mp4", "MP4");

    final String extension;
    final String mimeType;
    final String label;

    ShareType(String extension, String mimeType, String label) {
        this.extension = extension;
        this.mimeType = mimeType;
        this.label = label;
    }

    String getMimeType() {
        return mimeType;
    }

    /**
     * True when one of the device's encoders produces this type. GIF always is.
     */
    boolean isSupported(@NonNull Context context) {
        // Builds the device's encoder list on every call; no encoder of this type gives false.
        for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
            if (encoder.getShareType() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The finished media file of a recording.
     */
    @NonNull
    File getFile(@NonNull Context context, @NonNull String recordingId) {
        // Same name and extension as the output file; only the last flag tells the two apart.
        return MiscUtils.outputFile(context, recordingId, extension, false);
    }

    /**
     * The file the media is written to while it is encoded.
     */
    @NonNull
    File getOutputFile(@NonNull Context context, @NonNull String recordingId) {
        // Kept apart from the finished file, so the two can be told apart while encoding runs.
        return MiscUtils.outputFile(context, recordingId, extension, true);
    }
}
