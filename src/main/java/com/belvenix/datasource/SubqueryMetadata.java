package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * How a subquery (valueQuery / fieldQuery) relates to its parent DataSource. fromFieldNames are
 * fields of the parent DataSource and toFieldNames the subquery's fields that must equal them;
 * both are null for a subquery that is not correlated with its parent.
 */
public class SubqueryMetadata {

    public List fromFieldNames;
    public List toFieldNames;
    public String outputFieldName;
    public boolean joinToParentDS;

    /**
     * Reads the subquery config: explicit "fromField(s)"/"toField(s)", else (when resolving a
     * value query) the foreign key between the two DataSources; the output field is "valueField",
     * else the one summarized field, else the subquery DataSource's primary key.
     */
    public static SubqueryMetadata fromConfig(Map config, BasicDataSource subDS, BasicDataSource parentDS,
                                              boolean resolvingValueQuery) {
        SubqueryMetadata md = new SubqueryMetadata();
        md.fromFieldNames = names(config.get("fromFields"), config.get("fromField"));
        md.toFieldNames = names(config.get("toFields"), config.get("toField"));
        if (md.fromFieldNames == null && md.toFieldNames == null && resolvingValueQuery && parentDS != null && subDS != null) {
            String[] join = foreignKey(parentDS, subDS);
            if (join == null) {
                join = foreignKey(subDS, parentDS);
                if (join != null) join = new String[] {join[1], join[0]};
            }
            if (join != null) {
                md.fromFieldNames = new ArrayList(Arrays.asList(join[0]));
                md.toFieldNames = new ArrayList(Arrays.asList(join[1]));
            }
        }
        if (md.fromFieldNames != null && md.toFieldNames == null) md.toFieldNames = new ArrayList(md.fromFieldNames);
        if (md.toFieldNames != null && md.fromFieldNames == null) md.fromFieldNames = new ArrayList(md.toFieldNames);
        md.joinToParentDS = md.fromFieldNames != null;

        md.outputFieldName = (String) config.get("valueField");
        Map summaryFunctions = (Map) config.get("summaryFunctions");
        if (md.outputFieldName == null && summaryFunctions != null && summaryFunctions.size() == 1) {
            md.outputFieldName = (String) summaryFunctions.keySet().iterator().next();
        }
        if (md.outputFieldName == null && subDS != null) md.outputFieldName = subDS.getPrimaryKey();
        return md;
    }

    private static List names(Object list, Object single) {
        Object value = list != null ? list : single;
        if (value == null) return null;
        if (value instanceof List) return new ArrayList((List) value);
        List result = new ArrayList();
        for (String name : value.toString().split(",")) result.add(name.trim());
        return result;
    }

    /** {field of from, field of to} for a field of "from" whose foreignKey points at "to". */
    private static String[] foreignKey(DataSource from, DataSource to) {
        for (DSField field : from.getFields()) {
            Object fk = field.get("foreignKey");
            if (fk == null) continue;
            String[] parts = fk.toString().split("\\.");
            if (parts[0].equals(to.getID())) {
                return new String[] {field.getName(), parts.length > 1 ? parts[1] : to.getPrimaryKey()};
            }
        }
        return null;
    }
}
