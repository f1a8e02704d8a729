/*
 * Builds and launches share intents that carry a referral link plus a recorded clip or a fallback
 * image, and keeps a local store of shares in shared preferences. share throttles calls, then on a
 * background handler createShareIntent does the work in order. It obtains the recording, starts
 * encoding, uploads and saves the share, builds one targeted send intent per cached package, and
 * wraps them in a system chooser launched through ShareActivity. ApiClient callbacks mark shares
 * submitted and save them, and failed GIF uploads are moved to a retry directory.
 * restoreCachedFiles and uploadPendingShares restart unfinished uploads. The package lists and the
 * exclusion set are static, shared by every instance.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

class Sharer implements ApiClient.ShareListener, ApiClient.GifUploadListener,
        IntentSelectedReceiver.Callback {

    /**
     * Minimum gap that lets a new share start while an earlier one is still flagged in progress;
     * read and written under the Sharer class lock together with lastShareTime and
     * shareInProgress.
     */
    private static long shareIntervalMs = 2000L;
    private static long lastShareTime;
    private static boolean shareInProgress;
    /**
     * Packages that receive only the text and link, never a media stream; every access
     * synchronizes on the set itself because setSharingStrategy can change it from any thread.
     */
    private static final Set<String> packagesToExclude = new HashSet<>();
    /**
     * The messenger, email, SMS and twitter lists hold substrings, not full package names:
     * createTargetedIntents keeps a package when its name contains any entry, so the entry "mail"
     * keeps every package whose name contains it.
     */
    private static final List<String> messengerPackages = new ArrayList<>();
    private static final List<String> emailPackages = new ArrayList<>();
    private static final List<String> smsPackages = new ArrayList<>();
    /**
     * Packages that get the MP4 file instead of their cached type's file; filled only by the
     * constructor when MP4 is supported, and never cleared.
     */
    private static final Set<String> mp4Packages = new HashSet<>();
    private static final Set<String> newTaskPackages = new HashSet<>();
    private static final Set<String> socialAppPackages = new HashSet<>();
    private static final List<String> twitterPackages = new ArrayList<>();
    /**
     * Prefix for every share text; buildShareText and buildHtmlText read it when an intent is
     * built, so a change affects later shares only.
     */
    private static String shareText = "No way you'll beat my score";
    private static AtomicReference<SharingStrategy> sharingStrategy =
            new AtomicReference<>(SharingStrategy.LINK);

    private String selectedPackageName;  // Set when a share target is selected in the chooser
    /**
     * Elapsed-realtime of the last package refresh request, compared in maybeRefreshPackages
     * against a five-minute interval.
     */
    private long lastRefreshTime = 0L;

    private final Context context;
    private final RecordingStore recordingStore;
    private final RecordingManager recordingManager;
    private final Handler shareHandler;
    private ApiClient apiClient;
    private CachedPackageManager packageManager;
    private final SharedPreferences sharePrefs;

    private final ReferralCodeStore referralCodeStore;
    private final Stateful sessionTracker;
    private final Gson serializer;

    static {
        socialAppPackages.add("com.facebook.katana");
        socialAppPackages.add("com.facebook.lite");
        socialAppPackages.add("com.facebook.mlite");
        socialAppPackages.add("com.facebook.orca");
        socialAppPackages.add("com.linecorp.linelite");
        socialAppPackages.add("jp.naver.line.android");
        socialAppPackages.add("kik.android");
        socialAppPackages.add("com.snapchat.android");
        socialAppPackages.add("com.reddit.frontpage");

        synchronized (packagesToExclude) {
            // By default only social apps should be excluded. If a user were to pass
            // SharingStrategy.MEDIA to the share config, then the social apps are removed from the
            // set and allowed to receive media.
            packagesToExclude.addAll(socialAppPackages);

            // These apps always get the URL only, without any attached file.
            packagesToExclude.add("com.skype.raider");
            packagesToExclude.add("com.Slack");
            packagesToExclude.add("com.zhihu.android");
            packagesToExclude.add("me.bluemail.mail");
        }

        messengerPackages.add("facebook.orca");
        messengerPackages.add("facebook.mlite");

        emailPackages.add("email");
        emailPackages.add("mail");
        emailPackages.add("gm");
        emailPackages.add("outlook");
        emailPackages.add("k9");

        smsPackages.add("messaging");
        smsPackages.add("mms");
        smsPackages.add("sms");
        smsPackages.add("conversations");

        twitterPackages.add("twitter");

        newTaskPackages.add("com.discord");
        newTaskPackages.add("com.snapchat.android");
        newTaskPackages.add("com.facebook.lite");
    }

    public Sharer(Context context,
                  ReferralCodeStore referralCodeStore,
                  RecordingStore recordingStore,
                  RecordingManager recordingManager,
                  ApiClient apiClient,
                  Gson serializer,
                  CachedPackageManager packageManager,
                  Stateful sessionTracker) {
        this.context = context;
        this.serializer = serializer;
        this.referralCodeStore = referralCodeStore;
        this.recordingStore = recordingStore;
        this.recordingManager = recordingManager;
        this.apiClient = apiClient;
        this.sessionTracker = sessionTracker;
        // Registers this instance as the ApiClient's share and GIF listener, so onSharesReceived,
        // onSharesSubmitted and onGifUploadFailed arrive here.
        this.apiClient.setShareListener(this);
        this.apiClient.setGifListener(this);
        this.sharePrefs = context.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE);
        // All share work runs on this single background handler, queued by share and post.
        this.shareHandler = MiscUtils.newBackgroundHandler("ShareThread");
        this.packageManager = packageManager;
        // mp4Packages is static, so a later construction adds the same entries again, which a set
        // ignores.
        if (ShareType.MP4.isSupported(context)) {
            mp4Packages.add("com.facebook.katana");
            mp4Packages.add("com.facebook.lite");
            mp4Packages.add("com.instagram.android");
            mp4Packages.add("com.linecorp.linelite");
            mp4Packages.add("com.tencent.androidqqmail");
            mp4Packages.add("com.twitter.android");
            mp4Packages.add("com.zing.zalo");
            mp4Packages.add("jp.naver.line.android");
            mp4Packages.add("com.viber.voip");
            mp4Packages.add("com.imgur.mobile");
            mp4Packages.add("kik.android");
        }
    }

    public static String getShareText() {
        return shareText;
    }

    public static void setShareText(String shareText) {
        Sharer.shareText = shareText;
    }

    /**
     * MEDIA removes the social apps from the exclusion set so they receive media; any other
     * strategy adds them back. The four always-excluded packages are untouched either way.
     */
    static void setSharingStrategy(@NonNull SharingStrategy sharingStrategy) {
        Sharer.sharingStrategy.set(sharingStrategy);
        if (sharingStrategy.equals(SharingStrategy.MEDIA)) {
            synchronized (packagesToExclude) {
                packagesToExclude.removeAll(socialAppPackages);
            }
        } else {
            synchronized (packagesToExclude) {
                packagesToExclude.addAll(socialAppPackages);
            }
        }
    }

    /**
     * Returns the package name of the last selected share target, if any.
     */
    @Nullable
    String getSelectedPackageName() {
        return selectedPackageName;
    }

    void setSelectedPackageName(@Nullable String selectedPackageName) {
        this.selectedPackageName = selectedPackageName;
    }

    /**
     * Runs the task on the same background thread as share, after anything already queued there.
     */
    void post(Runnable runnable) {
        shareHandler.post(runnable);
    }

    public void share(final @Nullable Activity activity,
                      final @Nullable ShareConfig config,
                      final @NonNull String gameId,
                      final @Nullable List<String> targetPackages,
                      final @Nullable Bundle extras) {
        // A call is dropped only when an earlier share is still flagged in progress and started
        // less than shareIntervalMs ago. Example: a share at 10000 ms and another at 11500 ms is
        // dropped, but at 12000 ms the new one goes ahead even if the first never cleared its
        // flag.
        synchronized (Sharer.class) {
            long currentTime = SystemClock.elapsedRealtime();
            if (shareInProgress && (currentTime - lastShareTime) < shareIntervalMs) {
                Logger.logDebug("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareTime = currentTime;
        }

        // The start time is also stored on ShareActivity, and here it records how long the task
        // waited in the handler queue.
        final long startNanos = ShareActivity.fullShareStartTime = System.nanoTime();
        // Everything below runs on the share thread, so share returns before the chooser starts.
        shareHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.startSampledAction("Sharer.share");
                try {
                    Logger.recordQueueWait(startNanos);
                    Intent sendIntent = createShareIntent(config, gameId, targetPackages, extras);
                    (activity != null ? activity : context).startActivity(sendIntent);
                    Garlador.sendEvent(ShareInitiatedEvent.create(sessionTracker.getName(),
                            referralCodeStore.getReferralCode().getShareId()));
                } catch (RuntimeException ex) {
                    Logger.reportThrowable(ex);
                } finally {
                    Logger.endAction();
                }
            }
        });
    }

    /**
     * Lets the next share start at once instead of waiting out shareIntervalMs.
     */
    static void clearShareInProgress() {
        synchronized (Sharer.class) {
            shareInProgress = false;
        }
    }

    @NonNull Intent createShareIntent(@Nullable ShareConfig config,
            @NonNull String gameId,
            @Nullable List<String> targetPackages,
            final @Nullable Bundle extras) {
        // A null config is replaced by defaults so every later step can rely on one.
        if (config == null) {
            config = new ShareConfig();
        }
        Share share = config.build();
        // The recording is looked up by the config's recording id; whether it is stored on disk
        // decides between a fallback image and encoding.
        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        Recording recording = recordingManager.obtainRecording(recordingConfig);

        Uri shareUri = createShareUri(share, gameId);

        // hasUrl is false when the built URL equals a bare "/".
        Logger.addActionBoolean("hasUrl", !Uri.parse("/").equals(share.getUrl()));
        Logger.addActionString("media", "no-source");

        File fallbackFile = null; // Fallback file, only set if there is no stored recording.
        // With no stored recording, the share is marked as a GIF fallback, and a drawable resource
        // id takes precedence over an asset path; with neither, fallbackFile stays null and only
        // text is shared.
        if (!recording.isStored(context)) {
            share.setGifStateFallback();
            if (config.getFallbackImage() != 0) {
                fallbackFile = MiscUtils.copyDrawableToFile(context, config.getFallbackImage());
                Logger.addActionString("fallback", "bitmap");
            } else if (config.getFallbackImageUrl() != null) {
                fallbackFile = MiscUtils.copyAssetToFile(context, config.getFallbackImageUrl());
                Logger.addActionString("fallback", "path");
            }
        } else {
            // With a stored recording, each default encoder runs asynchronously through
            // recordingStore; when there are several, they share one CyclicBarrier sized to the
            // encoder count, passed along with the ApiClient.
            List<MediaEncoder> encoders = MediaEncoder.getDefaultEncoders();
            CyclicBarrier barrier = null;

            // Barriers are only necessary when running multiple encoders.
            if (encoders.size() > 1) {
                barrier = new CyclicBarrier(encoders.size());
            }

            for (MediaEncoder encoder : encoders) {
                encodeMedia(encoder, recording, config, share, barrier);
            }
            Logger.addActionString("media", "encode");
        }

        // The share is uploaded and saved locally before the intent is built, so it is recorded
        // even if starting the chooser later fails.
        apiClient.uploadShare(share);
        saveShare(share);
        String url = shareUri.toString();
        String text = buildShareText(url);
        String htmlText = buildHtmlText(url);


        // A share without a stored recording names no recording, so only a fallback file goes out.
        String recordingId = share.isGifStateFallback() ? null : recording.getIdentifier();
        Intent shareIntent = createChooserIntent(recordingId, text, htmlText,
                share.getShareId(), fallbackFile, targetPackages, extras);

        // The chooser is launched through ShareActivity.
        Intent activityIntent = new Intent(context, ShareActivity.class);
        activityIntent.putExtra("EXTRA_SHARE_INTENT", shareIntent);
        activityIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return activityIntent;
    }

    public void shareToMessenger(final @Nullable Activity activity,
                                 final @Nullable ShareConfig config,
                                 final @NonNull String shareName) {
        // Each channel helper passes its substring list, so only matching packages are offered,
        // falling back to all packages when none match.
        share(activity, config, shareName, messengerPackages, null);
    }

    public void shareToTwitter(final @Nullable Activity activity,
                               final @Nullable ShareConfig config,
                               final @NonNull String shareName) {
        share(activity, config, shareName, twitterPackages, null);
    }

    public void shareToMessaging(final @Nullable Activity activity,
                                 final @Nullable ShareConfig config,
                                 final @NonNull String shareName) {
        share(activity, config, shareName, smsPackages, null);
    }

    public void shareToEmail(final @Nullable Activity activity,
                             final @Nullable ShareConfig config,
                             final @NonNull String shareName) {
        share(activity, config, shareName, emailPackages, null);
    }

    private Uri createShareUri(Share share, String gameId) {
        // Every share gets a newly generated referral code, attached to the share before the URI
        // is built from it.
        ReferralCode referralCode = referralCodeStore.generateReferralCode();
        share.setReferralCode(referralCode);
        String host;
        try {
            host = context.getResources().getString(R.string.garlador_host);
        } catch (NoClassDefFoundError e) {
            Logger.warn("Failed to load link domain from string resources, using default");
            host = "mgcl.co";
        }
        return share.buildShareUri(referralCode, host, gameId);
    }

    private Intent createChooserIntent(@Nullable String recordingId,
                                       @NonNull String shareText,
                                       @NonNull String htmlText,
                                       @NonNull String shareId,
                                       @Nullable File file,
                                       @Nullable List<String> targetPackages,
                                       final @Nullable Bundle extras) {
        final long startNanos = System.nanoTime();
        Set<LabeledIntent> intents = createTargetedIntents(recordingId, shareText, htmlText, file,
                targetPackages, extras);
        // With no matching targets the system chooser is used, attaching the fallback file or the
        // recording's GIF, if there is one.
        if (intents.size() == 0) {
            Logger.warn("Unable to create Garlador chooser intent (no intents found to handle" +
                    " media), defaulting to standard system chooser intent for GIFs only.");
            // The fallback file wins over the recording's GIF; with neither, gifUri is null and
            // the intent is sent as plain text.
            Uri gifUri = file != null
                    ? getFileUri(file)
                    : recordingId == null ? null : getFileUri(ShareType.GIF.getFile(context, recordingId));
            Intent intent = new Intent();
            configureSendIntent(intent, gifUri, shareText, htmlText, null, null);
            return Intent.createChooser(intent, "Share GIF");
        }

        // The last intent becomes the chooser's main intent, the others are passed as initial
        // intents.
        LabeledIntent[] extraIntents = new LabeledIntent[intents.size()-1];
        int i = 0;
        LabeledIntent lastIntent = null;

        // Example: for intents A, B, C in insertion order, extraIntents holds A and B, and C
        // becomes the main intent.
        for (LabeledIntent intent1: intents) {
            lastIntent = intent1;
            if (i == intents.size() - 1) {
                break;
            }
            extraIntents[i] = intent1;
            i++;
        }

        Logger.addActionInt("packageCount", intents.size());

        Intent chooserIntent;
        // On API 22 and later the chooser reports the chosen component through a broadcast tagged
        // with the share id, to this app only. The pending intent takes this share's id, and from
        // API 31 on it says it is mutable, since the chooser fills in the chosen component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent broadcast = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            broadcast.putExtra("EXTRA_SHARE_ID", shareId);
            broadcast.setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every share reuse one pending intent,
            // updating its share id extra to the latest share.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcast, flags);
            chooserIntent = Intent.createChooser(lastIntent, "Share GIF",
                    pendingIntent.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(lastIntent, "Share GIF");
        }

        // The initial intents appear as extra chooser targets, alongside the targets that match
        // the main intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        Logger.recordTiming("getChooserIntent", startNanos);
        return chooserIntent;
    }

    private Set<LabeledIntent> createTargetedIntents(@Nullable String recordingId,
                                                     @NonNull String shareText,
                                                     @NonNull String htmlText,
                                                     @Nullable File file,
                                                     @Nullable List<String> targetPackages,
                                                     final @Nullable Bundle extras) {
        Set<LabeledIntent> intents = new LinkedHashSet<>();
        Set<String> excludedPackages = new HashSet<>(9);
        synchronized (packagesToExclude) {
            // Work on a copy of the shared set.
            excludedPackages.addAll(packagesToExclude);
        }

        // One intent per cached package, in the package manager's order; the LinkedHashSet keeps
        // that order, which decides the last intent and so the chooser's main intent.
        for (CachedPackage info : packageManager.getCachedPackages()) {
            String packageName = info.getPackageName();

            if (targetPackages != null) {
                boolean found = false;
                for (String target : targetPackages) {
                    // Substring match: a target "sms" keeps any package whose name contains it
                    // anywhere.
                    if (packageName.contains(target)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }

            // Excluded packages only get the link as text.
            File mediaFile;
            // Media is chosen in priority order: an excluded package gets none, then the fallback
            // file, then nothing when there is no recording, then MP4 for mp4Packages, and
            // otherwise the file of the package's cached share type.
            if (excludedPackages.contains(packageName)) {
                mediaFile = null;
            } else if (file != null) {
                mediaFile = file;
            } else if (recordingId == null) {
                mediaFile = null;
            } else if (mp4Packages.contains(packageName)) {
                mediaFile = ShareType.MP4.getFile(context, recordingId);
            } else {
                mediaFile = info.getType().getFile(context, recordingId);
            }
            // A null file gives a null URI, and configureSendIntent then sends text/plain.
            Uri uri = getFileUri(mediaFile);

            Intent intent = new Intent();
            intent = configureSendIntent(intent, uri, shareText, htmlText, extras, packageName);
            // The explicit component pins the intent to the cached activity, and the LabeledIntent
            // shows the cached label and icon in the chooser.
            intent.setComponent(new ComponentName(packageName, info.getActivityName()));

            if (newTaskPackages.contains(packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intents.add(new LabeledIntent(intent, packageName, info.getLabel(), info.getIcon()));
        }

        if (targetPackages != null) {
            if (intents.size() == 0) {
                // Retry without target packages
                Logger.warn("Unable to get targeted intents, defaulting to regular share");
                // The retry passes null targets, so it cannot retry again; it lists every cached
                // package.
                return createTargetedIntents(recordingId, shareText, htmlText, file, null, extras);
            } else {
                // These are reference comparisons: only the static lists themselves are recognised
                // as channels, and an equal list from elsewhere logs no channel.
                if (targetPackages == emailPackages) {
                    Logger.addActionString("targetChannel", "mail");
                } else if (targetPackages == smsPackages) {
                    Logger.addActionString("targetChannel", "messages");
                } else if (targetPackages == messengerPackages) {
                    Logger.addActionString("targetChannel", "messenger");
                } else if (targetPackages == twitterPackages) {
                    Logger.addActionString("targetChannel", "twitter");
                }
            }
        }

        return intents;
    }

    private void encodeMedia(@NonNull MediaEncoder encoder,
                             @NonNull Recording recording,
                             @NonNull ShareConfig config,
                             @NonNull Share share,
                             @Nullable CyclicBarrier encoderUploadBarrier) {
        recordingStore.encodeAsync(encoder, recording, config, share, apiClient,
                encoderUploadBarrier);
    }

    @Nullable
    private Uri getFileUri(@Nullable File file) {
        if (file == null) {
            return null;
        }

        Uri result = null;
        String authority = fileProviderAuthority();

        // The URI comes from the app's file provider under the authority built by
        // fileProviderAuthority. A NullPointerException is logged and reported, and null is
        // returned, so that target gets plain text.
        try {
            result = GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException npe) {
            Logger.warn(
                "Application is misconfigured, there's no file provider declared " +
                "with the expected authority '%s'. If using Unity, make sure the " +
                "AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador " +
                "configuration.",
                authority
            );
            Logger.reportThrowable(npe);
        }

        return result;
    }

    private String buildShareText(String url) {
        return getShareText() + "\n" + url;
    }

    private String buildHtmlText(String url) {

        String urlForAnchor = url.replaceFirst("[a-z]+://", "");

        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>",
                getShareText(), url, urlForAnchor);
    }

    private Intent configureSendIntent(@NonNull Intent intent,
                                       @Nullable Uri uri,
                                       String text,
                                       String htmlText,
                                       final @Nullable Bundle extras,
                                       @Nullable String targetPackage) {
        // A null target becomes the empty string, so the equals check below cannot throw.
        targetPackage = targetPackage == null ? "" : targetPackage;

        intent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // With a URI, the MIME type comes from the content resolver and the stream is
            // attached; read access is granted both by the intent flag and directly to the target
            // package.
            intent.setType(context.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // One specific package gets the share text as its subject and a fixed tag list ending in
        // this app's package name as its text; every other package gets the share text as
        // EXTRA_TEXT.
        if (targetPackage.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + context.getPackageName());
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);

        // Caller extras are added last, so any key they share with the extras set above overwrites
        // them.
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    private String fileProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Persist the given share to local storage, if the referral code is not null.
     * If a share already exists with the same share id, it will be replaced.
     */
    public void saveShare(@Nullable Share share) {
        if (share != null) {
            upsertShare(share);
        }
    }

    private void upsertShare(Share share) {
        boolean exists = false;
        // Shares are matched by share id. Each upsert loads the whole stored set, replaces or
        // appends, and writes the set back.
        List<Share> shares = loadShares();
        for (int i = 0; i < shares.size(); i++) {
            if (shares.get(i).getReferralCode() != null
                    && shares.get(i).getShareId().equals(share.getShareId())) {
                shares.set(i, share);
                exists = true;
                break;
            }
        }
        if (!exists) {
            shares.add(share);
        }
        storeShares(shares);
    }

    private List<Share> loadShares() {
        // Each share is stored as one JSON string in a string set, so order is not kept, and a
        // malformed entry is skipped and vanishes at the next store.
        Set<String> jsonSet = sharePrefs.getStringSet("garlador-shares", Collections.emptySet());
        List<Share> shares = new ArrayList<>();
        for (String json : jsonSet) {
            try {
                Share share = serializer.fromJson(json, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonSyntaxException e) {
                Logger.warn("Local share JSON was malformed, skipping it");
            }
        }
        return shares;
    }

    private void storeShares(@Nullable List<Share> shares) {
        if (shares == null) {
            return;
        }
        Set<String> jsonSet = new HashSet<>();
        for (Share share : shares) {
            // Shares without a referral code are not written, so saving, upserting or removing
            // drops them from storage.
            if (share.getReferralCode() != null) {
                jsonSet.add(serializer.toJson(share));
            }
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        sharePrefs.edit().putStringSet("garlador-shares", jsonSet).apply();
    }

    /**
     * Returns all stored shares that pass the given filter. If any are found, they are also
     * refreshed asynchronously and passed to the callback.
     */
    public List<Share> getShares(@Nullable final Garlador.ShareCallback shareCallback,
                                 @Nullable Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        final List<Share> filteredShares = new ArrayList<>();
        if (filter != null) {
            for (Share share : shares) {
                try {
                    if (filter.accept(share)) {
                        filteredShares.add(share);
                    }
                } catch (RuntimeException ex) {
                    // A filter's runtime exception aborts the whole call, wrapped in
                    // WrappedException.
                    throw new WrappedException(ex);
                }
            }
        } else {
            filteredShares.addAll(shares);
        }

        // The returned list is the stored state; refreshed shares reach only the callback, after
        // ApiClient.updateShares answers, and with no matches the callback is never called.
        if (filteredShares.size() > 0) {
            notifyShares(filteredShares, shareCallback);
        }

        return filteredShares;
    }

    private void notifyShares(final List<Share> shares,
                              final Garlador.ShareCallback shareCallback) {
        apiClient.updateShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> fresh) {
                notifyCallback(fresh, shareCallback);
            }
        });
    }

    private void notifyCallback(final List<Share> shares,
                                final Garlador.ShareCallback shareCallback) {
        for (Share share : shares) {
            // Fresh shares are saved first, each reloading and rewriting the stored set; the
            // callback then runs on its handler through MiscUtils.runOnHandler.
            upsertShare(share);
        }

        if (shareCallback != null) {
            MiscUtils.runOnHandler(shareCallback, new Runnable() {
                @Override
                public void run() {
                    shareCallback.shares(shares);
                }
            });
        }
    }

    /**
     * Removes shares based on the given filter. Shares that pass the filter are removed,
     * and shares that don't are kept.
     */
    public void removeShares(Garlador.ShareFilter shareFilter) {
        List<Share> shares = loadShares();
        List<Share> result = new ArrayList<>();
        for (Share share : shares) {
            // Shares the filter accepts are removed; the rest are kept.
            if (!shareFilter.accept(share)) {
                result.add(share);
            }
        }
        storeShares(result);
    }

    @Override
    public void onSharesReceived(List<Share> list) {
        markAndSaveShares(list);
    }

    @Override
    public void onGifUploadFailed(File gif, Share share) {
        moveShareFile(gif, share);
    }

    @Override
    public void onSharesSubmitted(List<Share> list) {
        markAndSaveShares(list);

    }

    private void markAndSaveShares(List<Share> list) {
        // Received and submitted lists are both marked submitted, so uploadPendingShares will not
        // send them again, then saved with no callback.
        for (Share share : list) {
            share.setSubmitted(true);
        }
        notifyCallback(list, null);
    }

    void moveShareFile(File file, Share share) {
        File retryDir = MiscUtils.retryDir(context);
        final String extension = MiscUtils.getExtension(file);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        };
        List<File> fileList = MiscUtils.sortByModified(
                new ArrayList<>(Arrays.asList(retryDir.listFiles(filter))),
                true
        );

        // Keep at most one older file with this extension.
        while (fileList.size() >= 2) {
            File oldFile = fileList.remove(0);
            if (!oldFile.delete()) {
                Logger.warnTransient("Failed to delete file: %s", oldFile.getAbsolutePath());
            }
        }

        // The file is renamed to the share id followed by the extension, which restoreCachedFiles
        // later turns back into a share id; a failed rename is only logged.
        File newName = new File(retryDir.getAbsolutePath() + "/" + share.getShareId() + extension);
        if (!file.renameTo(newName)) {
            Logger.logDebug("Unable to rename " + file.getPath() + " to " + newName.getPath());
        }
    }

    /**
     * Re-initiates the upload of media files that are still cached locally.
     * @see #uploadPendingShares
     */
    void restoreCachedFiles() {
        for (File cachedFile : MiscUtils.retryDir(context).listFiles()) {
            ShareType type = null;
            // The first ShareType whose extension ends the file name wins; files matching none are
            // left alone.
            for (ShareType t : ShareType.values()) {
                if (cachedFile.getName().endsWith(t.extension)) {
                    type = t;
                    break;
                }
            }
            if (type != null) {
                String shareId = cachedFile.getName().replace(type.extension, "");
                Share share = null;
                // If several stored shares have this id, the last one loaded wins; with none, a
                // bare share is built whose referral code carries the share id.
                for (Share s : loadShares()) {
                    if (s.getShareId().equals(shareId)) {
                        share = s;
                    }
                }
                if (share == null) {
                    share = new Share(null, null);
                    share.setReferralCode(new ReferralCode(null, shareId, sharePrefs));
                }
                apiClient.uploadGif(context, type, cachedFile, share);
            }
        }
    }

    /**
     * Re-initiates the upload of locally stored shares that have not been uploaded yet.
     */
    void uploadPendingShares() {
        for (Share share : loadShares()) {
            // Shares marked submitted by markAndSaveShares are skipped.
            if (!share.getSubmitted()) {
                apiClient.uploadShare(share);
            }
        }
    }

    void maybeRefreshPackages() {
        final long expireIntervalMillis = 300000L;

        // Refreshes at most once per 300000 ms of elapsed realtime. Example: a refresh at 1000000
        // ms blocks later calls until 1300000 ms. Since lastRefreshTime starts at zero, calls
        // during the first five minutes after boot do not refresh.
        if (SystemClock.elapsedRealtime() - lastRefreshTime < expireIntervalMillis) {
            return;
        }

        packageManager.requestRefresh();
        lastRefreshTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onComponentSelected(String packageName, String className) {
        // sets packageName of the selected component as the selected package name
        setSelectedPackageName(packageName);
        // The stored name is read and cleared by the next share result; the event carries the
        // package name, and incrementFrecency is called for the exact chosen component.
        BaseEvent event = new BaseEvent("share-channel-selected", sessionTracker.getName());
        event.builder.packageName = packageName;
        Garlador.sendEvent(event);
        packageManager.incrementFrecency(packageName, className);
    }
}
