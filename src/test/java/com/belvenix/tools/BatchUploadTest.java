package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.IDACall;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

class BatchUploadTest {

    static final String CSV = "Full Name,Years,id,note\nAnn,42,,x\n,7\n\"Bob \"\"B\"\"\",old\nCy,1.5\n";

    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) ->
                m.getName().equals("getInputStream") ? new ByteArrayInputStream(CSV.getBytes()) : answers.get(m.getName())));
    }

    @Test
    void uploadOverIDACall() throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(IDACall.class, "/IDACall").getRegistration()
                .setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        server.setHandler(context);
        server.start();
        try {
            String b = "impBoundary", body = "--" + b + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n"
                    + "{dataSource: 'BatchUpload', operationType: 'add', values: {dsName: 'impPerson', delimiter: ','}}\r\n--"
                    + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"people.csv\"\r\n\r\n" + CSV + "\r\n--" + b + "--\r\n";
            URI uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/IDACall");
            HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                    .header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            Map answer = (Map) new JSTranslater().fromJS(resp.body());
            assertEquals(0, answer.get("status"), resp.body());
            Map data = (Map) answer.get("data");
            assertEquals(4, ((List) data.get("gridRows")).size());
            assertEquals(2, ((List) data.get("errors")).size());
        } finally {
            server.stop();
        }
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
        assertEquals(List.of(Map.of("name", "Ann", "age", "42"), Map.of("age", "7"), Map.of("name", "Bob \"B\"", "age", "old"),
                Map.of("name", "Cy", "age", "1.5")),
                data.get("gridRows"));
        List<Map> errors = (List<Map>) data.get("errors");
        assertEquals(List.of(Map.of("rowNum", 2, "errors", Map.of("age", List.of("Must be a whole number."))),
                Map.of("rowNum", 3, "errors", Map.of("age", List.of("Must be a whole number.")))), errors);
    }
}
