/*
 * Checks that each channel share offers only the matching installed app, and falls back to every
 * share app when the channel's app is missing. Four share apps are installed and the package cache
 * is left to settle. Each share's started chooser is then read for its target packages, and the
 * test clock is moved on so the next share is not held back by the share interval.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelShareTest {

    @Test
    public void channelSharesTargetOnlyTheirChannelsApps() throws Exception {
        TestHost.startServer();
        for (String app : new String[] {"com.google.android.gm", "com.android.messaging",
                "com.twitter.android", "com.whatsapp"}) {
            TestHost.installShareApp(app);
        }
        Activity activity = TestHost.activity();
        // Started without an events listener; only the started activities are checked.
        Garlador.start(activity, TestHost.KEY);
        // The share apps are listed before the first share.
        TestHost.idle("GarladorCachedPackageManager");

        Garlador.shareToMail(activity);
        assertEquals(List.of("com.google.android.gm"), sharedTo(activity));
        Garlador.shareToMessages(activity);
        assertEquals(List.of("com.android.messaging"), sharedTo(activity));
        Garlador.shareToTwitter(activity);
        assertEquals(List.of("com.twitter.android"), sharedTo(activity));
        // No Messenger app is installed, so every share app is offered.
        Garlador.shareToMessenger(activity);
        // Messenger is not among the four installed apps, so all four targets are offered.
        assertEquals(4, sharedTo(activity).size());
    }

    /** The packages the started share offers, once the share interval has passed. */
    private static List<String> sharedTo(Activity activity) throws Exception {
        // The share's activity may start after the call returns, so this polls until one is
        // queued.
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        List<String> packages = new ArrayList<>();
        for (Intent target : TestHost.targets(shadowOf(activity).getNextStartedActivity())) {
            packages.add(target.getComponent().getPackageName());
        }
        // Moves the test clock on so the caller's next share is past the share interval.
        TestHost.advance(2000, 1000);
        return packages;
    }
}
