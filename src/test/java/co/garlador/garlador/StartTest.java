package co.garlador.garlador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startBuildsTheInstanceAndReportsAMalformedKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Garlador.start(activity, "no-dots-in-this-key");
        assertNull(Garlador.getInstance());

        Garlador.start(activity, "app.secret.game");
        assertNotNull(Garlador.getInstance());
    }
}
