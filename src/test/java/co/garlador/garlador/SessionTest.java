/*
 * Tests session and event syncing against the stub server. Start sends a session event carrying
 * the app version and device id, and stopping the activity sends session-ended. The server's Date
 * header corrects a skewed clock offset, and a share created on the server comes back as an
 * opened-share event when its link starts a new session. Other tests cover the retry of failed
 * batches through EventSender and BatchScheduler, and foreground tracking for an activity started
 * before registration. Still others cover URL redaction in session-start events, referral code
 * parsing and generation, and Gson round trips of shares, notification dates and URIs.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionsAreSentInBatchesAndNotificationsComeBack() throws Exception {
        StubApiServer server = TestHost.startServer();
        List<Event> received = new ArrayList<>();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Sets the version name that the first event reports as appVersion.
        shadowOf(controller.get().getPackageManager())
                .getInternalMutablePackageInfo(controller.get().getPackageName()).versionName = "2.1";
        Garlador.start(controller.get(), TestHost.KEY, received::addAll);
        TestHost.await(() -> server.events().size() == 1);
        assertEquals("2.1", server.events().get(0).get("appVersion").getAsString());
        // The server has heard exactly one device id, the one DeviceId gives for this activity.
        assertEquals(List.of(new DeviceId(controller.get()).getDeviceId()), server.deviceIds());

        // The server's clock, from its Date header, replaces a wrong local offset.
        HawkAuthenticator.setClockOffsetMillis(86400000L);
        // Pausing and stopping the only activity sends the app to the background, which ends the
        // session.
        controller.pause().stop();
        TestHost.await(() -> server.events().size() == 2);
        assertEquals("session-ended", server.events().get(1).get("type").getAsString());
        // The day-long offset drops under 5 s once a response's Date header reaches
        // HawkAuthenticator.setServerTimeMillis through ResponseInterceptor.
        TestHost.await(() -> Math.abs(HawkAuthenticator.getClockOffsetMillis()) < 5000);

        // A share the server holds, opened through its link in a new session.
        String shareId = server.referralLink() + "abcd";
        // The share is created on the server directly over HTTP, as the device the server heard
        // first.
        post(server, "/shares", "{\"data\":{\"shareId\":\"abcd\",\"url\":\"/\",\"state\":\"sent\","
                + "\"isSubmitted\":true,\"createdAt\":\"2026-12-01T10:00:00.000Z\",\"data\":{}}}");
        // Bringing the activity back starts a new session.
        controller.start().resume();
        Garlador.handleDeepLink(Uri.parse("https://shortlinks.example/game?_m=" + shareId));
        // Five minutes covers the 300000 ms batch interval seen in the retry test, so the batch
        // goes out.
        TestHost.advance(300000, 60000);

        TestHost.await(() -> received.size() == 2);
        // The opened share is the second event delivered to the listener.
        Event opened = received.get(1);
        assertEquals(EventType.RECEIVED_SHARE_OPENED, opened.type);
        assertEquals(shareId, opened.getShare().getReferralCode().toString());
        assertEquals(ShareState.OPENED, opened.getShare().getState());
        // The second batch held both session starts: the foreground and the link.
        List<JsonObject> events = server.events();
        assertEquals(4, events.size());
        // Index 3 is the start from the link, and its URL is sent in full because
        // shortlinks.example is one of the SDK's link hosts.
        assertEquals(Uri.parse("https://shortlinks.example/game?_m=" + shareId).toString(),
                events.get(3).getAsJsonObject("data").get("url").getAsString());
    }

    @Test
    public void failedBatchesAreQueuedAgainAndRetriedAfterTheInterval() throws Exception {
        StubApiServer server = TestHost.startServer();
        Context context = RuntimeEnvironment.getApplication();
        ApiClient apiClient = TestHost.apiClient(server);
        EventSender sender = new EventSender(context, apiClient, TestHost.gson());
        BatchScheduler scheduler = new BatchScheduler(context, sender::flush);
        // The scheduler flushes the sender, and the client is given the scheduler, so a failed
        // request can be queued again.
        apiClient.setBatchScheduler(scheduler);

        // Every request fails with 500 until the status is set again below.
        server.setStatus(500);
        sender.send(SessionEndedEvent.create("session"));
        scheduler.start();
        TestHost.idle();
        // The latch waits for the callback given to post, which tells the test the failing send
        // has run.
        CountDownLatch requestsDone = new CountDownLatch(1);
        apiClient.post(requestsDone::countDown);
        assertTrue(requestsDone.await(5, TimeUnit.SECONDS));

        server.setStatus(0);
        TestHost.advance(290000, 10000);
        // Nothing is retried within 290 s of the failure.
        assertEquals(0, server.events().size());
        TestHost.advance(10000, 10000);
        // The last 10 s reach the 300 s interval, and the queued event goes out.
        TestHost.await(() -> server.events().size() == 1);
        // The retried event is the same session-ended event, carrying its session id.
        assertEquals("session", server.events().get(0).getAsJsonObject("data").get("sessionId").getAsString());
    }

    @Test
    public void aStopOfAnActivityStartedBeforeRegistrationLeavesTheNextStartInTheForeground() {
        // Already started and resumed before the callbacks are registered, so they never see this
        // start.
        ActivityController<Activity> startedBefore = Robolectric.buildActivity(Activity.class).setup();
        List<String> calls = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks(
                new LifecycleCallbacks.LifecycleListener() {
                    @Override
                    public void onResumed() {
                    }

                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onForeground() {
                        calls.add("foreground");
                    }

                    @Override
                    public void onBackground() {
                        calls.add("background");
                    }
                }));
        // Stopping it still reports background.
        startedBefore.pause().stop();
        // A new activity's start then reports foreground, and its stop background again.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(List.of("background", "foreground", "background"), calls);
    }

    @Test
    public void sessionUrlsOutsideTheSdksLinksAreRedacted() {
        // A host outside the SDK's links keeps only scheme and host, so the path and a query such
        // as a token are dropped.
        assertEquals("https://example.com/<REDACTED>",
                SessionStartedEvent.create("s", Uri.parse("https://example.com/reset?token=1")).builder.url);
        // With no scheme, the host is kept with no scheme prefix.
        assertEquals("example.com/<REDACTED>",
                SessionStartedEvent.create("s", Uri.parse("//example.com/a")).builder.url);
        // This custom-scheme URL is kept whole.
        assertEquals("mygame://open",
                SessionStartedEvent.create("s", Uri.parse("mygame://open")).builder.url);
        // A link on the SDK's host keeps its path and query.
        assertEquals("https://shortlinks.example/game/a?b=1",
                SessionStartedEvent.create("s", Uri.parse("https://shortlinks.example/game/a?b=1")).builder.url);
        // A null URI gives a null url.
        assertNull(SessionStartedEvent.create("s", null).builder.url);
    }

    @Test
    public void referralCodesAreTheLinkThenTheShareId() {
        ReferralCodeStore store = new ReferralCodeStore(MiscUtils.preferences(RuntimeEnvironment.getApplication()));
        // The first eight characters are the user id, and the rest is the share id.
        ReferralCode code = store.parseReferralCode("ABCDEFGHxy12");
        assertEquals("ABCDEFGH", code.getUserId());
        assertEquals("xy12", code.getShareId());
        // Seven characters are too short for a user id, so parsing gives null.
        assertNull(store.parseReferralCode("ABCDEFG"));

        store.setReferralLink("SEVEN77");
        // A seven-character link gives generated codes no user id.
        assertNull(store.generateReferralCode().getUserId());
        store.setReferralLink("LINK1234");
        ReferralCode first = store.generateReferralCode();
        assertEquals("LINK1234", first.getUserId());
        // Each generated code gets a new share id under the same link.
        assertNotEquals(first.getShareId(), store.generateReferralCode().getShareId());
    }

    @Test
    public void sharesSurviveAJsonRoundTrip() {
        ReferralCodeStore store = new ReferralCodeStore(MiscUtils.preferences(RuntimeEnvironment.getApplication()));
        Gson gson = TestHost.gson();
        Share share = new ShareConfig().url(Uri.parse("https://x.example/level?a=1#top"))
                .data(Collections.singletonMap("score", "12")).build();
        share.setReferralCode(store.parseReferralCode("ABCDEFGHxy12"));

        Share back = gson.fromJson(gson.toJson(share), Share.class);
        assertEquals("ABCDEFGHxy12", back.getReferralCode().toString());
        // The URL comes back as path, query and fragment, without scheme and host.
        assertEquals("/level?a=1#top", back.getUrl().toString());
        // A new share starts in the SENT state.
        assertEquals(ShareState.SENT, back.getState());
        assertEquals("12", back.getData().get("score"));
        assertEquals(share.getCreatedAt(), back.getCreatedAt());

        // Without a link yet, only the share id is written, and read back.
        share.setReferralCode(new ReferralCode(null, "zz99", null));
        back = gson.fromJson(gson.toJson(share), Share.class);
        assertEquals("zz99", back.getShareId());
        assertNull(back.getReferralCode().getUserId());

        // A null date, as in a notification the server sends, or a null uri reads back as null.
        assertNull(gson.fromJson("{\"notifications\":[{\"type\":\"LINK_CLICKED\",\"createdAt\":null}]}",
                SyncResponse.class).notifications.get(0).getCreatedAt());
        // The TypeToken keeps the List<Uri> element type, so Gson applies its Uri handling to each
        // item.
        Type uris = new TypeToken<List<Uri>>() {}.getType();
        assertEquals(Collections.singletonList(null),
                gson.fromJson(gson.toJson(Collections.singletonList(null), uris), uris));
    }

    /** Posts as the device the server heard first, in a header the server reads but doesn't check. */
    private static void post(StubApiServer server, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        // The device id goes in ext; the other Hawk fields are fixed values.
        connection.setRequestProperty("Authorization", "Hawk id=\"app\", ts=\"0\", nonce=\"n\", ext=\""
                + server.deviceIds().get(0) + "\", mac=\"m\"");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test, so the share exists before the deep link is
        // handled.
        assertEquals(200, connection.getResponseCode());
    }
}
