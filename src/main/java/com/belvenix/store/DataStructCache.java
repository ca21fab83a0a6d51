package com.belvenix.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches of parsed data structures: {@link #cache} by key (for example a definition file's path),
 * {@link #instanceFileCache} for structures read from instance files.
 */
public class DataStructCache {

    public static final Map cache = new ConcurrentHashMap();

    public static final Map instanceFileCache = new ConcurrentHashMap();

    public static void clearInstanceFileCaches() {
        instanceFileCache.clear();
    }
}
