package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.pool.ISCPoolableObjectFactory;

import java.sql.Connection;

/**
 * Makes connections to one database from its settings (keys without the sql.dbName. prefix).
 */
public class PoolableSQLConnectionFactory extends ISCPoolableObjectFactory {

    protected String dbName;
    protected Config dbConfig;

    public PoolableSQLConnectionFactory(String dbName, Config dbConfig) {
        this.dbName = dbName;
        this.dbConfig = dbConfig;
    }

    @Override
    public Object makeObject() throws Exception {
        return new SQLDriver(dbName, dbConfig).rawConnection();
    }

    /** A pooled connection is handed out again only while it is open and answers. */
    public boolean validateObject(Object obj) {
        try {
            Connection conn = (Connection) obj;
            return !conn.isClosed() && conn.isValid(5);
        } catch (Exception e) {
            return false;
        }
    }

    /** A connection goes back to the pool with no open transaction. */
    public void passivateObject(Object obj) throws Exception {
        Connection conn = (Connection) obj;
        if (!conn.getAutoCommit()) {
            conn.rollback();
            conn.setAutoCommit(true);
        }
    }

    public void destroyObject(Object obj) throws Exception {
        ((Connection) obj).close();
    }
}
