/*
 * Builds a DataSource definition Map from a Java class. Reflection.getBeanFields supplies each
 * property's name and Java type name, and the loop maps each type name onto a field type, with
 * "text" as the fallback. The result holds ID, beanClassName and the field list, in insertion
 * order.
 */
package com.belvenix.tools;

import com.belvenix.base.Reflection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSourceTools {

    /**
     * These are matched by exact string equality against the simple type names that getBeanFields
     * reports, so both the primitive and the boxed spellings are listed.
     */
    private static final List INTEGER_TYPES = List.of("int", "Integer", "long", "Long", "short", "Short", "byte",
                                                      "Byte", "BigInteger");
    private static final List FLOAT_TYPES = List.of("double", "Double", "float", "Float", "BigDecimal");

    /**
     * A DataSource definition from the bean properties of a Java class: ID (the simple class
     * name), beanClassName, and one field per property, typed from the property's Java type.
     * ClassNotFoundException for an unknown class.
     */
    public static Object _getDataSourceConfigFromJavaClass(String className) throws Exception {
        List fields = new ArrayList();
        for (Iterator i = Reflection.getBeanFields(className).iterator(); i.hasNext();) {
            Map beanField = (Map) i.next();
            // type starts as "text" and keeps it when no branch below matches; a String property,
            // for example, stays "text". The boolean test ignores case, so it covers both
            // "boolean" and "Boolean".
            String javaType = (String) beanField.get("type"), type = "text";
            if (INTEGER_TYPES.contains(javaType)) type = "integer";
            else if (FLOAT_TYPES.contains(javaType)) type = "float";
            else if (javaType.equalsIgnoreCase("boolean")) type = "boolean";
            else if (javaType.equals("Date") || javaType.equals("LocalDate")) type = "date";
            else if (javaType.equals("Timestamp") || javaType.equals("LocalDateTime")) type = "datetime";
            else if (javaType.equals("Time") || javaType.equals("LocalTime")) type = "time";
            // LinkedHashMap keeps name ahead of type in each field.
            Map field = new LinkedHashMap();
            field.put("name", beanField.get("name"));
            field.put("type", type);
            fields.add(field);
        }
        Map dsConfig = new LinkedHashMap();
        // ID is the text after the last dot, so "com.belvenix.base.ReflectionTest$Item" gives
        // "ReflectionTest$Item". A name with no dot makes lastIndexOf return -1, and the whole
        // name is kept.
        dsConfig.put("ID", className.substring(className.lastIndexOf('.') + 1));
        dsConfig.put("beanClassName", className);
        dsConfig.put("fields", fields);
        return dsConfig;
    }
}
