/*
 * Sends events, share lookups, share uploads, media uploads and debug reports to a server over
 * HTTP, then passes the parsed answers to whichever optional listeners are set. Each public entry
 * point checks its input and builds its request on the caller's thread, then posts the network
 * call to one background handler, so calls run one after another in the order they were queued.
 * Failures end in one of three places: an events listener, a gif listener or the batch scheduler.
 * The scheduler is either flushed or given a new interval, and a null scheduler or listener simply
 * skips that step. Requests use absolute URLs made from baseUrl, while the client's own base URL
 * is a separate warm-up URL built from credentials, device id and share MIME types.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing Logger.Callback is what routes debug reports into deliver, which posts them to the
 * issues endpoint.
 */
class ApiClient implements Logger.Callback {

    /**
     * Volatile because it is set from the caller's thread and read inside the handler's runnables;
     * when it is null, failures neither flush nor reschedule anything.
     */
    @Nullable
    private volatile BatchScheduler batchScheduler;

    @Nullable
    private EventsListener eventsListener;

    @Nullable
    private ReferralListener referralListener;

    @Nullable
    private GifUploadListener gifListener;

    @Nullable
    private IdListener idListener;

    @Nullable
    private ShareListener shareListener;

    @Nullable
    private NotificationListener notificationListener;

    /**
     * Serves both as the Accept header and as the content type of every JSON body; media uploads
     * use the share target's own MIME type instead.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/vnd.garlador.v2+json");

    private final HttpClient httpClient;
    private final Handler handler;
    private final String baseUrl;
    private final Gson serializer;

    /**
     * Wall-clock time of the last debug report that passed the 30-second gate in deliver; it
     * starts at 0, so the first report is not throttled.
     */
    private long lastDebugSubmitMillis;

    public ApiClient(@NonNull String appId,
                     @NonNull String appSecret,
                     @NonNull final DeviceId deviceIdentity,
                     @NonNull String baseUrl,
                     @NonNull final String appName,
                     @NonNull final String appVersion,
                     @Nullable final String cordovaIonicPlatformName,
                     @Nullable final String cordovaIonicPlatformVersion,
                     Gson serializer) {
        this.serializer = serializer;
        // Every network call below is posted to this handler, so they run one at a time on its
        // looper thread and never on the caller's thread.
        handler = MiscUtils.newBackgroundHandler("APIClient");

        // The warm-up URL carries the device id plus every share target's MIME type, in enum
        // order.
        final ApiUrl.UrlBuilder warmHttpUrlBuilder = new ApiUrl.UrlBuilder(appId, appSecret)
                .add(deviceIdentity.getDeviceId());

        for (ShareType shareTarget : ShareType.values()) {
            warmHttpUrlBuilder.add(shareTarget.mimeType);
        }

        StringBuilder userAgentBuilder = new StringBuilder();

        userAgentBuilder.append("Garlador/")
                .append("3.3.7")
                .append(" ").append(appName).append("/").append(appVersion)
                .append(" Android/")
                .append(Build.VERSION.SDK_INT)
                .append(" (").append(Build.MODEL).append(")");
        // The platform version is only appended after a platform name, e.g. " shell/2.1"; a
        // version without a name is dropped.
        if (cordovaIonicPlatformName != null) {
            userAgentBuilder.append(" ").append(cordovaIonicPlatformName);
            if (cordovaIonicPlatformVersion != null) {
                userAgentBuilder.append("/").append(cordovaIonicPlatformVersion);
            }
        }

        final Headers headers = new Headers.Builder()
                .add("Accept", jsonMediaType.toString())
                .add("User-Agent", userAgentBuilder.toString())
                .build();

        final ResponseInterceptor responseInterceptor = new ResponseInterceptor();
        final ConnectionSelector connectionSelector = new ConnectionSelector(responseInterceptor);

        // Requests below pass full URLs built from baseUrl, so this warm-up URL does not prefix
        // them.
        httpClient = new HttpClient.Builder()
                .dns(connectionSelector)
                .baseUrl(warmHttpUrlBuilder.build())
                .headers(headers)
                .interceptor(responseInterceptor).build();
        this.baseUrl = baseUrl;
    }

    void setBatchScheduler(@Nullable BatchScheduler batchScheduler) {
        this.batchScheduler = batchScheduler;
    }

    /**
     * The body is {"data": events, "metrics": ...}. A 5xx response or an IOException reports the
     * events as failed, and a 2xx body is parsed as a SyncResponse and dispatched. A 3xx or 4xx
     * response is closed with no listener call and no scheduler change.
     */
    void sendEvents(@NonNull final List<BaseEvent> events, final boolean includeNotifications) {
        Map<String, Object> data = new HashMap<>();
        data.put("data", events);
        // The metrics key is left out entirely when the logger has no payload.
        final Map<String, Object> metrics = Logger.getActionsPayload();
        if (metrics != null) {
            data.put("metrics", metrics);
        }

        String json = serializer.toJson(data, new TypeToken<Map<String, Object>>() {
        }.getType());

        Uri.Builder uri = Uri.parse(baseUrl).buildUpon();
        // Uri.Builder.path replaces any path already in baseUrl, unlike the other requests, which
        // append to baseUrl as a string.
        uri.path("events");
        // The flag is only sent when false; when notifications are wanted, the parameter is
        // omitted.
        if (!includeNotifications) {
            uri.appendQueryParameter("includeNotifications", "false");
        }
        final Request request = new Request.Builder().url(uri.toString())
                .post(RequestBody.create(jsonMediaType, json))
                .build();
        // Taken on the caller's thread so that recordQueueWait measures how long the runnable sat
        // in the handler queue.
        final long startNanos = System.nanoTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("http");
                try {
                    Logger.recordQueueWait(startNanos);
                    Response response = httpClient.newCall(request).execute();
                    // Only 5xx counts as a failure here; the next branch handles 2xx, and anything
                    // in between is ignored.
                    if (response.code() >= 500 /*Internal Server Error*/) {
                        notifyEventsFailed(events);
                    } else if (response.code() < 300 /*Success*/) {
                        handleSyncResponse(serializer.fromJson(response.body().string(), SyncResponse.class));
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logUncaught(e);
                    notifyEventsFailed(events);
                    Logger.warn("Failed to send events: %s", e.getMessage());
                } finally {
                    Logger.endAction();
                }
            }
        });
    }

    /**
     * Looks up shares by referral code. On success it sends the notifications, the share listener
     * and the callback the parsed data. An IOException or a null response gives the callback an
     * empty list and flushes the scheduler. A non-successful response closes without calling the
     * callback.
     */
    void updateShares(final List<Share> shares, @NonNull final Garlador.ShareCallback callback) {
        if (shares == null || shares.size() == 0) {
            Logger.logDebug("No shares given for update, ignoring");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Share share : shares) {
            if (share.getReferralCode().getUserId() != null) {
                ids.add(share.getReferralCode().toString());
            }
            // Runs for every share before the id check, so the submitted flags are cleared even
            // when the method returns early because no share has a user id.
            share.setSubmitted(false);
        }
        if (ids.size() == 0) {
            Logger.logDebug("No shares with userId known, skipping update");
            return;
        }

        // Codes "abc" and "def" give "?ids=abc,def"; shares whose code has no user id are simply
        // left out of the list.
        final String query = "?ids=" + MiscUtils.join(ids, ",");
        final long startNanos = System.nanoTime();
        Garlador.ShareCallback.mainHandler.set(MiscUtils.createHandler("share"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("http");
                try {
                    Logger.recordQueueWait(startNanos);
                    final Request request = new Request.Builder()
                            .url(baseUrl + "/shares" + query)
                            .get()
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    if (response != null) {
                        if (response.isSuccessful()) {
                            final NotificationsResponse notificationsResponse =
                                    serializer.fromJson(response.body().string(), NotificationsResponse.class);
                            handleNotifications(notificationsResponse);
                            notifyShares(notificationsResponse.data);
                            // The callback is run through MiscUtils.runOnHandler rather than
                            // directly on the network thread.
                            MiscUtils.runOnHandler(callback, new Runnable() {
                                @Override
                                public void run() {
                                    callback.shares(notificationsResponse.data);
                                }
                            });
                        }
                        response.close();
                    } else {
                        MiscUtils.runOnHandler(callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.shares(Collections.emptyList());
                            }
                        });
                        if (batchScheduler != null) {
                            batchScheduler.flush();
                        }
                    }
                } catch (IOException e) {
                    Logger.logUncaught(e);
                    Logger.warn("Failed to update shares: %s", e.getMessage());
                    MiscUtils.runOnHandler(callback, new Runnable() {
                        @Override
                        public void run() {
                            callback.shares(Collections.emptyList());
                        }
                    });
                    if (batchScheduler != null) {
                        batchScheduler.flush();
                    }
                } finally {
                    Logger.endAction();
                }
            }
        });
    }

    /**
     * Uploads a temporary copy of the file to /gifs with the share's id and the target's MIME
     * type, then deletes that copy whatever the outcome. Null input, a missing referral code or a
     * failed copy ends the call without reporting a failure.
     */
    void uploadGif(final Context context, final ShareType shareTarget, final File file, final Share share) {
        if (file == null || share == null) {
            Logger.warn("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        if (share.getReferralCode() == null) {
            Logger.logDebug("Ignoring gif upload since share doesn't have referral code");
            return;
        }
        final long startNanos = System.nanoTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("http");
                File gifToUpload = null;
                try {
                    Logger.recordQueueWait(startNanos);
                    // The copy happens inside the try, so if an IOException is thrown before the
                    // copy is assigned, the catch passes a null file to onUploadFailed.
                    gifToUpload = MiscUtils.copyToUploadDir(context, file);
                    if (gifToUpload == null) {
                        Logger.logDebug("Failed to copy media for upload, aborting");
                        return;
                    }
                    String path = "/gifs?shareId=" + share.getShareId();
                    final Request request = new Request.Builder()
                            .url(baseUrl + path)
                            .post(RequestBody.create(MediaType.parse(shareTarget.mimeType),
                                    gifToUpload))
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // Only 5xx counts as an upload failure; a 4xx response is closed without
                        // telling the gif listener.
                        if (response.code() >= 500) {
                            Logger.debug("Failed to upload media, got %d", response.code());
                            onUploadFailed(gifToUpload, share);
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logUncaught(e);
                    Logger.warn("Failed to upload media: %s", e.getMessage());
                    onUploadFailed(gifToUpload, share);
                } finally {
                    // This also runs after the early return for a failed copy, where gifToUpload
                    // is null, hence the null check.
                    if (gifToUpload != null && !gifToUpload.delete()) {
                        Logger.logDebug("Failed to delete upload file: " + gifToUpload.getAbsolutePath());
                    }
                    Logger.endAction();
                }
            }
        });
    }

    /**
     * The body is {"data": share}, serialized on the caller's thread. A 2xx passes the returned
     * code to handleShareResponse and gives the share to onSharesReceived. A 3xx or 4xx gives it
     * to onSharesSubmitted, and a 5xx or an IOException flushes the scheduler.
     */
    void uploadShare(final Share share) {
        if (share == null) {
            Logger.warn("Error: Attempted to upload share, but was null");
            return;
        }
        Map<String, Share> data = new HashMap<>();
        data.put("data", share);
        String json = serializer.toJson(data, new TypeToken<Map<String, Share>>() {
        }.getType());
        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(jsonMediaType, json))
                .build();

        final long startNanos = System.nanoTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("http");
                try {
                    Logger.recordQueueWait(startNanos);
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        handleShareResponse(serializer.fromJson(response.body().string(), ReferralResponse.class));
                        notifyShares(Arrays.asList(share));
                    } else {
                        Logger.debug("Failed to upload share, got %d", response.code());
                        // Below 500 the share is reported back through notifyShare; a 5xx response
                        // is left to the scheduler instead.
                        if (response.code() < 500 /*Internal Server Error*/) {
                            notifyShare(share);
                        } else if (batchScheduler != null) {
                            batchScheduler.flush();
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logUncaught(e);
                    Logger.warn("Failed to submit share: %s", e.getMessage());
                    if (batchScheduler != null) {
                        batchScheduler.flush();
                    }
                } finally {
                    Logger.endAction();
                }
            }
        });
    }

    @Override
    public void deliver(@Nullable final Map<String, Object> debugData) {
        if (debugData == null) {
            Logger.logDebug("Ignoring null debug data");
            return;
        }
        long now = System.currentTimeMillis();
        // The timestamp is recorded before sending, so a failed report still blocks the next 30 s:
        // with a report at 100000, a call at 125000 is dropped (25000 < 30000) and one at 131000
        // goes out.
        if (now - lastDebugSubmitMillis < 30000) {
            Logger.logDebug("Not submitting debug data since it was recently submitted");
            return;
        }
        lastDebugSubmitMillis = now;
        // Serialized here so that the same JSON text can be logged by the runnable if the
        // submission fails.
        final String data = serializer.toJson(debugData);
        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(jsonMediaType, data))
                .build();
        final long startNanos = System.nanoTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("http");
                Response response = null;
                try {
                    Logger.recordQueueWait(startNanos);
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Logger.warn("Debug data submitted successfully");
                        return;
                    }
                } catch (IOException e) {
                    Logger.logUncaught(e);
                } finally {
                    // The finally block also runs after the return on success, so the response is
                    // closed and the action ended on every path.
                    MiscUtils.closeQuietly(response);
                    Logger.endAction();
                }
                // Reached on an unsuccessful response or an I/O failure, after the trace has ended
                Logger.warnTransient("Failed to submit debug data to Garlador, you can submit the following blob manually: %s", data);
            }
        });
    }

    void setNotificationListener(@Nullable NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    void setReferralListener(@Nullable ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    void setIdListener(@Nullable IdListener idListener) {
        this.idListener = idListener;
    }

    void setEventsListener(@Nullable EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void setGifListener(@Nullable GifUploadListener gifListener) {
        this.gifListener = gifListener;
    }

    public void setShareListener(@Nullable ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * The returned code is the link followed by the share id, so only its first 8 characters, the
     * link, reach the listener; a code shorter than 8 is ignored.
     */
    private void handleShareResponse(@NonNull final ReferralResponse response) {
        // The full code is logged, while the listener only receives the 8-character prefix.
        if (response.getReferralCode() != null && response.getReferralCode().length() >= 8
                && referralListener != null) {
            referralListener.onReferralCodeReceived(response.getReferralCode().substring(0, 8));
            Logger.logDebug("Got referral code through share upload: " + response.getReferralCode());
        }
    }

    /**
     * The events listener is told first. The scheduler's next interval is then 300000 ms, or 10000
     * ms if any event has a priority. For example, [a, b] where only b has a priority gives 10000.
     */
    private void notifyEventsFailed(@NonNull final List<BaseEvent> events) {
        if (eventsListener != null) {
            eventsListener.onEventsFailed(events);
        }
        if (batchScheduler != null) {
            long interval = 300000L;
            // Any event with a priority set shortens the next batch interval
            for (BaseEvent e : events) {
                // The loop stops at the first event with a priority, since one is enough to choose
                // the short interval.
                if (e.builder.priority != null) {
                    interval = 10000L;
                    break;
                }
            }
            batchScheduler.setInterval(interval);
        }
    }

    /**
     * The gif listener's onGifUploadFailed is the failure path, receiving the temporary copy
     * (possibly null) and the share.
     */
    private void onUploadFailed(@Nullable File file, @Nullable Share share) {
        if (gifListener != null) {
            gifListener.onGifUploadFailed(file, share);
        }
        // The scheduler is flushed after the listener has been told about the failed upload.
        if (batchScheduler != null) {
            batchScheduler.flush();
        }
    }

    /**
     * Used after a successful share lookup or upload, passing the shares as received, including a
     * null list from the response.
     */
    private void notifyShares(@NonNull final List<Share> shares) {
        if (shareListener != null) {
            shareListener.onSharesReceived(shares);
        }
    }

    /**
     * Used only when a share upload gets a 3xx or 4xx response; the single share is wrapped in a
     * fixed-size list.
     */
    private void notifyShare(@NonNull final Share share) {
        if (shareListener != null) {
            shareListener.onSharesSubmitted(Arrays.asList(share));
        }
    }

    private void handleNotifications(@NonNull final NotificationsResponse response) {
        // Null and empty lists are filtered out, so the notification listener only sees lists with
        // at least one event.
        if (response.notifications != null && response.notifications.size() > 0 &&
                notificationListener != null) {
            notificationListener.onNotificationsReceived(response.notifications);
        }
    }

    /**
     * Each of the four response fields is handled on its own, so a sync response may carry any mix
     * of notifications, referral code, device id and debug request.
     */
    private void handleSyncResponse(@NonNull final SyncResponse response) {
        if (response.notifications != null && response.notifications.size() > 0 &&
                notificationListener != null) {
            notificationListener.onNotificationsReceived(response.notifications);
        }
        // Unlike handleShareResponse, the referral code is passed on whole, with no length check
        // or trimming.
        if (response.referralCode != null && referralListener != null) {
            referralListener.onReferralCodeReceived(response.referralCode);
        }
        if (response.deviceId != null && idListener != null) {
            idListener.onIdReceived(response.deviceId);
        }
        // A debug section is the server asking for a debug report under that title.
        if (response.debug != null) {
            Logger.submitDebugData(response.debug);
        }
    }

    /**
     * Lets other code run work on the network thread in order with the requests already queued.
     */
    void post(Runnable r) {
        handler.post(r);
    }

    public interface GifUploadListener {
        void onGifUploadFailed(@Nullable File file, @Nullable Share share);
    }

    public interface ReferralListener {
        void onReferralCodeReceived(@NonNull String referralCode);
    }

    public interface IdListener {
        void onIdReceived(@NonNull String deviceId);
    }

    public interface EventsListener {
        void onEventsFailed(@NonNull List<BaseEvent> events);
    }

    public interface NotificationListener {
        void onNotificationsReceived(@Nullable List<Event> notifications);
    }

    public interface ShareListener {
        void onSharesReceived(@Nullable List<Share> shares);

        void onSharesSubmitted(@Nullable List<Share> shares);
    }

    /**
     * Shape of the share lookup response, filled by Gson; either list stays null when its key is
     * absent, and data is passed on as is.
     */
    private static class NotificationsResponse {
        @SerializedName("notifications")
        private List<Event> notifications;
        @SerializedName("data")
        private List<Share> data;
    }


}
