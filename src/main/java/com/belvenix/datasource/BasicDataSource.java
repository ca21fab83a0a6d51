package com.belvenix.datasource;

import com.belvenix.criteria.AdvancedCriteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSource built from a definition alone. Its only built-in operation is a fetch of the
 * records the definition holds ("cacheData" or "testData"); every other operation, and a fetch
 * with no such records, is answered "not supported".
 */
public class BasicDataSource extends DataSource {

    /** the DataSource this one inherits from, and whether it was borrowed from DataSourceManager */
    DataSource superDS;
    boolean superDSFromDataSourceManager;

    public boolean isMock() {
        return false;
    }

    /** The definition serialized under the DataSource tag. */
    public String toXML(Map config) {
        return toXML(config, "DataSource");
    }

    /** The sortBy entries ("name" or "-name") whose field this DataSource has; an empty list for none. */
    public List getSortByFields(List sortBy) {
        List result = new ArrayList();
        if (sortBy == null) return result;
        for (Object spec : sortBy) {
            String field = spec.toString().startsWith("-") ? spec.toString().substring(1) : spec.toString();
            if (getField(field) != null) result.add(spec);
        }
        return result;
    }

    /** Filters (text fields by the textMatchStyle), sorts and pages copies of the definition's records by the request. */
    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        Object data = dsConfig.get("cacheData") != null ? dsConfig.get("cacheData") : dsConfig.get("testData");
        if (!(data instanceof List)) return notSupported(req);
        List<Map> records = (List<Map>) data;
        List<String> textFields = new ArrayList<>();
        for (DSField field : getFields()) if ("text".equals(field.getType())) textFields.add(field.getName());
        AdvancedCriteria criteria = AdvancedCriteria.fromCollections(req.getCriteria(), req.getTextMatchStyle(), textFields);
        if (criteria != null) records = criteria.filter(records);
        List<Map> copies = new ArrayList<>();
        for (Map record : records) copies.add(new LinkedHashMap(record));
        DSResponse resp = new DSResponse(copies);
        resp.setDataSource(this);
        // a union member hands over all its records; the union sorts and pages them
        req.applyManualSort(resp, !Boolean.TRUE.equals(req.getAttribute("unionMode")));
        return resp;
    }
}
