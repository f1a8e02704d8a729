package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the frame files of a temporary recording on disk.
 */
class TempRecording extends RecordingDirectory {

    private int startFrame = -1;
    private int endFrame = -1;
    private int customStartFrame = -1;
    private int customEndFrame = -1;

    public TempRecording(File parentDir) {
        super(parentDir);
    }

    public static TempRecording of(File parentDir) {
        return new TempRecording(parentDir);
    }

    /**
     * Sets the inclusive range of frame indices; -1 for both means unset.
     */
    public void setRange(int start, int end) {
        this.startFrame = start;
        this.endFrame = end;
    }

    public void setCustomRange(int start, int end) {
        this.customStartFrame = start;
        this.customEndFrame = end;
    }

    /**
     * Append a frame to the temp recording
     *
     * @param frame the frame to append
     * @param index where the frame appears in the recording
     */
    public void writeFrame(Frame frame, int index) {
        JNI.saveFrame(frame.getData(), outputDir.toString(), index);
    }

    /**
     * Get a list of the frame files in the selected range.
     *
     * @return File objects for the frames in the given range
     */
    @Override
    public List<File> listFrames() {
        int start = startFrame;
        int end = endFrame;
        // The custom range is used only when both the start and end of the normal range are -1.
        if (!isRangeSet()) {
            start = customStartFrame;
            end = customEndFrame;
        }
        List<File> files = new ArrayList<>();
        // Both ends are inclusive. Frames are numbered from 0, so with the defaults of -1 and -1
        // the list is empty.
        for (int i=Math.max(start, 0); i <= end; i++) {
            files.add(new File(outputDir, Integer.toString(i)));
        }
        return files;
    }

    private boolean isRangeSet() { return (endFrame != -1 || startFrame != -1); }

    public void deleteFrame(int index) {
        String filename = Integer.toString(index);
        File f = new File(outputDir, filename);
        // The result of the delete is ignored.
        f.delete();
    }
}
