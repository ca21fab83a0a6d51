/*
 * Sends report mails through the ReportDelivery "add" operation to an in-memory GreenMail SMTP
 * server and checks what arrives. Each test starts with a fresh server, the global mail port
 * pointed at it, an export row cap of 10 and two seeded people. The first test checks the HTML
 * body, the inline snapshot and the Excel attachment. The second covers an export over the row
 * cap, a blank recipient list and a server that refuses the connection.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportDeliveryDMITest {

    /**
     * A dynamic port lets the server bind a free port, so the configured SMTP port must be read
     * back from it after start.
     */
    GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void start() throws Exception {
        mail.start();
        // Global config is shared by all tests, so the port is rewritten after each start.
        Config.getGlobal().put("mail.system.mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        Config.getGlobal().put("export.maxRows", "10");
        // The two names give the export two data rows under the header.
        DataImportTest.resetPeople("Ann", "Bob");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * Runs an add request and checks that the answer's "status" matches the response code: "sent"
     * for 0, "error" for anything else.
     */
    Map add(Map values) throws Exception {
        DSRequest req = new DSRequest("ReportDelivery", "add");
        req.setValues(values);
        DSResponse resp = req.execute();
        Map data = (Map) resp.getData();
        assertEquals(resp.getStatus() == 0 ? "sent" : "error", data.get("status"));
        return data;
    }

    /** The sheet of the .xlsx attachment of a received multipart/mixed message. */
    Sheet attachedSheet(MimeMessage message) throws Exception {
        // Part 0 of the mixed message is the related HTML body; part 1 is the attachment.
        BodyPart part = ((Multipart) message.getContent()).getBodyPart(1);
        assertTrue(part.getFileName().endsWith(".xlsx"));
        return new XSSFWorkbook(part.getInputStream()).getSheetAt(0);
    }

    @Test
    void sendsTheReportMail() throws Exception {
        Map values = new HashMap(Map.of("recipients", "boss@localhost; team@localhost", "message", "Q3 <draft>",
                "reportTitle", "Sales & Costs", "snapshotDataURL", "data:image/png;base64,iVBORw0KGgo=",
                "attachExcel", "true",
                "exportModel", "{\"sheets\": [{\"title\": \"People\", \"dataSource\": \"impPerson\", \"fields\": [\"name\"]}]}"));
        assertEquals(Boolean.TRUE, add(values).get("excelBuilt"));
        // Two messages are expected because each of the two recipients gets a copy.
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage message = mail.getReceivedMessages()[0];
        // The subject keeps the raw "&", while the HTML body below has it escaped.
        assertEquals("Report: Sales & Costs", message.getSubject());
        Multipart related = (Multipart) ((Multipart) message.getContent()).getBodyPart(0).getContent();
        String html = (String) related.getBodyPart(0).getContent();
        assertTrue(html.contains("Q3 &lt;draft&gt;") && html.contains("Sales &amp; Costs") && html.contains("cid:report-snapshot"), html);
        // The inline image part must hold the snapshotDataURL payload as raw bytes, not as base64
        // text.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                related.getBodyPart(1).getInputStream().readAllBytes());
        Sheet sheet = attachedSheet(message);
        assertEquals("People", sheet.getSheetName());
        assertEquals("Ann", sheet.getRow(1).getCell(0).getStringCellValue());
        // Header at row 0, Ann at row 1 and Bob at row 2, so the last index is 2 when the cap of
        // 10 is not hit.
        assertEquals(2, sheet.getLastRowNum());
    }

    @Test
    void errorAnswers() throws Exception {
        // over the row cap: the error workbook goes out instead
        Config.getGlobal().put("export.maxRows", "1");
        Map model = Map.of("sheets", List.of(Map.of("title", "People", "dataSource", "impPerson")));
        // attachExcel as a Boolean and exportModel as a Map, instead of the strings used above,
        // must be accepted too.
        add(new HashMap(Map.of("recipients", "boss@localhost", "attachExcel", true, "exportModel", model)));
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        Sheet sheet = attachedSheet(mail.getReceivedMessages()[0]);
        assertEquals("Error", sheet.getSheetName());
        assertTrue(sheet.getRow(0).getCell(0).getStringCellValue().contains("more than 1 rows"));

        // A whitespace-only recipient list is refused before anything is sent, so the received
        // count stays at 1.
        assertEquals("At least one recipient is required.", add(new HashMap(Map.of("recipients", " "))).get("statusMessage"));
        assertEquals(1, mail.getReceivedMessages().length);
        // With the server stopped the send fails, and the failure is returned as a status message
        // rather than thrown.
        mail.stop();
        String refused = (String) add(new HashMap(Map.of("recipients", "boss@localhost"))).get("statusMessage");
        assertTrue(refused.startsWith("Failed to send email: "), refused);
    }
}
