/*
 * Writes every frame to a disk buffer while tracking two scored ranges: a sliding window over the
 * last maxFrames frames and the best highlight seen so far. Scores gathered through addScore are
 * drained per frame into the window and into a decaying intensity. Frames leaving the window are
 * deleted unless the highlight holds them, and after framesAfterPeak frames below peak intensity
 * the window may replace the highlight. initialize or restoreState must run before frames are
 * added.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

class HighlightOverflowStrategy extends OverflowStrategy {
    transient File garladorDirectory;
    transient File bufferDirectory;

    private int maxFrames;
    private int framesAfterPeak;
    /**
     * Starts as -1..-1 with score 0, so the first compared window with a non-negative score
     * replaces it.
     */
    private ScoredRange highlight;
    /**
     * Inclusive frame range and summed score; it never spans more than maxFrames frames and its
     * end is the newest frame.
     */
    private ScoredRange window;
    private AtomicInteger frameScore;
    private double maxIntensity;
    private int boringFrameNumber;
    private int frameNumber;
    private LinkedList<Integer> frameScores;
    transient TempRecording frameBuffer;

    protected HighlightOverflowStrategy(Context context) {
        super(context);
        garladorDirectory = MiscUtils.baseDir(context);
    }

    @Override
    public void initialize(Recording recording) {
        bufferDirectory = MiscUtils.peekDir(context, recording.getIdentifier());
        this.frameBuffer = new TempRecording(bufferDirectory);
        this.maxFrames = recording.getMaxFrames();
        this.computeFramesAfterPeak(recording);

        this.highlight = new ScoredRange(-1, -1, 0);
        this.window = new ScoredRange(0, 0, 0);
        this.frameScore = new AtomicInteger(0);
        this.frameScores = new LinkedList<>();
        this.maxIntensity = 0;
        this.boringFrameNumber = 0;
        this.frameNumber = 0;
    }

    /**
     * Scales the peak location by maxFrames, rounds up, clamps to 1..maxFrames and subtracts from
     * maxFrames; with maxFrames 10 and peak 0.5 that is 10 - 5 = 5, while a peak of 0 clamps to 1
     * and gives 9.
     */
    private void computeFramesAfterPeak(Recording recording) {
        this.framesAfterPeak = (int) Math.ceil(recording.getPeakLocation()
                * this.maxFrames);
        if (this.framesAfterPeak > this.maxFrames) {
            this.framesAfterPeak = this.maxFrames;
        } else if (this.framesAfterPeak <= 0) {
            this.framesAfterPeak = 1;
        }
        this.framesAfterPeak = this.maxFrames - this.framesAfterPeak;
    }

    @Override
    public Map getState() {
        return getStateMap();
    }

    public HashMap<String, String> getStateMap() {
        HashMap<String, String> state = new HashMap<String, String>();
        state.put("bufferDirectory", bufferDirectory.getPath());
        state.put("garladorDirectory", garladorDirectory.getPath());
        state.put("maxFrames", Integer.toString(maxFrames));
        state.put("framesAfterPeak", Integer.toString(framesAfterPeak));
        state.put("curHighlightStart", Integer.toString(highlight.start));
        state.put("curHighlightEnd", Integer.toString(highlight.end));
        state.put("curHighlightScore", Integer.toString(highlight.score));
        state.put("curWindowStart", Integer.toString(window.start));
        state.put("curWindowEnd", Integer.toString(window.end));
        state.put("curWindowScore", Integer.toString(window.score));
        state.put("frameScore", frameScore.toString());
        state.put("frameScores", frameScores.toString());
        state.put("maxIntensity", Double.toString(maxIntensity));
        state.put("frameNumber", Integer.toString(frameNumber));
        state.put("boringFrameNumber", Integer.toString(boringFrameNumber));

        return state;
    }

    /**
     * Inverse of getStateMap; every key must be present, as Integer.valueOf throws
     * NumberFormatException on null or malformed values.
     */
    public void restoreState(Map<String, String> state) {
        this.garladorDirectory = new File(state.get("garladorDirectory"));
        this.bufferDirectory = new File(state.get("bufferDirectory"));
        this.frameBuffer = TempRecording.of(bufferDirectory);
        this.maxFrames = Integer.valueOf(state.get("maxFrames"));
        this.framesAfterPeak = Integer.valueOf(state.get("framesAfterPeak"));

        int curHighlightStart = Integer.valueOf(state.get("curHighlightStart"));
        int curHighlightEnd = Integer.valueOf(state.get("curHighlightEnd"));
        int curHighlightScore = Integer.valueOf(state.get("curHighlightScore"));
        this.highlight = new ScoredRange(
                curHighlightStart,
                curHighlightEnd,
                curHighlightScore
        );

        int curWindowStart = Integer.valueOf(state.get("curWindowStart"));
        int curWindowEnd = Integer.valueOf(state.get("curWindowEnd"));
        int curWindowScore = Integer.valueOf(state.get("curWindowScore"));
        this.window = new ScoredRange(curWindowStart, curWindowEnd, curWindowScore);

        this.frameNumber = Integer.valueOf(state.get("frameNumber"));
        this.maxIntensity = Double.valueOf(state.get("maxIntensity"));
        this.boringFrameNumber = Integer.valueOf(state.get("boringFrameNumber"));

        int score = Integer.valueOf(state.get("frameScore"));
        this.frameScore = new AtomicInteger(score);

        this.frameScores = new LinkedList<>();
        // The list was stored via toString, as in [3, 0, 5]; treating brackets, comma and space as
        // delimiters leaves just the numbers, and [] yields none.
        StringTokenizer token = new StringTokenizer(state.get("frameScores"), "[, ]");
        while (token.hasMoreTokens()) {
            Integer value = Integer.valueOf(token.nextToken());
            this.frameScores.add(value);
        }
    }

    @Override
    public List<File> getHighlightFrames() {
        // Without frames there is nothing to list; otherwise one last comparison lets the current
        // window win even if intensity never fell for framesAfterPeak frames.
        if (frameNumber == 0) {
            return new ArrayList<>();
        }
        updateHighlight();

        frameBuffer.setRange(highlight.start, highlight.end);
        frameBuffer.setCustomRange(window.start, window.end);

        return frameBuffer.listFrames();
    }

    @Override
    public int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Adds a frame to the file buffer.
     * If the boring frame number is equal to frames after peak a new highlight is computed
     * The scored range keeping track of the possible highlight is updated to the current frame
     * The max intensity of the highlight is kept track of
     *
     * @param frame the current frame added
     */

    @Override
    public void addFrame(Frame frame, String recordingId) {
        // The frame's score must be in frameScores before sliding and before intensity is
        // computed, which needs a non-empty list; frameNumber rises last so each step sees the new
        // frame's index.
        updateWindow(frame);
        slideWindow();
        updateMaxIntensity();
        // Equality means a run of below-peak frames triggers at most one comparison; only a new
        // peak resets the count.
        if (boringFrameNumber == framesAfterPeak) {
            updateHighlight();
        }

        frameNumber++;
    }

    private void slideWindow() {
        // The candidate is the frame just leaving the window; with maxFrames 3 and end 3 it is
        // frame 0 and the window becomes 1..3. Negative candidates mean the window is not yet
        // full.
        int windowEnd = window.end;
        int candidate = (windowEnd - maxFrames);

        if (isOutsideHighlight(candidate)) {
            frameBuffer.deleteFrame(candidate);
        }

        // Trimming starts at frame index maxFrames, when frameScores has just grown to maxFrames +
        // 1 entries.
        if (frameNumber >= maxFrames) {
            Integer oldScore = frameScores.remove(0);
            window.start = candidate + 1;
            window.score -= oldScore;
        }
    }

    private boolean isOutsideHighlight(int candidate) {
        if (candidate < 0) {
            return false;
        }
        if (candidate < highlight.start || candidate > highlight.end) {
            return true;
        } else {
            return false;
        }
    }

    private void updateWindow(Frame frame) {
        int currentFrameScore = frameScore.getAndSet(0); // retrieve and reset global score
        frameScores.add(currentFrameScore);

        window.end = frameNumber;
        window.score += currentFrameScore;

        frameBuffer.writeFrame(frame, frameNumber);
    }

    /**
     * If the current intensity of the highlight is higher than the max intensity, the max is
     * updated. The boring frame is reset
     * If the current intensity is lower than the max intensity the boring frame number is
     * incremented
     */
    private void updateMaxIntensity() {
        double currentIntensity = computeIntensity();

        if (currentIntensity >= maxIntensity) {
            maxIntensity = currentIntensity;
            this.boringFrameNumber = 0;
        } else {
            this.boringFrameNumber++;
        }
    }

    /**
     * With scores [2, 4] the older one gets 0.9 squared: 2 × 0.81 + 4 = 5.62.
     */
    private double computeIntensity() {
        double intensity = 0;
        // to avoid counting last frame double, we use strict inequality in the next line
        for (int i = 0; i < frameScores.size() - 1; i++) {
            double weight = Math.pow(0.9, frameScores.size() - i);

            intensity += frameScores.get(i) * weight;
        }

        intensity += frameScores.get(frameScores.size() - 1);
        return intensity;
    }

    private void updateHighlight() {
        // A tie replaces the highlight only when the window lies wholly after it, favouring the
        // later range.
        if (window.score > highlight.score
                || (window.score == highlight.score && window.start > highlight.end)) {
            clearHighlight();
            applyWindowAsHighlight();
        }
    }

    private void clearHighlight() {
        // Frames from window.start on stay for the new highlight; the old range never ends past
        // the window, so only its earlier frames are deleted.
        int end = Math.min(highlight.end, window.start - 1);
        Logger.debug("Deleting existing highlight from %d to %d", highlight.start, end);
        for (int i = highlight.start; i <= end; i++) { // remove previous highlight files if current file is better
            frameBuffer.deleteFrame(i);
        }
    }

    private void applyWindowAsHighlight() {
        Logger.debug("Setting highlight from %d to %d with score %d", window.start, window.end, window.score);
        highlight.end = window.end;
        highlight.start = window.start;
        highlight.score = window.score;
    }


    @Override
    public void addScore(int score) {
        frameScore.getAndAdd(score);
    }

    @Override
    public String getName() {
        return "highlight";
    }

    /**
     * Mutable; applyWindowAsHighlight copies values instead of aliasing window, so later window
     * changes leave the highlight fixed.
     */
    private static class ScoredRange {
        private int start, end, score;

        public ScoredRange(int start, int end, int score) {
            this.start = start;
            this.end = end;
            this.score = score;
        }

    }
}
