/*
 * Tests how DataSourceManager pools DataSource instances by ID. get borrows an instance owned by
 * the calling thread, free returns it, and clearPooledInstances or restartPoolManager discard
 * pooled ones. Further tests cover tenant-specific IDs and capture scopes that return instances a
 * thread did not free. Others cover hot-swapping the pool manager while a scope keeps using the
 * old one, and reloading a changed definition file. The pool is static state shared between tests,
 * so tests that count instances first clear "coreItem".
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.pool.PoolManager;
import com.belvenix.store.DataStructCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class DataSourceManagerTest {

    @Test
    void borrowAndFreeById() throws Exception {
        DataSourceManager.clearPooledInstances("coreItem");
        DataSource ds = DataSourceManager.get("coreItem");
        assertInstanceOf(BasicDataSource.class, ds);
        // A borrowed instance records its owning thread, and free clears it.
        assertSame(Thread.currentThread(), ds.getOwningThread());
        DataSourceManager.free(ds);
        assertNull(ds.getOwningThread());
        // The freed idle instance is handed out again, so borrowing by request reuses it.
        assertSame(ds, DataSourceManager.getDataSource("coreItem", new DSRequest()));
        DataSourceManager.freeDataSource(ds);
        DataSourceManager.clearPooledInstances("coreItem");
        DataSource fresh = DataSourceManager.get("coreItem");
        // After the pool is cleared, get builds a new instance instead of reusing the freed one.
        assertNotSame(ds, fresh);
        DataSourceManager.free(fresh);
        DataSourceManager.restartPoolManager();
        // An unknown ID gives null rather than an exception.
        assertNull(DataSourceManager.get("coreNoSuch"));
        assertTrue(DataSourceManager.getDefinedDataSourceIdentifiers().containsAll(List.of("coreItem", "coreMock")));
        // The directory entry expands to the IDs of the definitions it holds. The duplicate "x" is
        // kept once, at its first position.
        List full = DataSourceManager.getFullDSList(List.of("x", "src/test/resources/ds", "x"));
        assertEquals("x", full.get(0));
        assertTrue(full.contains("coreOrder") && full.indexOf("x") == full.lastIndexOf("x"));
        Properties shipped = new Properties();
        shipped.load(new FileReader("src/main/resources/server.properties"));
        // The shipped project.datasources setting expands to exactly one ID, "item".
        assertEquals(List.of("item"), DataSourceManager.getFullDSList(List.of(shipped.getProperty("project.datasources"))));
    }

    @Test
    void freeIsRefusedFromAnotherThreadAndTwice() throws Exception {
        DataSourceManager.clearPooledInstances("coreItem");
        DataSource ds = DataSourceManager.get("coreItem");
        AtomicReference<Exception> caught = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try {
                // Only the owning thread may free an instance. From another thread free throws
                // IllegalStateException and leaves the owner unchanged.
                DataSourceManager.free(ds);
            } catch (IllegalStateException e) {
                caught.set(e);
            }
        });
        other.start();
        other.join();
        assertNotNull(caught.get());
        assertSame(Thread.currentThread(), ds.getOwningThread());
        DataSourceManager.free(ds);
        // A second free by the owner does not throw, and the pool still counts a single idle
        // instance.
        DataSourceManager.free(ds);
        assertEquals(1, DataSourceManager.poolManager.getNumIdle("coreItem"));
    }

    @Test
    void tenantDataSourceFirstThenBase() throws Exception {
        // The tenant "acme" resolves to coreItem_acme. For "globex" the base coreItem is returned.
        DataSource tenant = DataSourceManager.get("coreItem", new DSRequest().setTenantId("acme"));
        DataSource base = DataSourceManager.get("coreItem", null, "globex");
        DataSource reverse = DataSourceManager.get("coreGadget", new DSRequest().setTenantId("acme"), (String) null);
        assertEquals("coreItem_acme", tenant.getID());
        assertEquals("coreItem", base.getID());
        assertEquals("coreGadget_acme", reverse.getID());
        for (DataSource ds : List.of(tenant, base, reverse)) DataSourceManager.free(ds);
    }

    @Test
    void captureScopesReturnUnfreedInstances() {
        // Nested scopes share borrowed instances: the inner scope gets the instance the outer one
        // already holds, and stopping the inner scope does not free it.
        DataSourceResourceCaptureScope outer = new DataSourceResourceCaptureScope();
        outer.startCapturingResources();
        DataSource a = borrow("coreItem");
        DataSourceResourceCaptureScope inner = new DataSourceResourceCaptureScope();
        inner.startCapturingResources();
        assertSame(a, borrow("coreItem"));
        inner.stopCapturingResources();
        assertSame(Thread.currentThread(), a.getOwningThread());

        // An isolated scope gets its own instance. Stopping it frees that instance and runs its
        // deferred cleanup once, even after yieldToOuter has made the outer scope active again.
        DataSourceResourceCaptureScope isolated = new DataSourceResourceCaptureScope(true);
        isolated.startCapturingResources();
        DataSource b = borrow("coreItem");
        assertNotSame(a, b);
        int[] cleanups = {0};
        isolated.registerDeferredCleanup(() -> cleanups[0]++);
        isolated.yieldToOuter();
        assertSame(outer, DataSourceManager.getActiveRCS());
        isolated.stopCapturingResources();
        assertEquals(1, cleanups[0]);
        assertNull(b.getOwningThread());
        assertSame(outer, DataSourceManager.getActiveRCS());

        // Stopping the outer scope frees the instance it captured and leaves no active scope.
        outer.stopCapturingResources();
        assertNull(a.getOwningThread());
        assertNull(DataSourceManager.getActiveRCS());
    }

    @Test
    void hotSwapKeepsScopesOnTheirPool() {
        DataSourceResourceCaptureScope scope = new DataSourceResourceCaptureScope();
        scope.startCapturingResources();
        DataStructCache.cache.put("core", "x");
        // hotSwapPool installs a new pool manager, empties DataStructCache and returns the old
        // manager. The old one stays retired while the open scope still borrows from it and frees
        // to it.
        PoolManager old = DataSourceManager.hotSwapPool();
        assertSame(old, scope.getCapturedPoolManager());
        assertNotSame(old, DataSourceManager.poolManager);
        assertTrue(DataStructCache.cache.isEmpty() && DataSourceManager.isRetiredPool(old));
        DataSource ds = borrow("coreItem");
        assertEquals(1, old.getNumActive("coreItem"));
        DataSourceManager.free(ds);
        assertEquals(0, old.getNumActive("coreItem"));
        scope.stopCapturingResources();
        // When the last scope on the retired pool stops, that pool is closed and no longer counted
        // as retired.
        assertTrue(old.isClosed() && !DataSourceManager.isRetiredPool(old));

        PoolManager before = DataSourceManager.poolManager;
        DataSourceResourceCaptureScope requesting = new DataSourceResourceCaptureScope();
        requesting.startCapturingResources();
        // A swap requested while a scope is active is postponed. It happens when the scope stops,
        // and the previous pool is then closed.
        DataSourceManager.requestPoolHotSwap();
        assertSame(before, DataSourceManager.poolManager);
        requesting.stopCapturingResources();
        assertNotSame(before, DataSourceManager.poolManager);
        assertTrue(before.isClosed());
    }

    @Test
    void changedDefinitionIsReloaded(@TempDir Path dir) throws Exception {
        File file = dir.resolve("coreStale.ds.xml").toFile();
        Files.writeString(file.toPath(), "<DataSource ID=\"coreStale\" title=\"One\"/>");
        Config config = Config.getGlobal();
        // The location override points this ID at the temporary directory. Both settings are
        // removed in finally because Config is global.
        config.put("datasources.coreStale.location", dir.toString());
        config.put("datasources.enableUpToDateCheck", "true");
        try {
            DataSource ds = DataSourceManager.get("coreStale");
            assertEquals("One", ds.getConfig().get("title"));
            DataSourceManager.free(ds);
            long modified = file.lastModified();
            Files.writeString(file.toPath(), "<DataSource ID=\"coreStale\" title=\"Two\"/>");
            // Moving the timestamp 5 s forward makes the rewrite look newer even if it lands
            // within the file system's timestamp resolution, so the up-to-date check reloads the
            // definition.
            file.setLastModified(modified + 5000);
            DataSource reloaded = DataSourceManager.get("coreStale");
            assertNotSame(ds, reloaded);
            assertEquals("Two", reloaded.getConfig().get("title"));
            DataSourceManager.free(reloaded);
        } finally {
            config.remove("datasources.coreStale.location");
            config.remove("datasources.enableUpToDateCheck");
        }
    }

    /**
     * Wraps get's checked exception so that the test calling this helper needs no throws clause.
     */
    private static DataSource borrow(String id) {
        try {
            return DataSourceManager.get(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
