/*
 * Tests DatabaseTools against two configured H2 databases, the default h2db and toolsDb. It covers
 * the list of defined databases and how config hides entries, table and schema listings with name
 * lists and criteria, connection tests and their error messages, and DataSources and fields
 * generated from tables and Hibernate mappings. The static sql helper is also used by
 * BuiltinRPCToolsTest to prepare tables. Every Config change goes into the global Config and is
 * removed in a finally block.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.sql.SQLConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseToolsTest {

    static final Config config = Config.getGlobal();

    /** Runs statements on a database (the default one for null); returns the first column of the last query's first row. */
    static Object sql(String dbName, String... statements) throws Exception {
        Connection conn = SQLConnectionManager.getConnection(dbName);
        try (Statement s = conn.createStatement()) {
            Object result = null;
            for (String statement : statements) {
                if (!s.execute(statement)) continue;
                try (ResultSet rs = s.getResultSet()) {
                    result = rs.next() ? rs.getObject(1) : null;
                }
            }
            return result;
        } finally {
            // The connection goes back to SQLConnectionManager even when a statement throws.
            SQLConnectionManager.free(conn);
        }
    }

    static List names(List rows, String key) {
        // Picks one key out of each row map, keeping the row order.
        return rows.stream().map(r -> ((Map) r).get(key)).toList();
    }

    static AdvancedCriteria inSet(String field, String... values) {
        // Criteria that match rows whose field value is one of the given values.
        return new AdvancedCriteria(new SetCriterion(field, DefaultOperators.InSet, List.of(values)));
    }

    @BeforeAll
    static void tables() throws Exception {
        // IF NOT EXISTS lets the setup run again without failing.
        sql("toolsDb", "CREATE TABLE IF NOT EXISTS toolsSnap (id INTEGER PRIMARY KEY)");
        sql(null, "CREATE TABLE IF NOT EXISTS toolsDefault (id INTEGER)");
    }

    @Test
    void definedDatabases() throws Exception {
        List all = DatabaseTools.getDefinedDatabases();
        assertTrue(names(all, "dbName").containsAll(List.of("h2db", "toolsDb")));
        Map h2db = (Map) all.get(names(all, "dbName").indexOf("h2db"));
        // Without a connection test, status reads "Not tested". h2db is flagged as the default.
        assertEquals(List.of(true, "Not tested", "jdbc:h2:mem:h2db;DB_CLOSE_DELAY=-1"),
                List.of(h2db.get("isDefault"), h2db.get("dbStatus"), h2db.get("driver_url")));
        // With true the connection is tested, and the Map criteria narrow the list to toolsDb,
        // which reports OK and H2.
        Map tested = (Map) DatabaseTools.getDefinedDatabases(true, Map.of("dbName", "toolsDb")).get(0);
        assertEquals(List.of("toolsDb", "OK", "H2"), List.of(tested.get("dbName"), tested.get("dbStatus"), tested.get("dbProductName")));
        assertEquals(List.of("h2db"), names(DatabaseTools.getDefinedDatabases(false, inSet("dbName", "h2db")), "dbName"));

        config.put("sql.toolsDb.dbBrowserHidden", "true");
        config.put("sql.toolsJndi.interface.type", "jndi");
        try {
            // dbBrowserHidden takes toolsDb out of this listing.
            assertFalse(names(DatabaseTools.getDefinedDatabases(false), "dbName").contains("toolsDb"));
            // A jndi interface type is enough to list toolsJndi, until
            // dbBrowser.hide.jndi.connections removes it.
            assertTrue(names(DatabaseTools.getDefinedDatabases(), "dbName").contains("toolsJndi"));
            config.put("dbBrowser.hide.jndi.connections", "true");
            assertFalse(names(DatabaseTools.getDefinedDatabases(), "dbName").contains("toolsJndi"));
        } finally {
            config.remove("sql.toolsDb.dbBrowserHidden");
            config.remove("sql.toolsJndi.interface.type");
            config.remove("dbBrowser.hide.jndi.connections");
        }
        assertEquals("h2db", DatabaseTools.getDefaultDatabase());
    }

    @Test
    void tablesAndSchemas() throws Exception {
        // The plain listing also includes system tables such as TABLES.
        assertTrue(names(DatabaseTools.getTables("toolsDb"), "TABLE_NAME").containsAll(List.of("TOOLSSNAP", "TABLES")));
        assertEquals(List.of("TOOLSSNAP"), names(DatabaseTools.getTables("sql", "toolsDb", true, false, null,
                List.of("TOOLSSNAP", "OTHER"), List.of("OTHER")), "TABLE_NAME"));
        // With the two flags reversed, the PUBLIC schema of toolsDb yields nothing.
        assertEquals(List.of(), DatabaseTools.getTables("sql", "toolsDb", false, true, "PUBLIC", null, null));
        assertEquals(List.of(), DatabaseTools.getTables("toolsDb", inSet("TABLE_NAME", "OTHER")));
        // Criteria can be combined with an explicit schema.
        assertEquals(1, DatabaseTools.getTables("toolsDb", "PUBLIC", inSet("TABLE_NAME", "TOOLSSNAP")).size());
        // The criteria-only form uses the default database, where toolsDefault was created.
        assertEquals(1, DatabaseTools.getTables(inSet("TABLE_NAME", "TOOLSDEFAULT")).size());

        assertTrue(names(DatabaseTools.getSchemas("sql", "toolsDb"), "TABLE_SCHEM").containsAll(List.of("PUBLIC", "INFORMATION_SCHEMA")));
        // The Map criteria narrow the hibernate listing to the PUBLIC schema alone.
        assertEquals(List.of("PUBLIC"), names(DatabaseTools.getSchemas("hibernate", null, Map.of("TABLE_SCHEM", "PUBLIC")), "TABLE_SCHEM"));
        assertEquals(1, DatabaseTools.getSchemas("sql", null, inSet("TABLE_SCHEM", "PUBLIC")).size());
    }

    @Test
    void connectionTests() throws Exception {
        Map result = new java.util.HashMap();
        // The result map is filled in place with details such as the product name.
        DatabaseTools.testDBCore("toolsDb", null, result);
        assertEquals("H2", result.get("dbProductName"));
        // Closed by try-with-resources once checked.
        try (Connection conn = DatabaseTools.getConnectionForConfig("toolsDb", null)) {
            assertFalse(conn.isClosed());
        }
        // Same URL, but a user that can't log in.
        Config bad = new Config(Map.of("driver.url", "jdbc:h2:mem:toolsDb", "driver.user", "toolsNobody"));
        // A login failure is reported as SQLTestException with error "Unable to connect".
        assertEquals("Unable to connect", assertThrows(SQLTestException.class,
                () -> DatabaseTools.testDBCore("toolsBad", bad, null)).error);
        // Adding an unloadable driver class changes the error to "JDBC Driver not installed".
        bad.put("driver", "org.example.NoDriver");
        assertEquals("JDBC Driver not installed", assertThrows(SQLTestException.class,
                () -> DatabaseTools.testDBCore("toolsBad", bad, null)).error);
    }

    @Test
    void dataSourcesAndFieldsFromTablesAndMappings() throws Exception {
        // The schema from sql.toolsDb.driver.schema ends up as the generated DataSource's
        // "schema".
        config.put("sql.toolsDb.driver.schema", "PUBLIC");
        try {
            assertEquals("PUBLIC", DatabaseTools.getDataSourceFromTable("toolsSnap", "sql", "toolsDb", null).getConfig().get("schema"));
        } finally {
            config.remove("sql.toolsDb.driver.schema");
        }
        // Extra properties such as title are merged into the JSON along with the requested ID.
        String json = DatabaseTools.getDataSourceJSONFromTable("toolsSnap", "sql", "toolsDb", "toolsSnapDS",
                Map.of("title", "Snapshots"), "PUBLIC");
        assertTrue(json.contains("\"title\":\"Snapshots\"") && json.contains("\"ID\":\"toolsSnapDS\""), json);
        assertEquals(3, DatabaseTools.getDataSourceFromTable("SqlTestPerson", "hibernate", null, "toolsHb").getFieldNames().size());
        assertEquals("toolsPerson", DatabaseTools.getDataSourceFromHibernateMapping("SqlTestPerson", "toolsPerson").getID());
        assertTrue(DatabaseTools.getDataSourceJSONFromHibernateMapping("SqlTestPerson", null).contains("\"age\""));
        // Only ID is reported for toolsSnap, its sole column.
        assertEquals(List.of("ID"), names(DatabaseTools.getFieldsFromTable("toolsSnap", "PUBLIC", "sql", "toolsDb"), "name"));
        assertEquals(3, DatabaseTools.getFieldsFromTable("SqlTestPerson", null, "hibernate", null).size());
        // a failed metadata read still gives its connection back
        String count = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        // The SESSIONS count before and after the two failing calls must match.
        Object sessions = sql("toolsDb", count);
        // A null table name makes each call throw after it has taken a connection.
        assertThrows(Exception.class, () -> DatabaseTools.getFieldsFromTable(null, null, "sql", "toolsDb"));
        assertThrows(Exception.class, () -> DatabaseTools.getDataSourceFromTable(null, "sql", "toolsDb", null));
        assertEquals(sessions, sql("toolsDb", count));
    }
}
