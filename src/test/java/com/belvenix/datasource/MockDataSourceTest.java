/*
 * Tests that MockDataSource strips settings it disallows. A loaded instance has no dbName, no
 * field customSQL, and answers fetch with a failure. validateConfig accepts a submitted definition
 * and replaces its fileContents with cleaned XML that keeps allowed settings. When the private
 * static failFast flag is set by reflection, the first disallowed property becomes an error
 * instead.
 */
package com.belvenix.datasource;

import com.belvenix.xml.XML;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MockDataSourceTest {

    @Test
    void unsafeSettingsStrippedAndRequestsNotSupported() throws Exception {
        DataSource ds = DataSourceManager.get("coreMock");
        try {
            assertInstanceOf(MockDataSource.class, ds);
            assertNull(ds.getConfig().get("dbName"));
            assertFalse(ds.getField("id").containsKey("customSQL"));
            assertEquals(DSResponse.STATUS_FAILURE, new DSRequest(ds, "fetch").execute().getStatus());
        } finally {
            DataSourceManager.free(ds);
        }
        String xml = Files.readString(Path.of("src/test/resources/ds/coreMock.ds.xml"));
        Map record = new HashMap(Map.of("fileContents", xml));
        // null means the record was accepted. Its fileContents now holds the rewritten XML, parsed
        // just below.
        assertNull(MockDataSource.validateConfig(record));
        Map cleaned = (Map) XML.toDSRecords(new InputSource(new StringReader((String) record.get("fileContents"))));
        assertEquals("MockDataSource", cleaned.get("__autoConstruct"));
        assertEquals("coreMock", cleaned.get("ID"));
        assertEquals("exact", cleaned.get("defaultTextMatchStyle"));
        // Allowed settings such as defaultTextMatchStyle stay, and dbName and sourceDataSourceID
        // are gone.
        assertFalse(cleaned.containsKey("dbName") || cleaned.containsKey("sourceDataSourceID"));
    }

    @Test
    void devenvMakesTheFirstProblemAnError() throws Exception {
        // failFast is static, so it is reset in finally to keep other tests on the default
        // behaviour.
        Field failFast = MockDataSource.class.getDeclaredField("failFast");
        failFast.setAccessible(true);
        failFast.set(null, true);
        try {
            String xml = Files.readString(Path.of("src/test/resources/ds/coreMock.ds.xml"));
            Map record = new HashMap(Map.of("fileContents", xml));
            assertEquals("Cannot add MockDataSource declared with property dbName", MockDataSource.validateConfig(record));
            // On error the record is left untouched, still holding the same String instance.
            assertSame(xml, record.get("fileContents"));
            Exception e = assertThrows(Exception.class, () -> DataSource.fromXML(xml));
            assertTrue(e.getMessage().startsWith("Unable to create MockDataSource"));
        } finally {
            failFast.set(null, false);
        }
    }
}
