/*
 * Runs the OpenGL capture path: initCapture, initRenderThread, a recording on a view, and one
 * render-complete notification. The view capture path then writes no frames, so the count is 0 and
 * there is no preview data.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlCaptureTest {

    @Test
    public void openGlCaptureRunsThroughTheNativeLibraryAndGivesNoViewFrames() throws Exception {
        StubApiServer server = TestHost.startServer();
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        // Start reports one issue in this environment; it is awaited before capture begins.
        TestHost.await(() -> server.issues().size() == 1);

        Garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGL);
        Garlador.initCapture(1, 30, activity.getFilesDir().getPath());
        Garlador.initRenderThread();
        Garlador.startRecording(TestHost.coloredView(activity, Color.RED));
        Garlador.notifyRenderComplete();
        TestHost.advance(500, 100);
        Garlador.stopRecording();

        assertEquals(0, Garlador.getNumberOfFrames(null));
        // With no frames there is nothing to preview, so the result is null rather than an empty
        // PreviewData.
        assertNull(Garlador.getPreviewDataForRecording(null));
    }
}
