/*
 * Drives ExampleActivity through one round under Robolectric against a stub API server, then
 * prints what the server received. It starts the server and points the SDK at it, runs twenty
 * simulated 100 ms ticks of play, and ends the round. It then waits for the share chooser and the
 * uploaded media, and reads the share text out of the nested intents. Finally it pauses and stops
 * the activity, waits for more than one event, and prints the events, shares and media the server
 * holds.
 */
package co.garlador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.garlador.garlador.StubApiServer;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs ExampleActivity on Robolectric against the stub API server and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubApiServer server = StubApiServer.start();
        // The property is set before setup(), because setup() runs onCreate, and onCreate calls
        // Garlador.start.
        System.setProperty("garlador.apiUrl", server.url());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();

        // Two seconds of play at the default 10 frames a second.
        for (int i = 0; i < 20; i++) {
            // Each tick moves the shadow clock 100 ms, so twenty ticks make 2000 ms. Idling the
            // main looper then runs the tasks that have come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives threads off the main looper time to run, since the shadow clock
            // does not move them.
            Thread.sleep(20);
        }
        activity.onRoundOver();

        // This waits up to 10000 ms until an activity has been started and at least one media
        // upload has arrived.
        server.await(() -> shadowOf(activity).peekNextStartedActivity() != null && !server.media().isEmpty(), 10000);
        // The started activity is a chooser: the share intent sits in its "EXTRA_SHARE_INTENT"
        // extra, and the chooser's own EXTRA_INTENT holds it again.
        Intent chooser = shadowOf(activity).getNextStartedActivity().getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share text: " + share.getStringExtra(Intent.EXTRA_TEXT).replace("\n", " "));

        controller.pause().stop();
        server.await(() -> server.events().size() > 1, 10000);
        for (JsonObject event : server.events()) {
            System.out.println("server received event: " + event.get("type").getAsString());
        }
        for (Map.Entry<String, JsonObject> entry : server.shares().entrySet()) {
            System.out.println("server received share: " + entry.getKey() + " " + entry.getValue().get("state"));
        }
        for (Map.Entry<String, byte[]> entry : server.media().entrySet()) {
            // Only the length and the first six bytes, read as text, are printed.
            System.out.println("server received media for share " + entry.getKey() + ": "
                    + entry.getValue().length + " bytes, " + new String(entry.getValue(), 0, 6));
        }
        server.stop();
    }
}
