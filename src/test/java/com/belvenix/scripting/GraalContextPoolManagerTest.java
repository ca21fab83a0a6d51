package com.belvenix.scripting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class GraalContextPoolManagerTest {

    @Test
    void contextsArePooledPerContextFiles() throws Exception {
        GraalContextPoolManager manager = GraalContextPoolManager.getInstance();
        GraalContextPoolManager.PoolConfig config = new GraalContextPoolManager.PoolConfig();
        config.addContextFiles(" databinding ", "");
        config.setMaxPoolSize(1);
        // the context file is loaded once: state it keeps outlives a script; bindings do not
        String script = "isc.runs = (isc.runs || 0) + 1; isc.dsResponse([isc.runs, typeof stale, n]);";
        assertEquals(java.util.List.of(1, "number", 5), manager.executeScript(config, script, Map.of("n", 5, "stale", 1)));
        assertEquals(java.util.List.of(2, "undefined", 6), manager.executeScript(config, script, Map.of("n", 6)));
        // a script that hands nothing answers null; a missing context file is an error
        assertNull(manager.executeScript(config, "1 + 1;", Map.of()));
        GraalContextPoolManager.PoolConfig missing = new GraalContextPoolManager.PoolConfig();
        missing.addContextFiles("dmiNoSuchFile");
        Exception e = assertThrows(Exception.class, () -> manager.executeScript(missing, "1", Map.of()));
        assertTrue(e.getMessage().contains("js/dmiNoSuchFile.js"), e.getMessage());
    }
}
