package co.garlador.garlador;

/**
 * An installed activity that can receive a share of one {@link ShareType}, with its frecency score.
 */
class CachedPackage {
    private final String activityName;
    private final CharSequence label;
    private final String packageName;
    private final int icon;
    private final ShareType type;
    /**
     * Volatile, so sorting on another thread reads the latest score.
     */
    private volatile long frecency;

    CachedPackage(String activityName, CharSequence label, String packageName, int icon, ShareType type) {
        this.activityName = activityName;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.type = type;
    }

    /**
     * This key is the one PackageCache maps entries by.
     */
    static String cacheKey(String packageName, String activityName) {
        return packageName + "-" + activityName;
    }

    String getKey() {
        return cacheKey(packageName, activityName);
    }

    String getActivityName() {
        return activityName;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return packageName;
    }

    int getIcon() {
        return icon;
    }

    ShareType getType() {
        return type;
    }

    long getFrecency() {
        return frecency;
    }

    void setFrecency(long frecency) {
        this.frecency = frecency;
    }

    /**
     * Each selection adds the time it was made, in seconds, so both how often and how lately an
     * app was picked raise its rank.
     */
    void incrementFrecency() {
        // For example, picks at 1,500,000,000 s and a day later add up to 3,000,086,400. That
        // outranks a single pick made later.
        frecency += System.currentTimeMillis() / 1000;
    }
}
