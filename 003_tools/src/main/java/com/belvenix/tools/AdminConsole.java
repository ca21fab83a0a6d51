package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.pool.ISCPoolableObjectFactory;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.sql.PoolableSQLConnectionFactory;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.taglib.LoadSystemSchemaTag;
import com.belvenix.util.DataTools;

import java.io.CharArrayWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Backend services for the AdminConsole.
 */

public class AdminConsole extends com.belvenix.rpc.BuiltinRPC {

    /**
     * Scratch table used only to probe whether the account can create and drop tables. testDBCore
     * always drops it again afterwards.
     */
    private static String createTest = "CREATE TABLE isc_admin_test (foo varchar(1))";
    private static String dropTest = "DROP TABLE isc_admin_test";

    /**
     * Strips the map in place and returns the same instance; a null map returns null. Null-valued
     * entries are removed. So is every key that does not start with one of the connection prefixes
     * below, such as dbName.
     */
    public static Map sanitizeConfig(Map passedConfig) throws Exception {
        if (passedConfig == null)
            return null;

        // Iterate over a copy of the keys, because entries are removed from the map inside the
        // loop.
        List keys = new ArrayList(passedConfig.keySet());
        Iterator keyIt = keys.iterator();
        while (keyIt.hasNext()) {
            String key = (String) keyIt.next();
            if (passedConfig.get(key) == null) {
                passedConfig.remove(key);
                continue;
            }
            // These are prefix matches, so keys such as "pool.enabled" or "driver.url" are all
            // kept.
            if (key.startsWith("database") ||
                    key.startsWith("interface") ||
                    key.startsWith("driver") ||
                    key.startsWith("autoJoinTransactions") ||
                    key.startsWith("pool")) {
                continue;
            }
            passedConfig.remove(key);
        }
        return passedConfig;
    }

    /**
     * Stores the form's connection settings under "sql.<dbName>.", then restarts the pools. For
     * example, dbName "mydb" with key "driver.url" is stored as "sql.mydb.driver.url".
     */
    public static void saveDBConfig(Map values) throws Exception {
        DataTypeMap form = new DataTypeMap(values);
        // Read before sanitizeConfig, which removes the dbName key.
        String dbName = form.getString("dbName");

        /* keep only connection-related properties */
        sanitizeConfig(form);
        String interfaceType = (String)form.get("interface.type");
        if (interfaceType != null) {
            // JNDI connections have pooling switched off in the saved settings.
            if (interfaceType.equals("jndi")) {
                form.put("pool.enabled", "false");
            }
        }

        Map newConfig = new HashMap();
        Iterator i = form.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            newConfig.put("sql."+dbName+"."+key,form.get(key));
        }

        // Written to the server config file first, then merged into the in-memory config, so both
        // hold the same values.
        Config.persistProperties(newConfig, ConfigLoader.server);
        // Build up a nice new config map to put into memory...
        DataTools.mapMerge(newConfig, config);

        // However we'll need to delete defaults from the persisted data.
        // We do this by finding keys with null values...
        String urlProperty = "sql." + dbName + ".driver.url";
        // Null values were already stripped by sanitizeConfig, so a missing URL here means none
        // was supplied. Any stored URL is deleted from both the file and memory rather than left
        // stale.
        if (newConfig.get(urlProperty) == null) {
            // And deleting them from config.
            try {
                Config.deleteProperty(urlProperty);
            } catch (Exception e) {
                // Probably simply not set.
            }
            // And getting rid of 'em in memory.
            config.remove(urlProperty);
        }

        // Pools are rebuilt so the new settings take effect for later connections.
        SQLConnectionManager.restartPoolManager();
        DataSourceManager.restartPoolManager();
    }


    /**
     * Means the connection works but the scratch table could not be created or dropped. Callers
     * must catch it before SQLTestException, its superclass.
     */
    static class SQLTestWarningException extends SQLTestException {
        public SQLTestWarningException(String error, Exception e) {
            super(error, e);
        }
    }

    /**
     * With a null passedConfig, the already configured database is tested. Otherwise the supplied
     * settings are tried without being saved.
     */
    public static RPCResponse testDB(String dbName, Map passedConfig)
            throws Exception {

        RPCResponse result = new RPCResponse();

        Config dbConfig = null;
        if (passedConfig != null)
            dbConfig = new Config(passedConfig);

        log.info("testing db '" + dbName + "' with config keys: "
                + DataTools.prettyPrint(dbConfig == null ? null : dbConfig.keySet()));

        try {
            testDBCore(dbName,dbConfig, null);
        } catch (SQLTestWarningException e) {
            result.setData("<font color='red'><b>WARNING:</b></font> Database " + dbName +
                    " is connectable but the connection is limited.  We were unable to "
                    + "create or drop a test table, which means you are likely to "
                    + "experience problems importing DataSources.");
            return result;
        } catch (SQLTestException e) {
            result.setData("Failure: " + e.error + ". Error from Driver: "
                    + e.originalException.toString());
            result.setStatus(RPCResponse.STATUS_FAILURE);
            return result;
        }

        result.setData("Database '" + dbName + "' is OK.");
        return result;

    }

    /**
     * Throws SQLTestException on failure, or SQLTestWarningException if only table creation fails.
     * A non-null result map receives dbProductName and dbProductVersion.
     */
    public static void testDBCore(String dbName, Config dbConfig, Map result)
            throws SQLTestException {
        Connection conn = null;
        try {

            conn = AdminConsole.getConnectionForConfig(dbName,dbConfig);

            if (result != null) {
                SQLMetaData smd = new SQLMetaData(conn);
                Map pv = smd.getProductNameAndVersion();
                result.put("dbProductName",pv.get("productName"));
                result.put("dbProductVersion",pv.get("productVersion"));
            }

            // A null connection ends up as "Unable to connect" through the generic catch below.
            if (conn == null)
                throw new Exception("Can't get connection to '"+dbName+"'");

            Statement s = null;
            try {
                s = conn.createStatement();
                s.executeUpdate(createTest);
            } catch (SQLException e) {
                // this is not necessarily an error - in cases where there is
                // already a table called isc_admin_test in the datasource (but
                // the schema is not the same), so this would fail - or it could
                // just be that the user doesn't have create table permissions.

                // Try to remove the table first and then see if we can try
                // again.
                try {
                    // A leftover isc_admin_test with another schema would block the first create,
                    // so drop it and retry once.
                    s = conn.createStatement();
                    s.executeUpdate(dropTest);
                    s.executeUpdate(createTest);
                } catch (SQLException sqle) {
                    // The user has insufficient permission to create or drop
                    // a table.  This is a warning condition as no harm is done
                    // but we can't connect and make changes.
                    throw new SQLTestWarningException("Limited: User has insufficient privileges to create or drop tables", sqle);
                }
            } finally {
                // Runs on every path, so the scratch table is removed and the connection returned
                // even after a failure.
                try {
                    s = conn.createStatement();
                    s.executeUpdate(dropTest);
                } catch (SQLException sqle) {
                    // ignored; the statement and connection are released below
                }  finally {
                    try {
                        s.close(); SQLConnectionManager.free(conn);
                    } catch (Exception e) {}

                }
            }
        } catch (SQLTestWarningException stwe) {
            // Rethrown as is, so the generic handler below does not turn a warning into a failure.
            throw stwe;
        } catch (Exception e) {

            log.info("testDB (" + dbName + ") error: " + e.toString());
            // A missing driver is recognised only by the exception text.
            if (e.toString().indexOf("ClassNotFoundException") != -1) {
                throw new SQLTestException("JDBC Driver not installed", e);
            } else {
                throw new SQLTestException("Unable to connect", e);
            }
        }
    }

    /**
     * With no config, a connection comes from the configured pool. Otherwise a connection is built
     * directly from the given settings, without touching the pool.
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {


        Connection conn = null;
        if (dbConfig == null) {
            log.debug("Testing DB connection for database: " + dbName);
            // properties not being passed in, just get a connection from the
            // pool with no properties and test that
            conn = SQLConnectionManager.getNewConnection(dbName);
        } else {
            // new configuration being tested
            log.debug("Testing DB connection for database: " + dbName + " with config keys: " + DataTools.prettyPrint(dbConfig.keySet()));
            ISCPoolableObjectFactory factory = new
                    PoolableSQLConnectionFactory(dbName, dbConfig);
            conn = (Connection) factory.makeObject();
        }
        return conn;
    }

    /**
     * Each entry is the database's config subtree plus dbName, isDefault (only for the default
     * database), dbStatus and, when available, product name and version.
     */
    public static List getDefinedDatabases() throws Exception {
        List dbList = new ArrayList();
        List dbNames = SQLConnectionManager.getDefinedDatabaseNames();
        String defaultDatabase = config.getString("sql.defaultDatabase");
        Iterator i = dbNames.iterator();
        while (i.hasNext()) {
            String dbName = (String) i.next();

            Config dbConfig = config.getSubtree("sql."+dbName);
            boolean reload = false;
            if (dbConfig.size() == 0)
                reload = true;
            dbConfig.put("dbName", dbName);
            if (dbName.equals(defaultDatabase))
                dbConfig.put("isDefault",new Boolean(true));

            try {
                testDBCore(dbName, null, dbConfig);
                // An empty subtree is read again after a successful test. The fresh map replaces
                // the one holding isDefault and the product details, so only dbName is put back.
                if (reload) {
                    dbConfig = config.getSubtree("sql."+dbName);
                    dbConfig.put("dbName", dbName);
                }
                dbConfig.put("dbStatus", "OK");
            } catch (SQLTestWarningException e) {
                dbConfig.put("dbStatus", "OK, Read-Only");
            } catch (SQLTestException e) {
                dbConfig.put("dbStatus", e.error);
            }
            dbList.add(dbConfig);
        }

        // Auto-configured databases sort last, then by dbName, which is set on every entry above.
        Collections.sort(dbList, new Comparator() {
            public int compare(Object o1, Object o2) {
                Map m1 = (Map) o1;
                Map m2 = (Map) o2;

                // auto-configured databases sort after the others
                if ("true".equals(m1.get("driver.autoConfigured"))  &&
                        !"true".equals(m2.get("driver.autoConfigured")))
                    return 1;
                if (!"true".equals(m1.get("driver.autoConfigured"))  &&
                        "true".equals(m2.get("driver.autoConfigured")))
                    return -1;

                return ((String)m1.get("dbName")).compareTo((String)m2.get("dbName"));
            }
        });
        return dbList;
    }


    /**
     * Returns the JNDI paths of DataSource objects found under each configured root. Each path
     * appears once, in the order it was first found.
     */
    public static List discoverJNDIDatabases() throws Exception {
        List result = new ArrayList();

        List contextRoots = config.getList("sql.jndi.autoDetectRoots", new ArrayList());
        List searchResults = new ArrayList();

        Iterator rootIt = contextRoots.iterator();
        while (rootIt.hasNext()) {
            String contextRoot = (String) rootIt.next();

            log.info("Discovering datasources at JNDI root: " + contextRoot);

            // "__root__" selects the empty name, i.e. the top of the initial context.
            if (contextRoot.equals("__root__")) {
                contextRoot = "";
            }

            List rootResult = null;
            try {
                rootResult = JNDI.searchTreeForClass(contextRoot, DataSource.class);
            } catch (NamingException ne) {
                log.warn("Failure during JNDI datasource discovery: " +
                        ne.getMessage());
            }
            DataTools.addAll(searchResults, rootResult);
        }

        Iterator resultIt = searchResults.iterator();
        while (resultIt.hasNext()) {
            JNDISearchResult sr = (JNDISearchResult) resultIt.next();
            String path = sr.getPath();
            if (!result.contains(path)) {
                log.info("Auto-discovered JNDI DataSource: " + path);
                result.add(path);
            }
        }

        return result;

    }


    public static String setDefaultDB(String dbName) throws Exception {
        Config config = AdminConsole.config;
        Config.persistProperty("sql.defaultDatabase", dbName, ConfigLoader.server);
        AdminConsole.config.put("sql.defaultDatabase", dbName);
        SQLConnectionManager.restartPoolManager();
        DataSourceManager.restartPoolManager();

        return dbName;
    }

    /**
     * Imports each named DataSource and reports failure at the first exception. Earlier imports
     * are not undone. The caller's dsList is modified.
     */
    public static RPCResponse importDataSources(List dsList, boolean importTestData, boolean replaceTables)
            throws Exception {

        RPCResponse result = new RPCResponse();

        if (replaceTables) {
            // if any of the incoming datasources are hibernate datasources
            // we now want to recreate the whole hibernate schema
            // add all Hibernate data sources to the data sources to process
            String dsName;

            // see if any hibernate data sources are in the list
            boolean atLeastOneHB = false;
            Iterator dsIt = dsList.iterator();
            while (dsIt.hasNext()) {
                dsName = (String)dsIt.next();

                // Only the type is needed here, so no request is passed.
                com.belvenix.datasource.DataSource ds = com.belvenix.datasource.DataSource.forName(dsName,null);
                if (ds != null && "hibernate".equals(ds.getType())) {
                    atLeastOneHB = true;
                    break;
                }
            }
            // Recreating the Hibernate schema affects every Hibernate DataSource, so all of them
            // are added to the import list.
            if (atLeastOneHB) {
                SQLImport.recreateHibernateSchema();

                List allDSList =  BuiltinRPC.getDefinedDataSourcesAsList();

                Iterator allIt = allDSList.iterator();
                while (allIt.hasNext()) {
                    Map dsDef = (Map)allIt.next();
                    if ("hibernate".equals(dsDef.get("dsType"))) {
                        if (!dsList.contains(dsDef.get("dsName"))) {
                            dsList.add(dsDef.get("dsName"));
                        }
                    }
                }
            }
        }

        // import dialog specifies whether data should be imported or not
        SQLImport.schemaOnly = !importTestData;
        // These SQLImport settings are static and stay in effect for later imports until changed.
        if (replaceTables) {
            // drop/create should always go together from the UI
            SQLImport.dropTables   = true;
            SQLImport.createTables = true;
        } else {
            SQLImport.dropTables   = false;
            SQLImport.createTables = false;
        }

        List successful = new ArrayList();

        Iterator dsIt = dsList.iterator();
        while (dsIt.hasNext()) {
            String dsName = (String)dsIt.next();

            try {
                if (SQLImport.processDataSource(dsName))
                    successful.add(dsName);
            } catch (Exception ee) {
                // note the error to the log and send back to client
                String exceptionStackTrace = DataTools.getStackTrace(ee);
                String error = "There was a problem importing datasource '"+dsName+"'.  "
                    + "The error report below may indicate what the problem was.\r\r"
                    + exceptionStackTrace;
                log.error(error);

                result.setStatus(RPCResponse.STATUS_FAILURE);
                result.setData(error);
                return result;
            }
        }

        String message = "DataSources imported: " + successful;

        // processDataSource may return false without throwing. For example, dsList [a, b, c] with
        // successful [a, c] reports b as not imported.
        if (successful.size() != dsList.size()) {
            dsList.removeAll(successful);
            message += "\nThe following DataSources could not be imported: "
                + dsList + ".  Check the server log for details.";
        }

        result.setData(message);
        return result;
    }

    /**
     * Returns whatever the framework DataSource loader writes, as a single string.
     */
    public static String loadFrameworkDataSources () throws Exception {

        CharArrayWriter out = new CharArrayWriter();

        LoadSystemSchemaTag.loadFrameworkDataSources(out);
        return out.toString();
    }

}
