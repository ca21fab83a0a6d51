package com.belvenix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validation errors: field name to a List of error Maps, each with an "errorMessage".
 */
public class ErrorReport extends LinkedHashMap<String, List<Map>> {

    public void addError(String fieldName, String errorMessage) {
        Map error = new LinkedHashMap();
        error.put("errorMessage", errorMessage);
        computeIfAbsent(fieldName, k -> new ArrayList<>()).add(error);
    }

    /** The error Maps for the field, or null when it has none. */
    public List getErrors(String fieldName) {
        return get(fieldName);
    }
}
