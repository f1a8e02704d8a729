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
        TestHost.await(() -> server.referralLink().equals(
                MiscUtils.preferences(activity).getString("garlador-referral-link", null)));
        String first = share(activity);
        String second = share(activity);
        TestHost.await(() -> server.shares().size() == 2);

        // The first share's link is opened; the server's copy now says so.
        Garlador.handleDeepLink(Uri.parse("https://shortlinks.example/game?_m=" + server.referralLink() + first));
        TestHost.advance(300000, 60000);
        TestHost.await(() -> server.shares().get(server.referralLink() + first).get("state").getAsString().equals("opened"));

        List<Share> fresh = new ArrayList<>();
        List<Share> stored = Garlador.getShares(fresh::addAll);
        assertEquals(2, stored.size());
        TestHost.await(() -> fresh.size() == 2);
        Garlador.ShareFilter firstOnly = share -> share.getShareId().equals(first);
        assertEquals(ShareState.OPENED, Garlador.getShares(null, firstOnly).get(0).getState());

        Garlador.deleteShares(firstOnly);
        assertEquals(second, Garlador.getShares(null).get(0).getShareId());
        assertEquals(1, Garlador.getShares(null).size());

        // A filter's own exception reaches the app.
        RuntimeException thrown = new IllegalStateException("app bug");
        try {
            Garlador.getShares(null, share -> {
                throw thrown;
            });
            fail();
        } catch (WrappedException e) {
            assertSame(thrown, e.getCause());
        }
    }

    private static String share(Activity activity) throws Exception {
        TestHost.advance(2000, 1000);
        Garlador.share(activity);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_SHARE_ID");
    }
}
