package com.belvenix.datasource;

import java.util.Map;

/**
 * A DataSource whose field list gains fields, by name, besides those its definition declares.
 */
public interface ProvidesAdditionalFields {
    Map<String, Map> getAdditionalFields();
}
