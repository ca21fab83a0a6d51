/*
 * Tests Config against the global instance and the server properties file at ConfigLoader.server.
 * It covers typed reads and subtrees, writing settings to that file and deleting them, and
 * thread-local overlays. The persist test edits the real file and deletes its own keys again. The
 * thread-local test clears its overlay in finally, so later tests see the global values.
 */
package com.belvenix.base;

import org.junit.jupiter.api.Test;

import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    /**
     * Reloads the file on each call, so the assertions check what is on disk rather than the
     * in-memory Config.
     */
    private static Properties fileContents() throws Exception {
        Properties p = new Properties();
        try (FileReader in = new FileReader(ConfigLoader.server)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void readsSettingsAndSubtrees() {
        Config config = Config.getGlobal();
        assertEquals("src/test/resources/ds", config.getCommaSeparatedList("project.datasources", null).get(0));
        assertFalse(config.getBoolean("devenv", true));
        // The key is absent, so the null default is expected back.
        assertNull(config.getBoolean("found.unset", (Boolean) null));

        Config mail = config.getSubtree("mail.system");
        assertEquals("localhost", mail.get("mail.smtp.host"));
        // Expected null although the key starts with the text "mail.system".
        assertNull(mail.get("mail.systemFromAddress"));

        Config c = new Config(Map.of("a.x", "1, 2 ,3", "a.y", "yes", "b", "z", "p", "c:\\d\\"));
        // Backslashes are expected to become slashes and the trailing separator to be dropped:
        // "c:\\d\\" gives "c:/d".
        assertEquals("c:/d", c.getPath("p"));
        // Each comma-separated item is expected to be trimmed: "1, 2 ,3" gives 1, 2, 3.
        assertEquals(List.of("1", "2", "3"), c.getList("a.x", null));
        assertTrue(c.getBoolean("a.y", false));
        c.clearSubtree("a");
        // Removing subtree "a" drops a.x and a.y; the Config is then compared as a plain Map.
        assertEquals(Map.of("b", "z", "p", "c:\\d\\"), c);
    }

    @Test
    void persistsAndDeletesSettings() throws Exception {
        Config config = Config.getGlobal();
        // The values contain "=" and a backslash, which must survive the round trip through
        // Properties loading.
        Config.persistProperties(Map.of("found.test.a", "x = y", "found.test.b", "c:\\d"), ConfigLoader.server);
        Config.persistProperty("found.test.a", "z", ConfigLoader.server);
        Properties p = fileContents();
        assertEquals("z", p.getProperty("found.test.a"));
        assertEquals("c:\\d", p.getProperty("found.test.b"));
        assertEquals("src/test/resources/ds", p.getProperty("project.datasources"));
        // The global Config is expected to see the persisted value without a reload.
        assertEquals("z", config.getString("found.test.a"));

        Config.deleteProperty("found.test.a");
        Config.deleteProperty("found.test.b");
        assertNull(fileContents().getProperty("found.test.a"));
        assertNull(config.get("found.test.b"));
    }

    @Test
    void threadLocalSettingsOverlayTheGlobalOnes() {
        Config config = Config.getGlobal();
        assertFalse(config.threadLocalInEffect());
        Config.setThreadLocalConfig(Map.of("devenv", "true"));
        try {
            assertTrue(config.threadLocalInEffect());
            assertTrue(config.getBoolean("devenv", false));
        } finally {
            Config.clearThreadLocalConfig();
        }
        // Once the overlay is cleared, the global false wins over the default of true.
        assertFalse(config.getBoolean("devenv", true));
    }
}
