package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Garlador implements ApiClient.ReferralListener, ApiClient.IdListener, ApiClient.NotificationListener {
    private final Sharer sharingManager;
    private final ApiClient apiClient;
    private final ReferralCodeStore referralCodeStore;
    private final RecordingManager recordingManager;
    private final ShareController shareController;
    private final Stateful sessionHolder;
    private final SharedPreferences preferences;
    private final OnEventsReceivedListener eventsListener;
    private final String defaultSharingPath;
    private final EventSender eventSender;
    @Nullable
    private OnUserIdReceivedListener userIdListener;
    private Context appContext;
    @Nullable
    private ReferralCode referralCode;
    private static volatile Garlador instance;
    private final BatchScheduler batchScheduler;
    private static Uri pendingDeepLink; // an incoming deep link before start()
    private static boolean identityReset; // an identity reset requested before start()
    private final Object lock = new Object();

    private Garlador(@NonNull Context context, @NonNull String key,
                     @Nullable OnEventsReceivedListener eventsListener,
                     @Nullable String platform,
                     @Nullable String platformVersion) {
        Logger.setPackageName(context.getPackageName());
        Logger.flushNative();
        final AppCredentials credentials = AppCredentials.parse(key);
        defaultSharingPath = credentials.getDefaultSharingPath();

        appContext = context.getApplicationContext();
        Logger.setAppContext(appContext);
        preferences = MiscUtils.preferences(context);

        referralCodeStore = new ReferralCodeStore(preferences);

        final Gson serializer = MiscUtils.createGson(appContext, referralCodeStore);

        final RecordingStore recordingStore = new RecordingStore(appContext, serializer);
        recordingManager = new RecordingManager(appContext, recordingStore);

        final DeviceId identity = new DeviceId(context);

        // A reset requested through resetIdentity() before start() is applied once here and then
        // cleared, so a second construction would not reset the device id again.
        if (identityReset) {
            identity.resetDeviceId();
            identityReset = false;
        }

        // seed the clock
        HawkAuthenticator.setClockOffsetMillis(
                preferences.getLong("garlador-local-time-offset", 0));

        String packageName = appContext.getPackageName();
        // "NA" is kept when the package lookup fails, so the ApiClient always gets a non-null
        // version string.
        String version = "NA";
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no ops
        }

        apiClient = new ApiClient(
                credentials.getAppId(),
                credentials.getAppSecret(),
                identity,
                System.getProperty("garlador.apiUrl", "https://api.sdk.example"),
                packageName,
                version,
                platform,
                platformVersion,
                serializer
        );
        apiClient.setIdListener(this);
        apiClient.setNotificationListener(this);
        apiClient.setReferralListener(this);

        Logger.setConnection(apiClient);

        eventSender = new EventSender(context, apiClient, serializer);

        sessionHolder = new SessionIdHolder();
        sharingManager = new Sharer(appContext,
                referralCodeStore,
                recordingStore,
                recordingManager,
                apiClient,
                serializer,
                CachedPackageManager.create(context, serializer),
                sessionHolder);

        // The validator is installed only when a listener is given, so events are never validated
        // for a listener that does not exist.
        if (eventsListener != null) {
            OnEventsReceivedListener.mainHandler.set(MiscUtils.createHandler("OnEventsReceivedListener"));
        }
        this.eventsListener = eventsListener;

        // Each scheduled flush restores cached files before flushing pending shares, so shares
        // that point at restored files can be sent in the same pass, and sends queued events last.
        batchScheduler = new BatchScheduler(appContext, new BatchScheduler.Callback() {
            @Override
            public void flush() {
                sharingManager.restoreCachedFiles();
                sharingManager.uploadPendingShares();
                eventSender.flush();
            }
        });
        apiClient.setBatchScheduler(batchScheduler);

        shareController = new ShareController(appContext, eventSender, recordingManager,
                sessionHolder);

        String versionStr = getAppVersion(context);
        if (versionStr != null) {
            BaseEvent.setAppVersion(versionStr);
        }

        final LifecycleCallbacks callbacks = new LifecycleCallbacks(shareController);
        // The cast assumes getApplicationContext() returns the Application, which is needed to
        // register for activity lifecycle callbacks.
        Application application = (Application) appContext;
        application.registerActivityLifecycleCallbacks(callbacks);
        // The callbacks are registered after this activity was created, so its create, start and
        // resume events are fed in by hand; without this the share controller would not know the
        // current activity until the next lifecycle change.
        if (context instanceof Activity) {
            // replay the lifecycle events the given activity has already gone through
            Activity activity = (Activity) context;
            callbacks.onActivityCreated(activity, null);
            callbacks.onActivityStarted(activity);
            callbacks.onActivityResumed(activity);
        }

        // The share-selected receiver is registered only from API 22 on; on older devices no
        // share-selected broadcast is handled. From API 33 on it is registered as not exported:
        // only this app's own chooser broadcast is for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            IntentSelectedReceiver receiver = new IntentSelectedReceiver(sharingManager);
            IntentFilter filter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
        }

        // The dispatcher is set last so it only ever holds fully built sharing and event
        // components.
        ShareListenerRegistry.setInstance(new ShareListenerRegistry(eventSender, sharingManager, sessionHolder));
    }

    /**
     * These tasks start batch flushing and clear temporary directories; they run on the ApiClient
     * and Sharer threads so start() does not wait on disk work.
     */
    private void runPostStartTasks() {
        apiClient.post(new Runnable() {
            @Override
            public void run() {
                MiscUtils.deleteRecursively(MiscUtils.uploadDir(appContext));
            }
        });
        sharingManager.post(new Runnable() {
            @Override
            public void run() {
                // Completed recordings are deleted only when keeping them is disabled; the
                // recordings directory is cleared in both cases.
                if (!RecordingManager.shouldKeepCompletedRecordings()) {
                    MiscUtils.deleteCompletedRecordings(appContext.getApplicationContext());
                }
                MiscUtils.deleteRecursively(MiscUtils.retryDir(appContext));
                // Each flush lists the retry directory, so flushing starts once it is cleared.
                batchScheduler.start();
            }
        });
    }

    @Nullable
    private String getAppVersion(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador",
                    "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    @Keep
    public interface OnEventsReceivedListener extends MainHandlerHolder {
        /**
         * Called with the events received by Garlador.
         * @param events the received events
         */
        void onEventsReceived(@NonNull List<Event> events);
    }

    @Keep
    public interface ShareListener extends MainHandlerHolder {
        /**
         * Called when a share was completed.
         */
        void didCompleteShare();

        /**
         * Called when a share was possibly completed.
         */
        void didPossiblyCompleteShare();

        /**
         * Called when a share was dismissed.
         */
        void didDismissShare();
    }

    @Keep
    public interface OnUserIdReceivedListener extends MainHandlerHolder {
        void onUserIdReceived(@NonNull String userId);
    }

    @Keep
    public interface ShareCallback extends MainHandlerHolder {
        void shares(@NonNull List<Share> shares);
    }

    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    /**
     * Initializes Garlador. Only the first call creates the instance.
     * @param context The current Application context
     * @param appKey your Garlador app key
     */
    @Keep
    public static void start(@NonNull Context context, @NonNull String appKey) {
        start(context, appKey, null);
    }

    /**
     * Initializes Garlador. Only the first call creates the instance.
     * @param context The current Application context
     * @param appKey your Garlador app key
     * @param eventsReceivedListener a listener for events from Garlador. See
     *                               {@link Garlador.OnEventsReceivedListener}.
     */
    @Keep
    public static void start(
            @NonNull Context context,
            @NonNull String appKey,
            @Nullable OnEventsReceivedListener eventsReceivedListener) {
        start(context, appKey, eventsReceivedListener, null, null);
    }

    @Keep
    public static void start(
            @NonNull Context context,
            @NonNull String appKey,
            @Nullable OnEventsReceivedListener eventsReceivedListener,
            @Nullable String platform,
            @Nullable String platformVersion) {
        final long metricStart = System.nanoTime();
        try {
            if (instance == null) {
                boolean newInstance = false;
                synchronized (Garlador.class) {
                    // Checked again inside the lock so two threads racing past the outer null
                    // check build only one instance; the outer check keeps later calls from taking
                    // the lock at all.
                    if (instance == null) {
                        instance = new Garlador(context, appKey, eventsReceivedListener,
                                platform, platformVersion);
                        newInstance = true;
                    }
                }
                // Post-start tasks run outside the class lock and only for the thread that built
                // the instance, so they run once per process even if start() is called repeatedly.
                if (newInstance) {
                    instance.runPostStartTasks();
                }
            }
            // if there was a deep link before start, handle it now.
            if (pendingDeepLink != null) {
                Garlador.handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }

            Logger.recordTiming("start", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Tells Garlador that a Uri was sent to your application. A Uri given before
     * {@link #start(Context, String)} is kept and handled once start() is called.
     *
     * @param url The Uri that was given to your app
     * @return true if Garlador recognized and handled the Uri, false otherwise.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri url) {
        // A null Uri returns false before the timing metric or trust check, so nothing is recorded
        // for it.
        final long metricStart = System.nanoTime();
        if (url == null) {
            return false;
        }
        try {
            // Links that are not recognized are dropped without being saved, so only recognized
            // links are stored for replay after start().
            if (!MiscUtils.isTrustedLink(url)) {
                Log.d("Garlador", String.format(Locale.ENGLISH,
                        "Ignoring apparently non-Garlador Uri: %s", url.toString()));
                return false;
            }
            // Before start() only the most recent link is kept; an earlier pending link is
            // overwritten, and false is returned even though the link will be handled later.
            if (instance == null) {
                pendingDeepLink = url;
                Logger.logDebug("Saving pre-start() url for later");
                return false;
            }


            final Event.ParsedUrl parsedUrl =
                    Event.parseUrl(url, instance.referralCodeStore);
            final Event event = new Event(EventType.LINK_CLICKED, false, parsedUrl);

            // The referral code from the clicked link is remembered on the instance; it becomes
            // null when the event data has no "referralCode" entry.
            instance.referralCode = (ReferralCode) event.getData().get("referralCode");

            instance.shareController.startSession(url, true);

            // The click is sent through the same path as server notifications, so the events
            // listener and diagnostics treat it like any received event.
            instance.onNotificationsReceived(Collections.singletonList(event));
            Logger.recordTiming("handleDeepLink", metricStart);

            return true;
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
            return false;
        }
    }

    /**
     * Starts recording the content of the given view.
     * @param v the view you want to record gifs from
     */
    @Keep
    public static void startRecording(@Nullable View v) {
        startRecording(v, null);
    }

    @Keep
    public static void startRecording(@Nullable View v, @Nullable RecordingConfig config) {
        final long metricStart = System.nanoTime();
        try {
            // Like the other recording calls, this reads instance directly and so needs start() to
            // have created it; the resulting exception is reported rather than thrown.
            instance.recordingManager.startRecording(v, config);
            Logger.recordTiming("startRecording", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Stops the current recording.
     */
    @Keep
    public static void stopRecording() {
        final long metricStart = System.nanoTime();
        try {
            instance.recordingManager.stopRecording();

            // Share apps are refreshed only above API 25, matching pauseRecording().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                instance.sharingManager.maybeRefreshPackages();
            }
            Logger.recordTiming("stopRecording", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Registers a score change with a weight of 1.
     */
    @Keep
    public static void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Registers a score change with the given weight.
     * @param severity the weight of the score change
     */
    @Keep
    public static void registerScoreChange(int severity) {
        final long metricStart = System.nanoTime();
        // registerScoreChange is not wrapped in a try block, so an exception here, including one
        // thrown before start(), reaches the caller.
        instance.recordingManager.addScore(severity);
        Logger.recordTiming("registerScoreChange", metricStart);
    }

    /**
     * Pauses the recording and returns a GifImageView playing the frames of the given
     * recording. You're responsible for placing the GifImageView in the view hierarchy.
     * @return A GifImageView that plays the recording, or null if no preview data was found.
     */
    @Keep
    @Nullable
    public static GifImageView renderPreviewOfGif(@Nullable String name) {
        // Recording is paused before the preview is built so new frames are not written while the
        // frame list is being read.
        pauseRecording();

        final long metricStart = System.nanoTime();
        try {
            PreviewData previewData = getPreviewDataForRecording(name);
            if (previewData == null) {
                return null;
            }

            final String[] framePaths = previewData.getFramePaths();
            final int lastFrameDelay = previewData.getLastFrameDelayMs();
            final int frameRate = previewData.getPlaybackFrameRate();

            final GifImageView imageView = new GifImageView(instance.appContext);
            for (int i = 0; i < framePaths.length; ++i) {
                // Every frame but the last lasts 1000 / frameRate ms, using integer division; at
                // 12 fps that is 83 ms. The last frame uses the configured last-frame delay, and a
                // playback rate of 0 would throw ArithmeticException, which is reported and
                // returns null.
                int delay = (i == framePaths.length - 1) ? lastFrameDelay : (1000 / frameRate);
                imageView.addFrame(new File(framePaths[i]), delay);
            }

            Logger.recordTiming("renderPreviewOfGif", metricStart);
            return imageView;
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
            return null;
        }
    }

    /**
     * Same as {@link #renderPreviewOfGif(String)} for the recording "default".
     * @return A GifImageView that plays the recording, or null if no preview data was found.
     */
    @Keep
    @Nullable
    public static GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("default");
    }

    /**
     * Returns the number of frames the given recording has.
     *
     * @param name The name of the recording; "default" if null
     * @return The current number of frames.
     */
    @Keep
    public static int getNumberOfFrames(@Nullable String name) {
        // A null name is mapped to "default" here, while getPreviewDataForRecording passes null on
        // to the recording manager unchanged.
        if (name == null) {
            name = "default";
        }
        return instance.recordingManager.getFrameCount(name);
    }

    /**
     * Returns the frame rate of the given recording.
     * @param name The name of the recording; "default" if null
     * @return The frame rate for the given recording name.
     */
    @Keep
    public static int getFrameRate(@Nullable String name){
        if (name == null) {
            name = "default";
        }
        return instance.recordingManager.getFrameRate(name);
    }

    /**
     * Gets the current frame paths and timing configuration of a recording.
     * @param name The name of the recording
     * @return The preview data, or null if Garlador has not been started.
     */
    @Keep
    @Nullable
    public static PreviewData getPreviewDataForRecording(@Nullable String name) {
        Logger.startSampledAction("preview");
        try {
            // This uses getInstance() and returns null before start(), unlike the other static
            // calls that read the field directly.
            Garlador instance = Garlador.getInstance();
            if (instance == null) {
                return null;
            }
            return instance.recordingManager.getPreviewData(name, instance.sessionHolder.getName());
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
            // On failure an empty preview with 10 and 1000 is returned instead of null, so callers
            // can tell a failure from a missing instance; renderPreviewOfGif then builds an image
            // view with no frames.
            return new PreviewData(new String[0], 10, 1000);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Returns the maximum number of frames that Garlador will store.
     * @return int with the number of frames that can be stored.
     */
    @Keep
    public static int getMaxFrames() {
        return RecordingConfig.getDefaultMaxFrames();
    }

    /**
     * Sets the maximum number of frames that Garlador will store.
     * @param maxFrames - number of frames.
     */
    @Keep
    public static void setMaxFrames(int maxFrames) {
        RecordingConfig.setDefaultMaxFrames(maxFrames);
    }

    /**
     * Returns the frame rate for recording frames. This is not the GIF playback frame rate;
     * see {@link #getPlaybackFrameRate()}.
     * @return The number of frames per second captured during a recording.
     */
    @Keep
    public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    /**
     * Sets the frame rate for recording frames; this does not change the playback frame rate.
     * @param framesPerSecond - frames per second (fps)
     */
    @Keep
    public static void setFrameRate(int framesPerSecond) {
        RecordingConfig.setDefaultFrameRate(framesPerSecond);
    }

    /**
     * Returns the playback frame rate
     * @return the number of frames per second of the gif playback.
     */
    @Keep
    public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    /**
     * Sets the playback frame rate for the gifs. This does not change how frames are
     * captured; for that see {@link #setFrameRate(int)}.
     *
     * @param framesPerSecond (fps)
     */
    @Keep
    public static void setPlaybackFrameRate(int framesPerSecond) {
        RecordingConfig.setDefaultPlaybackFrameRate(framesPerSecond);
    }

    /**
     * Returns the playback delay of the last frame
     * @return - last frame delay in milliseconds
     */
    @Keep
    public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    /**
     * Sets the playback delay of the last frame in the gif.
     *
     * @param delay - last frame delay in milliseconds
     */
    @Keep
    public static void setLastFrameDelay(@IntRange(from = 0) int delay) {
        RecordingConfig.setDefaultLastFrameDelay(delay);
    }

    /**
     * Sets the image overlay for the final frame.
     * @param resource The drawable resource id for the overlay. See also
     *                 {@link #setLastFrameOverlay(String)}
     */
    @Keep
    public static void setLastFrameOverlay(@DrawableRes int resource) {
        RecordingConfig.setDefaultLastFrameOverlay(resource);
    }

    /**
     * Sets the image overlay for the final frame.
     * @param location the absolute filepath for the overlay. See also
     *                 {@link #setLastFrameOverlay(int)}
     */
    @Keep
    public static void setLastFrameOverlay(@Nullable String location) {
        RecordingConfig.setDefaultLastFrameOverlayUrl(location);
    }

    /**
     * Returns the peak location, the location which best depicts the success moment of your game.
     * @return The frame location factor
     */
    @Keep
    public static double getPeakLocation() {
        return RecordingConfig.getDefaultPeakLocation();
    }

    /**
     * Sets the peak location, the location which best depicts the success moment of your game.
     * @param frameLocationFactor factor, between 0 and 1, for where the best preview is found.
     */
    @Keep
    public static void setPeakLocation(@FloatRange(from = 0.0, to = 1.0) double frameLocationFactor) {
        RecordingConfig.setDefaultPeakLocation(frameLocationFactor);
    }

    @Keep
    public static void setKeepCompletedRecordings(boolean keepRecordings) {
        RecordingManager.setKeepCompletedRecordings(keepRecordings);
    }

    /**
     * Finishes the recording of the given view. The result is available through
     * {@link #getPreviewDataForRecording(String)}.
     *
     * @param v - the root view of your activity
     */
    @Keep
    public static void captureFrame(@Nullable View v) {
        captureFrame(v, null);
    }

    @Keep
    public static void captureFrame(@Nullable View v, @Nullable RecordingConfig config) {
        final long metricStart = System.nanoTime();
        try {
            instance.recordingManager.finishRecording(v, config);

            Logger.recordTiming("captureFrame", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Pauses the current recording.
     */
    @Keep
    public static void pauseRecording() {
        final long metricStart = System.nanoTime();
        try {
            instance.recordingManager.pauseRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                instance.sharingManager.maybeRefreshPackages();
            }
            Logger.recordTiming("pauseRecording", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Deletes the specified recording from the device
     * @param name the name of the recording to delete
     */
    @Keep
    public static void deleteRecording(@Nullable String name) {
        final long metricStart = System.nanoTime();
        try {
            instance.recordingManager.discardRecording(name);
            Logger.recordTiming("deleteRecording", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Returns the text that will be attached to shares.
     *
     * This value can be changed with {@link #setSharingText(String)}.
     */
    @Keep
    @Nullable
    public static String getSharingText() {
        return Sharer.getShareText();
    }

    /**
     * Sets the text that will be attached to shares.
     */
    @Keep
    public static void setSharingText(@Nullable String text) {
        Sharer.setShareText(text);
    }

    /**
     * Sets the strategy Garlador will use when sharing a gif.
     * @param strategy the sharing strategy
     */
    @Keep
    public static void setSharingStrategy(@NonNull SharingStrategy strategy) {
        Sharer.setSharingStrategy(strategy);
    }

    @Keep
    public static void setGifColorTable(@NonNull GifColorTable colorTable) {
        // The color table is a static default on the encoder, so it affects every later encode in
        // the process.
        GifWriter.defaultColorTable = colorTable;
    }

    static void setCapturer(@NonNull ViewCapturer capturer) {
        RecordingConfig.setDefaultCapturer(capturer);
    }

    /**
     * Pauses the recording and starts a share.
     * You will be informed about the share through a {@link ShareListener}, set
     * it using {@link Garlador#setShareListener(ShareListener)}.
     */
    @Deprecated
    @Keep
    public static void share() {
        shareInternal(null, null, null);
    }

    /**
     * Pauses the recording and starts a share.
     * You will be informed about the share through a {@link ShareListener}, set
     * it using {@link Garlador#setShareListener(ShareListener)}.
     * @param activity the current {@link Activity}
     */
    @Keep
    public static void share(@NonNull Activity activity) {
        shareInternal(activity, null, null);
    }

    /**
     * Pauses the recording and starts a share with the given configuration.
     * You will be informed about the share through a {@link ShareListener}, set
     * it using {@link Garlador#setShareListener(ShareListener)}.
     */
    @Deprecated
    @Keep
    public static void share(@Nullable ShareConfig config) {
        shareInternal(null, config, null);
    }

    /**
     * Pauses the recording and starts a share with the given configuration.
     * You will be informed about the share through a {@link ShareListener}, set
     * it using {@link Garlador#setShareListener(ShareListener)}.
     * @param activity the current {@link Activity}
     */
    @Keep
    public static void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareInternal(activity, config, null);
    }

    static void shareInternal(@NonNull final Activity activity,
                              @Nullable final ShareConfig config,
                              @Nullable final Bundle trackingData) {
        Logger.startSampledAction("share");
        try {
            // Recording is paused before sharing so the shared recording does not keep growing
            // while it is being sent.
            instance.recordingManager.pauseRecording();
            instance.sharingManager.share(
                    activity,
                    config,
                    instance.getSharingPath(),
                    null,
                    trackingData);

        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Starts a share of a gif to the Messenger application.
     */
    @Deprecated
    @Keep
    public static void shareToMessenger() {
        shareToMessenger(null, null);
    }

    /**
     * Starts a share of a gif to the Messenger application.
     */
    @Keep
    public static void shareToMessenger(@NonNull Activity activity) {
        shareToMessenger(activity, null);
    }

    /**
     * Starts a share of a gif to the Twitter application.
     */
    @Deprecated
    @Keep
    public static void shareToTwitter() {
        shareToTwitter(null, null);
    }

    /**
     * Starts a share of a gif to the Twitter application.
     */
    @Keep
    public static void shareToTwitter(@NonNull Activity activity) {
        shareToTwitter(activity, null);
    }

    /**
     * Starts a share of a gif using a text messaging application.
     */
    @Deprecated
    @Keep
    public static void shareToMessages() {
        shareToMessages(null, null);
    }

    /**
     * Starts a share of a gif using a text messaging application.
     */
    @Keep
    public static void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Starts a share of a gif using an email application.
     */
    @Deprecated
    @Keep
    public static void shareToMail() {
        shareToMail(null, null);
    }

    /**
     * Starts a share of a gif using an email application.
     */
    @Keep
    public static void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Starts a share of a gif to the Messenger application.
     */
    @Deprecated
    @Keep
    public static void shareToMessenger(@Nullable final ShareConfig config) {
        shareToMessenger(null, config);
    }

    /**
     * Starts a share of a gif to the Messenger application.
     */
    @Keep
    public static void shareToMessenger(@NonNull Activity activity, @Nullable final ShareConfig config) {
        Logger.startSampledAction("share");
        try {
            instance.sharingManager.shareToMessenger(
                    activity,
                    config,
                    instance.getSharingPath());
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Starts a share of a gif to the Twitter application.
     */
    @Deprecated
    @Keep
    public static void shareToTwitter(@Nullable ShareConfig config) {
        shareToTwitter(null, config);
    }

    /**
     * Starts a share of a gif to the Twitter application.
     */
    @Keep
    public static void shareToTwitter(@NonNull Activity activity, @Nullable final ShareConfig config) {
        Logger.startSampledAction("share");
        try {
            instance.sharingManager.shareToTwitter(
                    activity,
                    config,
                    instance.getSharingPath());
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Starts a share of a gif using a text messaging application.
     */
    @Deprecated
    @Keep
    public static void shareToMessages(@Nullable ShareConfig config) {
        shareToMessages(null, config);
    }

    /**
     * Starts a share of a gif using a text messaging application.
     */
    @Keep
    public static void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.startSampledAction("share");
        try {
            instance.sharingManager.shareToMessaging(
                    activity,
                    config,
                    instance.getSharingPath());
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Starts a share of a gif using an email application.
     */
    @Deprecated
    @Keep
    public static void shareToMail(@Nullable ShareConfig config) {
        shareToMail(null, config);
    }

    /**
     * Starts a share of a gif using an email application.
     */
    @Keep
    public static void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.startSampledAction("share");
        try {
            instance.sharingManager.shareToEmail(
                    activity,
                    config,
                    instance.getSharingPath());
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        } finally {
            Logger.endAction();
        }
    }

    /**
     * Returns the stored shares.
     * @param callback the callback to call when the request has completed
     * @return A list of shares, or an empty list if the call failed.
     */
    @Keep
    @NonNull
    public static List<Share> getShares(@Nullable ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Returns the stored shares accepted by the filter.
     * @param callback the callback to call when the request has completed
     * @param filter A filter to run on each Share, should it be in the return list?
     * @return A list of shares, or an empty list if the call failed.
     */
    @Keep
    @NonNull
    public static List<Share> getShares(@Nullable final ShareCallback callback,
                                        @Nullable final ShareFilter filter) {
        final long metricStart = System.nanoTime();
        try {
            if (callback != null) {
                // The callback validator is installed only when a callback is given, like the
                // events listener in the constructor.
                ShareCallback.mainHandler.set(MiscUtils.createHandler("ShareCallback"));
            }

            List<Share> list = instance.sharingManager.getShares(callback, filter);

            Logger.recordTiming("getShares", metricStart);
            return list;
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
            // A fresh empty list is returned on failure, so callers always get a non-null list
            // they can change.
            return new ArrayList<>();
        }
    }

    /**
     * Deletes the shares which are accepted by the provided filter.
     * @param filter the filter to apply to the stored shares.
     */
    @Keep
    public static void deleteShares(@NonNull final ShareFilter filter) {
        final long metricStart = System.nanoTime();
        try {
            instance.sharingManager.removeShares(filter);
            Logger.recordTiming("deleteShares", metricStart);
        } catch (RuntimeException e) {
            Logger.reportThrowable(e);
        }
    }

    /**
     * Sets a listener that is informed about shares.
     *
     * @param listener the listener to call.
     */
    @Keep
    public static void setShareListener(@Nullable ShareListener listener) {
        ShareListenerRegistry dispatcher = ShareListenerRegistry.getInstance();
        // The dispatcher is created only in the constructor, so a listener set before start() is
        // silently dropped.
        if (dispatcher != null) {
            dispatcher.setShareListener(listener);
        }
    }

    /**
     * Sets a listener that is told the user id the next time the server sends one.
     *
     * @param listener the listener to call once.
     */
    @Keep
    public static void setUserIdListener(@Nullable OnUserIdReceivedListener listener) {
        // As with setShareListener, a listener set before start() is dropped.
        if (instance != null) {
            if (listener != null) {
                OnUserIdReceivedListener.mainHandler.set(MiscUtils.createHandler("OnUserIdReceivedListener"));
            }
            synchronized (instance.lock) {
                instance.userIdListener = listener;
            }
        }
    }

    @Nullable
    String getSharingPath() {
        // The path received from the server takes priority; the default from the app key is used
        // until one has been stored.
        return preferences.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    void setSharingPath(@Nullable String path) {
        preferences.edit()
                .putString("garlador-sharing-URL-path", path)
                .apply();
    }

    @Keep
    public static void resetIdentity() {
        // This only takes effect if called before start(), because only the constructor reads and
        // clears this flag.
        identityReset = true;
    }

    static void sendEvent(@NonNull BaseEvent event) {
        instance.eventSender.send(event);
    }

    @Override
    public void onIdReceived(@Nullable String path) {
        setSharingPath(path);
    }

    @Override
    public void onNotificationsReceived(@NonNull final List<Event> events) {
        // Diagnostics are recorded for each event whether or not a listener exists, and the
        // listener is then called once with the whole list.
        final boolean hasListener = eventsListener != null;
        for (Event event : events) {
            Logger.startAction("notification", 1);

            Logger.addActionString("type", event.type.toString());
            Logger.addActionString("createdAt",
                    MiscUtils.formatDate(event.getCreatedAt()));
            Logger.addActionBoolean("isFirstSession", event.isFirstSession());
            Logger.addActionString("url", event.getUrl());
            ReferralCode referralCode = event.getReferralCode();
            if (referralCode != null) {
                Logger.addActionString("referralCode", referralCode.toString());
            }
            Logger.addActionString("senderUserId", event.getSenderUserId());
            Logger.addActionString("receiverUserId", event.getReceiverUserId());
            Logger.addActionBoolean("hasListener", hasListener);

            // endAction closes the action opened by startAction at the top of the loop, so every
            // event gets its own diagnostic entry.
            Logger.endAction();
        }

        if (eventsListener != null) {
            MiscUtils.runOnHandler(eventsListener, new Runnable() {
                @Override
                public void run() {
                    eventsListener.onEventsReceived(events);
                }
            });
        }
    }

    @Override
    public void onReferralCodeReceived(@NonNull final String link) {
        // The link is saved both in the store and in preferences so it is still available after a
        // restart.
        referralCodeStore.setReferralLink(link);
        preferences.edit().putString("garlador-referral-link", link).apply();
        // userIdListener is checked and cleared under the same lock, so a listener is called at
        // most once; it is set to null after the callback runs on its handler.
        synchronized (lock) {
            if (userIdListener != null) {
                MiscUtils.runOnHandler(userIdListener, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            userIdListener.onUserIdReceived(link);
                            userIdListener = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets how frames are captured: {@link CaptureMethod#VIEW} or
     * {@link CaptureMethod#OPENGL}.
     */
    @Keep
    public static void setCaptureMethod(CaptureMethod captureMethod) {
        // A null capture method throws NullPointerException at the switch; any value other than
        // VIEW or OPENGL leaves the capturer unchanged.
        switch (captureMethod) {
            case VIEW:
                Garlador.setCapturer(new DefaultScreenCapture());
                break;
            case OPENGL:
                Garlador.setCapturer(new OpenGLScreenCapture());
                break;
        }
    }

    @Keep
    public enum CaptureMethod {
        VIEW,
        OPENGL
    }

    @Nullable
    static Garlador getInstance() {
        return instance;
    }

    @Keep
    public static void setDebug(boolean active) {
        Logger.setEnabled(active);
    }

    @Keep
    public static void submitDebugData(@Nullable String title) {
        Logger.submitDebugData(title);
    }

    @Keep
    public static void initCapture(int bufferId, int fps, @NonNull String path) {
        JNI.initCapture(bufferId, fps, path);
    }

    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }
}
