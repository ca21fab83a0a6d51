package com.belvenix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for Maps, Lists and values.
 */
public class DataTools {

    /** web root setting value that means "read through the servlet container" */
    public static final String CONTAINER_IO_MARKER = "__USE_CONTAINER__";

    /** Adds every element of the source to the target; a null source adds nothing. */
    public static void addAll(Collection target, Collection source) {
        if (target != null && source != null) target.addAll(source);
    }

    public static List arrayToList(Object[] array) {
        return array == null ? null : new ArrayList(Arrays.asList(array));
    }

    public static List buildList(Object... items) {
        return arrayToList(items);
    }

    /** A Map of the given key, value pairs, in order. */
    public static Map buildMap(Object... keysAndValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Boolean true, a String "true"/"yes"/"1" (any case) or a non-zero Number. */
    public static boolean asBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static boolean getBoolean(Map map, String key) {
        return map != null && asBoolean(map.get(key));
    }

    public static boolean equalsIgnoreCase(String s, Object value) {
        return s != null && value != null && s.equalsIgnoreCase(value.toString());
    }

    /**
     * Puts the entries of the first map into the target, then those of the second (so the
     * second wins), and returns the target.
     */
    public static Map cascadeMaps(Map first, Map second, Map target) {
        if (first != null) target.putAll(first);
        if (second != null) target.putAll(second);
        return target;
    }

    /** Merges the source into the target, recursing where both hold a Map under a key. */
    public static void mapMerge(Map source, Map target) {
        if (source == null || target == null) return;
        for (Object o : source.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object existing = target.get(e.getKey());
            if (existing instanceof Map && e.getValue() instanceof Map) mapMerge((Map) e.getValue(), (Map) existing);
            else target.put(e.getKey(), e.getValue());
        }
    }

    /** Number of line breaks in the text, that is, of complete lines. */
    public static int countCompleteLines(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') n++;
        return n;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** A Map of each element to itself, in order. */
    public static Map identityMap(List list) {
        Map map = new LinkedHashMap();
        if (list != null) for (Object o : list) map.put(o, o);
        return map;
    }

    public static Map mapFromLists(List keys, List values) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < keys.size(); i++) map.put(keys.get(i), values != null && i < values.size() ? values.get(i) : null);
        return map;
    }

    /** Adds the value to the List held under the key, creating the List when needed. */
    public static void putMultiple(Map map, Object key, Object value) {
        List list = (List) map.get(key);
        if (list == null) map.put(key, list = new ArrayList());
        list.add(value);
    }

    /**
     * Renames the keys of each row Map by the remap (old name to new name); keys not in the
     * remap are kept only when asked.
     */
    public static List remapRows(List rows, Map remap, boolean keepNonRemapped) {
        List result = new ArrayList();
        for (Object o : rows) {
            Map row = (Map) o, out = new LinkedHashMap();
            for (Object k : row.keySet()) {
                if (remap.containsKey(k) && remap.get(k) != null) out.put(remap.get(k), row.get(k));
                else if (keepNonRemapped) out.put(k, row.get(k));
            }
            result.add(out);
        }
        return result;
    }

    /** Splits on the literal delimiter and trims each part. */
    public static List simpleSplit(String text, String delimiter) {
        List parts = new ArrayList();
        if (text == null) return parts;
        int start = 0, at;
        while ((at = text.indexOf(delimiter, start)) != -1) {
            parts.add(text.substring(start, at).trim());
            start = at + delimiter.length();
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    /** True when the web root setting is the container-IO marker. */
    public static boolean isContainerIOPath(String webRoot) {
        return webRoot != null && CONTAINER_IO_MARKER.equals(webRoot.trim());
    }

    /** A readable, indented rendering of Maps, Collections and values. */
    public static String prettyPrint(Object value) {
        StringBuilder b = new StringBuilder();
        prettyPrint(value, b, "");
        return b.toString();
    }

    private static void prettyPrint(Object value, StringBuilder b, String indent) {
        String inner = indent + "    ";
        if (value instanceof Map) {
            Map map = (Map) value;
            if (map.isEmpty()) { b.append("{}"); return; }
            b.append("{\n");
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                b.append(inner).append(e.getKey()).append(": ");
                prettyPrint(e.getValue(), b, inner);
                b.append(i.hasNext() ? ",\n" : "\n");
            }
            b.append(indent).append("}");
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection c = value instanceof Collection ? (Collection) value : Arrays.asList((Object[]) value);
            if (c.isEmpty()) { b.append("[]"); return; }
            b.append("[\n");
            for (Iterator i = c.iterator(); i.hasNext();) {
                b.append(inner);
                prettyPrint(i.next(), b, inner);
                b.append(i.hasNext() ? ",\n" : "\n");
            }
            b.append(indent).append("]");
        } else if (value instanceof String) {
            b.append('"').append(value).append('"');
        } else {
            b.append(value);
        }
    }
}
