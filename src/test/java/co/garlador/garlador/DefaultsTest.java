/*
 * Sets global recording defaults after start and checks that new recordings pick them up: the
 * frame cap, the playback rate, the last-frame delay, the peak location, and an overlay drawn on
 * the last frame. A second recording with its own id then takes its overlay from a path in the
 * app's assets instead of a drawable resource.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultsTest {

    @Test
    public void defaultsShapeNewRecordings() throws Exception {
        TestHost.startServer();
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        Garlador.setMaxFrames(3);
        Garlador.setFrameRate(5);
        // With no playback rate set, it follows the capture rate: 5 fps gives 6.
        assertEquals(6, Garlador.getPlaybackFrameRate());
        Garlador.setPlaybackFrameRate(4);
        Garlador.setFrameRate(20);
        // Once the playback rate is set, a later capture-rate change no longer moves it.
        assertEquals(4, Garlador.getPlaybackFrameRate());
        Garlador.setLastFrameDelay(700);
        Garlador.setPeakLocation(0.5);
        Garlador.setPeakLocation(2);
        // 2 is not kept, so the earlier 0.5 stands.
        assertEquals(0.5, Garlador.getPeakLocation(), 0);
        Garlador.setGifColorTable(GifColorTable.DYNAMIC);
        Garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        Garlador.setLastFrameOverlay(android.R.drawable.star_big_on);

        View view = TestHost.coloredView(activity, Color.RED);
        Garlador.startRecording(view);
        TestHost.advance(500, 50);
        PreviewData preview = Garlador.getPreviewDataForRecording(null);
        assertEquals(3, Garlador.getMaxFrames());
        // 500 ms of capture yields more frames than the cap, and 3 are kept.
        assertEquals(3, preview.getFramePaths().length);
        assertEquals(700, preview.getLastFrameDelayMs());
        assertEquals(Color.RED, TestHost.pixel(preview.getFramePaths()[0]));
        // The last frame is not plain red because the overlay is drawn on it.
        assertNotEquals(Color.RED, TestHost.pixel(preview.getFramePaths()[2]));

        // An overlay from the app's assets, on a recording of its own.
        Garlador.setLastFrameOverlay(0);
        Garlador.setLastFrameOverlay("images/android-logo-mask.png");
        Garlador.startRecording(view, new RecordingConfig().id("assets"));
        TestHost.advance(200, 50);
        String[] frames = Garlador.getPreviewDataForRecording("assets").getFramePaths();
        // Only the last frame carries the asset overlay, so it differs from the first.
        assertFalse(BitmapFactory.decodeFile(frames[0]).sameAs(BitmapFactory.decodeFile(frames[2])));
    }
}
