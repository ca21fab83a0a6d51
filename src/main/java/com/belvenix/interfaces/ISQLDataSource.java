package com.belvenix.interfaces;

import com.belvenix.datasource.DSRequest;

import java.sql.Connection;

/**
 * A DataSource backed by a JDBC database: server code may borrow its connection.
 */
public interface ISQLDataSource {

    /** A connection of this DataSource's database, to be handed back with freeConnection. */
    Connection getConnection() throws Exception;

    /** The connection of the request's transaction, or null when the request joins none. */
    Connection getTransactionalConnection(DSRequest req) throws Exception;

    void freeConnection(Connection conn);
}
