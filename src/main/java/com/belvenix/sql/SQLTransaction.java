package com.belvenix.sql;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import java.sql.Connection;

/**
 * One connection per RPCManager, shared by the SQL operations of its requests while
 * autoJoinTransactions is on, committed by endTransaction.
 */
public class SQLTransaction {

    private static Logger log = new Logger(SQLTransaction.class.getName());

    public static final String CONNECTION_ATTR = "_sqlTransactionConnection";
    public static final String DB_NAME_ATTR = "_sqlTransactionDBName";

    /** The transaction's connection, or null when none has been started. */
    public static Connection getConnection(RPCManager rpc) {
        return rpc == null ? null : (Connection) rpc.getAttribute(CONNECTION_ATTR);
    }

    /**
     * The transaction's connection, started on the named database on first use; null when the
     * transaction runs on another database.
     */
    public static synchronized Connection getTransactionalConnection(RPCManager rpc, String dbName) throws Exception {
        dbName = SQLDriver.resolveDBName(dbName);
        Connection conn = getConnection(rpc);
        if (conn == null) {
            conn = SQLConnectionManager.getConnection(dbName);
            conn.setAutoCommit(false);
            rpc.setAttribute(CONNECTION_ATTR, conn);
            rpc.setAttribute(DB_NAME_ATTR, dbName);
        }
        return dbName.equals(rpc.getAttribute(DB_NAME_ATTR)) ? conn : null;
    }

    /** Undoes the transaction's work so far. */
    public static void rollbackTransaction(RPCManager rpc) throws Exception {
        Connection conn = getConnection(rpc);
        if (conn != null) conn.rollback();
    }

    /** Commits the transaction and frees its connection. */
    public static void endTransaction(RPCManager rpc) throws Exception {
        Connection conn = getConnection(rpc);
        if (conn == null) return;
        rpc.setAttribute(CONNECTION_ATTR, null);
        try {
            conn.commit();
        } catch (Exception e) {
            log.warn("Commit failed, rolling back: " + e.getMessage());
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
            SQLConnectionManager.free(conn);
        }
    }
}
