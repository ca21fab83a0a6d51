package com.belvenix.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a DataSource: its definition properties (name, type, length, required, validators ...).
 */
public class DSField extends LinkedHashMap<String, Object> {

    public DSField() {
    }

    public DSField(Map config) {
        super(config);
    }

    public String getName() {
        return (String) get("name");
    }

    public String getType() {
        Object type = get("type");
        return type == null ? null : type.toString();
    }
}
