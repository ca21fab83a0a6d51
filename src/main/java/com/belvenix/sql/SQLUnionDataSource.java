/*
 * Fetches a union's SQL members with one UNION query per database. Members are grouped by database
 * name, each contributing one SELECT and appending its bind values to that database's shared list.
 * Each database's query runs on a borrowed connection, and the rows are merged into a single
 * response.
 */
package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.UnionDataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SQL members of a union fetched by one SQL UNION per database (made by DataSource.fromConfig
 * for a definition with _forceSQLUnionDataSource). Each member selects every union field under its
 * union name; the parent union sorts and pages the result.
 */
public class SQLUnionDataSource extends UnionDataSource {

    public DSResponse executeFetch(DSRequest req) throws Exception {
        Map<String, List<String>> selects = new LinkedHashMap<String, List<String>>();
        Map<String, List> params = new LinkedHashMap<String, List>();
        List<String> names = null;
        for (BasicDataSource member : unionOf) {
            // Non-SQL members are skipped, so with none present no query runs and the response is
            // empty.
            if (!isSQLDataSource(member)) continue;
            SQLDataSource sqlMember = (SQLDataSource) member;
            String db = sqlMember.getDBName();
            if (!selects.containsKey(db)) {
                selects.put(db, new ArrayList<String>());
                params.put(db, new ArrayList());
            }
            names = new ArrayList<String>();
            // Appending to the shared list keeps bind values in the same order as the joined
            // SELECTs.
            selects.get(db).add(sqlMember.buildSelect(createMemberDSRequest(member, req), params.get(db), names));
        }
        // An insertion-ordered set drops rows repeated across databases, keeping the first seen.
        Set<Map> records = new LinkedHashSet<Map>();
        for (String db : selects.keySet()) {
            Connection conn = SQLConnectionManager.getConnection(db);
            try {
                records.addAll(SQLDataSource.query(conn, String.join(" UNION ", selects.get(db)), params.get(db), names, 0, -1));
            } finally {
                SQLConnectionManager.free(conn);
            }
        }
        // With five distinct rows, the response reports rows 0 to 5 of 5.
        DSResponse resp = new DSResponse(new ArrayList<Map>(records));
        resp.setStatus(DSResponse.STATUS_SUCCESS);
        resp.setStartRow(0);
        resp.setEndRow(records.size());
        resp.setTotalRows(records.size());
        return resp;
    }
}
