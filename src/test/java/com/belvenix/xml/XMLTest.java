/*
 * Reads a DataSource XML document into nested maps and lists, writes it back out, and checks that
 * reading the output gives an equal structure. A temporary directory then shows that a file search
 * by type "ds" and format "xml" finds only the .ds.xml file, and that reading it back returns the
 * same text.
 */
package com.belvenix.xml;

import com.belvenix.io.ISCFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class XMLTest {

    /**
     * The sample covers attributes, a wrapper of child elements, an escaped script, one element
     * with both an attribute and text, and a repeated element.
     */
    static final String DS = "<DataSource ID=\"foundItem\" serverType=\"sql\">\n"
            + "  <fields><field name=\"id\" type=\"integer\" primaryKey=\"true\"/></fields>\n"
            + "  <operationBindings>\n"
            + "    <operationBinding operationType=\"fetch\"><script>return 1 &lt; 2;</script></operationBinding>\n"
            + "    <operationBinding operationType=\"add\" serverMethod=\"add\"/>\n"
            + "  </operationBindings>\n"
            + "  <serverObject className=\"a.B\"/>\n"
            + "  <title lang=\"en\">Items</title><tag>x</tag><tag>y</tag>\n"
            + "</DataSource>";

    @Test
    void dsXmlToMapsAndBack(@TempDir Path dir) throws Exception {
        Map ds = (Map) XML.toDSRecords(new InputSource(new StringReader(DS)));
        // The root element's tag name is kept under "__autoConstruct".
        assertEquals("DataSource", ds.get("__autoConstruct"));
        assertEquals("foundItem", ds.get("ID"));
        // The wrapper element becomes a list even with a single child, and attribute values stay
        // strings such as "true".
        assertEquals(List.of(Map.of("name", "id", "type", "integer", "primaryKey", "true")), ds.get("fields"));
        List bindings = (List) ds.get("operationBindings");
        assertEquals("return 1 < 2;", ((Map) bindings.get(0)).get("script"));
        // A lone element with no children becomes one map, not a list.
        assertEquals(Map.of("className", "a.B"), ds.get("serverObject"));
        // An element with both attributes and text keeps the text under "#text".
        assertEquals(Map.of("lang", "en", "#text", "Items"), ds.get("title"));
        // Repeated sibling text elements collect into a list in document order.
        assertEquals(List.of("x", "y"), ds.get("tag"));

        StringWriter out = new StringWriter();
        XML.recordToXML("DataSource", ds, out, true, null);
        assertEquals(ds, XML.toDSRecords(new InputSource(new StringReader(out.toString()))));

        Files.writeString(dir.resolve("foundItem.ds.xml"), DS);
        // An empty non-DataSource file that the search must skip.
        Files.writeString(dir.resolve("notes.txt"), "");
        List<Map<String, Object>> found = (List) ISCFile.newInstance(dir.toString())
                .findChildAttributes(Map.of("fileType", "ds", "fileFormat", "xml"), null);
        assertEquals(1, found.size());
        // fileName drops the ".ds.xml" ending.
        assertEquals("foundItem", found.get(0).get("fileName"));
        assertEquals(DS, ISCFile.newInstance((String) found.get(0).get("path")).getAsString());
    }
}
