/*
 * Lists the databases configured under "sql.<name>" config subtrees, optionally testing each
 * connection, and reads table, schema and field metadata from a chosen database. Each metadata
 * call borrows a connection from the Hibernate data source when serverType is "hibernate", or from
 * SQLConnectionManager by database name otherwise, and gives it back the same way in a finally
 * block. testDBCore opens a raw driver connection and checks create/drop rights with a scratch
 * table, and describeDefinedDatabase turns the outcome into a dbStatus text. DataSource
 * definitions can also be built from a table or a Hibernate-mapped entity and serialized to
 * compact JSON. All lookups read the global Config captured when the class loads.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.datasource.DataSource;
import com.belvenix.hibernate.HibernateDataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLDriver;
import com.belvenix.sql.SQLMetaData;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseTools {

    static Logger log = new Logger(DatabaseTools.class);
    /**
     * Captured once at class load, so every method reads the same global config object.
     */
    static Config config  = Config.getGlobal();

    // SQL for testing database

    final static String CREATE_TEST = "CREATE TABLE isc_admin_test (foo varchar(1))";
    /**
     * Scratch-table statements used by testDBCore to check whether the connecting user may create
     * and drop tables.
     */
    final static String DROP_TEST   = "DROP TABLE isc_admin_test";

    public static List getDefinedDatabases() throws Exception {
        return getDefinedDatabases(false);
    }

    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        return getDefinedDatabases(testConnection, (AdvancedCriteria)null);
    }

    public static List getDefinedDatabases(boolean testConnection, Map criteria) throws Exception {
        return getDefinedDatabases(testConnection, AdvancedCriteria.fromCollections(criteria));
    }

    /**
     * Builds one client-ready map per configured database, sorts the list, then applies the
     * optional criteria to the finished maps, so criteria field names must use the underscored
     * keys made by toClientEntry.
     */
    public static List getDefinedDatabases(boolean testConnection, AdvancedCriteria criteria) throws Exception {
        // When true, databases reached through JNDI are left out of the list.
        boolean hideJndi = config.getBoolean("dbBrowser.hide.jndi.connections", false);
        List dbList = new ArrayList();
        List dbNames = SQLConnectionManager.getDefinedDatabaseNames();
        String defaultDatabase = config.getString("sql.defaultDatabase");
        for (Iterator it=dbNames.iterator(); it.hasNext();) {
            String dbName = (String)it.next();
            // A null entry means the database is hidden and is not added.
            Map entry = describeDefinedDatabase(dbName, testConnection, hideJndi, defaultDatabase);
            if (entry != null) dbList.add(entry);
        }

        // Databases whose driver was auto-configured sort after all others; within each group,
        // entries sort by dbName. Only the string "true" in driver_autoConfigured (from the config
        // key "driver.autoConfigured") counts. For example, "b" (not auto) sorts before "a"
        // (auto).
        Collections.sort(dbList, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                Map m1 = (Map)o1, m2 = (Map)o2;
                if ("true".equals(m1.get("driver_autoConfigured")) && !"true".equals(m2.get("driver_autoConfigured"))) {
                    return 1;
                } else if (!"true".equals(m1.get("driver_autoConfigured")) && "true".equals(m2.get("driver_autoConfigured"))) {
                    return -1;
                } else {
                    // The cast relies on toClientEntry always setting dbName, and that key has no
                    // dot, so it keeps its name.
                    return ((String)m1.get("dbName")).compareTo((String)m2.get("dbName"));
                }
            }
            
        });

        // when a criteria is specified, apply it
        if (criteria != null) dbList = criteria.filter(dbList);

        return dbList;
    }

    /**
     * Returns a flattened config map for one database with a dbStatus text added, or null when the
     * database should be hidden from the browser.
     */
    static Map describeDefinedDatabase(String dbName, boolean testConnection, boolean hideJndi, 
                                       String defaultDatabase) {

        Config dbConfig = config.getSubtree("sql." + dbName);

        // skip any databases with dbBrowserHidden=true in their sql config
        if (dbConfig.getBoolean("dbBrowserHidden", false))
            return null;

        // a driver that can't be instantiated reports its error message as the status
        SQLDriver driver = null;
        try {
            driver = SQLDriver.instance(dbName);
        } catch (Exception e) {
            // The status is stored on the subtree copy, which is still used below when no driver
            // could be made.
            dbConfig.put("dbStatus", e.getMessage());
        }
        if (driver != null)
        {   
            // Once a driver exists, its own SQL config replaces the subtree read above and becomes
            // the map returned to the client.
            dbConfig = driver.getSqlConfig();

            // With hiding on, a driver whose interface.type is "jndi" is dropped from the list.
            if (hideJndi && dbConfig != null && "jndi".equals(dbConfig.get("interface.type"))) {
                return null;
            }
            
            if (!testConnection)
            {
                dbConfig.put("dbStatus", "Not tested");
            } else {
                try {
                    // testDBCore returns an exception back if it fails
                    testDBCore(dbName, null, dbConfig);
                    dbConfig.put("dbStatus", "OK");
                    
                } catch (AdminConsole.SQLTestWarningException e) {
                    // Caught ahead of SQLTestException so that a user who can connect but cannot
                    // create or drop tables gets its own status.
                    dbConfig.put("dbStatus", "OK, Read-Only");
                } catch (SQLTestException e) {
                    dbConfig.put("dbStatus", e.error);
                }
            }
        } else if (dbName.indexOf("/") != -1 && hideJndi) {
            return null;
        }
        
        return toClientEntry(dbName, dbConfig, defaultDatabase);
    }

    /**
     * Adds dbName and, for the default database, isDefault to the given map, then copies it with
     * every '.' in a key turned into '_', so "interface.type" becomes "interface_type". The input
     * map is changed as well as copied, and all keys must be Strings.
     */
    static Map toClientEntry(String dbName, Map dbConfig, String defaultDatabase) {
        dbConfig.put("dbName", dbName);
        if (dbName.equals(defaultDatabase)) {
            dbConfig.put("isDefault", Boolean.TRUE);
        }

        // LinkedHashMap keeps the source map's key order in the copy.
        Map alteredConfig = new LinkedHashMap();
        for (Iterator keyIterator = dbConfig.keySet().iterator(); keyIterator.hasNext();) {
            String key = (String)keyIterator.next();
            Object value = dbConfig.get(key);
            key = key.replace('.', '_');
            alteredConfig.put(key, value);
        }

        return alteredConfig;
    }

    /**
     * Builds an And criteria from optional include and exclude lists of table names, each matched
     * against TABLE_NAME; a null or empty list adds no condition.
     */
    public static List getTables(String serverType, String dbName, boolean includeTables, 
                                 boolean includeViews, String schema, List include, 
                                 List exclude) throws Exception {
        List<Criterion> criterions = new ArrayList<Criterion>();
        if (include != null && !include.isEmpty()) {
            criterions.add(new SetCriterion("TABLE_NAME", DefaultOperators.InSet, include));
        }
        if (exclude != null && !exclude.isEmpty()) {
            criterions.add(new SetCriterion("TABLE_NAME", DefaultOperators.NotInSet, exclude));
        }

        AdvancedCriteria criteria = new AdvancedCriteria(DefaultOperators.And, 
                                                         criterions.toArray(new Criterion[0]));
        return getTables(serverType, dbName, includeTables, includeViews, schema, criteria);
    }

    public static List getTables(AdvancedCriteria criteria) throws Exception
    {
        // Uses the default database and includes both tables and views from all schemas.
        return getTables("sql", (String)config.get("sql.defaultDatabase"), true, true, null, criteria);
    }

    public static List getTables(String dbName) throws Exception
    {
        // The three nulls pick the list-based overload, so no include or exclude filter is built.
        return getTables("sql", dbName, true, true, null, null, null);
    }

    public static List getTables(String dbName, AdvancedCriteria criteria) throws Exception
    {
        return getTables( "sql", dbName, true, true, null, criteria);
    }

    public static List getTables(String dbName, String schema, AdvancedCriteria criteria) throws Exception
    {
        // A null dbName falls back to the sql.defaultDatabase setting.
        return getTables("sql", dbName != null? dbName : (String)config.get("sql.defaultDatabase"), 
                         true, true, schema, criteria);
    }

    
    /**
     * Asks JDBC metadata for tables and views, whichever the flags select, in the given schema
     * (null means any), then filters the rows with the optional criteria. If both flags are false,
     * the type list passed to the metadata call is empty.
     */
    public static List getTables(String serverType, String dbName, boolean includeTables, 
                                 boolean includeViews, String schema, AdvancedCriteria criteria) 
                                 throws Exception {

        ArrayList types = new ArrayList();
        if (includeTables) types.add("TABLE");
        if (includeViews) types.add("VIEW");
    
        Connection conn = null;
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        try {
            SQLMetaData md = new SQLMetaData(conn);
            List tables = md.getTableNamesAndRemarks(null, schema, types);

            return criteria == null ? tables : criteria.filter(tables);
    
        } finally {
            // The connection goes back by the same route it was taken from; freeing a Hibernate
            // connection through SQLConnectionManager, or the reverse, would mix up the two
            // sources.
            if ("hibernate".equals(serverType)) {
                HibernateDataSource.freeConnection(conn);
            } else {
                SQLConnectionManager.free(conn);
            }
        }
        
    }
    
    public static List getSchemas(String serverType, String dbName, Map criteria) throws Exception {
        AdvancedCriteria ac = null;
        // An empty map is treated like a null map, meaning no filtering at all.
        if (criteria != null && !criteria.isEmpty())
            ac = AdvancedCriteria.fromCollections(criteria);
        return getSchemas(serverType, dbName, ac);
    }

    public static List getSchemas(String serverType, String dbName, AdvancedCriteria ac) throws Exception {
        List<Map> schemas = getSchemas(serverType, dbName);
        
        if (ac != null)  schemas = ac.filter(schemas);
        
        return schemas;
    }

    public static List getSchemas(String serverType, String dbName) throws Exception {
        Connection conn = null;
        List schemas = null;

        try {
            // Fetched inside the try, so a failure to get a connection is also only logged and
            // null is returned.
            conn = "hibernate".equals(serverType) ? HibernateDataSource.getConnection() :
                                                    SQLConnectionManager.getConnection(dbName);
            SQLMetaData md = new SQLMetaData(conn);
            schemas = md.getSchemas(); 
            log.warn("schemas: " + schemas);
            return schemas;
        } catch (Exception e) {
            // the error is only logged; whatever was obtained so far is returned
            log.warn("Error calling getSchemas()", e);
        } finally {
            if ("hibernate".equals(serverType)) {
                HibernateDataSource.freeConnection(conn);
            } else {
                SQLConnectionManager.free(conn);
            }
        }
        
        return schemas;
    }

    /**
     * Connects with the given config, or with the driver's current setup when dbConfig is null,
     * and checks that the user can create and drop the scratch table. Fills result with product
     * name and version when it is non-null. Returns normally on full success, throws
     * AdminConsole.SQLTestWarningException when only create/drop fails, and throws
     * SQLTestException for any other failure.
     */
    public static void testDBCore(String dbName, Config dbConfig, 
                                  Map result) throws SQLTestException {

        Connection conn = null;

        try {
            // A raw driver connection, not a pooled one, so it is closed directly in the outer
            // finally instead of being freed.
            conn = getConnectionForConfig(dbName, dbConfig);

            if (result != null) {
                SQLMetaData smd = new SQLMetaData(conn);
                Map pv = smd.getProductNameAndVersion();
                result.put("dbProductName", pv.get("productName"));
                result.put("dbProductVersion", pv.get("productVersion"));
            }

            // a null connection counts as a failure to connect
            if (conn == null)
                throw new Exception("Can't get connection to '" + dbName + "'");           

            Statement s=null;

            // is the default database user allowed to create and drop?
            try {
                (s = conn.createStatement()).executeUpdate(CREATE_TEST);
            } catch (SQLException se) {
                // if create failed, maybe the table exists.  Try to drop it immediately and then 
                // create it again
                try {
                    // The statement from the failed create is closed before a new one is opened
                    // for the drop and re-create.
                    try { s.close(); } catch (Exception e) { }
                    (s = conn.createStatement()).executeUpdate(DROP_TEST);
                    s.executeUpdate(CREATE_TEST);
                } catch (SQLException se2) {
                    throw new AdminConsole.SQLTestWarningException("Limited: User has insufficient privileges"+
                                                      " to create or drop tables", se2);
                }
            }
            finally {
                // always try to drop the test table again; a failed drop is ignored
                try {
                    // Runs on success and on the warning path alike, so the scratch table does not
                    // stay behind; the statement is closed in the nested finally either way.
                    try { s.close(); } catch (Exception e) { }
                    (s = conn.createStatement()).executeUpdate(DROP_TEST);
                } catch (SQLException se) {
                } finally {
                    try { s.close(); } catch (Exception e) { }
                }
            }

        } catch (AdminConsole.SQLTestWarningException stwe) {

            // rethrown as is, so the warning isn't turned into an SQLTestException below
            throw stwe;

        } catch (Exception e) {
            // a ClassNotFoundException in the error means the JDBC driver isn't installed
            log.info("testDB (" + dbName + ") error: " + e.toString());
            // The check looks at the exception's text, so a ClassNotFoundException wrapped by
            // another exception type is still reported as a missing driver.
            if (e.toString().indexOf("ClassNotFoundException")!= -1) {
                throw new SQLTestException("JDBC Driver not installed", e);
            }

            throw new SQLTestException("Unable to connect", e);

        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * A non-null dbConfig is applied to the named driver first, so a test can use settings that
     * differ from the stored ones.
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        // Configure SQL driver with the sql config

        log.debug("Testing DB connection for database: " + dbName);
        if (dbConfig != null) {
            SQLDriver.configure(dbName, dbConfig);
        }
        // grab a raw connection
        return SQLDriver.instance(dbName).rawConnection();
    }

    /**
     * Builds the DataSource for a table and serializes it to JSON with pretty printing off, giving
     * single-line output.
     */
    public static String getDataSourceJSONFromTable(String tableName, String serverType, String dbName, 
                                                    String ID, Map properties, String schema)
                                                    throws Exception { 

        DataSource ds = getDataSourceFromTable(tableName, serverType, dbName, ID, properties, schema);
        // drop the autoConstruct hint before serializing
        ds.getConfig().remove("__autoConstruct");
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        
        return sw.toString();
    }

    public static DataSource getDataSourceFromTable(String tableName, String serverType, 
                                                    String dbName, String ID) throws Exception
    {
        return getDataSourceFromTable(tableName, serverType, dbName, ID, null, null);
    }

    public static DataSource getDataSourceFromTable(String tableName, String serverType, 
                                                    String dbName, String ID, 
                                                    Map properties, String schema) throws Exception
    {
        
        // A null ID falls back to the table name, so the table "orders" gets the DataSource ID
        // "orders".
        if (ID == null) // if no ID is provided, it is assumed to be the same as the tableName
            ID = tableName;

        // With no schema given, it is read from "sql.<db>.driver.schema", using
        // sql.defaultDatabase when dbName is null; for example, dbName "main" reads
        // "sql.main.driver.schema".
        if (schema == null) {
            String defaultDB = config.getString("sql.defaultDatabase");
            schema = config.getString("sql." + (dbName == null?defaultDB:dbName) + ".driver.schema");
        }
        
        DataSource ds = null;
    
        if ("hibernate".equals(serverType)) {
            // The Hibernate branch uses neither dbName nor properties; only table name, schema and
            // ID are passed.
            ds = HibernateDataSource.fromTable(tableName, schema, ID);
        } else {
            Connection conn = SQLConnectionManager.getConnection( dbName );
            try {
                // Passes "sql" and dbName so the generated DataSource points at the same database
                // it was read from.
                ds = SQLDataSource.fromTable(conn, tableName, schema, ID, "sql", dbName, properties);
            } finally {
                SQLConnectionManager.free(conn);
            }
        }
        
        return ds;
    }

    /**
     * Same serialization as getDataSourceJSONFromTable, but the DataSource comes from a
     * Hibernate-mapped entity.
     */
    public static String getDataSourceJSONFromHibernateMapping(String entityName, String ID) throws Exception { 

        DataSource ds = getDataSourceFromHibernateMapping(entityName, ID);
        // drop the autoConstruct hint before serializing
        ds.getConfig().remove("__autoConstruct");
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        
        return sw.toString();
    }

    public static DataSource getDataSourceFromHibernateMapping(String entityName, String ID) throws Exception {
        
        if (ID == null) // if no ID is provided, it is assumed to be the same as the entityName
            ID = entityName;

        return HibernateDataSource.fromMappedClass(entityName, ID);
    }

    /**
     * Reads the column definitions of one table over a borrowed connection, which is returned the
     * same way it was taken, whether the read succeeds or throws.
     */
    public static List getFieldsFromTable(String tableName, String schema, String serverType, 
                                          String dbName) throws Exception {

        Connection conn = null;
    
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }

        
        try {
            return SQLDataSource.getFieldsFromTable(conn, tableName, schema, dbName);
        } finally {
            if ("hibernate".equals(serverType)) {
                HibernateDataSource.freeConnection(conn);
            } else {
                SQLConnectionManager.free(conn);
            }
        }

    }

    /**
     * Returns null when sql.defaultDatabase is not configured.
     */
    public static String getDefaultDatabase() throws Exception {
        return config.getString("sql.defaultDatabase");
    }
        
}
