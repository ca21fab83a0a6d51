/*
 * Runs the SQL DataSource layer against the default H2 database through a sqlEmp table that setUp
 * drops and refills with five rows before each test. Tests cover add, update and remove, and
 * criteria and AdvancedCriteria passed as plain values. They also cover transactions shared by
 * requests on one RPCManager, paging with totals, definitions and metadata read from a table, and
 * snapshot and restore. SQLUnionTest reuses the static exec helper to build its own tables.
 */
package com.belvenix.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.rpc.RPCManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLDataSourceTest {

    /**
     * All statements run on one connection, which is freed in finally even when a statement
     * throws; statements after a failing one are then skipped.
     */
    static void exec(String... sql) throws Exception {
        Connection conn = SQLConnectionManager.getConnection(null);
        try (Statement s = conn.createStatement()) {
            for (String q : sql) s.execute(q);
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    static DSResponse run(String ds, String op, Map criteria, Map values) throws Exception {
        DSRequest req = new DSRequest(ds, op);
        if (criteria != null) req.setCriteria(criteria);
        if (values != null) req.setValues(values);
        return req.execute();
    }

    /**
     * Sorting by id makes name lists come back in the order setUp inserted them.
     */
    static List<Map> fetch(Map criteria, String style) throws Exception {
        DSRequest req = new DSRequest("sqlEmp", "fetch");
        req.setCriteria(criteria);
        req.setTextMatchStyle(style);
        req.setSortBy("id");
        return req.execute().getRecords();
    }

    static List<Object> names(List<Map> records) {
        return records.stream().map(r -> r.get("name")).toList();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Dropping the table first restarts the ids at 1 to 5 for each test; the doubled quote
        // stores O'Brien, and 100% Al holds a LIKE wildcard character for the criteria tests.
        exec("DROP TABLE IF EXISTS sqlEmp",
             "CREATE TABLE sqlEmp (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), dept VARCHAR(20), salary INT)",
             "INSERT INTO sqlEmp (name, dept, salary) VALUES ('Ann', 'eng', 300), ('Bob', 'ops', 100), "
             + "('O''Brien', 'eng', 200), ('100% Al', 'ops', 400), ('Cy', NULL, 500)");
    }

    @Test
    void addFetchUpdateRemove() throws Exception {
        DSResponse added = run("sqlEmp", "add", null, Map.of("name", "Dee", "dept", "eng", "salary", 250));
        Map rec = added.getRecords().get(0);
        assertEquals(6, ((Number) rec.get("id")).intValue());
        assertEquals("Dee", rec.get("name"));

        // update answers with the full row: salary changed to 260 and the untouched name still
        // Dee.
        DSResponse updated = run("sqlEmp", "update", Map.of("id", 6), Map.of("salary", 260));
        assertEquals(260, updated.getRecords().get(0).get("salary"));
        assertEquals("Dee", updated.getRecords().get(0).get("name"));

        assertEquals(1, run("sqlEmp", "remove", Map.of("id", 6), null).getRecords().size());
        assertTrue(run("sqlEmp", "fetch", Map.of("id", 6), null).getRecords().isEmpty());
        // without a primary key value nothing is changed
        assertEquals(DSResponse.STATUS_FAILURE, run("sqlEmp", "update", Map.of("dept", "eng"), Map.of("salary", 1)).getStatus());
        // insert takes a list of records and returns 2 for the two given.
        assertEquals(2, DataSource.forName("sqlEmp", null).insert(List.of(Map.of("name", "E"), Map.of("name", "F"))));
    }

    @Test
    void criteriaBecomeParameters() throws Exception {
        // values with quotes, LIKE wildcards and the escape character stay plain values
        assertEquals(List.of("O'Brien"), names(fetch(Map.of("name", "O'Brien"), "exact")));
        assertEquals(List.of("100% Al"), names(fetch(Map.of("name", "0%"), "substring")));
        assertEquals(List.of(), names(fetch(Map.of("name", "0!"), "substring")));
        // startsWith with b finds Bob despite the case difference, while exact b matches no name.
        assertEquals(List.of("Bob"), names(fetch(Map.of("name", "b"), "startsWith")));
        assertEquals(List.of(), names(fetch(Map.of("name", "b"), "exact")));
        assertEquals(List.of("Ann", "Bob"), names(fetch(Map.of("name", List.of("Ann", "Bob")), null)));
        // Map.of rejects null values, so a HashMap carries dept = null, which selects only Cy, the
        // row whose dept is NULL.
        Map nullDept = new HashMap();
        nullDept.put("dept", null);
        assertEquals(List.of("Cy"), names(fetch(nullDept, null)));

        // Traced over the five rows: O'Brien passes the and branch (o'B in any case, salary 200
        // within 200 to 300), and Cy passes isNull. Ann, Bob and 100% Al have dept eng or ops and
        // salary under 450, so the not branch is false for each, no branch admits them, and the
        // result is O'Brien then Cy in id order.
        Map advanced = Map.of("_constructor", "AdvancedCriteria", "operator", "or", "criteria", List.of(
            Map.of("operator", "and", "criteria", List.of(
                Map.of("fieldName", "name", "operator", "iContains", "value", "o'B"),
                Map.of("fieldName", "salary", "operator", "betweenInclusive", "start", 200, "end", 300))),
            Map.of("fieldName", "dept", "operator", "isNull"),
            Map.of("operator", "not", "criteria", List.of(
                Map.of("fieldName", "dept", "operator", "inSet", "value", List.of("eng", "ops")),
                Map.of("fieldName", "salary", "operator", "lessThan", "value", 450)))));
        assertEquals(List.of("O'Brien", "Cy"), names(fetch(advanced, null)));

        // The test expects an exception for the regexp operator here, and for a criterion on the
        // undeclared field nope.
        Map bad = Map.of("fieldName", "name", "operator", "regexp", "value", ".*");
        assertThrows(Exception.class, () -> fetch(bad, null));
        Map unknown = Map.of("fieldName", "nope", "operator", "equals", "value", 1);
        assertThrows(Exception.class, () -> fetch(unknown, null));
    }

    @Test
    void autoJoinedTransactionCommitsAtEnd() throws Exception {
        RPCManager rpc = new RPCManager();
        DataSource ds = DataSource.fromConfig(new HashMap(Map.of("ID", "sqlEmpTx", "serverType", "sql", "tableName", "sqlEmp",
            "autoJoinTransactions", "true", "fields", List.of(Map.of("name", "id", "type", "sequence", "primaryKey", true),
                                                              Map.of("name", "name", "type", "text")))), null);
        DSRequest add = new DSRequest(ds, "add");
        add.setRPCManager(rpc);
        add.setValues(Map.of("name", "Tx"));
        add.execute();
        // With autoJoinTransactions the add joins a transaction kept for rpc: its connection stays
        // out of auto-commit, and a fetch on another request does not yet see the Tx row.
        assertFalse(SQLTransaction.getConnection(rpc).getAutoCommit());
        assertEquals(List.of(), names(fetch(Map.of("name", "Tx"), null)));
        // a DMI request freed later joins it, and DataSourceDMI.freeResources ends it
        DataSource dmi = DataSource.fromXML("<DataSource ID=\"sqlEmpDmi\" serverType=\"sql\" tableName=\"sqlEmp\" autoJoinTransactions=\"true\">"
            + "<serverObject className=\"com.belvenix.datasource.DmiItemDMI\"/><operationBindings>"
            + "<operationBinding operationType=\"custom\" serverMethod=\"conn\"/></operationBindings></DataSource>");
        DSRequest custom = new DSRequest(dmi, "custom");
        custom.setRPCManager(rpc);
        custom.setFreeOnExecute(false);
        custom.execute();
        // Once this request ends, rpc has no transaction connection left, and the Tx row is
        // visible to another request, so the work was committed rather than rolled back.
        assertNull(SQLTransaction.getConnection(rpc));
        assertEquals(List.of("Tx"), names(fetch(Map.of("name", "Tx"), null)));
        // a request with an RPCManager of its own ends its transaction when it is done
        add = new DSRequest(ds, "add");
        add.setValues(Map.of("name", "Own"));
        add.execute();
        assertNull(SQLTransaction.getConnection(add.getRPCManager()));
        assertEquals(List.of("Own"), names(fetch(Map.of("name", "Own"), null)));
    }

    @Test
    void pagingAndTotals() throws Exception {
        // Salaries descending are 500 Cy, 400 100% Al, 300 Ann, 200 O'Brien and 100 Bob, so rows 1
        // up to 3 are 100% Al and Ann; totalRows counts all 5 and endRow reports 3.
        DSRequest req = new DSRequest("sqlEmp", "fetch");
        req.setSortBy("-salary");
        req.setStartRow(1);
        req.setEndRow(3);
        DSResponse resp = req.execute();
        assertEquals(List.of("100% Al", "Ann"), names(resp.getRecords()));
        assertEquals(5, resp.getTotalRows());
        assertEquals(3, resp.getEndRow());

        req = new DSRequest("sqlEmp", "fetch");
        req.setCriteria(Map.of("dept", "ops"));
        req.setStartRow(0);
        req.setEndRow(1);
        // Bob and 100% Al are the two ops rows, so the total is 2 though only one row is returned.
        assertEquals(2, req.execute().getTotalRows());
    }

    @Test
    void tablesAndMetadata() throws Exception {
        Connection conn = SQLConnectionManager.getConnection(null);
        try {
            DataSource ds = SQLDataSource.fromTable(conn, "sqlEmp", null, "sqlEmpGen", "sql", null, Map.of("title", "Staff"));
            assertEquals("Staff", ds.getConfig().get("title"));
            assertEquals(List.of("ID", "NAME", "DEPT", "SALARY"), ds.getFieldNames());
            List<Map> fields = SQLDataSource.getFieldsFromTable(conn, "sqlEmp", null);
            // The AUTO_INCREMENT key becomes a sequence primary key, VARCHAR(40) becomes a text
            // field of length 40, and INT salary becomes an integer.
            assertEquals(Map.of("name", "ID", "type", "sequence", "primaryKey", true), fields.get(0));
            assertEquals(Map.of("name", "NAME", "type", "text", "length", 40), fields.get(1));
            assertEquals("integer", fields.get(3).get("type"));

            SQLMetaData md = new SQLMetaData(conn);
            assertEquals("H2", md.getProductNameAndVersion().get("productName"));
            assertTrue(md.getTableNamesAndRemarks(null, null, List.of("TABLE")).stream().anyMatch(t -> "SQLEMP".equals(((Map) t).get("TABLE_NAME"))));
            assertTrue(md.getSchemas().stream().anyMatch(s -> "PUBLIC".equals(((Map) s).get("TABLE_SCHEM"))));
        } finally {
            SQLConnectionManager.free(conn);
        }
        assertTrue(SQLConnectionManager.getDefinedDatabaseNames().contains("h2db"));
    }

    @Test
    void snapshotAndRestore() throws Exception {
        // The snapshot follows setUp, so restoring it brings back the five deleted rows and
        // removes sqlLater, which was created afterwards.
        SQLDriver.snapshotDB("h2db");
        exec("DELETE FROM sqlEmp", "CREATE TABLE sqlLater (x INT)");
        SQLDriver.restoreDB("h2db");
        assertEquals(5, run("sqlEmp", "fetch", null, null).getRecords().size());
        Exception e = assertThrows(Exception.class, () -> exec("SELECT * FROM sqlLater"));

        // A database configured as postgresql is expected to refuse a snapshot, with an error
        // naming both the database and its type.
        Config pg = new Config(Map.of("database.type", "postgresql", "driver.url", "jdbc:postgresql://localhost/x"));
        SQLDriver.configure("sqlPg", pg);
        e = assertThrows(Exception.class, () -> SQLDriver.snapshotDB("sqlPg"));
        assertTrue(e.getMessage().contains("sqlPg") && e.getMessage().contains("postgresql"), e.getMessage());
    }
}
