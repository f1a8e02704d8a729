package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fetches and stores a cached list of {@link CachedPackage}s, update this list when packages
 * change on the device.
 *
 * Utilizes a frecency algorithm to rank results based on package popularity and recency.
 * {@link RefreshTask} launches the algorithm that adds {@link CachedPackage}s to the {@link #cache}.
 * The frecency scores are thereafter updated
 * as a {@link IncrementTask} when a user clicks an item in the share sheet.
 *
 * A {@link CachedPackage} may exist multiple times if GIF support and MP4 support are different.
 * If so, a package will exist once where its type is {@link ShareType#GIF} and once
 * where its type is {@link ShareType#MP4}.
 */
class CachedPackageManager {

    private static final Set<String> ignoredPackages;
    private static final Set<String> ignoredActivities;
    /**
     * Captures the generic HashMap<String, Long> type so the serializer can rebuild the score map
     * with its type parameters.
     */
    private static final Type scoreType = new TypeToken<HashMap<String, Long>>() {}.getType();
    static {
        // Capacity matches the entry count with load factor 1.0, so these fixed sets never resize.
        ignoredPackages = new HashSet<>(4, 1.0F);
        ignoredPackages.add("com.android.bluetooth");
        ignoredPackages.add("com.android.nfc");
        ignoredPackages.add("com.google.android.apps.docs");
        ignoredPackages.add("com.google.android.apps.translate");

        ignoredActivities = new HashSet<>(3, 1.0F);
        ignoredActivities.add("com.google.android.apps.hangouts.phone.VideoShareIntentActivity");
        ignoredActivities.add("com.google.android.apps.messaging.ui.conversationlist.VideoShareIntentActivity");
        ignoredActivities.add("com.facebook.lite.composer.activities.ShareIntentMultiPhotoAlphabeticalAlias");
    }

    private final Handler handler;
    // Do not allow tasks to overlap each other
    private final ArrayBlockingQueue<RefreshTask> refreshQueue;
    private final ArrayBlockingQueue<IncrementTask> incrementQueue;
    /**
     * Persisted scores keyed by cache key; synchronized because the handler thread and callers of
     * loadFrecencyScores may touch it.
     */
    private final Map<String, Long> frecencyScores;
    /** Volatile to support non-concurrent reads and writes from different threads */
    private volatile PackageCache cache;

    private final PackageManager packageManager;
    private final Gson serializer;
    private final SharedPreferences preferences;
    private final Context context;

    private CachedPackageManager(Context context, Gson serializer) {
        this.handler = MiscUtils.newBackgroundHandler("CachedPackageManager");
        this.frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());
        // One RefreshTask circulates: whoever polls it owns it until it puts itself back after
        // running; requests made meanwhile get tasks of their own.
        this.refreshQueue = new ArrayBlockingQueue<>(1);
        // Two reusable incrementers cap pending frecency increments at two; the constructor fills
        // both slots.
        this.incrementQueue = new ArrayBlockingQueue<>(2);
        this.cache = new PackageCache(new HashMap<String, CachedPackage>());
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.serializer = serializer;
        this.preferences = MiscUtils.preferences(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Package installs, removals and upgrades trigger a refresh or a removal.
        context.registerReceiver(new PackageChangeReceiver(this), filter);

        incrementQueue.add(new IncrementTask());
        incrementQueue.add(new IncrementTask());
    }

    static CachedPackageManager create(Context context, Gson serializer) {
        CachedPackageManager cachedPackageManager = new CachedPackageManager(context, serializer);
        // Post a Runnable that updates cache with all packages on the device
        cachedPackageManager.handler.post(new RefreshTask(cachedPackageManager));
        return cachedPackageManager;
    }

    void loadFrecencyScores() {
        // A non-empty map means scores are already in memory; loading again would overwrite newer
        // in-memory increments.
        if (!frecencyScores.isEmpty()) {
            // Scores are already loaded
            return;
        }
        String serializedScores = preferences.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        if (serializedScores.isEmpty()) {
            // No scores have been saved to persistent storage yet
            return;
        }
        HashMap<String, Long> cachedScores = serializer.fromJson(serializedScores, scoreType);
        frecencyScores.putAll(cachedScores);
    }

    void saveFrecencyScores() {
        String serializedScores = serializer.toJson(frecencyScores);
        // Save scores to persistent storage
        preferences.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", serializedScores).apply();
    }

    List<CachedPackage> getCachedPackages() {
        return cache.getPackages();
    }

    void requestRefresh() {
        queueRefresh(null, false);
    }

    /**
     * A null packageName means a full refresh; removal only applies when a package name is given.
     */
    void queueRefresh(String packageName, boolean shouldRemove) {
        // The queue holds at most one idle task. While a refresh is in progress a request gets a
        // task of its own, which runs after it on the same thread.
        RefreshTask task = refreshQueue.poll();
        if (task == null) {
            Logger.logDebug("Package refresh already in progress, queueing request");
            task = new RefreshTask(this);
        }
        task.setPending(packageName, packageName != null && shouldRemove);
        handler.post(task);
    }

    void updateCache(ShareType type,
                     List<ResolveInfo> resolveInfos,
                     boolean singlePackage) {
        // An empty query result leaves the existing cache untouched instead of wiping it.
        if (resolveInfos.size() < 1) {
            Logger.logDebug("No packages to cache. Aborting");
            return;
        }

        loadFrecencyScores();
        // Build a new cache map so that a single type of share intent can be updated
        Map<String, CachedPackage> newCache;
        // singlePackage is true when a single package was refreshed, so every existing entry of
        // every type is kept and only that package's entries are replaced.
        if (singlePackage) {
            newCache = cache.copyEntries();
        } else {
            // We want to update one Type of share intents. Preserve the others.
            newCache = new HashMap<>();
            // Copies entries of other share types in, so refreshing GIF targets does not drop MP4
            // targets and vice versa.
            for (CachedPackage cachedPackage : cache.copyEntries().values()) {
                if (cachedPackage.getType() != type) {
                    // This cached package is not the type we are dealing with now.
                    // It should go into the new populated cache.
                    newCache.put(cachedPackage.getKey(), cachedPackage);
                }
            }
        }

        for (ResolveInfo activity : resolveInfos) {
            String packageName = activity.activityInfo.packageName;
            if (ignoredPackages.contains(packageName)) {
                continue;
            }
            String activityName = activity.activityInfo.name;
            if (ignoredActivities.contains(activityName)) {
                continue;
            }
            String cacheKey = CachedPackage.cacheKey(packageName, activityName);
            // Existing entries are reused so their label and icon are not reloaded.
            CachedPackage oldPackage = cache.get(cacheKey);
            CachedPackage newPackage;
            if (oldPackage == null) {
                newPackage = new CachedPackage(
                        activityName,
                        activity.loadLabel(packageManager),
                        activity.activityInfo.packageName,
                        activity.icon,
                        type);
            } else {
                newPackage = oldPackage;
            }
            long frecency = 0;
            try {
                // Unboxing a missing score throws NullPointerException, which is caught here to
                // default to 0.
                frecency = frecencyScores.get(cacheKey);
            } catch (NullPointerException exception) {
                // Do nothing, we already have a default frecency of 0.
            }
            newPackage.setFrecency(frecency);
            newCache.put(cacheKey, newPackage);
        }
        // Replace old cache with new cache
        cache = new PackageCache(newCache);
    }

    private void removePackage(String packageName) {
        Map<String, CachedPackage> newCache = cache.copyEntries();
        Iterator<Map.Entry<String, CachedPackage>> iterator = newCache.entrySet().iterator();
        // Cache keys begin with the package name and a dash, so this removes every activity of
        // that package. A package whose name extends this one plus a dash would also match.
        String cacheKeyPrefix = packageName + "-";
        int removals = 0;

        while (iterator.hasNext()) {
            String cacheKey = iterator.next().getKey();
            if (cacheKey.startsWith(cacheKeyPrefix)) {
                iterator.remove();
                removals++;
            }
        }

        // Leaves the cache object as is when nothing matched.
        if (removals < 1) {
            Logger.debug("No packages found in cache to remove for package %s", packageName);
            return;
        }

        // Replace current cache with new removing the package
        cache = new PackageCache(newCache);
    }

    void queueIncrement(String packageName, String activityName) {
        IncrementTask task;
        try {
            // Wait 2 seconds to obtain an incrementer
            task = incrementQueue.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Logger.debug("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.",
                    packageName, activityName);
            // Set interrupted status
            Thread.currentThread().interrupt();
            return;
        }
        if (task == null) {
            Logger.debug("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.",
                    packageName, activityName);
            return;
        }
        task.setPackageName(packageName);
        task.setActivityName(activityName);
        handler.post(task);
    }

    void incrementFrecency(String packageName, String activityName) {
        String key = CachedPackage.cacheKey(packageName, activityName);
        CachedPackage cachedPackage = cache.get(key);
        if (cachedPackage == null) {
            Logger.debug("No cached package found to increment frecency for key: %s", key);
            return;
        }
        // Updates the in-memory package and the persisted score together so the next refresh
        // restores the new value.
        cachedPackage.incrementFrecency();
        frecencyScores.put(key, cachedPackage.getFrecency());
        saveFrecencyScores();
    }

    private List<ResolveInfo> queryShareActivities(@NonNull ShareType type,
                                                   @Nullable String packageName) {
        Intent intent = createShareIntent(type, packageName);
        return packageManager.queryIntentActivities(intent, 0);
    }

    private Intent createShareIntent(@NonNull ShareType type,
                                     @Nullable String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Placeholder extras make the query match activities that require text or a stream.
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType(type.getMimeType());
        if (packageName != null && !packageName.isEmpty()) {
            // Only query the particular package
            intent.setPackage(packageName);
        }
        return intent;
    }

    private class IncrementTask implements Runnable {
        private volatile String packageName;
        private volatile String activityName;

        @Override
        public void run() {
            incrementFrecency(packageName, activityName);
            // Returned to the pool only after running, which keeps at most two increments
            // outstanding.
            incrementQueue.add(this);
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        void setActivityName(String activityName) {
            this.activityName = activityName;
        }
    }

    /**
     * Refreshes the cached packages, or removes a single package from the cache, and then
     * returns itself to the refresh queue.
     */
    private static class RefreshTask implements Runnable {

        private final CachedPackageManager owner;
        private String packageName = null;
        private boolean pendingRemoval = false;

        RefreshTask(CachedPackageManager owner) {
            this.owner = owner;
        }

        @Override
        public synchronized void run() {
            try {
                long startTime = System.nanoTime();
                if (pendingRemoval) {
                    // Cleared before running so the next use of this task defaults to a refresh.
                    pendingRemoval = false;
                    this.owner.removePackage(packageName);
                    Logger.recordTiming("CachedPackageManager.ct_remove", startTime);
                } else {
                    // Refresh the cache with new GIF packages
                    List<ResolveInfo> resolveInfoListGif = owner.queryShareActivities(ShareType.GIF, packageName);
                    owner.updateCache(ShareType.GIF, resolveInfoListGif, packageName != null);

                    if (ShareType.MP4.isSupported(owner.context)) {
                        // Refresh the cache with new MP4 packages
                        List<ResolveInfo> resolveInfoListMp4 = owner.queryShareActivities(ShareType.MP4, packageName);
                        // If Garlador supports sharing of MP4 files we add all share capable packages to the caching.
                        owner.updateCache(ShareType.MP4, resolveInfoListMp4, packageName != null);
                    }
                    Logger.recordTiming("CachedPackageManager.ct_refresh", startTime);
                }
            } catch (RuntimeException exception) {
                Logger.reportThrowable(exception);
            } finally {
                // Always returns the task, even after a failure, so refresh requests are not
                // blocked for good; a task made while the queue's task was out is dropped here.
                this.owner.refreshQueue.offer(this);
            }
        }

        /**
         * Called from queueRefresh when adding this task to a queue.
         */
        synchronized void setPending(String packageName, boolean pendingRemoval) {
            this.packageName = packageName;
            this.pendingRemoval = pendingRemoval;
        }

    }

    /**
     * Queues a cache refresh when packages are added, removed or replaced.
     */
    static class PackageChangeReceiver extends BroadcastReceiver {

        private CachedPackageManager owner;

        PackageChangeReceiver(CachedPackageManager owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long startTime = System.nanoTime();
                String packageName = null;
                boolean shouldRemove = false;
                // Broadcasts without data cause a full refresh.
                if (intent != null && intent.getData() != null) {
                    packageName = intent.getData().getSchemeSpecificPart();
                    shouldRemove = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
                }
                owner.queueRefresh(packageName, shouldRemove);
                Logger.recordTiming("PackageChangeReceiver.onReceive", startTime);
            } catch (RuntimeException exception) {
                Logger.reportThrowable(exception);
            }
        }
    }
}
