/*
 * Covers deep links from four sources: a link passed before start, links passed after start, the
 * data URI of a launched activity, and the install-referrer broadcast. Trusted links reach the
 * events listener. The other tests pin down the helpers behind this: how Event.parseUrl strips the
 * sharing path and the _m code, which links MiscUtils.isTrustedLink accepts, and which referrer
 * strings count as links.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void trustedLinksReachTheEventsListener() throws Exception {
        StubApiServer server = TestHost.startServer();
        List<Event> received = new ArrayList<>();

        // Before start the link is kept, and start handles it.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://shortlinks.example/game/level?_m=ABCDEFGH1234&x=1")));
        Garlador.start(TestHost.activity(), TestHost.KEY, received::addAll);
        TestHost.await(() -> received.size() == 1);
        assertEquals(EventType.LINK_CLICKED, received.get(0).type);
        // The /game sharing segment and the _m parameter are removed, leaving only x=1.
        assertEquals("/level?x=1", received.get(0).getUrl());
        // The referral code is the full twelve-character _m value.
        assertEquals("ABCDEFGH1234", received.get(0).getReferralCode().toString());

        // Untrusted host and no code: false, and per the count of 4 below, no event.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/level?x=1")));
        // A custom scheme is trusted through its eight-character code, so this one is handled and
        // becomes event 1.
        assertTrue(Garlador.handleDeepLink(Uri.parse("mygame://open?_m=QRSTUVWX")));

        // The data URI of a started activity, then the install-referrer broadcast.
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://gamelinks.example/game/arena"))).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://shortlinks.example/game/shop?_m=IJKLMNOP99"));
        // Events 2 and 3 come from the activity and the broadcast, after the two links at 0 and 1.
        TestHost.await(() -> received.size() == 4);
        // /game is dropped from the activity's link even though it has no code.
        assertEquals("/arena", received.get(2).getUrl());
        // The referrer URL loses its /game segment and its _m code the same way.
        assertEquals("/shop", received.get(3).getUrl());
    }

    @Test
    public void linkUrlsAreCleanedOfTheirReferralCode() {
        ReferralCodeStore store = new ReferralCodeStore(MiscUtils.preferences(RuntimeEnvironment.getApplication()));
        // The first segment of an https link is the game's sharing path.
        assertEquals("/level?x=1", Event.parseUrl(Uri.parse("https://s.example/game/level?x=1&_m=ABCDEFGHij"), store).url);
        assertEquals("/?x=1", Event.parseUrl(Uri.parse("https://s.example/?_m=ABCDEFGHij&x=1"), store).url);
        // For a custom scheme the host is dropped, and the path and fragment are kept as they are.
        assertEquals("/a/b#top", Event.parseUrl(Uri.parse("mygame://host/a/b#top"), store).url);
        // Percent-encoding is kept as written, not decoded.
        assertEquals("/level%201?name=a%26b", Event.parseUrl(Uri.parse("https://s.example/game/level%201?name=a%26b"), store).url);
        // Five characters are too short for a referral code, so none is set.
        assertNull(Event.parseUrl(Uri.parse("https://s.example/game?_m=short"), store).referralCode);
    }

    @Test
    public void trustRequiresAKnownHostOrAnEightCharacterCode() {
        // http is accepted as well as https for a known host.
        assertTrue(MiscUtils.isTrustedLink(Uri.parse("http://gamelinks.example/x")));
        assertFalse(MiscUtils.isTrustedLink(Uri.parse("ftp://gamelinks.example/x")));
        // Eight characters, including - and _, make a custom-scheme link trusted.
        assertTrue(MiscUtils.isTrustedLink(Uri.parse("mygame://open?_m=abcd-_12")));
        assertFalse(MiscUtils.isTrustedLink(Uri.parse("mygame://open?_m=abc")));
        // A mailto link is refused even with a known host in the address and an eight-character
        // code.
        assertFalse(MiscUtils.isTrustedLink(Uri.parse("mailto:x@gamelinks.example?_m=ABCDEFGH")));
    }

    @Test
    public void onlyReferrersBeyondUtmSourceAndMediumAreLinks() {
        // utm_source followed by utm_medium alone is not a link; the reversed order below and any
        // extra parameter are.
        assertFalse(MiscUtils.isNonUtmParam("utm_source=a&utm_medium=b"));
        assertFalse(MiscUtils.isNonUtmParam(null));
        assertTrue(MiscUtils.isNonUtmParam("utm_medium=b&utm_source=a"));
        assertTrue(MiscUtils.isNonUtmParam("utm_source=a&_m=ABCDEFGH"));
    }
}
