package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Implementation of {@link Application.ActivityLifecycleCallbacks} that reports foreground, background,
 * resume and pause events to a listener and hands the data URI of a starting activity's intent on to
 * the deep link handling.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Receives the events derived from activity callbacks; every call is made on the thread that
     * delivers the lifecycle callbacks.
     */
    interface LifecycleListener {
        void onResumed();

        void onPaused();

        void onForeground();

        void onBackground();
    }

    @NonNull
    private final LifecycleCallbacks.LifecycleListener listener;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means no activity is
     * visible.
     */
    private int startedCount = 0;

    LifecycleCallbacks(@NonNull LifecycleCallbacks.LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * Called when an activity is being created. Only logged and timed.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            long startTime = System.nanoTime();

            Logger.debug("onActivityCreated() called with activity=%s, bundle=%s", activity, bundle);

            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityCreated", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Called when an activity is being made visible to the user.
     * <p>
     * We use this callback together with {@link #onActivityStopped(Activity)} to track when the app
     * is in the foreground. The data URI of the activity's intent is handled as a deep link once per intent.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivityStarted() called with activity=%s", activity);

            // Foreground fires only on the 0 to 1 transition; a second activity starting while one
            // is visible gives 2 and no event.
            startedCount++;
            if (startedCount == 1) {
                listener.onForeground();
            }

            Intent intent = activity.getIntent();
            if (intent == null) {
                Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", startTime);
                return;
            }

            // The flag is stored on the intent itself, so restarting the same activity, which
            // returns the same intent, does not handle its link again.
            boolean handled = intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false);
            if (handled) {
                Logger.logDebug("This link has already been handled, aborting");
                // Returning here skips recordTiming, so repeat starts leave no timing entry.
                return;
            } else {
                // The intent is marked before the URI is checked, so an intent without data is
                // also treated as handled from now on.
                intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);
            }

            Uri data = intent.getData();
            if (data == null) {
                Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", startTime);
                return;
            }

            // Only reached for the first start of an intent that carries a data URI.
            Garlador.handleDeepLink(data);

            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityStarted", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Called when an activity starts interacting with the user.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivityResumed() called with activity=%s", activity);

            listener.onResumed();

            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityResumed", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Called when an activity loses focus. Note that this does not necessarily mean that we left the app;
     * {@link #onActivityStopped(Activity)} is used for that.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivityPaused() called with activity=%s", activity);

            listener.onPaused();

            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityPaused", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Called when an activity is no longer visible to the user.
     * When no started activity is left, the app is considered to be in the background.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivityStopped() called with activity=%s", activity);

            startedCount--;
            // The <= 0 check also fires background if stops outnumber starts, for example when
            // callbacks were registered after an activity had already started; the count then
            // goes back to 0, so the next start counts as foreground again.
            if (startedCount <= 0) {
                startedCount = 0;
                listener.onBackground();
            }

            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityStopped", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Only logged and timed.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, outState);
            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Called right before an activity is destroyed. Only logged and timed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.debug("onActivityDestroyed() called with activity=%s", activity);
            Logger.recordTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", startTime);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }
}
