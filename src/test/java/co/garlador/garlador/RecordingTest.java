/*
 * Tests recording. Live capture through Garlador writes frame files under a cap, and also covers
 * pausing and deleting. The three overflow strategies decide which frames stay once a recording is
 * full. A RecordingConfig derives a playback rate, a last-frame delay and a minimum frame count.
 * FrameRateTracker measures its rate over a window of recent frames. The overflow test builds
 * strategies straight from configs and feeds them 2x2 frames, after setting the native capture to
 * that size.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recordingCapturesTheViewIntoFrameFiles() throws Exception {
        TestHost.startServer();
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        RecordingConfig config = new RecordingConfig().id("level").maxFrames(5).frameRate(10);

        Garlador.startRecording(TestHost.coloredView(activity, Color.RED), config);
        // One second at 10 fps captures more frames than the cap of 5; the count covers them all,
        // while the preview below holds five.
        TestHost.advance(1000, 100);
        Garlador.pauseRecording();
        int captured = Garlador.getNumberOfFrames("level");
        assertTrue(captured > 5);
        TestHost.advance(500, 100);
        // While paused, time passes without new captures.
        assertEquals(captured, Garlador.getNumberOfFrames("level"));
        // The measured rate is within 2 of the configured 10 fps.
        assertEquals(10, Garlador.getFrameRate("level"), 2);

        // A manual capture still works while paused, and it becomes the last kept frame.
        Garlador.captureFrame(TestHost.coloredView(activity, Color.BLUE), config);
        String[] frames = Garlador.getPreviewDataForRecording("level").getFramePaths();
        assertEquals(5, frames.length);
        assertEquals(Color.RED, TestHost.pixel(frames[0]));
        assertEquals(Color.BLUE, TestHost.pixel(frames[4]));

        Garlador.deleteRecording("level");
        // Deletion leaves no frames to count.
        assertEquals(0, Garlador.getNumberOfFrames("level"));

        // A score change makes the "highlight" strategy keep the frames from that moment on.
        View view = TestHost.coloredView(activity, Color.RED);
        Garlador.startRecording(view, new RecordingConfig().id("boss").maxFrames(3).peakLocation(0.2)
                .overflowStrategy("highlight"));
        TestHost.advance(100, 100);
        // With 3 kept frames and a peak at 0.2, the window is anchored at this score change,
        // before the view turns blue.
        Garlador.registerScoreChange(5);
        TestHost.advance(200, 100);
        view.setBackgroundColor(Color.BLUE);
        TestHost.advance(300, 100);
        Garlador.pauseRecording();
        assertEquals(Color.RED, TestHost.pixel(Garlador.getPreviewDataForRecording("boss").getFramePaths()[0]));

        // A stopped recording survives the start of another only when completed ones are kept.
        for (boolean keep : new boolean[] {true, false}) {
            Garlador.setKeepCompletedRecordings(keep);
            Garlador.startRecording(view, new RecordingConfig().id("run"));
            TestHost.advance(100, 100);
            Garlador.stopRecording();
            Garlador.startRecording(view, new RecordingConfig().id("next"));
            // With keep false, starting "next" removed the stopped "run"'s frames.
            assertEquals(keep, Garlador.getNumberOfFrames("run") > 0);
        }
    }

    @Test
    public void overflowStrategiesKeepTheirFramesAtMaxFrames() {
        // Sets the native capture size to match the 2x2 frames built below.
        JNI.initializeScreenCapture(2, 2);
        OverflowStrategy latest = strategy("latest", 0.7);
        OverflowStrategy drop = strategy("drop", 0.7);
        OverflowStrategy highlight = strategy("highlight", 0.2);
        for (int i = 0; i < 7; i++) {
            // The score change comes before frame 2, so with 3 frames and a peak at 0.2 the
            // highlight keeps frames 2, 3 and 4.
            if (i == 2) {
                highlight.addScore(5);
            }
            latest.addFrame(frame(), "latest");
            highlight.addFrame(frame(), "highlight");
            // Unforced, a full "drop" refuses frames, so frames 3 to 6 never reach it and it keeps
            // 0, 1 and 2.
            if (drop.shouldCaptureFrame(null, false)) {
                drop.addFrame(frame(), "drop");
            }
        }
        // "latest" keeps the newest three of the seven frames.
        assertEquals(Arrays.asList("4", "5", "6"), names(latest.getHighlightFrames()));
        assertEquals(Arrays.asList("2", "3", "4"), names(highlight.getHighlightFrames()));
        assertEquals(Arrays.asList("0", "1", "2"), names(drop.getHighlightFrames()));
        // Evicted frame files are removed from disk, not only from the list.
        assertFalse(new File(latest.getHighlightFrames().get(0).getParentFile(), "3").exists());

        // A forced frame still reaches a full "drop" recording, in place of its last frame.
        assertTrue(drop.shouldCaptureFrame(null, true));
        drop.addFrame(frame(), "drop");
        // The count stays at 3: the forced frame takes the last frame's place instead of growing
        // the list.
        assertEquals(3, drop.getFrameNumber());
    }

    @Test
    public void playbackRateFollowsTheFrameRate() {
        // With no playback rate set, it comes out above the capture rate: 10 gives 12 and 7 gives
        // 8.
        assertEquals(12, new RecordingConfig().frameRate(10).getPlaybackFrameRate());
        assertEquals(8, new RecordingConfig().frameRate(7).getPlaybackFrameRate());
        // An explicit playback rate wins even when the capture rate is set after it.
        assertEquals(5, new RecordingConfig().playbackFrameRate(5).frameRate(20).getPlaybackFrameRate());
        // A zero last-frame delay becomes 100 ms here, one capture interval at 10 fps.
        assertEquals(100, new RecordingConfig().frameRate(10).lastFrameDelay(0).getLastFrameDelay());
        // A cap of 1 is raised to 2.
        assertEquals(2, new RecordingConfig().maxFrames(1).getMaxFrames());
    }

    @Test
    public void frameRateIsMeasuredOverTheLastFrames() {
        // The rate is measured over the last three frames.
        FrameRateTracker tracker = new FrameRateTracker(3);
        assertEquals(0, tracker.currentFrameRate());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // One interval of 100 ms is 10 fps.
        assertEquals(10, tracker.currentFrameRate());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(10, tracker.currentFrameRate());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // Only the last three frames count: two intervals over 500 ms.
        assertEquals(4, tracker.currentFrameRate());
    }

    /**
     * The strategy name doubles as the recording id, so each strategy keeps its frames under its
     * own recording.
     */
    private static OverflowStrategy strategy(String name, double peakLocation) {
        Context context = RuntimeEnvironment.getApplication();
        return new RecordingConfig().id(name).maxFrames(3).peakLocation(peakLocation)
                .overflowStrategy(name).build(context).getOverflowStrategy();
    }

    private static Frame frame() {
        return new Frame(2, 2);
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            // Every frame still listed must also still be on disk.
            assertTrue(file.exists());
            names.add(file.getName());
        }
        return names;
    }
}
