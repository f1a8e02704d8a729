/*
 * Checks how the outcome of a share reaches the app and the server, and how installed share apps
 * are ranked by how often they are picked. The first test drives each share through shareAndPick.
 * That helper launches ShareActivity from the intent the SDK starts, may broadcast a picked
 * component, then hands the chooser a result. The listener's calls and the server's recorded
 * events are compared afterwards. The second test works on CachedPackageManager directly, pausing
 * its refresh loopers so package broadcasts arrive while a refresh is under way.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareOutcomeTest {

    @Test
    public void shareResultsReachTheListenerAndTheServer() throws Exception {
        StubApiServer server = TestHost.startServer();
        TestHost.installShareApp("com.whatsapp");
        TestHost.installShareApp("com.viber.voip");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        Garlador.start(activity, TestHost.KEY);
        // Runs the package cache's pending work so both installed apps are known before the first
        // share builds its targets.
        TestHost.idle("GarladorCachedPackageManager");
        List<String> outcomes = new ArrayList<>();
        Garlador.setShareListener(new Garlador.ShareListener() {
            @Override
            public void didCompleteShare() {
                outcomes.add("completed");
            }

            @Override
            public void didPossiblyCompleteShare() {
                outcomes.add("possibly");
            }

            @Override
            public void didDismissShare() {
                outcomes.add("dismissed");
            }
        });

        // Viber is picked and the share completes; Viber then comes first.
        shareAndPick(activity, "com.viber.voip", Activity.RESULT_OK);
        // One completed pick outranks the other app's none, so the picked package heads the next
        // chooser's targets.
        assertEquals("com.viber.voip", firstTarget(activity));
        // Nothing is picked: dismissed. Something is picked but no result comes: possibly.
        shareAndPick(activity, null, Activity.RESULT_CANCELED);
        shareAndPick(activity, "com.whatsapp", Activity.RESULT_CANCELED);
        TestHost.await(() -> outcomes.size() == 3);
        assertEquals(List.of("completed", "dismissed", "possibly"), outcomes);

        // The server's events are read only after the activity is paused and stopped, and only
        // once the last expected kind has arrived.
        controller.pause().stop();
        TestHost.await(() -> types(server).contains("share-completed-unknown-result"));
        List<String> types = types(server);
        // Two shares broadcast a chosen component, so there are two selection events; the share
        // with no pick gives the one aborted event checked below.
        assertEquals(2, types.stream().filter("share-channel-selected"::equals).count());
        // indexOf lines up with events() because types() is built from that same list in the
        // server's order, and the server only appends to it.
        JsonObject completed = server.events().get(types.indexOf("share-completed")).getAsJsonObject("data");
        assertEquals("com.viber.voip", completed.get("channel").getAsString());
        assertEquals(1, types.stream().filter("share-aborted"::equals).count());
    }

    @Test
    public void frecencyRanksShareAppsAndIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestHost.installShareApp("com.whatsapp");
        TestHost.installShareApp("com.viber.voip");
        Gson gson = TestHost.gson();
        CachedPackageManager packages = CachedPackageManager.create(context, gson);
        TestHost.await(() -> packages.getCachedPackages().size() == 2);
        // One pick for the second app and two for the first: 2 beats 1, so the first app heads the
        // list.
        packages.incrementFrecency("com.viber.voip", "com.viber.voip.Share");
        packages.incrementFrecency("com.whatsapp", "com.whatsapp.Share");
        packages.incrementFrecency("com.whatsapp", "com.whatsapp.Share");
        assertEquals("com.whatsapp", packages.getCachedPackages().get(0).getPackageName());

        // A new instance built from the same context must read the counts back, so the ranking
        // survives a restart.
        CachedPackageManager restarted = CachedPackageManager.create(context, gson);
        TestHost.await(() -> restarted.getCachedPackages().size() == 2);
        assertEquals("com.whatsapp", restarted.getCachedPackages().get(0).getPackageName());

        // Installs and removals reach the cache through the package broadcasts, also those that
        // come while a refresh is under way.
        List<ShadowLooper> refreshThreads = new ArrayList<>();
        // Every looper on a thread with the cache's name is collected, so all refresh work is held
        // still while the two installs are broadcast.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("GarladorCachedPackageManager")) {
                refreshThreads.add(shadowOf(looper));
            }
        }
        refreshThreads.forEach(ShadowLooper::pause);
        TestHost.installShareApp("org.telegram.messenger");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.telegram.messenger")));
        TestHost.installShareApp("com.discord");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.discord")));
        // The broadcasts are delivered on the main thread while the refresh threads are paused;
        // unpausing then lets the queued work run, and two apps plus two added make four.
        TestHost.idle();
        refreshThreads.forEach(ShadowLooper::unPause);
        TestHost.await(() -> restarted.getCachedPackages().size() == 4);
        // The share filter is removed before the removal broadcast, so a later query of the
        // package manager no longer finds the app either.
        shadowOf(context.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.whatsapp", "com.whatsapp.Share"));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")));
        TestHost.await(() -> restarted.getCachedPackages().size() == 3);
        // Four less one leaves three; the second app, with its one pick, now outranks the two new
        // apps, which have none.
        assertEquals("com.viber.voip", restarted.getCachedPackages().get(0).getPackageName());

        // A full refresh drops an app that no longer takes shared images.
        shadowOf(context.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.discord", "com.discord.Share"));
        // No broadcast is sent here, so the drop from three to two comes from the explicit
        // refresh.
        restarted.requestRefresh();
        TestHost.await(() -> restarted.getCachedPackages().size() == 2);
    }

    /** Shares, lets the chooser report the picked app, then returns the chooser's result. */
    private static void shareAndPick(Activity activity, String picked, int result) throws Exception {
        TestHost.advance(2000, 1000);
        Garlador.share(activity);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // ShareActivity is set up from the intent the SDK started; it starts the chooser, whose
        // intent is taken next so a result can be returned to it.
        ActivityController<ShareActivity> trampoline = Robolectric.buildActivity(ShareActivity.class, started).setup();
        ShareActivity shareActivity = trampoline.get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        if (picked != null) {
            // Sends the broadcast that reports a picked target, naming the packageName.Share
            // component that installShareApp registered; idling delivers it before the result
            // arrives.
            activity.sendBroadcast(new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                    .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(picked, picked + ".Share")));
            TestHost.idle();
        }
        // RESULT_OK after a pick completes the share, while RESULT_CANCELED gives the other two
        // outcomes; either way ShareActivity must finish.
        shadowOf(shareActivity).receiveResult(chooser, result, null);
        assertTrue(shareActivity.isFinishing());
        trampoline.pause().stop().destroy();
    }

    private static String firstTarget(Activity activity) throws Exception {
        TestHost.advance(2000, 1000);
        Garlador.share(activity);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Index 0 is the first of the chooser's initial intents, which TestHost.targets lists
        // before EXTRA_INTENT; this share is left without a result.
        return TestHost.targets(started).get(0).getComponent().getPackageName();
    }

    private static List<String> types(StubApiServer server) {
        List<String> types = new ArrayList<>();
        for (JsonObject event : server.events()) {
            types.add(event.get("type").getAsString());
        }
        return types;
    }
}
