/*
 * Reads metadata through one JDBC connection supplied by the caller and returns it as lists of row
 * maps or a single map. Each method opens and closes its own ResultSet but leaves the connection
 * open, so the caller keeps ownership of it.
 */
package com.belvenix.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Database metadata read through a JDBC connection.
 */
public class SQLMetaData {

    protected Connection conn;

    public SQLMetaData(Connection conn) {
        this.conn = conn;
    }

    /** Tables (types such as "TABLE", "VIEW") as rows with TABLE_NAME and REMARKS. */
    public List getTableNamesAndRemarks(String catalog, String schema, List types) throws Exception {
        // A null list passes null to getTables, which JDBC treats as no type filter, so tables of
        // every type come back.
        String[] typeArr = types == null ? null : (String[]) types.toArray(new String[0]);
        List result = new ArrayList();
        // The "%" pattern matches every table name in the given catalog and schema.
        try (ResultSet rs = conn.getMetaData().getTables(catalog, schema, "%", typeArr)) {
            while (rs.next()) {
                // LinkedHashMap keeps each row's keys in insertion order, TABLE_NAME before
                // REMARKS.
                Map row = new LinkedHashMap();
                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                row.put("REMARKS", rs.getString("REMARKS"));
                result.add(row);
            }
        }
        return result;
    }

    /** Schemas as rows with TABLE_SCHEM and TABLE_CATALOG. */
    public List getSchemas() throws Exception {
        List result = new ArrayList();
        try (ResultSet rs = conn.getMetaData().getSchemas()) {
            while (rs.next()) {
                Map row = new LinkedHashMap();
                // JDBC getSchemas puts TABLE_SCHEM in column 1 and TABLE_CATALOG in column 2, so
                // positions here match the key names.
                row.put("TABLE_SCHEM", rs.getString(1));
                row.put("TABLE_CATALOG", rs.getString(2));
                result.add(row);
            }
        }
        return result;
    }

    public Map getProductNameAndVersion() throws Exception {
        DatabaseMetaData md = conn.getMetaData();
        Map result = new HashMap();
        result.put("productName", md.getDatabaseProductName());
        result.put("productVersion", md.getDatabaseProductVersion());
        return result;
    }
}
