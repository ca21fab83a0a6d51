/*
 * Runs the BatchUpload DataSource's "add" operation on a CSV upload and checks the grid rows it
 * returns and the errors for rows that fail validation. Dynamic proxies stand in for the servlet
 * request and its file Part, so no container is needed. Each DSRequest gets its own RPCManager
 * wrapped around that fake request before execute.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BatchUploadTest {

    /**
     * A header and four data rows: an empty id cell, a row with no name, a quoted name with
     * doubled quotes, a non-integer age "old" and a decimal age "1.5".
     */
    static final String CSV = "Full Name,Years,id,note\nAnn,42,,x\n,7\n\"Bob \"\"B\"\"\",old\nCy,1.5\n";

    /**
     * Every method except getInputStream answers from the map by method name, or null when the
     * name is absent. getInputStream returns a new stream on each call, so the CSV can be read
     * more than once.
     */
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) ->
                m.getName().equals("getInputStream") ? new ByteArrayInputStream(CSV.getBytes()) : answers.get(m.getName())));
    }

    @Test
    void rowsByFieldNameAndErrorsOfFailingRowsOnly() throws Exception {
        HttpServletRequest http = fake(HttpServletRequest.class, Map.of("getContentType", "multipart/form-data; boundary=x",
                "getPart", fake(Part.class, Map.of("getSubmittedFileName", "people.csv"))));
        DSRequest req = new DSRequest("BatchUpload", "add");
        req.setRPCManager(new RPCManager(http, null, null));
        req.setValues(new HashMap(Map.of("dsName", "impPerson", "delimiter", ",")));
        DSResponse resp = req.execute();
        Map data = (Map) resp.getData();
        // The "Full Name" and "Years" columns land in name and age. The empty id cell and the note
        // column leave no key in any impPerson row.
        assertEquals(List.of(Map.of("name", "Ann", "age", "42"), Map.of("age", "7"), Map.of("name", "Bob \"B\"", "age", "old"),
                Map.of("name", "Cy", "age", "1.5")),
                data.get("gridRows"));
        List<Map> errors = (List<Map>) data.get("errors");
        // rowNum counts data rows from zero: Ann 0, the nameless row 1, Bob 2, Cy 3. Only the
        // "old" and "1.5" ages fail the whole-number check.
        assertEquals(List.of(Map.of("rowNum", 2, "errors", Map.of("age", List.of("Must be a whole number."))),
                Map.of("rowNum", 3, "errors", Map.of("age", List.of("Must be a whole number.")))), errors);

        // a title that names another field's upload column does not take that column
        req = new DSRequest("BatchUpload", "add");
        req.setRPCManager(new RPCManager(http, null, null));
        req.setValues(new HashMap(Map.of("dsName", "impTitled", "delimiter", ",")));
        assertEquals(Map.of("age", "42", "note", "x"), ((List) ((Map) req.execute().getData()).get("gridRows")).get(0));
    }
}
