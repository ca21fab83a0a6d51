/*
 * Tests building a DataSource from XML and the built-in behaviour of a loaded one. The element
 * name or serverConstructor chooses the class, and unionOf merges the fields and records of other
 * DataSources. Built-in fetch applies criteria, sort and row range, and validate reports errors
 * per field. Operation bindings are looked up by operation type and operationId, and load flags
 * pushed around a get change how the instance is obtained.
 */
package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.util.ErrorReport;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DataSourceTest {

    @Test
    void definitionChoosesTheClass() throws Exception {
        assertInstanceOf(MockDataSource.class, DataSource.fromXML("<MockDataSource ID=\"coreM\"/>"));
        assertInstanceOf(FilesystemDataSource.class, DataSource.fromXML(
                "<DataSource ID=\"coreF\" serverConstructor=\"com.belvenix.datasource.FilesystemDataSource\"/>"));
        assertEquals(BasicDataSource.class, DataSource.fromXML("<DataSource ID=\"coreB\"/>").getClass());
        UnionDataSource union = (UnionDataSource) DataSource.fromXML("<DataSource ID=\"coreU\" unionOf=\"coreItem,coreCust\"/>");
        // The union's fields are the names found in its member DataSources, and its fetch returns
        // the three records they hold together.
        assertEquals(List.of("id", "name"), union.getFieldNames().stream().sorted().toList());
        assertEquals(3, new DSRequest(union, "fetch").execute().getRecords().size());
        assertNull(DataSource.forName("coreNoSuch", null));
    }

    @Test
    void builtinOperationsAndValidation() throws Exception {
        DataSource ds = DataSourceManager.get("coreItem");
        try {
            DSRequest fetch = new DSRequest("coreItem", "fetch");
            // A map with operator, fieldName and value serves as one criterion. "-name" sorts
            // descending, and rows from 1 up to 5 are asked for.
            fetch.setCriteria(Map.of("operator", "greaterThan", "fieldName", "qty", "value", 3));
            fetch.setSortBy("-name");
            fetch.setStartRow(1);
            fetch.setEndRow(5);
            DSResponse resp = fetch.execute();
            // Two rows match qty > 3. Starting at row 1 skips the first in descending name order,
            // so one record is returned while totalRows still counts 2.
            assertEquals(List.of(Map.of("id", 1, "name", "bolt", "qty", 5)), resp.getRecords());
            assertEquals(2, resp.getTotalRows());
            assertEquals(1, resp.getStartRow());

            // The error messages reflect a maximum length of 8 for name and a maximum of 99 for
            // qty.
            ErrorReport errors = ds.validate(Map.of("name", "much too long", "qty", 100), false);
            assertEquals("Value is longer than the maximum length of 8", ((Map) errors.getErrors("name").get(0)).get("errorMessage"));
            assertEquals("Must be no more than 99.", ((Map) errors.getErrors("qty").get(0)).get("errorMessage"));
            assertNotNull(ds.validate(Map.of("qty", "x"), true).getErrors("qty"));
            // With false the record missing "name" gets an error for it. With true the same record
            // passes and validate returns null.
            assertNotNull(ds.validate(Map.of("qty", 1), false).getErrors("name"));
            assertNull(ds.validate(Map.of("qty", 1), true));

            DSRequest add = new DSRequest(ds, "add");
            add.setValues(new HashMap(Map.of("qty", 1)));
            DSResponse invalid = add.execute();
            assertEquals(DSResponse.STATUS_VALIDATION_ERROR, invalid.getStatus());
            assertTrue(invalid.getErrors().containsKey("name"));
            assertEquals(0, ds.insert(List.of(Map.of("name", "pin"))));
            // A custom operation with no binding fails.
            assertEquals(DSResponse.STATUS_FAILURE, new DSRequest(ds, "custom").execute().getStatus());
        } finally {
            DataSourceManager.free(ds);
        }
    }

    @Test
    void operationBindingsAndLoadFlags() throws Exception {
        DataSource ds = DataSource.fromXML("<DataSource ID=\"coreOp\"><operationBindings>"
                + "<operationBinding operationType=\"fetch\" note=\"plain\"/>"
                + "<operationBinding operationType=\"fetch\" operationId=\"byName\" note=\"named\"/>"
                + "</operationBindings></DataSource>");
        DSRequest req = new DSRequest(ds, "fetch");
        // Without an operationId the binding that has none is chosen. The automatic operationId
        // for "fetch" resolves to the same binding.
        assertEquals("plain", ds.getOperationBinding(req).get("note"));
        assertEquals("plain", ds.getOperationBinding("fetch", ds.getAutoOperationId("fetch")).get("note"));
        req.setOperationId("byName");
        assertEquals("named", ds.getOperationBinding(req).get("note"));
        assertNull(ds.getOperationBinding("fetch", "other"));
        assertNull(ds.getOperationBinding("add", null));

        assertTrue(DataSource.getLoadFlags().isEmpty());
        // forceUnpooled makes get build an instance outside the pool, so the pool's active count
        // stays the same. Pushed flags stay in effect until popLoadFlags.
        DataTypeMap flags = new DataTypeMap(Map.of("forceUnpooled", true));
        int active = DataSourceManager.poolManager.getNumActive("coreItem");
        DataSource.pushLoadFlags(flags);
        DataSource unpooled = DataSourceManager.get("coreItem");
        assertSame(flags, DataSource.getLoadFlags());
        DataSource.popLoadFlags();
        assertTrue(DataSource.getLoadFlags().isEmpty());
        assertEquals(active, DataSourceManager.poolManager.getNumActive("coreItem"));
        DataSourceManager.free(unpooled);
    }
}
