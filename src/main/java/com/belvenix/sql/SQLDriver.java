package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Connection settings of one database, from the server settings under {@code sql.<dbName>.}:
 * {@code database.type} (h2, mariadb, postgresql, ...), {@code interface.type} ("driver", the
 * default, or "jndi"), {@code driver} (JDBC driver class, optional), {@code driver.url},
 * {@code driver.user}, {@code driver.password}, and for JNDI {@code driver.name}.
 */
public class SQLDriver {

    private static Logger log = new Logger(SQLDriver.class.getName());

    private static final Map<String, SQLDriver> drivers = new HashMap<String, SQLDriver>();

    /** Statements that recreate a database, by database name, from snapshotDB. */
    private static final Map<String, List<String>> snapshots = new HashMap<String, List<String>>();

    protected String dbName;
    protected Config sqlConfig;

    public SQLDriver(String dbName, Config sqlConfig) {
        this.dbName = dbName;
        this.sqlConfig = sqlConfig;
    }

    /** The named database, or the default database (sql.defaultDatabase) for a null name. */
    public static String resolveDBName(String dbName) {
        return dbName != null ? dbName : Config.getGlobal().getString("sql.defaultDatabase");
    }

    public static synchronized SQLDriver instance(String dbName) throws Exception {
        dbName = resolveDBName(dbName);
        if (dbName == null) throw new Exception("No database named and no sql.defaultDatabase set");
        SQLDriver driver = drivers.get(dbName);
        if (driver == null) {
            Config dbConfig = Config.getGlobal().getSubtree("sql." + dbName);
            if (dbConfig.isEmpty()) throw new Exception("Database '" + dbName + "' is not configured");
            driver = new SQLDriver(dbName, dbConfig);
            drivers.put(dbName, driver);
        }
        return driver;
    }

    /** Uses the given settings (keys without the sql.dbName. prefix) for the database from now on. */
    public static synchronized void configure(String dbName, Config dbConfig) {
        drivers.put(resolveDBName(dbName), new SQLDriver(resolveDBName(dbName), new Config(dbConfig)));
    }

    /** Forgets every configured driver, so settings are read again. */
    public static synchronized void clearDrivers() {
        drivers.clear();
    }

    /** A copy of this database's settings. */
    public Config getSqlConfig() {
        return new Config(sqlConfig);
    }

    public String getDBName() {
        return dbName;
    }

    public String getDatabaseType() {
        String type = sqlConfig.getString("database.type");
        String url = sqlConfig.getString("driver.url");
        if (type == null && url != null && url.startsWith("jdbc:")) type = url.split(":")[1];
        return type;
    }

    /** A new, unpooled connection through the driver URL, or the JNDI DataSource. */
    public Connection rawConnection() throws Exception {
        String user = sqlConfig.getString("driver.user");
        String password = sqlConfig.getString("driver.password", "");
        if ("jndi".equals(sqlConfig.getString("interface.type"))) {
            String name = sqlConfig.getString("driver.name");
            if (name == null) throw new Exception("Database '" + dbName + "' has no driver.name to look up in JNDI");
            Context ctx = JNDI.getInitialContext();
            Object found;
            try {
                found = ctx.lookup(name);
            } catch (NamingException e) {
                found = ctx.lookup("java:comp/env/" + name);
            }
            DataSource ds = (DataSource) found;
            return user == null ? ds.getConnection() : ds.getConnection(user, password);
        }
        String url = sqlConfig.getString("driver.url");
        if (url == null) throw new Exception("Database '" + dbName + "' has no driver.url");
        String driverClass = sqlConfig.getString("driver");
        if (driverClass != null && !driverClass.isEmpty()) Class.forName(driverClass);
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
            props.setProperty("password", password);
        }
        log.debug("Opening connection to database '" + dbName + "'");
        return DriverManager.getConnection(url, props);
    }

    private static SQLDriver h2Instance(String dbName, String action) throws Exception {
        SQLDriver driver = instance(dbName);
        if (!"h2".equalsIgnoreCase(driver.getDatabaseType())) {
            throw new Exception(action + " is only supported for H2 databases; database '" + driver.dbName
                                + "' is of type '" + driver.getDatabaseType() + "'");
        }
        return driver;
    }

    /** Records the whole content of an H2 database, for restoreDB. */
    public static void snapshotDB(String dbName) throws Exception {
        SQLDriver driver = h2Instance(dbName, "snapshotDB");
        List<String> script = new ArrayList<String>();
        try (Connection conn = driver.rawConnection(); Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SCRIPT")) {
            while (rs.next()) script.add(rs.getString(1));
        }
        synchronized (snapshots) {
            snapshots.put(driver.dbName, script);
        }
        log.info("Snapshot taken of database '" + driver.dbName + "'");
    }

    /** Brings an H2 database back to its last snapshot. */
    public static void restoreDB(String dbName) throws Exception {
        SQLDriver driver = h2Instance(dbName, "restoreDB");
        List<String> script;
        synchronized (snapshots) {
            script = snapshots.get(driver.dbName);
        }
        if (script == null) throw new Exception("No snapshot taken of database '" + driver.dbName + "'");
        try (Connection conn = driver.rawConnection(); Statement s = conn.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            for (String stmt : script) s.execute(stmt);
        }
        log.info("Database '" + driver.dbName + "' restored");
    }
}
