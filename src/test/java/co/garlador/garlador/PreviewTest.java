/*
 * Exercises the preview view and the GIF encoder. The first test records a green view, renders a
 * preview of it, and drives playback: a non-repeating run stops after its frames and the
 * last-frame hold, a second start keeps the pace, and losing window focus clears the pressed
 * state. The second test encodes three red frames, reads each frame's delay from the GIF's bytes,
 * and waits for the stub server to receive the upload under the share id. It then shows that a
 * recording with no frames yields a fallback image instead of a GIF.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void previewPlaysTheRecordedFrames() throws Exception {
        TestHost.startServer();
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        View view = TestHost.coloredView(activity, Color.GREEN);
        Garlador.startRecording(view);
        TestHost.advance(300, 100);
        // A manual capture adds one frame to the timed ones.
        Garlador.captureFrame(view);

        GifImageView preview = Garlador.renderPreviewOfGif();
        assertEquals(Garlador.getNumberOfFrames(null), preview.getNumberOfFrames());
        // The first frame is drawn asynchronously, so the test polls until the drawable is set.
        TestHost.await(() -> preview.getDrawable() != null);
        assertEquals(Color.GREEN, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10));

        preview.setRepeat(false);
        preview.start();
        // A second start plays on at the same pace: 83 ms a frame, then 1000 ms on the last.
        preview.start();
        assertTrue(preview.isRunning());
        // 600 ms in, playback is still within its frames or the last-frame hold.
        TestHost.advance(600, 50);
        assertTrue(preview.isRunning());
        // By 2000 ms the frames and the 1000 ms hold are over, so a non-repeating run has stopped.
        TestHost.advance(1400, 50);
        assertFalse(preview.isRunning());
        // Losing the window's focus is handled by the view too: a press ends.
        preview.setPressed(true);
        preview.onWindowFocusChanged(false);
        assertFalse(preview.isPressed());
        preview.start();
        preview.stop();
        assertFalse(preview.isRunning());
        preview.destroy();
    }

    @Test
    public void gifHasTheFramesWithPlaybackDelaysOrTheFallbackImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubApiServer server = TestHost.startServer();
        ApiClient apiClient = TestHost.apiClient(server);
        Share share = new ShareConfig().build();
        // gif1 is the share id under which the stub server stores the uploaded media, as awaited
        // below.
        share.setReferralCode(new ReferralCode("LINK1234", "gif1", null));

        // At 10 fps the playback rate is 12, so each frame shows for 1000 / 12 ≈ 83 ms.
        Recording recording = new RecordingConfig().id("clip").frameRate(10).lastFrameDelay(500).build(context);
        View view = TestHost.coloredView(TestHost.activity(), Color.RED);
        for (int i = 0; i < 3; i++) {
            recording.captureFrame(view, false);
            // Each capture is awaited, so exactly three frames exist before encoding.
            recording.awaitPendingCaptures();
        }
        // The file is read right after this returns, while the upload is awaited separately below.
        new GifEncoder().encodeAsync(context, recording, new ShareConfig(), share, apiClient, null);
        File gif = ShareType.GIF.getFile(context, "clip");
        // Playback at 12 fps: 83 ms a frame, then the last-frame delay.
        assertEquals(Arrays.asList(8, 8, 50), gifDelays(Files.readAllBytes(gif.toPath())));
        assertEquals(Color.RED, BitmapFactory.decodeFile(gif.getPath()).getPixel(10, 10));
        TestHost.await(() -> server.media().containsKey("gif1"));

        // No frames: the fallback image is put next to where the media would be.
        Recording empty = new RecordingConfig().id("empty").build(context);
        new GifEncoder().encodeAsync(context, empty,
                new ShareConfig().recordingId("empty").fallbackImage(android.R.drawable.star_big_on),
                share, apiClient, null);
        assertFalse(ShareType.GIF.getFile(context, "empty").exists());
        assertTrue(new File(ShareType.GIF.getFile(context, "empty").getParentFile(), "fallback").exists());
    }

    /** The delay, in hundredths of a second, of each Graphic Control Extension in a GIF. */
    private static List<Integer> gifDelays(byte[] gif) {
        // Checks the GIF89a header first, because the extension blocks scanned below are defined
        // by that version.
        assertEquals("GIF89a", new String(gif, 0, 6));
        List<Integer> delays = new ArrayList<>();
        // Stopping at i + 5 < length keeps both delay bytes at i + 4 and i + 5 inside the array.
        for (int i = 0; i + 5 < gif.length; i++) {
            // 0x21 is the extension introducer, 0xF9 the Graphic Control label, and 4 its block
            // size.
            if ((gif[i] & 0xff) == 0x21 && (gif[i + 1] & 0xff) == 0xF9 && gif[i + 2] == 4) {
                // The delay is little-endian: low byte at i + 4, high byte at i + 5, so 50 is
                // stored as 0x32 0x00.
                delays.add((gif[i + 4] & 0xff) | (gif[i + 5] & 0xff) << 8);
            }
        }
        return delays;
    }
}
