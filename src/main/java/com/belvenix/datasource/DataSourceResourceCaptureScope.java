package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.pool.PoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request-scoped resource capture for DataSource instances. Tracks borrowed DS
 * instances, returns any that were not freed when the scope stops, and pins the
 * pool identity for the duration of the scope.
 * <p>
 * Nesting is allowed. Inner non-isolated scopes share the outer scope's cache and
 * tracking. Inner isolated scopes use a separate cache and handle only their own
 * instances.
 * <h3>Usage</h3>
 * <pre>
 * DataSourceResourceCaptureScope rcs = new DataSourceResourceCaptureScope();
 * rcs.startCapturingResources();
 * try {
 *     // work that borrows data sources ...
 * } finally {
 *     rcs.stopCapturingResources();
 * }
 * </pre>
 * <h3>Pool hot-swap safety</h3>
 * Each scope captures the current PoolManager at entry via
 * {@link DataSourceManager#captureCurrentPool()}. Inner scopes inherit the outer
 * scope's pool. This ensures active scopes continue using the pool they started
 * with even if {@link DataSourceManager#hotSwapPool()} replaces the global pool.
 *
 * @see DataSourceManager
 */
public class DataSourceResourceCaptureScope implements ResourceCaptureScope {

    private static Logger log = new Logger(DataSourceResourceCaptureScope.class.getName());

    private Set<DataSource> borrowedInstances;
    private Map<String, DataSource> cachedInstances;
    private boolean ownsCache;
    private PoolManager capturedPoolManager;
    private int poolBorrows;
    private boolean stopped;

    private boolean isolated;
    private DataSourceResourceCaptureScope suspendedOuter;
    private boolean yielded;
    private List<Runnable> deferredCleanups;

    public DataSourceResourceCaptureScope() {
    }

    DataSourceResourceCaptureScope(boolean isolated) {
        this.isolated = isolated;
    }

    /**
     * Start capturing. Inner non-isolated scopes share the outer scope's cache.
     * Inner isolated scopes get their own separate cache, remember the outer scope
     * and replace it as the thread's active scope. The outer scope is restored by
     * {@link #yieldToOuter()} or by {@link #stopCapturingResources()}.
     */
    @Override
    public void startCapturingResources() {
        DataSourceManager.incrementScopeDepth();

        DataSourceResourceCaptureScope existing = DataSourceManager.getActiveRCS();
        if (existing != null && !isolated) {
            borrowedInstances = existing.borrowedInstances;
            cachedInstances = existing.cachedInstances;
            capturedPoolManager = existing.capturedPoolManager;
            ownsCache = false;
            log.debug("RCS inner scope started");
        } else {
           if (isolated && existing != null) {
               suspendedOuter = existing;
               DataSourceManager.clearActiveRCS();
               log.debug("RCS isolated scope started; outer scope suspended; pool="
                    + System.identityHashCode(existing.capturedPoolManager));
            }
            borrowedInstances = Collections.newSetFromMap(new IdentityHashMap<>());
            cachedInstances = new HashMap<>();
            ownsCache = true;
            capturedPoolManager = DataSourceManager.captureCurrentPool();
            DataSourceManager.setActiveRCS(this);
            log.debug("RCS outermost scope started; pool=" + System.identityHashCode(capturedPoolManager));
        }
    }

    /**
     * Stop capturing and clean up. A cache-owning scope runs its deferred cleanups and
     * returns all still-tracked instances to the captured pool. Inner scopes only
     * decrement depth; yielded scopes do not restore activeRCS again (already restored
     * by {@link #yieldToOuter()}).
     */
    @Override
    public void stopCapturingResources() {
        if (stopped) return;
        stopped = true;

        if (ownsCache) {
            if (deferredCleanups != null) {
                for (Runnable cleanup : deferredCleanups) {
                    try {
                        cleanup.run();
                    } catch (Exception e) {
                        log.warn("Error during deferred isolated-scope cleanup", e);
                    }
                }
                deferredCleanups = null;
            }

            int returned = 0;
            int refused = 0;
            for (DataSource ds : borrowedInstances) {
                if (ds == null) {
                    continue;
                }
                try {
                    if (DataSourceManager._freeToPool(ds, capturedPoolManager, false)) {
                        returned++;
                    } else {
                        refused++;
                    }
                } catch (Exception e) {
                    log.warn("Error returning DS '" + ds.getName() + "' to pool", e);
                }
            }
            if (refused > 0) {
                log.warn("RCS outermost scope stopped; ownership validation refused to return "
                    + refused + " DS instances, which were left untouched");
            }
            if (returned > 0) {
                log.debug("RCS outermost scope stopped; safety-net returned " + returned + " unfree'd DS instances");
            } else if (refused == 0) {
                log.debug("RCS outermost scope stopped; all instances were properly freed"
                    + " (poolBorrows=" + poolBorrows + ")");
            }
            borrowedInstances.clear();
            cachedInstances.clear();
            DataSourceManager.decrementPoolRefCount(capturedPoolManager);
            if (DataSourceManager.executeDeferredHotSwapIfRequested()) {
                log.info("Deferred pool hot-swap executed at RCS scope close");
            }
            if (!yielded) {
                if (suspendedOuter != null) {
                    DataSourceManager.setActiveRCS(suspendedOuter);
                } else {
                    DataSourceManager.clearActiveRCS();
                }
            }
        } else {
            log.debug("RCS inner scope stopped");
        }

        DataSourceManager.decrementScopeDepth();
    }

    /**
     * Restores the outer scope (if any) as the thread's active scope so that
     * subsequent work on this thread uses the outer scope's pool and capture.
     * This scope's instances are still cleaned up during
     * {@link #stopCapturingResources()}.
     */
    void yieldToOuter() {
        if (!ownsCache || stopped || yielded) {
            return;
        }
        yielded = true;
        if (suspendedOuter != null) {
            DataSourceManager.setActiveRCS(suspendedOuter);
        } else {
            DataSourceManager.clearActiveRCS();
        }
        log.debug("RCS isolated scope yielded to outer");
    }

    /**
     * Register a deferred cleanup to execute when this cache-owning scope's
     * stopCapturingResources() runs. Works for both yielded and non-yielded scopes.
     */
    void registerDeferredCleanup(Runnable cleanup) {
        if (deferredCleanups == null) deferredCleanups = new ArrayList<>();
        deferredCleanups.add(cleanup);
    }

    void trackBorrowedInstance(DataSource ds) {
        borrowedInstances.add(ds);
        poolBorrows++;
    }

    void untrackInstance(DataSource ds) {
        borrowedInstances.remove(ds);
    }

    public boolean manages(DataSource ds) {
        return borrowedInstances.contains(ds);
    }

    public PoolManager getCapturedPoolManager() {
        return capturedPoolManager;
    }

    public DataSource getCachedInstance(String name) {
        return cachedInstances != null ? cachedInstances.get(name) : null;
    }

    public void cacheInstance(String name, DataSource ds) {
        if (cachedInstances != null && name != null && ds != null) {
            cachedInstances.put(name, ds);
        }
    }

    /**
     * Remove a cached instance, but only if the cached value is the same instance being freed.
     */
    public void uncacheInstance(String name, DataSource ds) {
        if (cachedInstances != null && name != null && cachedInstances.get(name) == ds) {
            cachedInstances.remove(name);
        }
    }

    public int getPoolBorrows() {
        return poolBorrows;
    }

    public int getTrackedCount() {
        return borrowedInstances != null ? borrowedInstances.size() : 0;
    }

    public boolean isOutermostScope() {
        return ownsCache;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getDeferredCleanupCount() {
        return deferredCleanups != null ? deferredCleanups.size() : 0;
    }
}
