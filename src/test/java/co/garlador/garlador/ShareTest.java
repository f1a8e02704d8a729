/*
 * Checks the chooser that a share builds: which installed app gets which MIME type, text and
 * stream, and how the recorded GIF is served and uploaded. It also checks that a second share is
 * refused while one is open. The share link's form is checked separately by building a Share from
 * a ShareConfig.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareSendsTheRecordingToEveryShareApp() throws Exception {
        StubApiServer server = TestHost.startServer();
        TestHost.installShareApp("com.whatsapp");
        TestHost.installShareApp("com.Slack");
        TestHost.installShareApp("com.facebook.katana");
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        TestHost.idle("GarladorCachedPackageManager");
        // The app is told its user id when the server first sends one.
        List<String> userIds = new ArrayList<>();
        Garlador.setUserIdListener(userIds::add);
        // The listener is set after start, so the test waits for the server's first answer to
        // bring the id.
        TestHost.await(() -> userIds.size() == 1);
        assertEquals(server.referralLink(), userIds.get(0));
        Garlador.startRecording(TestHost.coloredView(activity, Color.RED));
        // 300 ms in 100 ms steps gives three steps in which the due frame ticks of the red view
        // and their captures run.
        TestHost.advance(300, 100);
        Garlador.setSharingText("Beat me");

        Garlador.share(activity);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        List<Intent> targets = TestHost.targets(started);
        Intent whatsapp = target(targets, "com.whatsapp");
        Intent slack = target(targets, "com.Slack");
        String shareId = started.getStringExtra("EXTRA_SHARE_ID");
        // The link's _m is the server's link for this device followed by the share id, and its
        // path is the key's third part.
        assertEquals("Beat me\nhttps://shortlinks.example/game?_m=" + server.referralLink() + shareId,
                whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        // Only the first app gets the GIF here; the other two get text with no stream.
        assertEquals("image/gif", whatsapp.getType());
        assertEquals("text/plain", slack.getType());
        assertNull(slack.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/plain", target(targets, "com.facebook.katana").getType());

        // The GIF is encoded, served to the app and uploaded with the share.
        TestHost.await(() -> server.media().containsKey(shareId));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream gif = resolver.openInputStream(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // Six bytes are read through the app's content resolver and must be the GIF89a header.
            assertEquals("GIF89a", new String(gif.readNBytes(6)));
        }
        assertTrue(server.shares().containsKey(server.referralLink() + shareId));
        // getShares(null) returns the kept shares at once, and the share just made is among them
        // first.
        assertEquals(shareId, Garlador.getShares(null).get(0).getShareId());

        // ShareActivity launches the chooser; until it has a result, another share is refused.
        ActivityController<ShareActivity> trampoline = Robolectric.buildActivity(ShareActivity.class, started).setup();
        Intent chooser = shadowOf(trampoline.get()).getNextStartedActivity();
        // The chooser that ShareActivity starts is the very intent the SDK packed into
        // EXTRA_SHARE_INTENT.
        assertEquals(started.getParcelableExtra("EXTRA_SHARE_INTENT"), chooser);
        Garlador.share(activity);
        // A plain sleep rather than await, because the condition must stay false: half a second
        // for the SDK's threads to act.
        Thread.sleep(500);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // The result ends this share, so the next one may open a chooser.
        shadowOf(trampoline.get()).receiveResult(chooser, Activity.RESULT_OK, null);

        // With MEDIA, social apps get the GIF too; without a recording, the fallback image.
        Garlador.setSharingStrategy(SharingStrategy.MEDIA);
        // No recording has the id none, so the fallback drawable is shared as a PNG; MEDIA gives
        // it to the social app, yet the second app stays on text.
        Garlador.share(activity, new ShareConfig().recordingId("none").fallbackImage(android.R.drawable.star_big_on));
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        targets = TestHost.targets(shadowOf(activity).getNextStartedActivity());
        Uri image = target(targets, "com.facebook.katana").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", resolver.getType(image));
        assertEquals("text/plain", target(targets, "com.Slack").getType());
        // Without a recording or a fallback image, the share is text only.
        TestHost.advance(2000, 1000);
        Garlador.share(activity, new ShareConfig().recordingId("none"));
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        targets = TestHost.targets(shadowOf(activity).getNextStartedActivity());
        assertEquals("text/plain", target(targets, "com.whatsapp").getType());

        // An app that declares no file provider shares as text.
        shadowOf(activity.getPackageManager()).removeProvider(new ComponentName(activity, GarladorFileProvider.class));
        TestHost.advance(2000, 1000);
        Garlador.share(activity, new ShareConfig().recordingId("none").fallbackImage(android.R.drawable.star_big_on));
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        targets = TestHost.targets(shadowOf(activity).getNextStartedActivity());
        // With the provider entry gone the fallback image can't be served, so even the social app
        // gets text.
        assertEquals("text/plain", target(targets, "com.facebook.katana").getType());
    }

    @Test
    public void shareLinksKeepTheEscapesOfTheSharedUrl() {
        Share share = new ShareConfig().url(Uri.parse("https://x.example/level%201?name=a%26b")).build();
        // The path game goes before the URL's own path, and %20 and %26 stay encoded; decoding %26
        // to & would split name into two parameters.
        assertEquals("https://shortlinks.example/game/level%201?name=a%26b",
                share.buildShareUri(null, "shortlinks.example", "game").toString());
    }

    private static Intent target(List<Intent> targets, String packageName) {
        for (Intent target : targets) {
            if (target.getComponent().getPackageName().equals(packageName)) {
                return target;
            }
        }
        // Throwing AssertionError fails the test with the missing package named.
        throw new AssertionError("no intent for " + packageName);
    }
}
