/*
 * A read-only cache of shareable packages keyed by cache key. It can list them ranked by frecency,
 * or give a mutable copy of its map from which a new cache is built.
 */
package co.garlador.garlador;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An unchanging map of cached packages by cache key; updates build a new cache.
 */
class PackageCache {
    private final Map<String, CachedPackage> entries;

    PackageCache(Map<String, CachedPackage> entries) {
        // The given map is wrapped as a read-only view, so no caller can change the entries
        // through this cache.
        this.entries = Collections.unmodifiableMap(entries);
    }

    /**
     * The packages, highest frecency first.
     */
    List<CachedPackage> getPackages() {
        List<CachedPackage> packages = new ArrayList<>(entries.values());
        Collections.sort(packages, new Comparator<CachedPackage>() {
            @Override
            public int compare(CachedPackage lhs, CachedPackage rhs) {
                // The arguments are compared in reverse order, so the highest frecency comes
                // first.
                return Long.compare(rhs.getFrecency(), lhs.getFrecency());
            }
        });
        return packages;
    }

    Map<String, CachedPackage> getEntries() {
        return entries;
    }

    Map<String, CachedPackage> copyEntries() {
        // Returns a mutable copy; changing it does not touch this cache.
        return new HashMap<>(entries);
    }

    CachedPackage get(String key) {
        return entries.get(key);
    }
}
