package com.belvenix.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Criteria built from a tree of {@link Criterion} nodes that can filter records held in memory.
 */
public class AdvancedCriteria {

    private final Criterion criterion;

    public AdvancedCriteria(DefaultOperators operator, Criterion[] criteria) {
        this(new Criterion(operator, criteria));
    }

    public AdvancedCriteria(Criterion criterion) {
        this.criterion = criterion;
    }

    /** Whether a criteria map is in the advanced form rather than simple fieldName: value pairs. */
    public static boolean isAdvancedCriteria(Map criteria) {
        if (criteria == null) return false;
        if ("AdvancedCriteria".equals(criteria.get("_constructor"))) return true;
        return criteria.get("operator") != null && (criteria.containsKey("criteria")
                || criteria.containsKey("fieldName") || criteria.containsKey("fieldQuery"));
    }

    /**
     * Builds criteria from an advanced criteria map, or from simple criteria (each field equal to
     * its value, or in the set when the value is a collection). Null or a non-map gives null.
     */
    public static AdvancedCriteria fromCollections(Object criteria) {
        return fromCollections(criteria, null, null);
    }

    /**
     * As fromCollections(criteria), where a textMatchStyle other than "exact"/"exactCase" matches
     * the value of one of the textFields case-insensitively: "startsWith" as the start of the
     * record's value, any other style as a part of it.
     */
    public static AdvancedCriteria fromCollections(Object criteria, String textMatchStyle, Collection textFields) {
        if (criteria instanceof AdvancedCriteria) return (AdvancedCriteria) criteria;
        if (!(criteria instanceof Map)) return null;
        Map map = (Map) criteria;
        if (isAdvancedCriteria(map)) return new AdvancedCriteria(Criterion.fromMap(map));
        List<Criterion> simple = new ArrayList<>();
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            String field = String.valueOf(entry.getKey());
            if (field.startsWith("_")) continue;
            DefaultOperators op = entry.getValue() instanceof Collection ? DefaultOperators.InSet : DefaultOperators.Equals;
            if (op == DefaultOperators.Equals && entry.getValue() != null && textMatchStyle != null
                    && !textMatchStyle.startsWith("exact") && textFields.contains(field)) {
                op = "startsWith".equals(textMatchStyle) ? DefaultOperators.IStartsWith : DefaultOperators.IContains;
            }
            simple.add(new Criterion(field, op, entry.getValue()));
        }
        return new AdvancedCriteria(DefaultOperators.And, simple.toArray(new Criterion[0]));
    }

    /** The records that match, in their original order. */
    public List filter(List records) {
        List result = new ArrayList();
        for (Object record : records) {
            if (criterion.matches((Map) record)) result.add(record);
        }
        return result;
    }

    public Map toMap() {
        Map map = criterion.toMap();
        map.put("_constructor", "AdvancedCriteria");
        return map;
    }

    /**
     * Replaces every valueQuery and fieldQuery in the criteria map (not those inside a subquery's
     * own criteria, which its resolver handles) with what the resolver returns. An uncorrelated
     * valueQuery becomes the list of its output field's values; a correlated one is kept and
     * matched per record.
     */
    public static void resolveSubqueries(Map criteria, SubqueryResolver resolver) throws Exception {
        if (criteria == null) return;
        Map valueQuery = (Map) criteria.get("valueQuery");
        if (valueQuery != null && !valueQuery.containsKey("records")) {
            Map resolved = resolver.resolveSubquery(valueQuery, false);
            if (resolved.get("fromFieldNames") == null) {
                criteria.remove("valueQuery");
                criteria.put("value", Criterion.subqueryValues(resolved, null));
            } else {
                criteria.put("valueQuery", resolved);
            }
        }
        Map fieldQuery = (Map) criteria.get("fieldQuery");
        if (fieldQuery != null && !fieldQuery.containsKey("records")) {
            criteria.put("fieldQuery", resolver.resolveSubquery(fieldQuery, true));
        }
        Object subs = criteria.get("criteria");
        if (subs instanceof List) {
            for (Object sub : (List) subs) {
                if (sub instanceof Map) resolveSubqueries((Map) sub, resolver);
            }
        }
    }
}
