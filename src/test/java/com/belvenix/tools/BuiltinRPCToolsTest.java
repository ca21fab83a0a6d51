/*
 * Tests the static BuiltinRPC helpers against the test H2 database. It covers DataSources built
 * from tables and Hibernate mappings, table, field and product metadata, request and session
 * attributes, the DataSource editor calls and the list of defined DataSources. The @BeforeAll
 * setup recreates the toolsItem table and a view that the metadata tests look up. Tests that
 * change shared static state (DataSourceUserNameCustom.userName, global Config entries) restore it
 * in finally blocks, so later tests see the defaults. The attribute tests use proxy request and
 * session objects backed by plain maps, so stored values can be read directly.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSource;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.sql.DataSourceUserNameCustom;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuiltinRPCToolsTest {

    static final String PERSON = "com.belvenix.hibernate.SqlTestPerson";

    @BeforeAll
    static void tables() throws Exception {
        // Drops leftovers from earlier runs so CREATE TABLE can't fail. The view gives the table
        // listings a second name that also contains "toolsitem".
        DatabaseToolsTest.sql(null, "DROP TABLE IF EXISTS toolsLine", "DROP TABLE IF EXISTS toolsItem",
                "CREATE TABLE toolsItem (id INTEGER PRIMARY KEY, name VARCHAR(20))",
                "CREATE OR REPLACE VIEW toolsItemView AS SELECT 1 AS one");
    }

    /** A servlet request (and its session) that only keeps attributes. */
    static HttpServletRequest request(Map reqAttrs, Map sessionAttrs) {
        // The session proxy is built first so the request proxy's getSession can hand it out. The
        // session passes null as its own session.
        Object session = Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[]{HttpSession.class},
                (p, m, a) -> attribute(sessionAttrs, m.getName(), a, null));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (p, m, a) -> attribute(reqAttrs, m.getName(), a, session));
    }

    /**
     * Only four method names do anything. setAttribute and removeAttribute fall through to return
     * null, which suits their void return type, and every other method also answers null.
     */
    static Object attribute(Map attrs, String method, Object[] a, Object session) {
        if (method.equals("getSession")) return session;
        if (method.equals("getAttribute")) return attrs.get(a[0]);
        if (method.equals("setAttribute")) attrs.put(a[0], a[1]);
        if (method.equals("removeAttribute")) attrs.remove(a[0]);
        return null;
    }

    @Test
    void dataSourceFromTable() throws Exception {
        // Field names come back as "ID" and "NAME" because H2 stores unquoted identifiers in upper
        // case. The DataSource ID keeps the table name as it was passed.
        DataSource ds = BuiltinRPC.getDataSourceFromTable("toolsItem", "sql", null, null);
        assertEquals(List.of("ID", "NAME"), ds.getFieldNames());
        assertEquals("toolsItem", ds.getID());
        String json = BuiltinRPC.getDataSourceJSONFromTable("toolsItem", null, "h2db", "toolsGen");
        // The JSON carries the explicit ID toolsGen and no __autoConstruct key.
        assertTrue(json.contains("\"ID\":\"toolsGen\"") && !json.contains("__autoConstruct"), json);
        // For the hibernate server type, the table name resolves to the fully qualified entity
        // class.
        assertEquals(PERSON, BuiltinRPC.getDataSourceFromTable("SqlTestPerson", "hibernate", null, "toolsHb")
                .getConfig().get("entityName"));
        // a schema set as the user name is used for the lookup
        DataSourceUserNameCustom.userName = "NOSUCHSCHEMA";
        try {
            assertThrows(Exception.class, () -> BuiltinRPC.getDataSourceFromTable("toolsItem", "sql", null, null));
            // Even with PUBLIC passed, the listing comes back empty while the user name names a
            // schema that doesn't exist.
            assertEquals(List.of(), BuiltinRPC.getTables("sql", null, true, false, null, "PUBLIC", List.of("TOOLSITEM"), null));
            DataSourceUserNameCustom.userName = "PUBLIC";
            assertEquals(2, BuiltinRPC.getDataSourceFromTable("toolsItem", "sql", null, null).getFieldNames().size());
        } finally {
            // Reset in finally so a failed assertion can't leak the schema into later tests.
            DataSourceUserNameCustom.userName = "";
        }
    }

    @Test
    void dataSourceFromHibernateMapping() throws Exception {
        // Compared as sets because the order of the mapped fields isn't asserted.
        assertEquals(Set.of("id", "name", "age"),
                Set.copyOf(BuiltinRPC.getDataSourceFromHibernateMapping("SqlTestPerson", "toolsPerson").getFieldNames()));
        assertTrue(BuiltinRPC.getDataSourceJSONFromHibernateMapping("SqlTestPerson", null).contains("SqlTestPerson"));
        // The two lists filter bean names. "testperson" finds the single bean, "nomatch" as the
        // only include leaves none, and excluding "PERSON" leaves nothing that names Person.
        assertEquals(1, BuiltinRPC.getHibernateBeans(List.of("testperson"), List.of("nomatch"), true).size());
        assertFalse(BuiltinRPC.getHibernateBeans(null, List.of("PERSON"), false).toString().contains("Person"));
        assertEquals(List.of(), BuiltinRPC.getHibernateBeans(List.of("nomatch"), null, true));
    }

    @Test
    void tablesFieldsProductAndBeans() throws Exception {
        // The three calls vary the two flags and the name lists. Each must come down to exactly
        // one entry, even though toolsItemView also contains "toolsitem".
        List tables = BuiltinRPC.getTables("sql", null, true, false, null, null, List.of("TOOLSITEM"), null);
        assertEquals(List.of("TOOLSITEM"), tables.stream().map(t -> ((Map) t).get("TABLE_NAME")).toList());
        tables = BuiltinRPC.getTables("hibernate", null, true, true, null, null, List.of("toolsitem"), List.of("view"));
        assertEquals(1, tables.size());
        assertEquals(1, BuiltinRPC.getTables(null, null, false, true, null, null, List.of("toolsitem"), null).size());
        List fields = BuiltinRPC.getFieldsFromTable("toolsItem", null, "sql", null);
        // The first field is the INTEGER primary key, reported as type "integer" with primaryKey
        // true.
        assertEquals(Map.of("name", "ID", "type", "integer", "primaryKey", true), fields.get(0));
        assertEquals("H2", BuiltinRPC.getDatabaseProductNameAndVersion("sql", null).get("productName"));
        // Three bean fields, matching the id, name and age of the mapping test above.
        assertEquals(3, BuiltinRPC.getBeanFields(PERSON).size());
    }

    @Test
    void requestAndSessionAttributes() throws Exception {
        // The "owner" session attribute exists before any RPC call, so the test can check that the
        // tool won't overwrite or report it.
        Map reqAttrs = new HashMap(), sessionAttrs = new HashMap(Map.of("owner", "app"));
        HttpServletRequest req = request(reqAttrs, sessionAttrs);
        // A typed entry converts "42" to the integer 42. The second map has no "name" key and is
        // taken as a name-to-value pair. The "p_" prefix is added to both names.
        BuiltinRPC.setAttributes("request", List.of(Map.of("name", "n", "type", "integer", "value", "42"),
                Map.of("flag", "x")), "p_", req);
        assertEquals(Map.of("p_n", 42, "p_flag", "x"), reqAttrs);
        // getAttribute answers with a one-entry map from the attribute name to its value.
        assertEquals(Map.of("p_n", 42), BuiltinRPC.getAttribute("request", "p_n", req));
        // typed attributes sent without a value are set to null
        BuiltinRPC.setAttributes("request", List.of(Map.of("name", "none", "type", "integer"), Map.of("name", "day", "type", "date")), null, req);
        // The key is stored even though its value is null.
        assertTrue(reqAttrs.containsKey("day") && reqAttrs.containsKey("none") && reqAttrs.get("day") == null);

        // Values are converted by type: boolean "true", float "1.5" to the Double 1.5, and a Date
        // kept as it is. The "owner" entry tries to overwrite the attribute that was already
        // there.
        BuiltinRPC.setAttributes("session", List.of(Map.of("name", "on", "type", "boolean", "value", "true"),
                Map.of("name", "f", "type", "float", "value", "1.5"), Map.of("name", "d", "type", "date", "value", new Date(0)),
                Map.of("name", "owner", "value", "rpc")), null, req);
        assertEquals("app", sessionAttrs.get("owner"));
        assertEquals(List.of(true, 1.5, new Date(0)), List.of(sessionAttrs.get("on"), sessionAttrs.get("f"), sessionAttrs.get("d")));
        // The tool records its session attributes in a Set under "_$iscAttrs", which also holds
        // the marker string.
        assertTrue(((Set) sessionAttrs.get("_$iscAttrs")).contains("SmartClient Attribute Marker"));
        // Three entries, matching the three session attributes the tool accepted; the pre-existing
        // owner is not counted.
        assertEquals(3, BuiltinRPC.getAttributes(req).size());
        assertEquals(Map.of("f", 1.5), BuiltinRPC.getAttribute("session", "f", req));
        // Reading an attribute the tool did not set yields an "error" entry instead of the value.
        assertNotNull(BuiltinRPC.getAttribute("session", "owner", req).get("error"));

        // Clearing removes the tool's attributes and its marker Set but leaves owner. With the
        // marker gone, getAttributes returns null.
        new BuiltinRPC().clearAttributes(req.getSession());
        assertEquals(Map.of("owner", "app"), sessionAttrs);
        assertNull(BuiltinRPC.getAttributes(req));
        // a marker set that is not the framework's is left alone
        sessionAttrs.put("_$iscAttrs", "other");
        // A single Map is also accepted in place of a list. With a foreign value under the marker
        // key, nothing is written.
        BuiltinRPC.setAttributes("session", Map.of("name", "x", "value", "1"), null, req);
        assertNull(sessionAttrs.get("x"));
    }

    @Test
    void dataSourceEditorCalls() throws Exception {
        // The RPCResponse data wraps the generated config under "dsConfig". The fields come back
        // sorted by name: age, id, name.
        Map dsConfig = (Map) ((Map) BuiltinRPC.getDataSourceConfigFromJavaClass(PERSON).getData()).get("dsConfig");
        assertEquals("SqlTestPerson", dsConfig.get("ID"));
        assertEquals(List.of(Map.of("name", "age", "type", "integer"), Map.of("name", "id", "type", "integer"),
                Map.of("name", "name", "type", "text")), dsConfig.get("fields"));
        // An unknown class yields a message string in place of the config map rather than an
        // exception.
        assertEquals("Class not found toolsNoClass",
                ((Map) BuiltinRPC.getDataSourceConfigFromJavaClass("toolsNoClass").getData()).get("dsConfig"));

        assertEquals("toolsItem", ((DataSource) BuiltinRPC.loadDataSource("toolsItem", null).getData()).getID());
        String xml = "<DataSource ID=\"toolsXml\" serverType=\"sql\"><fields><field name=\"a\" type=\"integer\"/></fields></DataSource>";
        assertEquals(List.of("a"), ((DataSource) BuiltinRPC.dsFromXML(xml).getData()).getFieldNames());
        // dsFromXML builds a full DataSource, while dsConfigFromXML only parses the XML into its
        // config map.
        assertEquals("sql", ((Map) BuiltinRPC.dsConfigFromXML(xml).getData()).get("serverType"));
    }

    @Test
    void definedDataSources() throws Exception {
        Config config = Config.getGlobal();
        config.put("datasources.BatchUpload.location", "framework");
        config.put("datasources.toolsNoSuchDS.location", "src/test/resources/ds");
        // put returns the previous webRoot, which the finally block restores. "__USE_CONTAINER__"
        // is what makes the null-argument call below fail.
        Object webRoot = config.put("webRoot", "__USE_CONTAINER__");
        try {
            Map rows = new HashMap();
            // Rows are keyed by dsName so each DataSource can be checked whatever the listing
            // order.
            for (Object row : BuiltinRPC.getDefinedDataSourcesAsList()) rows.put(((Map) row).get("dsName"), row);
            Map item = (Map) rows.get("toolsItem");
            assertEquals(List.of("sql", "yes"), List.of(item.get("dsType"), item.get("testData")));
            assertTrue(item.get("filename").toString().endsWith("toolsItem.ds.xml"));
            assertTrue(item.get("testDataFilename").toString().endsWith("toolsItem.data.xml"));
            Map plain = (Map) rows.get("toolsPlain");
            // toolsPlain has no test data file, so it reports "no" and "N/A", with dsType
            // "generic".
            assertEquals(List.of("generic", "no", "N/A"), List.of(plain.get("dsType"), plain.get("testData"), plain.get("testDataFilename")));
            // a datasources.<ID>.location entry adds its DataSource; one that can't be loaded is left out
            assertEquals("framework/ds/BatchUpload.ds.xml", ((Map) rows.get("BatchUpload")).get("filename"));
            assertFalse(rows.containsKey("toolsNoSuchDS"));

            RPCResponse refused = BuiltinRPC.getDefinedDataSources(null);
            // The failure comes back inside the response as STATUS_FAILURE with "Container IO" as
            // its data, not as an exception.
            assertEquals(List.of(RPCResponse.STATUS_FAILURE, "Container IO"), List.of(refused.getStatus(), refused.getData()));
        } finally {
            config.remove("datasources.BatchUpload.location");
            config.remove("datasources.toolsNoSuchDS.location");
            config.put("webRoot", webRoot);
        }
    }
}
