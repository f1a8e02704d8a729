/*
 * Checks the locally kept shares. getShares returns them at once and later hands the server's
 * copies to a callback, and a filter picks some of them. deleteShares removes shares, and an
 * exception thrown by a filter reaches the caller wrapped. Before the lists are read, a deep link
 * to the first share makes the server mark it opened.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredSharesTest {

    @Test
    public void storedSharesComeAtOnceAndFreshFromTheServer() throws Exception {
        StubApiServer server = TestHost.startServer();
        TestHost.installShareApp("com.whatsapp");
        Activity activity = TestHost.activity();
        Garlador.start(activity, TestHost.KEY);
        // The link saved in preferences must equal the server's before sharing, so both shares are
        // made with it known.
        TestHost.await(() -> MiscUtils.preferences(activity).getString("garlador-referral-link", "")
                .equals(server.referralLink()));
        String first = share(activity);
        String second = share(activity);
        TestHost.await(() -> server.shares().size() == 2);

        // The first share's link is opened; the server's copy now says so.
        Garlador.handleDeepLink(Uri.parse("https://shortlinks.example/game?_m=" + server.referralLink() + first));
        // Five one-minute steps give the SDK time to send the session event carrying the link's
        // URL, which the server matches by _m.
        TestHost.advance(300000, 60000);
        TestHost.await(() -> server.shares().get(server.referralLink() + first).get("state").getAsString().equals("opened"));

        List<Share> fresh = new ArrayList<>();
        List<Share> stored = Garlador.getShares(fresh::addAll);
        // The two kept shares come back synchronously; the callback adds the server's two later.
        assertEquals(2, stored.size());
        TestHost.await(() -> fresh.size() == 2);
        Garlador.ShareFilter firstOnly = share -> share.getShareId().equals(first);
        List<Share> refreshed = new ArrayList<>();
        assertEquals(ShareState.OPENED, Garlador.getShares(refreshed::addAll, firstOnly).get(0).getState());
        // The refresh would store the share again, so it lands before the delete.
        TestHost.await(() -> refreshed.size() == 1);

        Garlador.deleteShares(firstOnly);
        List<Share> left = Garlador.getShares(refreshed::addAll);
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getShareId());
        // refreshed held one share from the filtered call; this call's refresh adds the one left,
        // making two.
        TestHost.await(() -> refreshed.size() == 2);

        // A filter's own exception reaches the app.
        RuntimeException thrown = new IllegalStateException("app bug");
        try {
            Garlador.getShares(null, share -> {
                throw thrown;
            });
            fail();
        } catch (WrappedException e) {
            // The wrapper keeps the filter's own exception as its cause, the same instance.
            assertSame(thrown, e.getCause());
        }
    }

    private static String share(Activity activity) throws Exception {
        TestHost.advance(2000, 1000);
        Garlador.share(activity);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the id the SDK gave the share; ShareActivity isn't launched
        // here.
        return shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_SHARE_ID");
    }
}
