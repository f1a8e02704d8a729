package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSignsInWithTheKeyAndReportsAMalformedKey() throws Exception {
        StubApiServer server = TestHost.startServer();
        Activity activity = TestHost.activity();

        Garlador.start(activity, "no-dots-in-this-key");
        assertNull(Garlador.getInstance());

        String deviceIdBeforeReset = new DeviceId(activity).getDeviceId();
        Garlador.resetIdentity();
        Garlador.start(activity, TestHost.KEY);
        assertNotNull(Garlador.getInstance());

        TestHost.await(() -> server.events().size() == 1);
        assertEquals("session-started", server.events().get(0).get("type").getAsString());
        // Signed with the key's app id and, after the reset, a device id of its own.
        assertEquals(List.of("app"), server.appIds());
        assertEquals(1, server.deviceIds().size());
        assertNotEquals(deviceIdBeforeReset, server.deviceIds().get(0));
        // The malformed key was reported once the SDK could reach the server.
        TestHost.await(() -> server.issues().size() == 1);
        assertEquals(true, server.issues().get(0).toString().contains("IllegalArgumentException"));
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
