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
import com.belvenix.sql.SQLDriver;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.collections.map.LinkedMap;
import org.hibernate.exception.ConstraintViolationException;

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
     * Go through the config and get everything that starts with a set of values that are
     * interesting and put them all into the new config map. Also convert
     * all _ to ..
     * @param passedConfig - map of passed in config
     * @return sanitized config or null if passedConfig is null
     * @throws Exception
     */
    public static DataTypeMap sanitizeConfig(Map passedConfig) throws Exception {

        if (passedConfig == null) return null;

        DataTypeMap sanitizedConfig = new DataTypeMap();
        // Keys are copied into a list first. Entries with a null value are skipped, so a null
        // input gives null and an all-null map gives an empty result.
        List keys = new ArrayList(passedConfig.keySet());
        Iterator keyIt = keys.iterator();
        while (keyIt.hasNext()) {
            String key = (String) keyIt.next();
            if (passedConfig.get(key) != null &&
                    (key.startsWith("database") || key.startsWith("interface") || key.startsWith("driver") ||
                    key.startsWith("autoJoinTransactions") || key.startsWith("pool"))) {
                Object value = passedConfig.get(key);
                // The prefix test runs on the raw key, so "driver_url" is kept and stored as
                // "driver.url", and "pool_enabled" as "pool.enabled".
                key = key.replace('_', '.');
                sanitizedConfig.put(key, value);
            }
        }

        return sanitizedConfig;
    }

    /**
     * Save the db config fields in the server config, this is basically
     * a field by field copy, except because of the way forms handle . in fieldnames
     * (ie,  treats as deep map) config fields have _ instead of .
     * Stores the form's connection settings under "sql.<dbName>.", then restarts the pools. For
     * example, dbName "mydb" with key "driver.url" is stored as "sql.mydb.driver.url".
     * @param values - map of db config fields
     * @throws Exception
     */
    public static void saveDBConfig(Map values)
            throws Exception {
        DataTypeMap form = new DataTypeMap(values);
        // Read before sanitizing, because "dbName" matches none of the kept prefixes and would be
        // dropped.
        String dbName = form.getString("dbName");
        /* keep only connection-related properties */
        form = sanitizeConfig(form);

        String interfaceType = (String) form.get("interface.type");
        if (interfaceType != null && interfaceType.equals("jndi")) {
            // JNDI connections have pooling switched off in the saved settings.
            form.put("pool.enabled", "false");
        }

        Map newConfig = new HashMap();
        Iterator keyIt = form.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = (String) keyIt.next();
            // Example: dbName "Mysql" and key "driver.url" give "sql.Mysql.driver.url".
            newConfig.put("sql." + dbName + "." + key, form.get(key));
        }

        // Written to the server config file first, then merged into the in-memory config, so both
        // hold the same values.
        Config.persistProperties(newConfig, ConfigLoader.server);

        // Add these properties to the in-memory config;
        DataTools.mapMerge(newConfig, config);

        // Special handling -- if we're erasing the driver.url, get rid of it completely
        String urlProperty = "sql." + dbName + ".driver.url";

        // sanitizeConfig drops keys whose value is null, so a URL field cleared in the form never
        // reaches newConfig. Without this step the old URL would survive in both the persisted and
        // the in-memory config.
        if (newConfig.get(urlProperty) == null) {
            // And deleting them from config.
            try {
                Config.deleteProperty(urlProperty);
            } catch (Exception e) {
                // ignore
            }
            // And getting rid of 'em in memory.
            config.remove(urlProperty);
        }

        // update sql config
        SQLConnectionManager.restartPoolManager();
        // Pools are restarted only after both the persisted and in-memory configs change, so new
        // connections see the saved settings.
        DataSourceManager.restartPoolManager();
    }

    /**
     * Subclass of SQLTestException, so callers must catch it before the general type or it is
     * reported as a failure.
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
    public static RPCResponse testDB(String dbName, Map passedConfig) throws Exception {
        RPCResponse result = new RPCResponse();
        Config dbConfig = null;
        if (passedConfig != null) {
            dbConfig = new Config(sanitizeConfig(passedConfig));
        }
        log.info("testing db '" + dbName + "'" + (dbConfig != null ? " with supplied config" : ""));
        try {
            testDBCore(dbName, dbConfig, null);
        } catch (SQLTestWarningException e) {
            result.setData("<font color='red'><b>WARNING:</b></font> Database " + dbName + " is connectable but the connection is limited.  " +
                    "We were unable to create or drop a test table, which means you are likely to experience problems importing DataSources.");
            return result;
        } catch (SQLTestException e) {
            result.setData("Failure: " + e.error + ". Error from Driver: " + e.originalException.toString());
            result.setStatus(RPCResponse.STATUS_FAILURE);
            return result;
        }

        result.setData("Database '" + dbName + "' is OK.");
        return result;

    }

    /**
     * result may be null. When given, it receives the product name and version. A connection that
     * passes but cannot create or drop a table raises SQLTestWarningException. Any other problem
     * raises SQLTestException.
     */
    public static void testDBCore(String dbName, Config dbConfig, Map result) throws SQLTestException {
        Connection conn = null;
        try {
            conn = getConnectionForConfig(dbName, dbConfig);

            if (result != null) {
                try {
                    SQLMetaData smd = new SQLMetaData(conn);
                    Map pv = smd.getProductNameAndVersion();
                    result.put("dbProductName", pv.get("productName"));
                    result.put("dbProductVersion", pv.get("productVersion"));
                } catch (Exception e) {
                    SQLConnectionManager.free(conn);
                    throw e;
                }
            }
            if (conn != null) {
                Statement s = null;
                try {
                    s = conn.createStatement();
                    s.executeUpdate(createTest);
                } catch (SQLException se) {
                    // this is not necessarily an error - in cases where there is
                    // already a table called isc_admin_test in the datasource (but
                    // the schema is not the same), so this would fail - or it could
                    // just be that the user doesn't have create table permissions.

                    // Try to remove the table first and then see if we can try
                    // again.
                    try {
                        try { s.close(); } catch (Exception e) { }
                        // try cleaning up first before giving up
                        s = conn.createStatement();
                        // A table left behind by an earlier test makes the first CREATE fail, so
                        // it is dropped and created again before giving up.
                        s.executeUpdate(dropTest);
                        s.executeUpdate(createTest);
                    } catch (SQLException ie2) {
                        // The user has insufficient permission to create or drop
                        // a table.  This is a warning condition as no harm is done
                        // but we can't connect and make changes.
                        throw new SQLTestWarningException("Limited: User has insufficient privileges to create or drop tables", ie2);
                    }
                } finally {
                    // This always runs, so the test table is dropped and the connection freed
                    // whether or not creation worked.
                    try {
                        try { s.close(); } catch (Exception e) { }
                        // clean up
                        s = conn.createStatement();
                        s.executeUpdate(dropTest);
                    } catch (SQLException e) {
                        //ignore
                    } finally {
                        // put the connection back to the pool
                        try { s.close(); } catch (Exception e) { }
                        SQLConnectionManager.free(conn);
                    }
                }
            } else {
                // A null connection ends up as "Unable to connect" through the generic catch below.
                throw new Exception("Can't get connection to '" + dbName + "'");
            }
        } catch (SQLTestWarningException stwe) {
            // Rethrown as is so the catch below cannot turn a warning into "Unable to connect".
            throw stwe;
        } catch (Exception e) {
            log.info("testDB (" + dbName + ") error: " + e.toString());
            // A missing driver class is recognised only by this text in the exception.
            if (e.toString().indexOf("ClassNotFoundException") != -1) {
                throw new SQLTestException("JDBC Driver not installed", e);
            } else {
                throw new SQLTestException("Unable to connect", e);
            }
        }

    }

    /**
     * With no supplied config the connection comes from SQLConnectionManager. Otherwise a new
     * factory builds one from the supplied settings.
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        if (dbConfig == null) {
            log.debug("Testing DB connection for database: " + dbName);
            // properties not being passed in, just get a connection from the
            // pool with no properties and test that
            return SQLConnectionManager.getNewConnection(dbName);
        } else {
            // new configuration being tested
            log.debug("Testing DB connection for database: " + dbName + " with supplied config");
            ISCPoolableObjectFactory factory = new PoolableSQLConnectionFactory(dbName, dbConfig);
            return (Connection) factory.makeObject();
        }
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
                // An empty subtree is read again after a successful test, and what the test filled
                // in joins dbName, isDefault and the product details.
                if (reload) {
                    dbConfig.putAll(config.getSubtree("sql."+dbName));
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

    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        List dbList = new ArrayList();        
        final List dbNames = SQLConnectionManager.getDefinedDatabaseNames();
        String defaultDatabase = config.getString("sql.defaultDatabase");
        Iterator nameIt = dbNames.iterator();
        while (nameIt.hasNext()) {
            String dbName = (String) nameIt.next();
            Config dbConfig = config.getSubtree("sql." + dbName);
            boolean reload = false;
            // An empty subtree may be filled in by the connection test, so it is read again after
            // a successful test.
            if (dbConfig.size() == 0) {
                reload = true;
            }
            // Kept as a value because the key conversion below would otherwise be the only place
            // the name appears.
            dbConfig.put("dbName", dbName);    // since we're going to replace . with _
            if (dbName.equals(defaultDatabase)) {
                dbConfig.put("isDefault", new Boolean(true));
            }
            if (!testConnection) {
                dbConfig.put("dbStatus", "Not tested");
            } else {
                try {
                    testDBCore(dbName, null, dbConfig);
                    if (reload) {
                        dbConfig.putAll(config.getSubtree("sql." + dbName));
                    }
                    dbConfig.put("dbStatus", "OK");
                } catch (SQLTestWarningException e) {
                    dbConfig.put("dbStatus", "OK, Read-Only");
                } catch (SQLTestException e) {
                    dbConfig.put("dbStatus", e.error);
                }
            }
            // convert . to _ to make list form happy
            Map alteredConfig = new LinkedMap();
            Iterator keyIt = dbConfig.keySet().iterator();
            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                Object value = dbConfig.get(key);
                // Reverse of sanitizeConfig, e.g. "driver.url" becomes "driver_url". "dbName" has
                // no dot, so every entry still holds it for the sort.
                key = key.toString().replace('.', '_');
                alteredConfig.put(key, value);
            }
            dbList.add(alteredConfig);
        }

        // auto-configured databases last, then by database name
        Collections.sort(dbList, new Comparator() {
            public int compare(Object o1, Object o2) {
                Map m1 = (Map) o1;
                Map m2 = (Map) o2;

                if ("true".equals(m1.get("driver_autoConfigured")) &&
                     !"true".equals(m2.get("driver_autoConfigured"))) return 1;
                else if (!"true".equals(m1.get("driver_autoConfigured")) &&
                     "true".equals(m2.get("driver_autoConfigured"))) return -1;
                else return ((String)m1.get("dbName")).compareTo((String)m2.get("dbName"));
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

        List found = new ArrayList();
        Iterator rootIt = contextRoots.iterator();
        while (rootIt.hasNext()) {
            String contextRoot = (String) rootIt.next();

            log.info("Discovering datasources at JNDI root: " + contextRoot);
            // "__root__" stands for the root of the initial context, which is searched with an
            // empty name.
            if (contextRoot.equals("__root__")) {
                contextRoot = "";
            }
            List searchResult = null;
            try {
                searchResult = JNDI.searchTreeForClass(contextRoot, DataSource.class,
                        DataTools.buildList(new Object[]{"java:comp/Resources"}));
            } catch (NamingException e) {
                // A failing root is logged, and the remaining roots are still searched.
                log.warn("Failure during JNDI datasource discovery: " + e.getMessage());
            }
            DataTools.addAll(found, searchResult);
        }

        Iterator jndiIt = found.iterator();
        while (jndiIt.hasNext()) {
            JNDISearchResult sr = (JNDISearchResult) jndiIt.next();
            String path = sr.getPath();
            // The same path found under several roots is listed once, in first-found order.
            if (!result.contains(path)) {
                log.info("Auto-discovered JNDI DataSource: " + path);
                result.add(path);
            }
        }
        return result;
    }

    public static String setDefaultDB(String dbName) throws Exception {
        // A null name does nothing. Config is persisted and pools restarted only when the default
        // actually changes.
        if (dbName != null) {
            if (!dbName.equals(config.getString("sql.defaultDatabase"))) {
                Config.persistProperty("sql.defaultDatabase", dbName, ConfigLoader.server);
                config.put("sql.defaultDatabase", dbName);
        
                // update sql config
                SQLConnectionManager.restartPoolManager();
                DataSourceManager.restartPoolManager();
            }
        }
        return dbName;
    }

    /**
     * Shared across test runs. Wrapped so duplicate adds are ignored and calls are synchronized.
     */
    public static List restoreDBList = Collections.synchronizedList(SetUniqueList.decorate(new ArrayList()));

    public synchronized static void testStart(String testURL, List<String> snapshotDBList) throws Exception {
        log.info(testURL);

        // An unfinished earlier test is ended first so its databases are restored before a new
        // snapshot is taken.
        if (config.getBoolean("autotest.running", false)) {
            log.warn("detected autotest.running: true on testStart - calling testEnd before proceeding");
            testEnd(config.getString("autotest.testURL", "N/A"));
        }

        config.put("autotest.testURL", testURL);
        config.put("autotest.running", "true");
        // The list object itself is stored, so the config entry reflects later changes to it.
        config.put("autotest.restoreDBList", restoreDBList);
        String defaultDatabase = config.getString("sql.defaultDatabase");
        config.put("autotest.defaultDatabase", defaultDatabase);

        restoreDBList.clear();
        // Duplicates in the requested list are dropped.
        snapshotDBList = SetUniqueList.decorate(snapshotDBList);

        if (snapshotDBList.size() != 0) {
            // check for requested restore of default database, fix to reference the real dbName
            for (String dbName : snapshotDBList) {
                List defaultDbAliases = DataTools.buildList(new Object[]{"isomorphic", "default", "defaultDatabase"});
                // Aliases map to the real default, e.g. ["default", "orders"] with default "Mysql"
                // becomes ["Mysql", "orders"]. An alias and the real name together collapse to one
                // entry.
                restoreDBList.add(defaultDbAliases.contains(dbName) ? defaultDatabase : dbName);
            }
            snapshotDB(restoreDBList);
            log.info("explicit snapshotDB: " + DataTools.prettyPrint(restoreDBList));
        }
    }

    public synchronized static void testEnd(String testURL) throws Exception {
        try {
            log.info(testURL);

            if (restoreDBList.size() != 0) {
                log.info("restoreDB flag is set, restoring database(s): " + DataTools.prettyPrint(restoreDBList));
                long start = new Date().getTime();
                restoreDB(restoreDBList);
                long end = new Date().getTime();
                log.info("restore complete - took: " + (end - start) + "ms");
            }
        } finally {
            // Runs even when a restore fails. The inner finally clears the "autotest" subtree even
            // if resetting the default database throws.
            restoreDBList.clear();
            try {
                setDefaultDB(config.getString("autotest.defaultDatabase"));
            } finally {
                config.clearSubtree("autotest");
            }
        }
    }

    public static void snapshotDB(List<String> dbList) throws Exception {
        for (String dbName : dbList) {
            SQLDriver.snapshotDB(dbName);
        }
    }

    public static void restoreDB(List<String> dbList) throws Exception {
        Exception e = null;
        for (String dbName : dbList) {
            try {
                // Every database is attempted even when one fails. Only the first exception is
                // rethrown, after the loop, so later failures appear nowhere but the attempt
                // order.
                SQLDriver.restoreDB(dbName);
            } catch (Exception ee) {
                // we want to try and restore the others, so don't quit on failure to restore just one
                if (e == null) e = ee; 
            }
        }
        if (e != null) throw e; 
    }



    /**
     * dsList is changed in place. Hibernate datasources may be appended to it, and on partial
     * success it is reduced to the names that failed.
     */
    public static RPCResponse importDataSources(List dsList,
                                                boolean importTestData, boolean replaceTables)
                                        throws Exception {
        RPCResponse result = new RPCResponse();

        // Ensure that if any imported datasources are Hibernate, we first drop and
        // re-create all the Hibernate tables, so that we don't blow up on import
        if (replaceTables) {
            boolean atLeastOneHB = false;
            // see if any hibernate data sources are in the list
            Iterator dsIt = dsList.iterator();
            while (dsIt.hasNext()) {
                String dsName = (String) dsIt.next();
                com.belvenix.datasource.DataSource ds = DataSourceManager.get(dsName, null);
                try {
                    if (ds != null) {
                        if ("hibernate".equals(ds.getType())) {
                            atLeastOneHB = true;
                        }
                        String dbName = (String) ds.getConfig().get("dbName");
                        if (dbName == null) {
                            dbName = config.getString("sql.defaultDatabase");
                        }
                    
                        String catalog = config.getString("sql." + dbName + ".driver.databaseName");
                        if (catalog == null) {
                            catalog = config.getString("sql." + dbName + ".driver.url");
                            if (catalog == null) {
                                catalog = "isomorphic";
                            } else {
                                catalog = catalog.substring(catalog.lastIndexOf("/") + 1);
                            }
                        }
                    }
                } finally {
                    // Every datasource fetched from the manager is handed back, even if reading
                    // its config throws.
                    DataSourceManager.free(ds);
                }
            }
            if (atLeastOneHB) {
                // this calls drop and create
                SQLImport.recreateHibernateSchema();
    
                // Dropping and recreating the Hibernate schema empties every Hibernate table, so
                // all Hibernate datasources are added to the import list.
                List allDSList = BuiltinRPC.getDefinedDataSourcesAsList();
                Iterator dsDefIt = allDSList.iterator();
                while (dsDefIt.hasNext()) {
                    Map dsDef = (Map) dsDefIt.next();
                    if ("hibernate".equals(dsDef.get("dsType"))) {
                        if (!dsList.contains(dsDef.get("dsName"))) {
                            dsList.add(dsDef.get("dsName"));
                        }
                    }
                }
            }
        }

        // These are static settings on SQLImport and apply to every import that follows.
        // import dialog specifies whether data should be imported or not
        SQLImport.schemaOnly = !importTestData;
        if (replaceTables) {
            // drop/create should always go together from the UI
            SQLImport.dropTables = true;
            SQLImport.createTables = true;
        } else {
            SQLImport.dropTables = false;
            SQLImport.createTables = false;
        }
        
        List successful = new ArrayList();
        List failedCVE = new ArrayList();
        // First pass import -- do all tables except those for which we get a CVE
        Iterator dsIt = dsList.iterator();
        while (dsIt.hasNext()) {
            String dsName = (String) dsIt.next();
            try {
                if (SQLImport.processDataSource(dsName)) {
                    successful.add(dsName);
                }
            } catch (ConstraintViolationException cve) {
                // Queue the table for a second pass.
                failedCVE.add(dsName);        
            } catch (Exception ee) {
                // Any other error stops the whole import. Later datasources are not attempted, and
                // the stack trace is returned to the caller.
                String exceptionStackTrace = DataTools.getStackTrace(ee);

                String error = "There was a problem importing datasource '" + dsName + "'.  " +
                            "The error report below may indicate what the problem was.";
                // note the error to the log and send back to client
                log.error(error, ee);
                result.setStatus(RPCResponse.STATUS_FAILURE);
    
                result.setData(error + "\n\n" +
                                exceptionStackTrace);
                return result;
            }
        }

        Iterator failedIt = failedCVE.iterator();
        while (failedIt.hasNext()) {
            String dsName = (String) failedIt.next();
            try {
                if (SQLImport.processDataSource(dsName)) {
                    successful.add(dsName);
                }
            } catch (Exception ee) {
                // Second-pass failures are only printed. They still show up in the "could not be
                // imported" list below.
                ee.printStackTrace();
            }
        }

        String message = "DataSources imported: " + successful;
        // Counts are compared, and dsList is left holding only the names that were not imported.
        // processDataSource may return false without throwing. For example, dsList [a, b, c] with
        // successful [a, c] reports b as not imported.
        if (successful.size() != dsList.size()) {
            dsList.removeAll(successful);
            message += "\nThe following DataSources could not be imported: " + dsList + ".  Check the server log for details.";
        }

        result.setData(message);

        return result;
    }

    /**
     * Returns whatever the framework DataSource loader writes, as a single string.
     */
    public static String loadFrameworkDataSources() throws Exception {
        // The framework datasources are written into memory and returned as one string.
        CharArrayWriter out = new CharArrayWriter();
        LoadSystemSchemaTag.loadFrameworkDataSources(out);
        return out.toString();
    }

}
