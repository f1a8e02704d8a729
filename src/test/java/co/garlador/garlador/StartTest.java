package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSendsSessionStartedAndReportsAMalformedKey() throws Exception {
        StubApiServer server = TestHost.startServer();
        Activity activity = TestHost.activity();

        Garlador.start(activity, "no-dots-in-this-key");
        assertNull(Garlador.getInstance());

        Garlador.resetIdentity();
        Garlador.start(activity, TestHost.KEY);
        assertNotNull(Garlador.getInstance());

        TestHost.await(() -> server.events().size() == 1);
        assertEquals("session-started", server.events().get(0).get("type").getAsString());
        // The malformed key was reported once the SDK could reach the server.
        TestHost.await(() -> server.issues().size() == 1);
        assertEquals(true, server.issues().get(0).toString().contains("IllegalArgumentException"));
    }

    @Test
    public void deviceIdIsStableUntilReset() {
        DeviceId first = new DeviceId(RuntimeEnvironment.getApplication());
        DeviceId second = new DeviceId(RuntimeEnvironment.getApplication());
        assertEquals(first.getDeviceId(), second.getDeviceId());

        second.resetDeviceId();
        assertNotEquals(first.getDeviceId(), second.getDeviceId());
    }

    @Test
    public void appKeyHasThreeNonEmptyParts() {
        assertEquals("path", AppCredentials.parse("id.secret.path").getDefaultSharingPath());
        for (String key : new String[] {"id.secret", "id..path", "a.b.c.d", ""}) {
            try {
                AppCredentials.parse(key);
                throw new AssertionError("accepted " + key);
            } catch (IllegalArgumentException expected) {
                // malformed
            }
        }
    }
}
