/*
 * Checks start-up with the app key. A malformed key leaves no instance and is reported later, and
 * a good key signs requests with its parts. AppCredentials.parse rejects any key that doesn't
 * split into three non-empty parts. The signing test rebuilds the Hawk MAC by hand and compares it
 * with the header.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.Request;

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
        // The key has no dots, so parsing it fails and start leaves no instance.
        assertNull(Garlador.getInstance());

        String deviceIdBeforeReset = new DeviceId(activity).getDeviceId();
        // Resetting before the second start makes the SDK use a new device id, which the server
        // sees below.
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
        // The issue report's text names the exception that the malformed key raised.
        assertEquals(true, server.issues().get(0).toString().contains("IllegalArgumentException"));
    }

    @Test
    public void requestsAreSignedForTheirHostAndPort() throws Exception {
        HttpClient client = new HttpClient.Builder().dns(Dns.SYSTEM).baseUrl("app://secret/device")
                .headers(Headers.of()).interceptor(chain -> chain.proceed(chain.request())).build();
        // The header is read from the call's request without executing it, so the signing happens
        // when the call is made.
        String header = client.newCall(new Request.Builder().url("http://127.0.0.1:8080/shares?ids=a").build())
                .request().header("Authorization");
        // ts and nonce are pulled from the header so the expected MAC can be built from the same
        // values.
        Matcher stamp = Pattern.compile("ts=\"(\\d+)\", nonce=\"(\\w+)\"").matcher(header);
        assertTrue(stamp.find());
        // Hawk's normalized string: time, nonce, method, path, host, port, payload hash, ext.
        String normalized = "hawk.1.header\n" + stamp.group(1) + "\n" + stamp.group(2)
                + "\nGET\n/shares?ids=a\n127.0.0.1\n8080\n\ndevice\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
        assertTrue(header, header.endsWith("mac=\"" + expected + "\""));
    }

    @Test
    public void appKeyHasThreeNonEmptyParts() {
        assertEquals("path", AppCredentials.parse("id.secret.path").getDefaultSharingPath());
        // Two parts, an empty middle part, four parts and an empty string must each throw
        // IllegalArgumentException.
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
