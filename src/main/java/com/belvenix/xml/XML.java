package com.belvenix.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XML to record conversion.
 * <p>
 * {@link #toDSRecords} turns a document into nested Maps: the root element's attributes and
 * children, the root tag under {@code __autoConstruct}. A child element with neither attributes
 * nor child elements becomes its text; other elements become Maps (their own text, if any, under
 * {@code #text}); repeated children become a List. The containers of a DataSource definition
 * ({@code fields}, {@code operationBindings}, {@code validators}, {@code valueMap} ...) always
 * become a List of their children.
 */
public class XML {

    public static final String AUTO_CONSTRUCT = "__autoConstruct";
    public static final String TEXT = "#text";

    /** container elements whose children always form a List, with the tag of those children */
    static final Map<String, String> LIST_CONTAINERS = Map.of(
            "fields", "field", "operationBindings", "operationBinding", "validators", "validator",
            "valueMap", "value", "serverObjects", "serverObject", "cacheData", "record", "testData", "record");
    /** containers of process elements: a List of Maps, each keeping its tag under {@code __autoConstruct} */
    static final Set<String> ELEMENT_CONTAINERS = Set.of("elements");
    /** elements that are always Maps, even when empty */
    static final Set<String> MAP_ELEMENTS = Set.of("serverObject");

    public static Object toDSRecords(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Element root = builder.parse(source).getDocumentElement();
        Map result = elementToMap(root);
        result.put(AUTO_CONSTRUCT, root.getTagName());
        return result;
    }

    private static Map elementToMap(Element element) {
        Map map = new LinkedHashMap();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (!attr.getName().startsWith("xmlns")) map.put(attr.getName(), attr.getValue());
        }
        StringBuilder text = new StringBuilder();
        Map<String, List> byTag = new LinkedHashMap<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                byTag.computeIfAbsent(((Element) child).getTagName(), k -> new ArrayList()).add(convert((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        for (Map.Entry<String, List> e : byTag.entrySet()) map.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
        if (!text.toString().trim().isEmpty()) map.put(TEXT, text.toString().trim());
        return map;
    }

    private static Object convert(Element e) {
        String tag = e.getTagName();
        boolean hasElements = false;
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) hasElements |= children.item(i) instanceof Element;
        if (ELEMENT_CONTAINERS.contains(tag)) {
            List list = new ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) continue;
                Map child = elementToMap((Element) children.item(i));
                child.put(AUTO_CONSTRUCT, ((Element) children.item(i)).getTagName());
                list.add(child);
            }
            return list;
        }
        if (LIST_CONTAINERS.containsKey(tag) && e.getAttributes().getLength() == 0) {
            List list = new ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) list.add(convert((Element) children.item(i)));
            }
            if (hasElements || "fields".equals(tag) || "operationBindings".equals(tag)) return list;
        }
        if (!hasElements && e.getAttributes().getLength() == 0 && !MAP_ELEMENTS.contains(tag)) {
            return e.getTextContent().trim();
        }
        return elementToMap(e);
    }

    /**
     * Writes the record as {@code <tag><key>value</key>...</tag>}: Map values nest, List values
     * repeat the key's element (or, for a container such as {@code fields}, hold one child element
     * per item); null values are left out. The record ends with a line break.
     *
     * @param indent whether to break lines and indent
     * @param unused reserved, may be null
     */
    public static void recordToXML(String tagName, Map record, Writer out, boolean indent, Object unused)
            throws IOException {
        writeElement(tagName, record, out, indent ? "" : null);
        if (!indent) out.write("\n");
    }

    private static void writeElement(String tag, Object value, Writer out, String indent) throws IOException {
        if (value == null) return;
        String nl = indent == null ? "" : "\n", inner = indent == null ? null : indent + "    ";
        String pad = indent == null ? "" : indent;
        if (value instanceof Collection && LIST_CONTAINERS.containsKey(tag)) {
            out.write(pad + "<" + tag + ">" + nl);
            for (Object item : (Collection) value) writeElement(LIST_CONTAINERS.get(tag), item, out, inner);
            out.write(pad + "</" + tag + ">" + nl);
        } else if (value instanceof Collection) {
            for (Object item : (Collection) value) writeElement(tag, item, out, indent);
        } else if (value instanceof Map) {
            Map map = (Map) value;
            out.write(pad + "<" + tag + ">" + nl);
            for (Object o : map.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                String key = String.valueOf(e.getKey());
                if (key.equals(AUTO_CONSTRUCT)) continue;
                if (key.equals(TEXT)) out.write((inner == null ? "" : inner) + escape(String.valueOf(e.getValue())) + nl);
                else writeElement(key, e.getValue(), out, inner);
            }
            out.write(pad + "</" + tag + ">" + nl);
        } else {
            out.write(pad + "<" + tag + ">" + escape(value.toString()) + "</" + tag + ">" + nl);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
