/*
 * Encodes a list of saved frame images into an H.264 MP4 file. encodeFrames runs
 * encodeWithSettings once with the device's highest allowed AVC profile and level and, if that
 * yields no file while a custom profile was set, once more without them. Each pass configures a
 * MediaCodec fed through a Surface, decodes each frame file into a Bitmap, draws it with a
 * timestamp, and drains encoded output into a MediaMuxer created when the codec reports its output
 * format. Pass state lives in instance fields that encodeWithSettings resets, and release frees
 * the surface, muxer and codec after every pass.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Mp4Encoder extends MediaEncoder {

    private volatile Recording recording;
    private int trackIndex;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private ByteBuffer[] outputBuffers;
    private SurfaceRenderer inputSurface;
    /**
     * Created in createCodec and reused by each drainEncoder call to receive the offset, size and
     * flags of a dequeued output buffer.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set at the start of each pass and cleared by createMediaFormat when no allowed profile was
     * found.
     */
    private boolean useCustomProfile;
    /**
     * Frames actually drawn in this pass; it drives presentation times and the success check.
     */
    private int frameCount;

    /**
     * Capacity 6 with load factor 1 holds the six profiles below without resizing;
     * createMediaFormat may choose only these.
     */
    private static final Set<Integer> ALLOWED_PROFILES = new HashSet<>(6, 1);
    static {
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        ALLOWED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    @Nullable
    @Override
    File encodeFrames(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frameFiles) {
        File mp4File = encodeWithSettings(context, recording, frameFiles, true);
        // useCustomProfile holds the first pass's final value here, since encodeWithSettings sets
        // it before createMediaFormat may clear it.
        if (mp4File == null && useCustomProfile) {
            Logger.logDebug("Failed to encode with custom profile/level combination. Attempting again without these settings");
            mp4File = encodeWithSettings(context, recording, frameFiles, false);
        }
        return mp4File;
    }

    @Nullable
    private File encodeWithSettings(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frameFiles, boolean tryCustomProfile) {
        // Every field is reset because the same instance runs a second pass after a failed first
        // one.
        this.recording = recording;
        trackIndex = 0;
        frameCount = 0;
        encoder = null;
        inputSurface = null;
        muxer = null;
        useCustomProfile = tryCustomProfile;
        int fps = recording.getPlaybackFrameRate();
        try {
            MediaFormat mediaFormat = createMediaFormat(recording.getWidth(), recording.getHeight(), fps, tryCustomProfile);
            if (mediaFormat == null) {
                Logger.reportThrowable(new Exception("Unable to create MediaFormat"));
                return null;
            }
            encoder = createCodec(mediaFormat);
            if (encoder == null) {
                return null;
            }

            // For Surface input, MediaCodec needs the input surface created after configure and
            // before start.
            inputSurface = new SurfaceRenderer(encoder.createInputSurface());
            encoder.start();

            // Any old file here is removed; drainEncoder opens the muxer on the same path from
            // getOutputFile.
            File mp4file = getShareType().getOutputFile(context, recording.getIdentifier());
            if (!MiscUtils.deleteFile(mp4file)) {
                Logger.logDebug("Unable to delete previous MP4 file.");
            }

            inputSurface.makeCurrent();
            BitmapFactory.Options options = createOptions(recording.getWidth(), recording.getHeight());

            int frameIndex = 0;
            boolean done = false;
            FrameResult prevResult = FrameResult.INCOMPLETE; // start with any value except COMPLETE
            // Fetched after start; drainEncoder refreshes the array when the codec reports a
            // change.
            outputBuffers = encoder.getOutputBuffers();

            // One frame is fed per iteration until encodeFrame reports COMPLETE; after that only
            // drains run, until the codec flags end of stream or muxer creation fails. An empty
            // frame list makes frameFiles.get throw, which the catch turns into a null result.
            while (!done) {
                if (prevResult != FrameResult.COMPLETE) {
                    prevResult = encodeFrame(context, options, frameFiles, fps, frameIndex++);
                }
                // a frame that could not be decoded is skipped without draining the encoder
                if (prevResult != FrameResult.ERROR) {
                    done = drainEncoder(context);
                }
            }

            // Counts files that failed to decode or draw: 30 files with 27 drawn frames logs 3.
            Logger.addActionInt("failedFrames", frameFiles.size() - frameCount);

            // A pass with no drawn frames, or whose muxer could not be created, returns null, so
            // the caller may try again without the custom profile.
            if (frameCount > 0 && muxer != null) {
                return mp4file;
            }
        } catch (RuntimeException e) {
            Logger.logException("Exception during encoding", e);
        } finally {
            release();
        }
        return null;
    }

    @Override
    boolean hasEncodedFile(@NonNull Context context, @NonNull String recordingId) {
        File mp4file = getShareType().getFile(context, recordingId);
        return mp4file.exists() && mp4file.length() > 0;
    }

    @Nullable
    private MediaCodecInfo findAvcEncoder() {
        int count = MediaCodecList.getCodecCount();
        // Returns the first encoder in the device's codec list that lists the AVC MIME type,
        // compared case-insensitively.
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                for (String t : info.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        return info;
                    }
                }
            }
        }
        Logger.reportThrowable(new Exception("Unable to get MediaCodecInfo"));
        return null;
    }

    @Nullable
    MediaFormat createMediaFormat(int width, int height, int fps, boolean includeProfileSettings) {
        final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
        int allowedProfile = -1;
        int allowedLevel = -1;
        MediaCodecInfo codecInfo = findAvcEncoder();
        if (codecInfo == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
        if (includeProfileSettings) {
            // Keeps the allowed entry with the numerically largest profile constant and its level;
            // among entries with that profile the first wins, since the test is strictly greater.
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (ALLOWED_PROFILES.contains(profileLevel.profile) && profileLevel.profile > allowedProfile) {
                    allowedProfile = profileLevel.profile;
                    allowedLevel = profileLevel.level;
                    Logger.addActionInt("mp4Profile", allowedProfile);
                    Logger.addActionInt("mp4Level", allowedLevel);
                }
            }
        }
        // Each dimension is rounded down to a multiple of 16, so 1080 becomes 1072.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, alignTo16(width), alignTo16(height));
        // COLOR_FormatSurface matches the Surface input; an I-frame interval of 1 asks for a key
        // frame about every second.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000); // 1 Mbps
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (allowedProfile > -1 && allowedLevel > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, allowedProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, allowedLevel);
        } else {
            // Without a usable profile, the field is cleared so encodeFrames does not start a
            // pointless retry.
            useCustomProfile = false;
        }
        return format;
    }

    @Nullable
    MediaCodec createCodec(@NonNull MediaFormat mediaFormat) {
        // Allocated here so each pass gets a fresh one before drainEncoder reads it.
        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            Logger.logException("Unable to create H.264 codec on this device", e);
            return null;
        }
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            String msg = "Unable to configure MP4 codec on this device";
            // getErrorCode needs API 23 (M), so the extra codec details are added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    Logger.debug("Caught codec exception during configuration %d: %s\n %s", codecException.getErrorCode(), codecException.getDiagnosticInfo(), Logger.stackTraceToString(e));
                    msg = msg +"\nException code: "+codecException.getErrorCode() + "\nDiagnostic info: "+ codecException.getDiagnosticInfo();
                }
            }
            Logger.logException(msg, e);
            // A codec that fails to configure is released here, since the caller gets null and
            // never holds it.
            codec.release();
            return null;
        }
        return codec;
    }

    /**
     * COMPLETE: the last file was handled and end of input signalled; ERROR: a file other than the
     * last failed to decode; INCOMPLETE: a frame was processed and more remain.
     */
    private enum FrameResult {
        COMPLETE,
        ERROR,
        INCOMPLETE
    }

    private FrameResult encodeFrame(Context context, BitmapFactory.Options options, List<File> frameFiles, int fps, int frameIndex) {
        boolean lastFrame = frameIndex == (frameFiles.size() - 1);
        File frameFile = frameFiles.get(frameIndex);

        Bitmap frame = BitmapFactory.decodeFile(frameFile.getAbsolutePath(), options);
        if (frame == null) {
            Logger.logDebug("Unable to decode frame to bitmap, skipping");
            // A failed last frame still ends input, so the loop can drain to end of stream.
            if (lastFrame) {
                encoder.signalEndOfInputStream();
            }
            return lastFrame ? FrameResult.COMPLETE : FrameResult.ERROR;
        }
        if (inputSurface == null) {
            throw new IllegalStateException("InputSurface doesn't exist");
        }
        // Time comes from drawn frames, not the file index, so skipped files leave no gap: at 10
        // fps the fourth drawn frame (count 3) gets 300,000,000 ns.
        long presentationTimeNs = frameTimeNanos(this.frameCount, fps);
        if (lastFrame && recording.hasOverlay()) {
            frame = withLastFrameOverlay(context, recording, frame);
        }
        if (inputSurface.drawFrame(frame, presentationTimeNs)) {
            this.frameCount++;
        }

        if (lastFrame) {
            // Trailing frames are queued before end of input is signalled, since no input is
            // accepted after it.
            writeTrailingFrames(context, presentationTimeNs);
            encoder.signalEndOfInputStream();
        }
        return lastFrame ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
    }

    private void writeTrailingFrames(Context context, long startTimeNanos) {
        if (recording.getLastFrameDelay() < 1) {
            return;
        }
        // Half of one frame's duration, from integer milliseconds per frame: at 10 fps, 1000/10 =
        // 100, times 500000 gives 50,000,000 ns.
        long finalFrameDurationNanos = (1000/ recording.getPlaybackFrameRate()) * 500000L;

        // The delay is taken as milliseconds: a last frame at 2,000,000,000 ns with delay 500
        // moves to 2,500,000,000 ns, and at 10 fps the final draw lands at 2,550,000,000 ns.
        startTimeNanos += recording.getLastFrameDelay() * 1000000L;

        drainEncoder(context);
        inputSurface.drawFrame(null, startTimeNanos);
        drainEncoder(context);
        inputSurface.drawFrame(null, startTimeNanos + finalFrameDurationNanos);
        drainEncoder(context);
    }

    private boolean drainEncoder(Context context) {
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 500000); // 500ms timeout
        // Flags are read before the index is checked; they are returned only on the path where a
        // real buffer was dequeued.
        boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The next drain takes the next buffer, whatever status it comes with.
            outputBuffers = encoder.getOutputBuffers();
            return false;
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer can start only after the codec reports its output format, so it is created
            // here; a failure returns true to end the loop, leaving muxer null and the pass result
            // null.
            File mp4file = getShareType().getOutputFile(context, recording.getIdentifier());
            try {
                muxer = new MediaMuxer(mp4file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException e) {
                Logger.logException("MP4 output isn't supported on this device", e);
                return true;
            } catch (IOException e) {
                Logger.debug("Error creating MP4 file: %s", Logger.stackTraceToString(e));
                return true;
            }
            trackIndex = muxer.addTrack(encoder.getOutputFormat());
            muxer.start();
            return false;
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Logger.logDebug("Timed out waiting for OutputBuffer, requeueing");
            return false;
        }
        // Any other negative status aborts the pass through encodeWithSettings's catch.
        if (outputBufferIndex < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        // Codec config data is not written as a sample.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec config data is not written to the muxer.
            bufferInfo.size = 0;
        }

        // Position and limit narrow the buffer to the valid bytes before they are written with
        // this buffer's timestamp.
        if (bufferInfo.size > 0) {
            outputBuffers[outputBufferIndex].position(bufferInfo.offset);
            outputBuffers[outputBufferIndex].limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(trackIndex, outputBuffers[outputBufferIndex], bufferInfo);
        }

        // false returns the buffer without rendering it to a surface.
        encoder.releaseOutputBuffer(outputBufferIndex, false);
        return endOfStream;
    }

    /**
     * Each resource is released in its own try, so a failure in one does not skip the others; a
     * muxer or codec that fails to stop is still released.
     */
    private void release() {
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException e) {
                Logger.logException("Caught exception trying to release input surface", e);
            }
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                Logger.logException("Caught exception trying to release media muxer", e);
            } finally {
                muxer.release();
            }
        }
        if (encoder != null) {
            try {
                encoder.flush();
                encoder.stop();
            } catch (RuntimeException e) {
                Logger.logException("Caught exception trying to release codec", e);
            } finally {
                encoder.release();
            }
        }
    }

    @Override
    ShareType getShareType() {
        return ShareType.MP4;
    }

    /**
     * Multiplying before dividing keeps precision in integer nanoseconds: frame 3 at 10 fps gives
     * 300,000,000.
     */
    private static long frameTimeNanos(int frameNumber, int fps) { return 1000000000L*frameNumber / fps; }

    /**
     * Values under 16 become 0; 100 becomes 96.
     */
    static int alignTo16(int value) {
        return value - (value % 16);
    }
}
