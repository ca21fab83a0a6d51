package com.belvenix.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLUnionTest {

    @BeforeAll
    static void setUp() throws Exception {
        SQLDataSourceTest.exec("DROP TABLE IF EXISTS sqlEmp", "DROP TABLE IF EXISTS sqlCust", "DROP TABLE IF EXISTS sqlVendor",
            "CREATE TABLE sqlEmp (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), dept VARCHAR(20), salary INT)",
            "CREATE TABLE sqlCust (cid INT PRIMARY KEY, custName VARCHAR(40), dept VARCHAR(20))",
            "CREATE TABLE sqlVendor (vname VARCHAR(40) PRIMARY KEY, dept VARCHAR(20))",
            "INSERT INTO sqlEmp (name, dept, salary) VALUES ('Ann', 'eng', 300), ('Bob', 'ops', 100), ('Cy', 'eng', 200)",
            "INSERT INTO sqlCust VALUES (1, 'Ann', 'eng'), (2, 'Zed', 'ops')",
            "INSERT INTO sqlVendor VALUES ('Vic', 'eng'), ('Bob', 'ops')");
    }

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
        assertEquals(List.of("Ann", "Bob", "Cy", "Zed"), names(resp));
        assertEquals(Map.of("name", "Zed", "dept", "ops"), resp.getRecords().get(3));
        assertEquals(4, resp.getTotalRows());

        resp = fetch("sqlUnion", null, "-name", 1, 3);
        assertEquals(List.of("Cy", "Bob"), names(resp));
        assertEquals(4, resp.getTotalRows());

        assertEquals(List.of("Zed"), names(fetch("sqlUnion", Map.of("name", "Zed"), null, 0, -1)));
        Map advanced = Map.of("_constructor", "AdvancedCriteria", "operator", "and", "criteria", List.of(
            Map.of("fieldName", "dept", "operator", "equals", "value", "eng"),
            Map.of("fieldName", "name", "operator", "notEqual", "value", "Cy")));
        assertEquals(List.of("Ann"), names(fetch("sqlUnion", advanced, null, 0, -1)));
    }

    @Test
    void nestedUnionAndFieldStrategies() throws Exception {
        // sqlNested = sqlUnion + sqlVendor (vname as name); Bob/ops from two members counted once
        DSResponse resp = fetch("sqlNested", null, "name", 0, -1);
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
        Map vic = req.execute().getRecords().get(0);
        assertEquals("eng", vic.get("dept"));
        assertTrue(vic.containsKey("salary") && vic.get("salary") == null);
    }
}
