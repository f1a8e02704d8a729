package co.garlador.garlador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the tests share: the stub server the SDK is pointed at, an activity showing a view of one
 * colour, and ways to let time pass.
 */
final class TestHost {
    /**
     * Three dot-separated parts: "app" is the app id the server sees, and "game" is the default
     * sharing path.
     */
    static final String KEY = "app.secret.game";

    private TestHost() {
    }

    static StubApiServer startServer() {
        StubApiServer server = StubApiServer.start();
        // This must be set before Garlador.start, so the SDK sends its requests to this server.
        System.setProperty("garlador.apiUrl", server.url());
        return server;
    }

    /** A view of one colour, laid out at 400x300. */
    static View coloredView(Activity activity, int color) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        // EXACTLY specs give the view its 400x300 size without attaching it to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        return view;
    }

    /** The SDK's serializer, as start() makes it. */
    static Gson gson() {
        Context context = RuntimeEnvironment.getApplication();
        return MiscUtils.createGson(context, new ReferralCodeStore(MiscUtils.preferences(context)));
    }

    /** An ApiClient of its own, talking to the server. */
    static ApiClient apiClient(StubApiServer server) {
        return new ApiClient("app", "secret", new DeviceId(RuntimeEnvironment.getApplication()), server.url(),
                "game", "1.0", null, null, gson());
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        // Robolectric's main looper runs its posted tasks only when idled like this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the SDK's threads of this name, and waits for it. */
    static void idle(String threadName) {
        // If no looper has this name, nothing runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Moves the clock on in steps; at each, the frame ticks that fall due and their captures run,
     * and the SDK's other threads get time to run.
     */
    static void advance(long millis, long step) throws InterruptedException {
        // Each step moves the clock by a full step. advance(2000, 1000) moves 2 s, and
        // advance(2500, 1000) moves 3 s.
        for (long t = 0; t < millis; t += step) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            idle();
            idle("GarladorCaptureScheduler");
            idle("GarladorDefaultScreenCapture");
            // A real pause in wall time, so that threads not driven by a looper can also run.
            Thread.sleep(20);
        }
    }

    /** Waits for the SDK's threads, running the main thread's tasks meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 tries about 10 ms apart, roughly 10 s, before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle, so main-thread work left by the final check has run before the check is
        // repeated.
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Installs an app whose activity packageName.Share takes shared images. */
    static void installShareApp(String packageName) throws Exception {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(share, filter);
    }

    /** The targeted intents of the chooser that ShareActivity is started with, in its order. */
    static List<Intent> targets(Intent shareActivityIntent) {
        // The order is the chooser's initial intents first, then its EXTRA_INTENT last.
        Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    static int pixel(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Reads the centre pixel of the decoded image.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
