package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.pool.PoolManager;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Public API for DataSource management. Use this for all DataSource acquisition and release.
 *
 * <p>This class provides static factory and lifecycle methods for DataSource instances.
 * It delegates to an underlying {@link com.belvenix.pool.PoolManager} for instance
 * pooling and reuse.
 *
 * <h3>Obtaining DataSource instances</h3>
 * <pre>
 * DataSource ds = DataSourceManager.getDataSource("someDS", new DSRequest());
 * try {
 *     // use ds
 * } finally {
 *     DataSourceManager.free(ds);
 * }
 * </pre>
 *
 * <h3>Lookup path</h3>
 * <p>When a tenant id is known (explicitly or from the {@link DSRequest}), the manager
 * first checks for a tenant-specific DataSource before falling back to the unqualified
 * name. On {@code free()}, an instance tracked by the active resource capture scope is
 * returned to the pool captured by that scope; otherwise it is returned to the current
 * global pool.
 *
 * <h3>Thread-affine borrowed instances</h3>
 * <p>Borrowed DataSource instances are thread-affine. They must only be used by the
 * thread that obtained them and returned with {@link #free(DataSource)} or
 * {@link #freeDataSource(DataSource)} on that same thread. Returning an instance from
 * a different thread is rejected. Instances must not be returned more than once.
 *
 * @see com.belvenix.pool.PoolManager
 */
public class DataSourceManager extends Base {

    private static Logger log = new Logger(DataSourceManager.class.getName());

    /**
     * the datasource poolManager
     */
    public static volatile PoolManager poolManager = new PoolManager("datasources", new PoolableDataSourceFactory());

    /**
     * Whether dynamic DataSources are pooled; read from the "datasources.poolDynamicDataSources"
     * config setting (default false).
     */
    private static boolean poolDynamicDataSources = Config.getGlobal().getBoolean("datasources.poolDynamicDataSources", false);

    // ===== Safe Pool Hot-Swap =====
    // Enables replacing the pool manager at runtime without disrupting active scopes.
    // Old pools are tracked and closed only when all scopes referencing them exit.

    static final ConcurrentHashMap<PoolManager, AtomicInteger> poolRefCounts = new ConcurrentHashMap<>();
    private static final Set<PoolManager> retiredPools = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final ThreadLocal<Boolean> hotSwapRequested = new ThreadLocal<>();
    private static final Object poolLifecycleLock = new Object();

    /**
     * Close the existing pool and replace it with a new one.
     *
     * @throws Exception in the event of error
     */
    public static void restartPoolManager() throws Exception {
        poolManager.close();
        poolManager = new PoolManager("datasources", new PoolableDataSourceFactory());
    }

    /**
     * Replace the pool manager without disrupting active scopes.
     * Active threads continue using the old pool (captured in their RCS).
     * New scopes use the new pool. Old pool is closed when all active scopes
     * referencing it have exited (tracked via internal reference counts).
     * <p>
     * This is the safe alternative to {@link #restartPoolManager()} when active
     * request scopes exist.
     *
     * @return the retired (old) pool manager
     */
    public static PoolManager hotSwapPool() {
        boolean closeImmediately = false;
        PoolManager oldPool;
        synchronized (poolLifecycleLock) {
            oldPool = poolManager;
            DataStructCache.cache.clear();
            DataStructCache.clearInstanceFileCaches();
            poolManager = new PoolManager("datasources", new PoolableDataSourceFactory());
            log.info("Hot-swapped DS pool: old=" + System.identityHashCode(oldPool)
                + ", new=" + System.identityHashCode(poolManager));
            // Publish the replacement pool first, then decide whether the retired pool
            // can be closed immediately or must be retained for active scopes.
            AtomicInteger refCount = poolRefCounts.get(oldPool);
            if (refCount != null && refCount.get() > 0) {
                retiredPools.add(oldPool);
                log.info("Old pool has " + refCount.get() + " active scope(s); deferring close until drained");
            } else {
                closeImmediately = true;
                poolRefCounts.remove(oldPool);
            }
        }
        if (closeImmediately) {
            closePoolQuietly(oldPool);
        }
        return oldPool;
    }

    public static void requestPoolHotSwap() {
        hotSwapRequested.set(Boolean.TRUE);
    }

    static boolean executeDeferredHotSwapIfRequested() {
        if (Boolean.TRUE.equals(hotSwapRequested.get())) {
            hotSwapRequested.remove();
            hotSwapPool();
            return true;
        }
        return false;
    }

    /**
     * Register the current pool as in-use by this scope.
     * Must be called by RCS at scope entry. Returns the captured pool.
     */
    static PoolManager captureCurrentPool() {
        PoolManager pool;
        synchronized (poolLifecycleLock) {
            pool = poolManager;
            // Keep the publish/capture lifecycle synchronized so a scope cannot increment
            // the ref-count on a pool after it has already been replaced and queued for
            // retirement. Once a pool is retired, new scopes must see the new publication.
            poolRefCounts.computeIfAbsent(pool, k -> new AtomicInteger(0)).incrementAndGet();
        }
        return pool;
    }

    /**
     * Decrement reference count for a pool. If the pool was retired (hot-swapped)
     * and ref count drops to zero, close it.
     * Called by RCS at scope exit.
     */
    static void decrementPoolRefCount(PoolManager pool) {
        boolean shouldClose = false;
        synchronized (poolLifecycleLock) {
            AtomicInteger refCount = poolRefCounts.get(pool);
            if (refCount == null) {
                return;
            }
            int remaining = refCount.decrementAndGet();
            // Only close-on-last-scope-exit for retired pools. Normal pools are closed on restartPoolManager().
            if (remaining <= 0 && retiredPools.remove(pool)) {
                shouldClose = true;
                poolRefCounts.remove(pool);
            }
        }
        if (shouldClose) {
            log.info("Retired pool " + System.identityHashCode(pool) + " fully drained; closing");
            closePoolQuietly(pool);
        }
    }

    /**
     * Check if a pool is retired (hot-swapped but still has active scopes).
     */
    public static boolean isRetiredPool(PoolManager pool) {
        return retiredPools.contains(pool);
    }

    /**
     * Count of retired pools still awaiting drain.
     */
    public static int getRetiredPoolCount() {
        return retiredPools.size();
    }

    /**
     * Get the current reference count for a pool (for admin monitoring).
     */
    public static int getPoolRefCount(PoolManager pool) {
        AtomicInteger ref = poolRefCounts.get(pool);
        return ref != null ? ref.get() : 0;
    }

    private static void closePoolQuietly(PoolManager pool) {
        try {
            pool.close();
        } catch (Exception e) {
            log.warn("Error closing retired pool: " + e.getMessage());
        }
    }

    /**
     * Clear pooled instances of the named DS.
     *
     * @param dsName the DataSource identifier to clear
     * @throws Exception in the event of error
     */
    public static void clearPooledInstances(String dsName) throws Exception {
        poolManager.clearPool(dsName);
    }

    /**
     * This method does nothing.
     */
    public static void clearAllDataSourceCaches() throws Exception {
    }

    /**
     * Get a DataSource instance for a given Id without a DSRequest.
     *
     * @param name id (typically) of DataSource to get an instance of
     * @return an instance of the DataSource
     * @throws Exception in the event of error
     */
    public static DataSource getDataSource(String name) throws Exception {
        return getDataSource(name, null);
    }

    /**
     * Get a DataSource instance for a given Id and DSRequest.
     *
     * @param name      id (typically) of DataSource to get instance of
     * @param dsRequest the DSRequest associated with the lookup (nullable)
     * @return an instance of the DataSource
     * @throws Exception in the event of error
     */
    public static DataSource getDataSource(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest, (DataTypeMap) null);
    }

    /**
     * Get a DataSource instance for a given Id, DSRequest and "load flags".
     * <P>
     * The passed load flags are cascaded over the currently active load flags and are in
     * effect while the DataSource is obtained.
     * <P>
     * For similar calls that don't use flags {@link DataSourceManager#getDataSource(String name, com.belvenix.datasource.DSRequest dsRequest)}.
     * <P>
     * @param name      id (typically) of DataSource to get an instance of
     * @param dsRequest DSRequest that is associated with the DataSource
     * @param flags     operation flags to load the DataSource with
     * @return an instance of the DataSource
     * @throws Exception in the event of error
     */
    public static DataSource getDataSource(String name, DSRequest dsRequest, DataTypeMap flags) throws Exception {
        return getDataSource(name, dsRequest, flags, true);
    }

    public static DataSource getDataSource(String name, DSRequest dsRequest, DataTypeMap flags, boolean useCache) throws Exception {
        String tenantId = MultiTenantDSGenerator.getRequestTenantId(dsRequest);
        return getDataSource(name, dsRequest, flags, tenantId, useCache);
    }

    protected static DataSource _getDataSource(String name, DSRequest dsRequest, DataTypeMap flags) throws Exception {
        return _getDataSource(name, dsRequest, flags, true);
    }

    /**
     * Borrow a pooled DataSource instance for the current thread. If an RCS (ResourceCaptureScope)
     * is active, tracks the borrowed instance for return at scope exit. Per-scope caching ensures
     * nested code reusing the same datasource gets the same instance.
     * Uses the pool captured by the active RCS (if any).
     *
     * @param name      datasource identifier
     * @param dsRequest request context (nullable)
     * @param flags     operation flags (nullable)
     * @param useCache  whether to use the per-scope instance cache
     * @return a DataSource instance, or null if not found
     * @throws Exception in case of error borrowing from pool
     */
    protected static DataSource _getDataSource(String name, DSRequest dsRequest, DataTypeMap flags, boolean useCache) throws Exception {

        DataSourceResourceCaptureScope rcs = getActiveRCS();

        // Per-scope caching is only for borrow-path helpers that intentionally reuse one
        // DS instance across nested logic within a single scope. Explicit callers with
        // useCache=false need fresh instances and therefore bypass the cache.
        if (useCache && rcs != null) {
            DataSource cached = rcs.getCachedInstance(name);
            if (cached != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Returning cached DS instance for '" + name + "' (avoiding pool borrow)");
                }
                return cached;
            }
        }

        DataTypeMap passedFlags = flags;
        if (passedFlags != null) {
            flags = (DataTypeMap) DataTools.cascadeMaps(DataSource.getLoadFlags(), passedFlags, new DataTypeMap());
        } else {
            flags = DataSource.getLoadFlags();
        }

        if (flags != null && flags.getBoolean("forComponentXML", false) &&
            (DataSource.getBuiltinType(name) != null || "field".equals(name))) {
            return null;
        }

        if (passedFlags != null) {
            DataSource.pushLoadFlags(flags);
        }

        try {
            PoolManager pool = rcs != null ? rcs.getCapturedPoolManager() : poolManager;

            DataSource ds = null;
            if (!DataSource.isUnPooledDynamicDS(name, poolDynamicDataSources, dsRequest) &&
                !flags.getBoolean("forceUnpooled", false) && !config.threadLocalInEffect()) {
                ds = (DataSource) pool.borrowObject(name, dsRequest);
            } else {
                ds = (DataSource) pool.borrowUnpooledObject(name, dsRequest);
            }

            if (rcs != null && ds != null) {
                rcs.trackBorrowedInstance(ds);
                if (useCache) {
                    rcs.cacheInstance(name, ds);
                    if (log.isDebugEnabled()) {
                        log.debug("Cached DS instance for '" + name + "' in RCS scope");
                    }
                }
            }

            return ds;
        } finally {
            if (passedFlags != null) {
                DataSource.popLoadFlags();
            }
        }
    }

    public static DataSource getDataSource(String baseId, DSRequest request, String tenantId) throws Exception {
        return getDataSource(baseId, request, null, tenantId);
    }

    /**
     * Look up a DataSource, checking the multi-tenant ds name first, then the regular one.
     * <P>
     * If tenantId is non-null and the tenant DS ID matches a DS, we'll always use it instead of a regular
     * DS with the same ID.  If tenantId is null, the regular DS is looked up first; only if it is not
     * found do we check for a tenant-specific datasource matching the request-derived tenant id.
     * This second use-case allows mixed overrides.
     *
     * @param baseId    root DS name as computed directly from a request
     * @param request   optional request context
     * @param flags     optional loadflags
     * @param tenantId  explicit tenant id to use for this fetch operation
     */
    public static DataSource getDataSource(String baseId, DSRequest request, DataTypeMap flags, String tenantId) throws Exception {
        return getDataSource(baseId, request, flags, tenantId, true);
    }

    static DataSource getDataSource(String baseId, DSRequest request, DataTypeMap flags, String tenantId, boolean useCache) throws Exception {
        if (tenantId != null) {
            String mtName = MultiTenantDSGenerator.getTenantDataSourceId(tenantId, baseId, request);
            if (mtName != null) {
                if (request == null) {
                    request = new DSRequest().setTenantId(tenantId);
                }

                DataSource ds = _getDataSource(mtName, request, flags, useCache);
                if (ds != null)
                    return ds;
            }
            if (flags == null || !flags.getBoolean("noMTFallbackLookup", false)) {
                return _getDataSource(baseId, request, flags, useCache);
            }
        } else {
            DataSource ds = _getDataSource(baseId, request, flags, useCache);
            if (ds != null || (flags != null && flags.getBoolean("noMTFallbackLookup", false))) {
                return ds;
            }

            // if we didn't find the DS, and tenantId is null, it may be the case that we actually
            // want to use a tenant-qualified datasource if it exists
            tenantId = MultiTenantDSGenerator.getRequestTenantId(request);
            if (tenantId != null) {
                String mtName = MultiTenantDSGenerator.getTenantDataSourceId(tenantId, baseId, request);
                if (mtName != null) {
                    return _getDataSource(mtName, request, flags, useCache);
                }
            }
        }

        return null;
    }


    /**
     * Wrapper for {@link com.belvenix.datasource.DataSourceManager#getDataSource(String)}.
     */
    public static DataSource get(String name) throws Exception {
        return getDataSource(name);
    }

    /**
     * Wrapper for {@link com.belvenix.datasource.DataSourceManager#getDataSource(String, com.belvenix.datasource.DSRequest)}.
     */
    public static DataSource get(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest);
    }

    /**
     * Wrapper for {@link com.belvenix.datasource.DataSourceManager#getDataSource(String, com.belvenix.datasource.DSRequest, com.belvenix.collections.DataTypeMap)}.
     */
    public static DataSource get(String name, DSRequest dsRequest, DataTypeMap flags) throws Exception {
        return getDataSource(name, dsRequest, flags);
    }

    /**
     * Similar to {@link com.belvenix.datasource.DataSourceManager#getDataSource(String, DSRequest)} except looks up the
     * tenant version first and then uses the base version if no such tenant DS exists.
     *
     * @param baseId    root DS name as computed directly from a request
     * @param dsRequest optional request context
     * @param tenantId  explicit tenant id to use for this fetch operation
     *
     * @see #getDataSource(String, DSRequest, String)
     */
    public static DataSource get(String baseId, DSRequest dsRequest, String tenantId) throws Exception {
        return getDataSource(baseId, dsRequest, tenantId);
    }

    /**
     * Similar to {@link com.belvenix.datasource.DataSourceManager#getDataSource(String, DSRequest)} except
     * looks up the tenant version first and then uses the base version if no such tenant DS exists.
     *
     * @param baseId    root DS name as computed directly from a request
     * @param dsRequest optional request context
     * @param flags     optional loadflags
     * @param tenantId  explicit tenant id to use for this fetch operation
     *
     * @see #getDataSource(String, DSRequest, DataTypeMap, String)
     */
    public static DataSource get(String baseId, DSRequest dsRequest, DataTypeMap flags, String tenantId) throws Exception {
        return getDataSource(baseId, dsRequest, flags, tenantId);
    }

    /**
     * Return a DataSource instance previously created by
     * {@link #getDataSource(java.lang.String, DSRequest, DataTypeMap)}; same as
     * {@link #free(com.belvenix.datasource.DataSource)}.
     * <p>
     * This method should be called to return all DS instances obtained via
     * {@code getDataSource()} calls (or their {@code get()} equivalents) to the pool once they are no longer needed.
     * Not doing so can exhaust the pool.
     */
    public static void freeDataSource(DataSource ds) {
        free(ds);
    }

    /**
     * Return a DataSource instance previously created by
     * {@link #getDataSource(java.lang.String, com.belvenix.datasource.DSRequest, com.belvenix.collections.DataTypeMap)}
     * to the pool.
     * <p>
     * If the DataSource has a non-null owning thread, this validates that the current
     * thread owns the instance and throws {@link IllegalStateException} if it does
     * not. If the instance has no owning thread, an error is logged and the instance
     * is not returned.
     *
     * @param ds the datasource to return
     * @throws IllegalStateException if the DS has an owning thread different from
     *                               the current thread
     */
    public static void free(DataSource ds) {
        if (ds == null) {
            return;
        }

        DataSourceResourceCaptureScope rcs = getActiveRCS();
        if (rcs != null && rcs.manages(ds)) {
            String dsName = ds.getName();
            if (_freeToPool(ds, rcs.getCapturedPoolManager(), false)) {
                rcs.untrackInstance(ds);
                rcs.uncacheInstance(dsName, ds);
            }
        } else {
            _freeToPool(ds, poolManager, true);
        }
    }

    /**
     * Validate ownership and return the DS instance to the given pool manager.
     * If the instance has no owning thread, the free request is rejected and false
     * is returned; if it is owned by a different thread, IllegalStateException is thrown.
     */
    static boolean _freeToPool(DataSource ds, PoolManager targetPool, boolean recurseSuperDS) {
        if (ds == null) {
            return true;
        }

        if (!validatePoolReturnOwnership(ds, recurseSuperDS)) {
            return false;
        }

        clearAndReturnDataSourceChain(ds, targetPool, recurseSuperDS);
        return true;
    }

    private static boolean validatePoolReturnOwnership(DataSource ds, boolean recurseSuperDS) {
        Thread ownerThread = ds.getOwningThread();
        Thread currentThread = Thread.currentThread();

        if (ownerThread == null) {
            String message = "Refusing to return DataSource instance " + ds.getInstanceId() +
                " ('" + ds.getID() + "') to a pool from current thread '" + currentThread.getName() +
                "' because the instance has no owning thread; it was either not obtained from " +
                "DataSourceManager or has already been returned, indicating invalid or overlapping lifecycle management";
            log.error(message);
            return false;
        }

        if (ownerThread != currentThread) {
            String message = "Refusing to return DataSource instance " + ds.getInstanceId() +
                " ('" + ds.getID() + "', owned by thread '" + ownerThread.getName() +
                "') to a pool from current thread '" + currentThread.getName() +
                "' because the current thread does not own it";
            log.error(message);
            throw new IllegalStateException(message);
        }

        if (ds instanceof BasicDataSource && recurseSuperDS) {
            BasicDataSource basicDS = (BasicDataSource) ds;
            if (basicDS.superDS != null && basicDS.superDSFromDataSourceManager &&
                !validatePoolReturnOwnership(basicDS.superDS, true)) {
                return false;
            }
        }

        return true;
    }

    private static void clearAndReturnDataSourceChain(DataSource ds, PoolManager targetPool, boolean recurseSuperDS) {
        if (ds instanceof BasicDataSource) {
            BasicDataSource basicDS = (BasicDataSource) ds;
            DataSource superDS = basicDS.superDS;
            boolean superDSFromDataSourceManager = basicDS.superDSFromDataSourceManager;
            basicDS.superDS = null;
            basicDS.superDSFromDataSourceManager = false;

            if (superDS != null && recurseSuperDS && superDSFromDataSourceManager) {
                clearAndReturnDataSourceChain(superDS, targetPool, true);
            }
        }

        ds.setStateCleared(false);
        ds.clearState();
        if (targetPool != null && !targetPool.isClosed() && !DataSource.isUnPooledDynamicDS(ds, poolDynamicDataSources)) {
            if (DataTools.getBoolean(ds.getConfig(), "doNotPool")) {
                targetPool.invalidateObject(ds.getName(), ds);
            } else {
                targetPool.returnObject(ds.getName(), ds);
            }
        } else {
            ds = null;
        }
    }

    /**
     * Given a list of dataSources, return a new list with duplicates removed, where entries
     * containing "/" are treated as locations and replaced by the ds files found there.
     * @param dataSources list of data source names
     * @return the resolved list of data source names
     */
    public static List getFullDSList(List dataSources) {
        List fullDSList = new ArrayList();
        Iterator i = dataSources.iterator();
        while (i.hasNext()) {
            String dsName = (String) i.next();
            if (dsName.indexOf("/") != -1) {
                try {
                    ISCFile location = ISCFile.newInstance(dsName);
                    Object criteria = DataTools.buildMap("fileType", "ds", "fileFormat", "xml");
                    Collection<Map<String, Object>> children = location.findChildAttributes(criteria, null);
                    for(Map<String, Object> child : children) {
                        dsName = child.get("fileName").toString();
                        if (!fullDSList.contains(dsName)) fullDSList.add(dsName);
                    }
                } catch (Exception e) {
                    // unreadable locations are skipped
                    log.warn("Skipping unreadable DataSource location " + dsName + ": " + e);
                }
            } else {
                if (!fullDSList.contains(dsName)) fullDSList.add(dsName);
            }
        }
        return fullDSList;
    }

    /**
     * Return the set of DataSource identifiers declared in the "project.datasources" config setting
     * @return DataSource IDs
     */
    public static Set<String> getDefinedDataSourceIdentifiers() {
        List<String> dsList = getFullDSList(Config.getGlobal().getCommaSeparatedList("project.datasources", new ArrayList()));
        Set<String> result = new TreeSet<>();
        result.addAll(dsList);
        return result;
    }

    // ===== Resource Capture Scope (RCS) =====
    // Request-scoped object reuse is layered here: each RCS owns one per-scope cache of
    // borrowed instances. Reentrant inner scopes share the outer scope's cache, but
    // isolated scopes do not, so each tracks only the instances it itself must return.

    private static final ThreadLocal<DataSourceResourceCaptureScope> activeRCS = new ThreadLocal<>();
    private static final ThreadLocal<Integer> scopeDepth = new ThreadLocal<>();

    /**
     * Get the currently active RCS for this thread, or null if none.
     */
    public static DataSourceResourceCaptureScope getActiveRCS() {
        return activeRCS.get();
    }

    /**
     * Get the current RCS scope nesting depth for this thread.
     */
    public static int getScopeDepth() {
        Integer depth = scopeDepth.get();
        return depth != null ? depth : 0;
    }

    static void incrementScopeDepth() {
        Integer current = scopeDepth.get();
        scopeDepth.set(current != null ? current + 1 : 1);
    }

    static void decrementScopeDepth() {
        Integer current = scopeDepth.get();
        if (current != null && current > 1) {
            scopeDepth.set(current - 1);
        } else {
            scopeDepth.remove();
        }
    }

    static void setActiveRCS(DataSourceResourceCaptureScope scope) {
        activeRCS.set(scope);
    }

    static void clearActiveRCS() {
        activeRCS.remove();
    }
}
