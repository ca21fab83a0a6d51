/*
 * Tests DataImport three ways. It runs the command-line program in a child JVM inside a temporary
 * directory, imports a CSV straight into the impPerson DataSource, and uses the row-parsing API
 * for delimited, JS-literal and Excel input. The child gets this JVM's class path, so it loads the
 * same classes and configuration. Its stdout is read fully before waitFor and its stderr goes to a
 * file, so neither output can fill a pipe and block it. resetPeople rebuilds the impPerson table
 * through the static SQLImport flags and resets them afterwards because they are shared.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.js.JSTranslater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataImportTest {

    @TempDir
    Path dir;

    /** Runs "dataImport args" in dir; the exit code, then stdout and stderr. */
    String[] dataImport(String... args) throws Exception {
        // Uses the java binary of the running JVM so the child runs on the same runtime.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DataImport.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve("err").toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Result layout: [0] the exit code as a string, [1] stdout, [2] the stderr file's
        // contents.
        return new String[]{String.valueOf(p.waitFor()), out, Files.readString(dir.resolve("err"))};
    }

    @Test
    void commandLine() throws Exception {
        // The delimiter is ";". The first name is quoted because it holds that delimiter and
        // doubled quotes.
        Files.writeString(dir.resolve("people.csv"), "name;age\n\"Smith; \"\"Ann\"\"\";42\nBob;7\n");
        // The output is parsed back with JSTranslater. -c renames name to fullName, and -r
        // parseNumber turns age into the number 42 rather than the string.
        String[] r = dataImport("-J", "-l", ";", "-r", "{age:'parseNumber'}", "-c", "{name:'fullName',age:'age'}", "people.csv");
        assertEquals("0", r[0]);
        assertEquals(List.of(Map.of("fullName", "Smith; \"Ann\"", "age", 42), Map.of("fullName", "Bob", "age", 7)),
                new JSTranslater().fromJS(r[1]));

        // -X and -g write people.data.xml and people.ds.xml next to the input. Listing only "name"
        // in -c keeps age out of the data, yet the generated DataSource still has an age field.
        r = dataImport("-X", "-g", "-l", ";", "-c", "['name']", "people.csv");
        assertEquals("0", r[0]);
        String xml = Files.readString(dir.resolve("people.data.xml"));
        assertTrue(xml.contains("<record><name>Bob</name></record>") && !xml.contains("age"), xml);
        String ds = Files.readString(dir.resolve("people.ds.xml"));
        assertTrue(ds.contains("<DataSource ID=\"people\"") && ds.contains("name=\"age\""), ds);

        Files.writeString(dir.resolve("stock.js"), "[{sku:'P-1',qty:3,note:'top'},{sku:'P-2',qty:8}]");
        r = dataImport("-j", "-X", "-g", "stock.js");
        // stderr is the failure message if the child exits non-zero.
        assertEquals("0", r[0], r[2]);
        ds = Files.readString(dir.resolve("stock.ds.xml"));
        // note appears only in the first record but still gets a field in the generated
        // DataSource.
        assertTrue(ds.contains("<DataSource ID=\"stock\"") && ds.contains("name=\"sku\"") && ds.contains("name=\"qty\"")
                && ds.contains("name=\"note\""), ds);

        // An empty input still produces a DataSource file whose ID is taken from the file name.
        Files.writeString(dir.resolve("empty.csv"), "");
        dataImport("-g", "empty.csv");
        assertTrue(Files.readString(dir.resolve("empty.ds.xml")).contains("<DataSource ID=\"empty\""));

        // -t with a table name exits with code 1 and reports "not supported" on stderr.
        r = dataImport("-t", "people", "people.csv");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("not supported"), r[2]);
        r = dataImport("-h");
        assertTrue(r[1].contains("dataImport [options] [input files]"), r[1]);
    }

    /** Recreates the impPerson table holding the given names. */
    static void resetPeople(String... names) throws Exception {
        // Chained assignment sets all three static flags. The finally block clears them even if
        // processDataSource throws, since other tests read them.
        SQLImport.dropTables = SQLImport.createTables = SQLImport.schemaOnly = true;
        try {
            SQLImport.processDataSource("impPerson");
        } finally {
            SQLImport.dropTables = SQLImport.createTables = SQLImport.schemaOnly = false;
        }
        for (String name : names) {
            DSRequest add = new DSRequest("impPerson", "add");
            add.setValues(new HashMap(Map.of("name", name)));
            // Status 0 means each add succeeded.
            assertEquals(0, add.execute().getStatus());
        }
    }

    @Test
    void importsIntoADataSource() throws Exception {
        resetPeople();
        StringWriter out = new StringWriter();
        // The x column maps to "x", and both rows are still inserted. Bob's empty age is stored as
        // null, as the fetch below shows.
        DataImport.processDataImportRequest("people.csv", new StringReader("Full Name,age,x\nAnn,42,1\nBob,,2\n"), out,
                false, false, false, false, null, "impPerson", Map.of("Full Name", "name", "age", "age", "x", "x"), null);
        assertEquals("2 row(s) inserted\n", out.toString());
        List<String> stored = new ArrayList<>();
        for (Map r : new DSRequest("impPerson", "fetch").execute().getRecords()) stored.add(r.get("name") + " " + r.get("age"));
        // Sorted because fetch order isn't fixed.
        stored.sort(null);
        assertEquals(List.of("Ann 42", "Bob null"), stored);
    }

    @Test
    void malformedLinesAreRecordedAndSkipped() throws Exception {
        DataImport di = new DataImport(DataImport.DELIMITED, ",");
        List rows = di.importToRows(new StringReader("name,age\n\"Ann, Lee\",42\n\"open,1\nBob,x7\nCy,30,extra\n"),
                (Map) null, Map.of("age", "parseNumber"));
        assertEquals(List.of(Map.of("name", "Ann, Lee", "age", BigInteger.valueOf(42)),
                Map.of("name", "Cy", "age", BigInteger.valueOf(30))), rows);
        // Sorted through a TreeMap because the error map's key order is not fixed.
        assertEquals(List.of(3, 4), new ArrayList<>(new java.util.TreeMap(di.getErrors()).keySet()));

        // no quote string: the delimiter is a pattern
        rows = new DataImport(DataImport.DELIMITED, "[|;]", "").importToRows(new StringReader("a|b\n\"1\";2\n"));
        // Both the "|" header and the ";" data row split, and the quotes stay in the value as
        // plain characters.
        assertEquals(List.of(Map.of("a", "\"1\"", "b", "2")), rows);

        // A list of column names keeps only those fields. JS-literal numbers stay Integers.
        rows = new DataImport(DataImport.JS_LITERAL, null).importToRows(new StringReader("[{a:1, b:2}]"), List.of("b"));
        assertEquals(List.of(Map.of("b", 2)), rows);
    }

    @Test
    void excelRows() throws Exception {
        // The same sheet is written and read in both .xls and .xlsx formats.
        for (Workbook wb : new Workbook[]{new HSSFWorkbook(), new XSSFWorkbook()}) {
            Sheet sheet = wb.createSheet("people");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("age");
            header.createCell(2).setCellValue("joined");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("Ann");
            row.createCell(1).setCellValue(42);
            row.createCell(2).setCellValue(new Date(0));
            row.getCell(2).setCellStyle(wb.createCellStyle());
            // Gives the cell a date format, so the reader returns a Date rather than a number.
            row.getCell(2).getCellStyle().setDataFormat((short) 14);
            // The third row has only column B, so its mapped row holds just age. "joined" is not
            // in the column map and is dropped.
            sheet.createRow(2).createCell(1).setCellValue(1.5);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            wb.write(bytes);

            List<Map> rows = new DataImport(DataImport.EXCEL, null)
                    .importToRows(new ByteArrayInputStream(bytes.toByteArray()), Map.of("name", "fullName", "age", "age"), null);
            // The whole number 42 comes back as a Long, 1.5 as a Double.
            assertEquals(List.of(Map.of("fullName", "Ann", "age", 42L), Map.of("age", 1.5)), rows);
            // This reader keys each row by column letter, so the joined cell appears under "C" as
            // a Date.
            rows = ExcelDataImport.importExcelStream(new ByteArrayInputStream(bytes.toByteArray()), "people", null, 1, 2, 1, false);
            assertEquals(new Date(0), rows.get(0).get("C"));
        }
    }
}
