/*
 * A frame buffer on disk that keeps a window of the newest maxFrames frames. Frame n is written
 * under number n, and once n reaches maxFrames, frame n - maxFrames is deleted. The window can be
 * saved as string state and restored, and getHighlightFrames selects the range still on disk.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the newest maxFrames frames. Frame files are named by their number, so the oldest one is
 * deleted as each new frame is written.
 */
class LatestOverflowStrategy extends OverflowStrategy {
    int maxFrames;
    int frameNumber;
    transient TempRecording frames;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void initialize(Recording recording) {
        // Starts a fresh buffer in the recording's directory, with the count reset to zero.
        frames = new TempRecording(MiscUtils.peekDir(context, recording.getIdentifier()));
        maxFrames = recording.getMaxFrames();
        frameNumber = 0;
    }

    @Override
    public Map<String, String> getState() {
        Map<String, String> state = new HashMap<>();
        // State values are strings so the strategy serializer can write them as one map;
        // restoreState parses them back.
        state.put("bufferDirectory", frames.directory.getPath());
        state.put("maxFrames", Integer.toString(maxFrames));
        state.put("frameNumber", Integer.toString(frameNumber));
        return state;
    }

    @Override
    public void restoreState(Map<String, String> state) {
        frames = TempRecording.of(new File(state.get("bufferDirectory")));
        maxFrames = Integer.parseInt(state.get("maxFrames"));
        frameNumber = Integer.parseInt(state.get("frameNumber"));
    }

    @Override
    public List<File> getHighlightFrames() {
        // Example: maxFrames 50 and frameNumber 70 select frames 20 to 69; with 30 frames added, 0
        // to 29.
        frames.setRange(Math.max(0, frameNumber - maxFrames), frameNumber - 1);
        return frames.listFrames();
    }

    @Override
    public int getFrameNumber() {
        return frameNumber;
    }

    @Override
    public void addFrame(Frame frame, String recordingId) {
        frames.writeFrame(frame, frameNumber);
        // Example: with maxFrames 50, writing frame 50 deletes frame 0, so 50 files stay on disk.
        if (frameNumber >= maxFrames) {
            frames.deleteFrame(frameNumber - maxFrames);
        }
        frameNumber++;
    }

    @Override
    public String getName() {
        return "latest";
    }
}
