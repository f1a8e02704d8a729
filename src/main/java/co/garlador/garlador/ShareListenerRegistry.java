/*
 * Turns the outcome of a share chooser into one of three events and sends it with the current
 * session name. If a listener is registered, it then reports the same outcome to that listener on
 * the listener's handler. The share target comes from the Sharer, which records it when the
 * chooser reports a choice. One static instance can be stored and fetched so other code can reach
 * the registry.
 */
package co.garlador.garlador;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ShareListenerRegistry {
    private final EventSender eventSender;
    private final Sharer sharingManager;
    private final Stateful sessionIds;
    private volatile Garlador.ShareListener shareListener;
    private static volatile ShareListenerRegistry instance;

    ShareListenerRegistry(@NonNull EventSender eventSender, @NonNull Sharer sharingManager, @NonNull Stateful sessionIds) {
        this.eventSender = eventSender;
        this.sharingManager = sharingManager;
        this.sessionIds = sessionIds;
    }

    @NonNull
    private BaseEvent createShareResult(boolean resultOk, String shareId, String sessionId) {
        // The selected package is read and cleared together, so each chooser selection feeds only
        // one share result.
        String shareTargetId = sharingManager.getSelectedPackageName();
        sharingManager.setSelectedPackageName(null);

        if (resultOk) {
            return ShareCompletedEvent.create(sessionId, shareId, shareTargetId);
        }

        // From API 22 on, the chooser can report the chosen target, so a failed result with no
        // recorded target counts as aborted. On older versions, or when a target was recorded, the
        // outcome is unknown. Example: API 28, resultOk false, target null gives
        // ShareAbortedEvent; the same on API 21 gives ShareCompletedUnknownEvent.
        final boolean shouldBeReliable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        final boolean unreliableTargetId = shareTargetId == null || shareTargetId.isEmpty();

        if (shouldBeReliable && unreliableTargetId) {
            return ShareAbortedEvent.create(sessionId, shareId, shareTargetId);
        }

        return ShareCompletedUnknownEvent.create(sessionId, shareId, shareTargetId);
    }

    void dispatchShareResult(boolean resultOk, final String shareId) {
        final BaseEvent result = createShareResult(resultOk, shareId, sessionIds.getName());
        eventSender.send(result);

        // The event is sent even when no listener is set; the listener callback runs later, on the
        // handler chosen by MiscUtils.runOnHandler.
        if (shareListener == null) {
            return;
        }

        MiscUtils.runOnHandler(shareListener, new Runnable() {
            @Override
            public void run() {
                // Dispatch share result to the listener
                if (result instanceof ShareAbortedEvent) {
                    shareListener.didDismissShare();
                } else if (result instanceof ShareCompletedEvent) {
                    shareListener.didCompleteShare();
                } else {
                    // Could not determine share completion. Can also produce this result
                    // on devices running <= Android 5.0
                    shareListener.didPossiblyCompleteShare();
                }
            }
        });
    }

    @Nullable
    static ShareListenerRegistry getInstance() {
        return instance;
    }

    static void setInstance(ShareListenerRegistry instance) {
        ShareListenerRegistry.instance = instance;
    }

    void setShareListener(@Nullable Garlador.ShareListener shareListener) {
        if (shareListener != null) {
            // A new handler is stored in ShareListener.mainHandler each time a non-null listener
            // is set; clearing the listener leaves that handler in place.
            Garlador.ShareListener.mainHandler.set(MiscUtils.createHandler("ShareListener"));
        }
        this.shareListener = shareListener;
    }
}
