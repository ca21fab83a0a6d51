package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;
import com.belvenix.pool.PoolManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pooled connections, one pool key per database. A database with pool.enabled=false gets a new
 * connection each time, closed when freed.
 */
public class SQLConnectionManager {

    private static Logger log = new Logger(SQLConnectionManager.class.getName());

    protected static PoolManager poolManager = new PoolManager("sqlConnections", new ConnectionFactory());

    /** Connections handed out by the pool, with their database name. */
    private static final Map<Connection, String> pooled = Collections.synchronizedMap(new IdentityHashMap<Connection, String>());

    /** Makes, checks and closes the pooled connections of each database. */
    static class ConnectionFactory extends ISCKeyedPoolableObjectFactory {

        private final Map<String, PoolableSQLConnectionFactory> factories = new ConcurrentHashMap<String, PoolableSQLConnectionFactory>();

        synchronized PoolableSQLConnectionFactory factory(Object key) throws Exception {
            PoolableSQLConnectionFactory f = factories.get(key.toString());
            if (f == null) {
                SQLDriver driver = SQLDriver.instance(key.toString());
                f = new PoolableSQLConnectionFactory(driver.getDBName(), driver.getSqlConfig());
                factories.put(key.toString(), f);
            }
            return f;
        }

        @Override
        public IPoolableObjectFactory newInstance(Object key) throws Exception {
            return new ConnectionFactory();
        }

        @Override
        public Object makeObject(Object key) throws Exception {
            numMakeObjectCalls++;
            return factory(key).makeObject();
        }

        @Override
        public Object makeUnpooledObject(Object key) throws Exception {
            return factory(key).makeObject();
        }

        public void activateObject(Object key, Object obj) throws Exception {
            numActivateObjectCalls++;
        }

        public boolean validateObject(Object key, Object obj) {
            numValidateObjectCalls++;
            return obj != null && factories.get(key.toString()).validateObject(obj);
        }

        public void passivateObject(Object key, Object obj) throws Exception {
            numPassivateObjectCalls++;
            factories.get(key.toString()).passivateObject(obj);
        }

        @Override
        public void destroyObject(Object key, Object obj) throws Exception {
            numDestroyObjectCalls++;
            if (obj != null) ((Connection) obj).close();
        }
    }

    /** A connection to the named database (the default database for null); hand it back with free. */
    public static Connection getConnection(String dbName) throws Exception {
        SQLDriver driver = SQLDriver.instance(dbName);
        if (!driver.getSqlConfig().getBoolean("pool.enabled", true)) return driver.rawConnection();
        Connection conn = (Connection) poolManager.borrowObject(driver.getDBName(), null);
        pooled.put(conn, driver.getDBName());
        return conn;
    }

    /** A new connection outside the pool; free closes it. */
    public static Connection getNewConnection(String dbName) throws Exception {
        return SQLDriver.instance(dbName).rawConnection();
    }

    /** Returns a pooled connection to its pool, or closes any other connection. */
    public static void free(Connection conn) {
        if (conn == null) return;
        String dbName = pooled.remove(conn);
        try {
            if (dbName != null) {
                poolManager.returnObject(dbName, conn);
            } else {
                conn.close();
            }
        } catch (Exception e) {
            log.warn("Unable to free connection: " + e.getMessage());
        }
    }

    /** Closes every pool and reads the database settings again. */
    public static synchronized void restartPoolManager() throws Exception {
        PoolManager old = poolManager;
        poolManager = new PoolManager("sqlConnections", new ConnectionFactory());
        pooled.clear();
        SQLDriver.clearDrivers();
        old.close();
    }

    /**
     * Names of the databases set up in the server settings: every sql.NAME. subtree with a
     * database.type, interface.type or driver setting, and sql.defaultDatabase.
     */
    public static List getDefinedDatabaseNames() {
        Config config = Config.getGlobal();
        List<String> names = new ArrayList<String>();
        for (String key : new ArrayList<String>(config.keySet())) {
            if (!key.startsWith("sql.")) continue;
            String rest = key.substring(4);
            int end = -1;
            for (String setting : new String[] {".database.type", ".interface.type", ".driver"}) {
                int i = rest.indexOf(setting);
                if (i > 0 && (end < 0 || i < end)) end = i;
            }
            if (end > 0 && !names.contains(rest.substring(0, end))) names.add(rest.substring(0, end));
        }
        String def = config.getString("sql.defaultDatabase");
        if (def != null && !names.contains(def)) names.add(def);
        Collections.sort(names);
        return names;
    }
}
