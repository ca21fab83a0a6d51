/*
 * Exercises how a DataSource operation reaches server-side code: a server object method, an inline
 * script or a process. Each test drives DSRequest.execute and checks the DSResponse data, status
 * and dropExtraFields flag. The run helper builds one request from a DataSource ID, an operation
 * type, an operationId and optional criteria, values and RPCManager. httpRPC supplies a fake
 * servlet request, so that methods declaring servlet parameters receive values. Other tests cover
 * refusals: a missing method, failed validation, AdvancedCriteria that is not allowed, and
 * aggregation.
 */
package com.belvenix.datasource;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSourceDMITest {

    /**
     * A null argument leaves that part of the request unset. Criteria and values are copied into
     * HashMaps, so the request never holds the immutable Map.of instances.
     */
    static DSResponse run(String ds, String op, String opId, Map criteria, Map values, RPCManager rpc) throws Exception {
        DSRequest req = new DSRequest(ds, op);
        req.setOperationId(opId);
        if (criteria != null) req.setCriteria(new HashMap(criteria));
        if (values != null) req.setValues(new HashMap(values));
        if (rpc != null) req.setRPCManager(rpc);
        return req.execute();
    }

    /** An HTTP request of user "ann" (in role "clerk") with session "s1". */
    static RPCManager httpRPC() {
        // In this dynamic proxy only getId answers, with "s1". Every other HttpSession method
        // returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(DataSourceDMITest.class.getClassLoader(),
                new Class[] {HttpSession.class}, (p, m, a) -> m.getName().equals("getId") ? "s1" : null);
        // Every getSession overload returns the proxy session. isUserInRole is true only for
        // "clerk", and all other calls return null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(DataSourceDMITest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                    case "getRemoteUser" -> "ann";
                    case "getSession" -> session;
                    case "isUserInRole" -> "clerk".equals(a[0]);
                    default -> null;
                });
        return new RPCManager(request, null, null);
    }

    @Test
    void serverObjectMethodServesFetch() throws Exception {
        // The expected name ends in "true" although run passed no RPCManager, so fetch still
        // receives a non-null one. "crit" is 1 because the criteria map has one entry.
        DSResponse resp = run("dmiItem", "fetch", null, Map.of("id", 1), null, null);
        assertEquals(0, resp.getStatus());
        assertEquals(List.of(Map.of("id", 1, "name", "dmiItem:fetch:true", "crit", 1)), resp.getData());
        assertEquals(Boolean.FALSE, resp.getDropExtraFields());
        // the setting drops fields the DataSource does not declare; the DataSource's dropExtraFields wins
        String rest = "><fields><field name=\"id\" type=\"integer\"/></fields>"
            + "<serverObject className=\"com.belvenix.datasource.DmiItemDMI\"/></DataSource>";
        // Only "id" is declared, so the name and crit keys that fetch returns are dropped from the
        // records.
        assertEquals(List.of(Map.of("id", 1)), new DSRequest(DataSource.fromXML("<DataSource ID=\"dmiDrop\"" + rest), "fetch").execute().getData());
        DataSource ds = DataSource.fromXML("<DataSource ID=\"dmiDrop\" dropExtraFields=\"false\"" + rest);
        DSResponse kept = new DSRequest(ds, "fetch").execute();
        assertEquals(Boolean.FALSE, kept.getDropExtraFields());
        // id, name and crit all survive, because the DataSource's dropExtraFields="false"
        // overrides the setting.
        assertEquals(3, kept.getRecords().get(0).size());
    }

    @Test
    void methodChoiceAndArguments() throws Exception {
        // methodName_ operationId on the DataSource-level serverObject; a static method
        DSResponse shout = run("dmiItem", "custom", "methodName_shout", null, null, null);
        // The static shout method receives only the request and upper-cases its operationId:
        // "methodName_shout" becomes "METHODNAME_SHOUT".
        assertEquals("METHODNAME_SHOUT", shout.getData());
        assertEquals(Boolean.FALSE, shout.getDropExtraFields());
        // the DataSource-level methodName serves an operation type that has no binding
        DataSource named = DataSource.fromXML("<DataSource ID=\"dmiNamed\"><fields><field name=\"id\" type=\"integer\"/></fields>"
            + "<serverObject className=\"com.belvenix.datasource.DmiItemDMI\" methodName=\"add\" crudOnly=\"false\"/></DataSource>");
        DSRequest req = new DSRequest(named, "custom");
        req.setValues(new HashMap(Map.of("id", 3)));
        // The custom operation ends up in add(Map values), which returns the values map unchanged.
        assertEquals(Map.of("id", 3), req.execute().getData());
        // operation-level serverObject with methodName and Velocity methodArguments
        DSResponse echo = run("dmiItem", "custom", "echo", null, Map.of("name", "Bo"), null);
        // echo takes the "name" value "Bo" and the DataSource whose ID is dmiItem, giving
        // "Bo@dmiItem".
        assertEquals("Bo@dmiItem", echo.getData());
        assertEquals(Boolean.TRUE, echo.getDropExtraFields());
        // the values Map by type; HTTP request and session when there is one
        assertEquals(Map.of("id", 7, "name", "x"), run("dmiItem", "add", null, null, Map.of("id", 7, "name", "x"), null).getData());
        // http receives the servlet request and session from httpRPC: "ann" + "/" + "s1".
        assertEquals("ann/s1", run("dmiItem", "custom", "http", null, null, httpRPC()).getData());
        // a JDBC Connection for a SQL DataSource; a DSResponse is returned as is
        DSResponse conn = run("dmiSql", "custom", null, null, null, null);
        // conn receives a JDBC Connection and returns a DSResponse whose data is the connection's
        // URL, here an H2 in-memory database.
        assertTrue(conn.getData().toString().startsWith("jdbc:h2:mem"), conn.getData().toString());
    }

    @Test
    void missingMethodsAndRefusals() throws Exception {
        // implicit method missing: the built-in operation answers
        assertEquals(DSResponse.STATUS_FAILURE, run("dmiItem", "remove", null, Map.of("id", 1), null, null).getStatus());
        Exception e = assertThrows(Exception.class, () -> run("dmiItem", "custom", "missing", null, null, null));
        // The error text quotes the method name configured for the "missing" operationId.
        assertTrue(e.getMessage().contains("methodName=\"nope\""), e.getMessage());
        // failed validation answers before the method runs
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, run("dmiItem", "add", null, null, Map.of("id", 7), null).getStatus());
        // AdvancedCriteria: refused by the DataSource or the binding, allowed by a binding
        Map adv = Map.of("_constructor", "AdvancedCriteria", "operator", "and", "criteria", List.of());
        e = assertThrows(Exception.class, () -> run("dmiItem", "fetch", null, adv, null, null));
        assertTrue(e.getMessage().contains("which the DataSource does not support"), e.getMessage());
        e = assertThrows(Exception.class, () -> run("dmiItem", "fetch", "noAdv", adv, null, null));
        assertTrue(e.getMessage().contains("explicitly flagged"), e.getMessage());
        // With the "adv" operationId the same criteria are accepted and fetch succeeds with status
        // 0.
        assertEquals(0, run("dmiItem", "fetch", "adv", adv, null, null).getStatus());
        // summaries refused with allowAggregation: false
        DSRequest summary = new DSRequest("dmiItem", "fetch");
        // A count summary on "id" is refused; the message cites allowAggregation: false.
        summary.setSummaryFunctions(Map.of("id", "count"));
        e = assertThrows(Exception.class, summary::execute);
        assertTrue(e.getMessage().contains("allowAggregation: false"), e.getMessage());
    }

    @Test
    void inlineScriptAnswersOperation() throws Exception {
        DSRequest req = new DSRequest("dmiScript", "fetch");
        req.setCriteria(new HashMap(Map.of("id", 4)));
        // Entries placed in the script context before execute reach the script, as "ctx" shows in
        // the returned list.
        req.getScriptContext().put("extra", "ctx");
        DSResponse resp = req.execute();
        assertEquals(List.of("fetch", "dmiScript", 4, true, "ctx"), resp.getData());
        assertEquals(Boolean.TRUE, resp.getDropExtraFields());
    }

    @Test
    void inlineScriptForms() throws Exception {
        // a script attribute, and a script element with language and imports
        DSRequest req = new DSRequest("dmiScript", "custom");
        req.setOperationId("plain");
        req.setValues(new HashMap(Map.of("name", "new")));
        req.setOldValues(new HashMap(Map.of("name", "old")));
        // The "plain" script returns the new values plus the old "name" stored under "old".
        assertEquals(Map.of("name", "new", "old", "old"), req.execute().getData());
        assertEquals(List.of("Al"), run("dmiScript", "custom", "element", null, Map.of("name", "Al"), null).getData());
        // an error names the script's DataSource, operation and line in the definition file
        Exception e = assertThrows(Exception.class, () -> run("dmiScript", "custom", "broken", null, null, null));
        assertTrue(e.getMessage().contains("DataSource dmiScript, operation: custom, operationId: broken"), e.getMessage());
        // The error names the definition file and the line of the script in it.
        assertTrue(e.getMessage().contains("dmiScript.ds.xml, line 20"), e.getMessage());
    }

    @Test
    void processByIdGetsRequestState() throws Exception {
        // The process output gathers the operation type, the criteria, the user and roles from
        // httpRPC, and "toys" as the category for catId 2.
        DSResponse resp = run("dmiProc", "fetch", null, Map.of("catId", 2), null, httpRPC());
        assertEquals(Map.of("op", "fetch", "crit", Map.of("catId", 2), "user", "ann", "roles", List.of("clerk"),
                "cat", "toys"), resp.getData());
    }

    @Test
    void processResponses() throws Exception {
        // the last DSRequestTask output
        assertEquals(List.of(Map.of("id", 2, "title", "toys")), run("dmiProc", "fetch", "lastTask", null, null, null).getData());
        // DefaultOperationTask runs the built-in operation
        assertEquals(2, run("dmiProc", "fetch", "builtin", Map.of("catId", 2), null, null).getRecords().size());
        // neither: success
        DSResponse none = run("dmiProc", "custom", "nothing", null, null, null);
        // When there is no task output and no built-in operation, the response is a success with
        // null data.
        assertEquals(0, none.getStatus());
        assertNull(none.getData());
    }
}
