/*
 * Tests the AdminConsole's database and DataSource tools against H2 databases, the global Config
 * and the settings file at ConfigLoader.server, which settingsFile reads back to see what was
 * persisted. It covers saving database settings and the default database, testing and listing
 * databases, and finding JDBC DataSources bound in JNDI. It also covers snapshotting databases
 * around a test run, importing DataSource data, and loading framework DataSources directly and
 * over HTTP. Tests that change global settings restore them in finally.
 */
package com.belvenix.tools;

import static com.belvenix.tools.DatabaseToolsTest.names;
import static com.belvenix.tools.DatabaseToolsTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.hibernate.HB;
import com.belvenix.js.JSTranslater;
import com.belvenix.naming.JNDI;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.servlet.IDACall;
import com.belvenix.sql.SQLConnectionManager;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class AdminConsoleTest {

    static final Config config = Config.getGlobal();

    /**
     * The file is read afresh on each call, so assertions see what was written to disk rather than
     * the in-memory Config.
     */
    static Properties settingsFile() throws Exception {
        Properties p = new Properties();
        try (FileReader in = new FileReader(ConfigLoader.server)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void savesDatabaseSettingsAndTheDefaultDatabase() throws Exception {
        // Form keys use underscores; sanitizeConfig turns them into dotted setting names and drops
        // dbName, other_key and the null driver_user.
        Map form = new HashMap(Map.of("dbName", "toolsSaved", "database_type", "h2", "interface_type", "jndi",
                "driver_name", "jdbc/toolsSaved", "driver_url", "jdbc:h2:mem:toolsSaved", "other_key", "x"));
        form.put("driver_user", null);
        assertEquals(Map.of("database.type", "h2", "interface.type", "jndi", "driver.name", "jdbc/toolsSaved",
                "driver.url", "jdbc:h2:mem:toolsSaved"), AdminConsole.sanitizeConfig(form));
        assertNull(AdminConsole.sanitizeConfig(null));
        // After a save, the idle connection freed beforehand is closed and DataSourceManager holds
        // a different poolManager.
        Object pools = DataSourceManager.poolManager;
        Connection idle = SQLConnectionManager.getConnection(null);
        SQLConnectionManager.free(idle);
        try {
            AdminConsole.saveDBConfig(form);
            assertTrue(idle.isClosed() && pools != DataSourceManager.poolManager);
            // The saved database lands under sql.toolsSaved.* with pool.enabled set to false,
            // although the form gave no pool setting.
            assertEquals(List.of("jdbc:h2:mem:toolsSaved", "false"), List.of(settingsFile().get("sql.toolsSaved.driver.url"),
                    settingsFile().get("sql.toolsSaved.pool.enabled")));
            assertEquals("jdbc/toolsSaved", config.getString("sql.toolsSaved.driver.name"));
            // Saving again without driver_url removes that key from both the file and the Config.
            form.remove("driver_url");
            AdminConsole.saveDBConfig(form);
            assertNull(settingsFile().get("sql.toolsSaved.driver.url"));
            assertNull(config.get("sql.toolsSaved.driver.url"));

            // setDefaultDB returns the name it stored; given null, it returns null and leaves
            // sql.defaultDatabase at toolsDb.
            assertEquals("toolsDb", AdminConsole.setDefaultDB("toolsDb"));
            assertEquals("toolsDb", settingsFile().get("sql.defaultDatabase"));
            assertNull(AdminConsole.setDefaultDB(null));
            assertEquals("toolsDb", config.getString("sql.defaultDatabase"));
        } finally {
            // driver.url is already gone, so resetting the default and deleting these four keys
            // leaves no toolsSaved entry in the file.
            AdminConsole.setDefaultDB("h2db");
            for (String key : new String[]{"database.type", "interface.type", "driver.name", "pool.enabled"}) {
                Config.deleteProperty("sql.toolsSaved." + key);
            }
        }
        assertFalse(settingsFile().toString().contains("toolsSaved"));
    }

    @Test
    void testsDatabasesAndListsThem() throws Exception {
        assertEquals("Database 'toolsDb' is OK.", AdminConsole.testDB("toolsDb", null).getData());
        sql("toolsDb", "CREATE USER IF NOT EXISTS toolsRO PASSWORD 'ro'");
        Map form = new HashMap(Map.of("driver", "org.h2.Driver", "driver_url", "jdbc:h2:mem:toolsDb",
                "driver_user", "toolsRO", "driver_password", "ro"));
        // Logging in as toolsRO succeeds with status 0, yet the message contains WARNING; the
        // listing below reports the same login as OK, Read-Only.
        RPCResponse r = AdminConsole.testDB("toolsDb", form);
        assertEquals(0, r.getStatus());
        assertTrue(r.getData().toString().contains("WARNING"), r.getData().toString());
        // A wrong password gives STATUS_FAILURE with the driver's own message appended; an unknown
        // driver class is reported as not installed.
        form.put("driver_password", "wrong");
        r = AdminConsole.testDB("toolsDb", form);
        assertEquals(RPCResponse.STATUS_FAILURE, r.getStatus());
        assertTrue(r.getData().toString().matches("Failure: Unable to connect. Error from Driver: .*Wrong user name or password.*"));
        form.put("driver", "org.example.NoDriver");
        assertTrue(AdminConsole.testDB("toolsDb", form).getData().toString().startsWith("Failure: JDBC Driver not installed."));

        // Without an argument the listing tests each database: h2db is OK, reported as H2, and
        // marked as the default.
        List tested = AdminConsole.getDefinedDatabases();
        Map h2db = (Map) tested.get(names(tested, "dbName").indexOf("h2db"));
        assertEquals(List.of("OK", "H2", true), List.of(h2db.get("dbStatus"), h2db.get("dbProductName"), h2db.get("isDefault")));
        // toolsRO is defined only for the next listing, as a second name for the same memory
        // database with the toolsRO login, and removed in finally.
        config.putAll(Map.of("sql.toolsRO.driver.url", "jdbc:h2:mem:toolsDb", "sql.toolsRO.driver.user", "toolsRO",
                "sql.toolsRO.driver.password", "ro"));
        try {
            Map status = new HashMap();
            for (Object db : AdminConsole.getDefinedDatabases(true)) status.put(((Map) db).get("dbName"), ((Map) db).get("dbStatus"));
            assertEquals(List.of("OK", "OK, Read-Only"), List.of(status.get("toolsDb"), status.get("toolsRO")));
        } finally {
            config.keySet().removeIf(k -> k.startsWith("sql.toolsRO."));
        }
        // With false, databases are listed untested; h2db's URL carries DB_CLOSE_DELAY=-1, which
        // in H2 keeps a memory database alive after its last connection closes.
        List untested = AdminConsole.getDefinedDatabases(false);
        h2db = (Map) untested.get(names(untested, "dbName").indexOf("h2db"));
        assertEquals(List.of("Not tested", "jdbc:h2:mem:h2db;DB_CLOSE_DELAY=-1"), List.of(h2db.get("dbStatus"), h2db.get("driver_url")));
    }

    @Test
    void discoversJNDIDataSources() throws Exception {
        // Two JdbcDataSources and a Reference to one are bound under toolsJdbc beside a plain
        // string, plus one under java:comp/Resources; the roots include a toolsMissing that does
        // not exist.
        Context ctx = JNDI.getInitialContext();
        Context jdbc = ctx.createSubcontext("toolsJdbc");
        jdbc.bind("main", new JdbcDataSource());
        jdbc.bind("note", "not a DataSource");
        jdbc.bind("listedAsReference", new JdbcDataSource().getReference());
        ctx.createSubcontext("java:comp").createSubcontext("Resources").bind("toolsHidden", new JdbcDataSource());
        config.put("sql.jndi.autoDetectRoots", "__root__, toolsJdbc, toolsMissing");
        try {
            // main must appear exactly once with both __root__ and toolsJdbc among the roots; the
            // Reference counts, while the string and the java:comp entry do not.
            List found = AdminConsole.discoverJNDIDatabases();
            assertEquals(1, Collections.frequency(found, "toolsJdbc/main"), found.toString());
            assertTrue(found.contains("toolsJdbc/listedAsReference"), found.toString());
            assertFalse(found.toString().contains("toolsHidden") || found.contains("toolsJdbc/note"));
        } finally {
            config.remove("sql.jndi.autoDetectRoots");
        }
    }

    @Test
    void testRunsSnapshotAndRestoreDatabases() throws Exception {
        sql("toolsDb", "CREATE TABLE IF NOT EXISTS toolsSnap (id INTEGER PRIMARY KEY)", "DELETE FROM toolsSnap");
        config.put("sql.defaultDatabase", "toolsDb");
        try {
            // default resolves to sql.defaultDatabase, here toolsDb, so the list given holds
            // toolsDb twice but restoreDBList holds it once.
            AdminConsole.testStart("toolsRun", new ArrayList(List.of("default", "toolsDb")));
            assertEquals(List.of("toolsDb"), new ArrayList(AdminConsole.restoreDBList));
            assertEquals("true", config.get("autotest.running"));
            // The row inserted during the run and the default switched to h2db are both undone by
            // testEnd: the table is empty, the default is toolsDb again, and the autotest settings
            // and restore list are cleared.
            sql("toolsDb", "INSERT INTO toolsSnap VALUES (1)");
            AdminConsole.setDefaultDB("h2db");
            AdminConsole.testEnd("toolsRun");
            assertEquals(0L, sql("toolsDb", "SELECT COUNT(*) FROM toolsSnap"));
            assertEquals("toolsDb", config.getString("sql.defaultDatabase"));
            assertTrue(config.getSubtree("autotest").isEmpty() && AdminConsole.restoreDBList.isEmpty());
        } finally {
            AdminConsole.setDefaultDB("h2db");
        }
    }

    @Test
    void importsDataSources() throws Exception {
        sql(null, "DROP TABLE IF EXISTS toolsLine", "DROP TABLE IF EXISTS toolsItem");
        RPCResponse r = AdminConsole.importDataSources(new ArrayList(List.of("toolsItem", "toolsLine", "toolsPlain")), true, true);
        assertEquals("DataSources imported: [toolsItem, toolsLine]\nThe following DataSources could not be imported: "
                + "[toolsPlain].  Check the server log for details.", r.getData());
        assertEquals("Nut", sql(null, "SELECT name FROM toolsItem WHERE price = 0.25"));
        assertEquals(2, sql(null, "SELECT itemId FROM toolsLine WHERE id = 1"));
        sql(null, "INSERT INTO toolsLine (itemId) VALUES (3)");

        // With false as the first flag, toolsItem is still reported as imported but holds no rows
        // afterwards.
        assertEquals("DataSources imported: [toolsItem]",
                AdminConsole.importDataSources(new ArrayList(List.of("toolsItem")), false, true).getData());
        assertEquals(0L, sql(null, "SELECT COUNT(*) FROM toolsItem"));

        // the rows of toolsLine need those of toolsItem: a second pass adds them
        sql(null, "DELETE FROM toolsLine", "ALTER TABLE toolsLine ADD FOREIGN KEY (itemId) REFERENCES toolsItem(id)");
        assertEquals("DataSources imported: [toolsItem, toolsLine]",
                AdminConsole.importDataSources(new ArrayList(List.of("toolsLine", "toolsItem")), true, false).getData());
        assertEquals(1L, sql(null, "SELECT COUNT(*) FROM toolsLine"));

        HB.get();
        // The sqlHbPerson import with the same flags empties SqlTestPerson, removing the toolsX
        // row inserted just before.
        sql(null, "INSERT INTO SqlTestPerson (name) VALUES ('toolsX')");
        assertEquals("DataSources imported: [sqlHbPerson]",
                AdminConsole.importDataSources(new ArrayList(List.of("sqlHbPerson")), false, true).getData());
        assertEquals(0L, sql(null, "SELECT COUNT(*) FROM SqlTestPerson"));

        // An unknown DataSource fails the whole import with STATUS_FAILURE instead of being listed
        // as not importable like toolsPlain.
        r = AdminConsole.importDataSources(new ArrayList(List.of("toolsNoSuchDS")), true, false);
        assertEquals(RPCResponse.STATUS_FAILURE, r.getStatus());
        assertTrue(r.getData().toString().startsWith("There was a problem importing datasource 'toolsNoSuchDS'."));
    }

    @Test
    void loadsFrameworkDataSourcesAlsoOverHttp() throws Exception {
        // The result is script text naming framework DataSources such as BatchUpload and
        // ReportDeliveryDMI.
        String js = AdminConsole.loadFrameworkDataSources();
        assertTrue(js.contains("BatchUpload") && js.contains("ReportDeliveryDMI"), js);

        // Port 0 lets the system pick a free port, which is read back from the connector below.
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(IDACall.class, "/IDACall");
        server.setHandler(context);
        server.start();
        try {
            URI uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/IDACall");
            HttpClient client = HttpClient.newHttpClient();
            List answers = new ArrayList();
            for (String op : new String[]{"{className: 'com.belvenix.tools.AdminConsole', methodName: 'loadFrameworkDataSources', arguments: []}",
                                          "{methodName: 'getDefinedDataSources', arguments: []}"}) {
                String body = client.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(op)).build(), HttpResponse.BodyHandlers.ofString()).body();
                answers.add(new JSTranslater().fromJS(body));
            }
            // Over HTTP the answer is a map with status 0 and data equal to the string from the
            // direct call.
            assertEquals(Map.of("status", 0, "data", js), answers.get(0));
            assertTrue(names((List) ((Map) answers.get(1)).get("data"), "dsName").contains("toolsItem"));
        } finally {
            server.stop();
        }
    }
}
