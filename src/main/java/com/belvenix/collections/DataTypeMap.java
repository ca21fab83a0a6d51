/*
 * A HashMap with null-tolerant typed getters; a missing key, or for getMap a value of another
 * type, gives null or the default.
 */
package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap with typed getters.
 */
public class DataTypeMap extends HashMap {

    public DataTypeMap() {
    }

    /**
     * A null map leaves this map empty.
     */
    public DataTypeMap(Map map) {
        if (map != null) putAll(map);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : DataTools.asBoolean(value);
    }

    public Map getMap(String key) {
        Object value = get(key);
        return value instanceof Map ? (Map) value : null;
    }
}
