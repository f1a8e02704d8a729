/*
 * Hosts the system share flow. It starts the share intent carried by its launching intent, waits
 * for the result, reports success or failure with the share id to ShareListenerRegistry, then
 * clears the in-progress share and finishes. The share id survives recreation through the saved
 * instance state, and a recreated instance does not start the share intent again.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class ShareActivity extends Activity {
    private String shareId;
    static volatile long fullShareStartTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        final long startTime = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);
            // The key is present only if an earlier instance saved its state, meaning the share
            // intent was already started. onRestoreInstanceState then restores shareId so the
            // pending result can still be reported.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Logger.logDebug("Restored ShareActivity, no need to recreate share modal. Aborting");

                Logger.recordTiming("ShareActivity.restored", startTime);
                return;
            }

            Intent activityIntent = getIntent();
            Intent shareIntent = activityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = activityIntent.getStringExtra("EXTRA_SHARE_ID");
            if (shareIntent == null) {
                Logger.logDebug("No share intent detected, aborting");
                finish();
                return;
            }

            // Below API 24, the relaunched copy carries EXTRA_NEW_FLAG and skips this branch, so
            // the relaunch happens at most once per share.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !activityIntent.hasExtra("EXTRA_NEW_FLAG")) {
                // Relaunch once with a marker extra before starting the share intent
                Logger.logDebug("Restarting activity for API 23 and under");
                activityIntent.putExtra("EXTRA_NEW_FLAG", true);
                startActivity(activityIntent);
                finish();
                return;
            }

            // Request code 0 is the value that onActivityResult matches to dispatch the share
            // result.
            startActivityForResult(shareIntent, 0);

            Logger.recordTiming("ShareActivity.onCreate", startTime);
            // A value of 0 means no start mark is set. Otherwise, the time from that mark to here
            // is recorded as the full share duration.
            if (fullShareStartTime > 0) {
                Logger.recordTiming("fullShare", fullShareStartTime);
            }
        } catch (RuntimeException rte) {
            Logger.reportThrowable(rte);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            final long startTime = System.nanoTime();

            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case 0:
                    ShareListenerRegistry shareListenerRegistry = ShareListenerRegistry.getInstance();
                    if (shareListenerRegistry != null) {
                        // Only RESULT_OK counts as success; cancel and any other code are reported
                        // as failure.
                        shareListenerRegistry.dispatchShareResult(resultCode == Activity.RESULT_OK, shareId);
                    }
                    Logger.recordTiming("ShareActivity.onActivityResult", startTime);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException rte) {
            Logger.reportThrowable(rte);
        } finally {
            // This runs for every request code and even after an exception, so the in-progress
            // mark is always cleared and the activity always closes.
            Sharer.clearShareInProgress();
            this.finish();
        }
    }
}
