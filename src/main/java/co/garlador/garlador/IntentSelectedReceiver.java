/*
 * Handles the chooser broadcast that reports which app was picked, pulls that component's package
 * and class from the extras, and passes them to the callback. A missing intent, extras or
 * component is logged and handling returns without calling it.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Receives the component chosen in the share chooser.
 */
class IntentSelectedReceiver extends BroadcastReceiver {

    interface Callback {
        /**
         * Called with the component chosen for sharing.
         *
         * @param packageName package name of the selected app
         * @param className name of the selected class
         */
        void onComponentSelected(String packageName, String className);
    }
    private final Callback callback;

    IntentSelectedReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        try {
            Long tsStart = System.nanoTime();
            // Timing is recorded before each normal return, but not when an exception reaches the
            // catch below.
            if (intent == null || intent.getExtras() == null) {
                Logger.logDebug("Unable to get component info for selected channel");
                Logger.recordTiming("IntentSelectedReceiver.onReceive", tsStart);
                return;
            }

            Bundle bundle = intent.getExtras();
            ComponentName componentName = bundle.getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
            if (componentName == null) {
                Logger.logDebug("Unable to get component info for selected channel");
                Logger.recordTiming("IntentSelectedReceiver.onReceive", tsStart);
                return;
            }

            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();

            callback.onComponentSelected(packageName, className);
            Logger.recordTiming("IntentSelectedReceiver.onReceive", tsStart);

        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }
}
