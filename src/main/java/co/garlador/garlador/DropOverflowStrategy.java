package co.garlador.garlador;

import android.content.Context;

/**
 * Keeps the first maxFrames frames and drops later ones, unless a frame is forced: that one
 * replaces the last kept frame.
 */
class DropOverflowStrategy extends LatestOverflowStrategy {

    DropOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public boolean shouldCaptureFrame(Recording recording, boolean forceAdd) {
        return forceAdd || frameNumber < maxFrames;
    }

    @Override
    public void addFrame(Frame frame, String recordingId) {
        // Once full, a forced frame goes to index maxFrames - 1. For example, with maxFrames 20
        // and 20 frames kept, it overwrites frame 19 and frameNumber stays 20.
        int index = Math.min(frameNumber, maxFrames - 1);
        frames.writeFrame(frame, index);
        frameNumber = index + 1;
    }

    @Override
    public String getName() {
        return "drop";
    }
}
