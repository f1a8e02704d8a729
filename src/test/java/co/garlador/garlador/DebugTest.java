/*
 * Checks debug mode end to end. Start logs under the canonical tag. An SDK error is sent to the
 * stub server as an issue instead of being thrown. A debug report made right after another is not
 * sent, while one made 30 seconds later is, with its text and a non-empty log trace.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void debugReportsReachTheServerAtMostOnceIn30Seconds() throws Exception {
        StubApiServer server = TestHost.startServer();
        Activity activity = TestHost.activity();
        Garlador.setDebug(true);
        Garlador.start(activity, TestHost.KEY);
        assertFalse(ShadowLog.getLogsForTag("GarladorCanonical").isEmpty());

        // An SDK error (no video encoder here) is reported, not thrown; a report right after is held back.
        TestHost.await(() -> server.issues().size() == 1);
        assertTrue(server.issues().get(0).toString().contains("MediaCodecInfo"));
        // Were this sent, it would be issue 1, and the text check below would fail.
        Garlador.submitDebugData("too soon");
        // A real 30-second wait passes the reporting interval before the next report.
        Thread.sleep(30000);
        Garlador.submitDebugData("crash on level 3");
        TestHost.await(() -> server.issues().size() == 2);
        JsonObject report = server.issues().get(1);
        assertEquals("crash on level 3", report.get("text").getAsString());
        // The report carries the SDK's log trace as well as the app's text.
        assertTrue(report.getAsJsonObject("data").getAsJsonArray("logTrace").size() > 0);
    }
}
