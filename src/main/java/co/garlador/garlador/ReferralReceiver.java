/*
 * Takes the "referrer" extra from a received broadcast and passes it as a Uri to
 * Garlador.handleDeepLink, but only when MiscUtils.isNonUtmParam accepts it. Runtime errors are
 * reported rather than thrown.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    @Keep
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        final long startTime = System.nanoTime();
        try {
            if (intent == null) {
                Logger.logDebug("Received null intent");
                return;
            }

            String referral = intent.getStringExtra("referrer");
            Logger.logDebug("Received the following intent " + referral);
            // A rejected referrer returns early, so timing is recorded only for referrers that
            // reach handleDeepLink.
            if (!MiscUtils.isNonUtmParam(referral)) return;

            Garlador.handleDeepLink(Uri.parse(referral));
            Logger.recordTiming("ReferralReceiver.onReceive", startTime);
        } catch (RuntimeException rte) {
            Logger.reportThrowable(rte);
        }
    }
}
