/*
 * Checks union DataSources (sqlUnion, sqlNested, sqlMixed, sqlGuests and ones built in place) over
 * three small tables created once for the class. Records from members are merged under field
 * renames, with equal records counted once, and sorting, criteria and paging apply to the union as
 * a whole. The tests also check which fields survive under the union field strategies and
 * unionFields settings, and when the SQL handler runs, which a flagged request sees as status 99.
 */
package com.belvenix.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.rpc.RPCManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLUnionTest {

    @BeforeAll
    static void setUp() throws Exception {
        // This sqlEmp holds three rows rather than SQLDataSourceTest's five; Ann/eng is in both
        // sqlEmp and sqlCust and Bob/ops in both sqlEmp and sqlVendor, the overlaps the tests
        // expect to be counted once.
        SQLDataSourceTest.exec("DROP TABLE IF EXISTS sqlEmp", "DROP TABLE IF EXISTS sqlCust", "DROP TABLE IF EXISTS sqlVendor",
            "CREATE TABLE sqlEmp (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), dept VARCHAR(20), salary INT)",
            "CREATE TABLE sqlCust (cid INT PRIMARY KEY, custName VARCHAR(40), dept VARCHAR(20))",
            "CREATE TABLE sqlVendor (vname VARCHAR(40) PRIMARY KEY, dept VARCHAR(20))",
            "INSERT INTO sqlEmp (name, dept, salary) VALUES ('Ann', 'eng', 300), ('Bob', 'ops', 100), ('Cy', 'eng', 200)",
            "INSERT INTO sqlCust VALUES (1, 'Ann', 'eng'), (2, 'Zed', 'ops')",
            "INSERT INTO sqlVendor VALUES ('Vic', 'eng'), ('Bob', 'ops')");
    }

    /**
     * end is passed on as given; the tests pair -1 with start 0 where they expect every matching
     * row.
     */
    static DSResponse fetch(String ds, Map criteria, String sortBy, long start, long end) throws Exception {
        DSRequest req = new DSRequest(ds, "fetch");
        if (criteria != null) req.setCriteria(criteria);
        req.setSortBy(sortBy);
        req.setStartRow(start);
        req.setEndRow(end);
        return req.execute();
    }

    static List<Object> names(DSResponse resp) {
        return resp.getRecords().stream().map(r -> r.get("name")).toList();
    }

    @Test
    void sqlMembersUnionedWithRenames() throws Exception {
        // two SQL members: one SQL UNION; custName comes back as name, Ann/eng once
        DSResponse resp = fetch("sqlUnion", null, "name", 0, -1);
        // Sorted by name, Ann from sqlEmp and sqlCust appears once, giving four names; records
        // hold only name and dept, so Zed's is exactly those two.
        assertEquals(List.of("Ann", "Bob", "Cy", "Zed"), names(resp));
        assertEquals(Map.of("name", "Zed", "dept", "ops"), resp.getRecords().get(3));
        assertEquals(4, resp.getTotalRows());

        // Descending order is Zed, Cy, Bob, Ann, so rows 1 up to 3 are Cy and Bob, while the total
        // stays 4.
        resp = fetch("sqlUnion", null, "-name", 1, 3);
        assertEquals(List.of("Cy", "Bob"), names(resp));
        assertEquals(4, resp.getTotalRows());

        assertEquals(List.of("Zed"), names(fetch("sqlUnion", Map.of("name", "Zed"), null, 0, -1)));
        // The eng rows are Ann and Cy, and notEqual removes Cy.
        Map advanced = Map.of("_constructor", "AdvancedCriteria", "operator", "and", "criteria", List.of(
            Map.of("fieldName", "dept", "operator", "equals", "value", "eng"),
            Map.of("fieldName", "name", "operator", "notEqual", "value", "Cy")));
        assertEquals(List.of("Ann"), names(fetch("sqlUnion", advanced, null, 0, -1)));
    }

    @Test
    void nestedUnionAndFieldStrategies() throws Exception {
        // sqlNested = sqlUnion + sqlVendor (vname as name); Bob/ops from two members counted once
        DSResponse resp = fetch("sqlNested", null, "name", 0, -1);
        // Names from all three tables: Ann and Bob once each, though each sits in two tables, then
        // Cy, Vic and Zed.
        assertEquals(List.of("Ann", "Bob", "Cy", "Vic", "Zed"), names(resp));
        assertEquals(5, resp.getTotalRows());
        assertEquals(List.of("Bob", "Zed"), names(fetch("sqlNested", Map.of("dept", "ops"), "name", 0, -1)));

        // "matching" (default) keeps fields of two or more members; "all" keeps every field and
        // SQL members select NULL for the fields they lack
        assertEquals(List.of("name", "dept"), DataSource.forName("sqlUnion", null).getFieldNames());
        Map config = new HashMap(Map.of("ID", "sqlUnionAll", "unionOf", "sqlEmp,sqlVendor", "defaultUnionFieldsStrategy", "all",
            "fields", List.of(new HashMap(Map.of("name", "name", "type", "text", "unionOf", "sqlEmp.name,sqlVendor.vname")))));
        DataSource all = DataSource.fromConfig(config, null);
        assertTrue(all.getFieldNames().containsAll(List.of("id", "name", "dept", "salary")));
        DSRequest req = new DSRequest(all, "fetch");
        req.setCriteria(Map.of("name", "Vic"));
        // Vic comes from sqlVendor, which has no salary column, so the record holds the salary key
        // with a null value.
        Map vic = req.execute().getRecords().get(0);
        assertEquals("eng", vic.get("dept"));
        assertTrue(vic.containsKey("salary") && vic.get("salary") == null);
    }

    @Test
    void mixedMembersAndUnionFields() throws Exception {
        // SQL members through the handler (status 99 on request); Hibernate and in-memory members
        // lack dept, so match nothing; paged by the union
        DSRequest req = new DSRequest("sqlHbPerson", "add");
        req.setValues(Map.of("name", "Hal"));
        req.execute();
        req = new DSRequest("sqlMixed", "fetch");
        req.setCriteria(Map.of("dept", "ops"));
        req.setSortBy("name");
        req.setStartRow(1);
        req.setEndRow(2);
        RPCManager rpc = new RPCManager();
        // The same rpc is reused for sqlUF below, where status 0 shows the flag alone does not
        // produce 99.
        rpc.setAttribute("notifySQLUnionDSFlag", true);
        req.setRPCManager(rpc);
        // Sorted by name, the ops matches are Bob and Zed, so row 1 up to 2 is Zed alone with a
        // total of 2; Zed, a sqlCust row, carries id as null, which needs a HashMap since Map.of
        // rejects null.
        DSResponse resp = req.execute();
        assertEquals(99, resp.getStatus());
        assertEquals(2, resp.getTotalRows());
        Map zed = new HashMap(Map.of("name", "Zed", "dept", "ops"));
        zed.put("id", null);
        assertEquals(List.of(zed), resp.getRecords());

        // operationBinding unionFields: only name, so Ann of several members is one record and
        // the in-memory member's other fields are dropped
        assertEquals(List.of(Map.of("name", "Ann")), fetchNames(Map.of("name", "Ann")));
        assertEquals(List.of(Map.of("name", "bolt")), fetchNames(Map.of("name", "bolt")));

        // DataSource-level unionFields without declared fields (one SQL member: no handler, no 99);
        // "intersect" keeps fields of every member
        DataSource ds = DataSource.fromConfig(new HashMap(Map.of("ID", "sqlUF", "unionOf", "sqlEmp,coreItem", "unionFields", "id,name")), null);
        req = new DSRequest(ds, "fetch");
        req.setCriteria(Map.of("id", 2));
        req.setSortBy("name");
        req.setRPCManager(rpc);
        resp = req.execute();
        assertEquals(0, resp.getStatus());
        // id 2 is Bob in sqlEmp and nut in coreItem; sorted by name Bob comes first, and the
        // coreItem record is cut down to id and name.
        assertEquals(List.of("Bob", "nut"), names(resp));
        assertEquals(Set.of("id", "name"), resp.getRecords().get(1).keySet());
        // unionFields over fields given as a Map by name
        Map byName = Map.of("name", new HashMap(Map.of("name", "name", "type", "text")));
        // fields given as a Map keyed by name also work, and unionFields name leaves that single
        // field.
        ds = DataSource.fromConfig(new HashMap(Map.of("ID", "sqlUFMap", "unionOf", "sqlEmp,coreItem", "unionFields", "name", "fields", byName)), null);
        assertEquals(List.of("name"), ds.getFieldNames());
        // No field is common to all three members, so intersect leaves an empty field list.
        assertEquals(List.of(), DataSource.fromConfig(new HashMap(Map.of("ID", "sqlInt", "unionOf", "sqlEmp,sqlCust,coreItem",
            "defaultUnionFieldsStrategy", "intersect")), null).getFieldNames());
    }

    @Test
    void unionFieldsOverSqlAndInMemoryMembers() throws Exception {
        // DataSource-level unionFields with two SQL members; the in-memory Ann (salary 300) equals the SQL one
        DSResponse resp = fetch("sqlGuests", null, "name", 0, -1);
        assertEquals(0, resp.getStatus(), String.valueOf(resp.getData()));
        // Six records with Ann twice: the two Anns left differ in a kept field, and the in-memory
        // Ann adds no third.
        assertEquals(List.of("Ann", "Ann", "Bob", "Cy", "Hank", "Zed"), names(resp));
        assertEquals(6, resp.getTotalRows());
        // an operation's unionFields don't outlast its request
        DSRequest req = new DSRequest("sqlGuests", "fetch");
        req.setOperationId("depts");
        assertEquals(Set.of("dept"), req.execute().getRecords().get(0).keySet());
        assertEquals(Set.of("name", "dept", "salary"), fetch("sqlGuests", null, null, 0, -1).getRecords().get(0).keySet());
        // the textMatchStyle reaches the in-memory member
        req = new DSRequest("sqlGuests", "fetch");
        req.setCriteria(Map.of("name", "ank"));
        req.setTextMatchStyle("substring");
        // ank under substring matches only Hank, so the style was applied to the in-memory
        // member's names.
        assertEquals(List.of("Hank"), names(req.execute()));
    }

    static List<Map> fetchNames(Map criteria) throws Exception {
        DSRequest req = new DSRequest("sqlMixed", "fetch");
        req.setOperationId("names");
        req.setCriteria(criteria);
        return req.execute().getRecords();
    }
}
