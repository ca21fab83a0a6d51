/*
 * Holds one node of a criteria tree and evaluates it against a record Map. A logical node combines
 * its sub-criteria recursively, and a field node compares one record value with its value. fromMap
 * and toMap convert between the node and its map form. subqueryValues reads the records of an
 * already resolved subquery. valuesEqual and compareValues give the loose comparisons that every
 * operator uses.
 */
package com.belvenix.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of an AdvancedCriteria: a logical operator over sub-criteria, or a field compared with
 * a value. A value may come from a resolved valueQuery, and the compared field value from a
 * resolved fieldQuery (see {@link AdvancedCriteria#resolveSubqueries}).
 */
public class Criterion {

    /**
     * fieldName, value, valueQuery and fieldQuery are set only on field nodes. criteria is set
     * only on logical nodes and stays null otherwise.
     */
    protected String fieldName;
    protected DefaultOperators operator;
    protected Object value;
    protected List<Criterion> criteria;
    protected Map valueQuery;
    protected Map fieldQuery;

    /** A logical criterion (and, or, not) over the given sub-criteria. */
    public Criterion(DefaultOperators operator, Criterion... criteria) {
        this.operator = operator;
        // Copied into an ArrayList so that fromMap can add sub-criteria afterwards.
        this.criteria = new ArrayList<>(Arrays.asList(criteria));
    }

    public Criterion(String fieldName, DefaultOperators operator, Object value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    /** Builds a criterion from its map form; an unknown operator is an IllegalArgumentException. */
    public static Criterion fromMap(Map map) {
        Object op = map.get("operator");
        // A missing operator means And, so a bare map holding only "criteria" acts as a
        // conjunction.
        DefaultOperators operator = op == null ? DefaultOperators.And : DefaultOperators.fromString(op.toString());
        if (operator.isLogical()) {
            Criterion result = new Criterion(operator);
            List subs = (List) map.get("criteria");
            if (subs != null) {
                for (Object sub : subs) {
                    // Entries may already be Criterion objects; any other entry must be a Map.
                    result.criteria.add(sub instanceof Criterion ? (Criterion) sub : fromMap((Map) sub));
                }
            }
            return result;
        }
        Criterion result = new Criterion((String) map.get("fieldName"), operator, map.get("value"));
        result.valueQuery = (Map) map.get("valueQuery");
        result.fieldQuery = (Map) map.get("fieldQuery");
        return result;
    }

    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put("operator", operator.getID());
        if (operator.isLogical()) {
            List subs = new ArrayList();
            for (Criterion c : criteria) subs.add(c.toMap());
            map.put("criteria", subs);
        } else {
            map.put("fieldName", fieldName);
            // A null value is left out of the map, and fromMap reads the absent key back as null.
            if (value != null) map.put("value", value);
            if (valueQuery != null) map.put("valueQuery", valueQuery);
            if (fieldQuery != null) map.put("fieldQuery", fieldQuery);
        }
        return map;
    }

    /** Whether the record satisfies this criterion. */
    public boolean matches(Map record) {
        switch (operator) {
            case And:
                // And with no sub-criteria matches every record.
                for (Criterion c : criteria) if (!c.matches(record)) return false;
                return true;
            case Or:
                for (Criterion c : criteria) if (c.matches(record)) return true;
                // Or with no sub-criteria also matches, since the loop never runs.
                return criteria.isEmpty();
            case Not:
                // Not matches only when none of its sub-criteria match, and it matches everything
                // when it has none.
                for (Criterion c : criteria) if (c.matches(record)) return false;
                return true;
            default:
        }
        // A fieldQuery replaces the record's own field with the first value its subquery yields
        // for this record, or with null when it yields none.
        Object left = fieldQuery != null ? first(subqueryValues(fieldQuery, record)) : record.get(fieldName);
        Collection set = null;
        Object right = value;
        // A valueQuery supplies both the set used by InSet and NotInSet and a single first value
        // used by every other operator.
        if (valueQuery != null) {
            set = subqueryValues(valueQuery, record);
            right = first(set);
        } else if (value instanceof Collection) {
            set = (Collection) value;
        } else if (value instanceof Object[]) {
            set = Arrays.asList((Object[]) value);
        }
        switch (operator) {
            case Equals: return valuesEqual(left, right);
            // NotEqual matches when exactly one side is null, because valuesEqual treats null as
            // equal only to null.
            case NotEqual: return !valuesEqual(left, right);
            case IEquals: return left != null && right != null && left.toString().equalsIgnoreCase(right.toString());
            case Contains: return left != null && right != null && left.toString().contains(right.toString());
            case IContains: return left != null && right != null
                    && left.toString().toLowerCase().contains(right.toString().toLowerCase());
            case StartsWith: return left != null && right != null && left.toString().startsWith(right.toString());
            case IStartsWith: return left != null && right != null
                    && left.toString().toLowerCase().startsWith(right.toString().toLowerCase());
            // The ordering operators never match when either side is null.
            case GreaterThan: return left != null && right != null && compareValues(left, right) > 0;
            case LessThan: return left != null && right != null && compareValues(left, right) < 0;
            case GreaterOrEqual: return left != null && right != null && compareValues(left, right) >= 0;
            case LessOrEqual: return left != null && right != null && compareValues(left, right) <= 0;
            // Without a set, InSet compares against the single value, and a null single value
            // never matches. NotInSet therefore matches in that case.
            case InSet: return inSet(left, set, right);
            case NotInSet: return !inSet(left, set, right);
            case IsNull: return left == null;
            case NotNull: return left != null;
            // Logical operators have already returned above, so this covers only operators that no
            // case here handles.
            default: return false;
        }
    }

    private static boolean inSet(Object left, Collection set, Object single) {
        if (set == null) return single != null && valuesEqual(left, single);
        for (Object v : set) if (valuesEqual(left, v)) return true;
        return false;
    }

    private static Object first(Collection values) {
        // The first value in iteration order, or null for a null or empty collection.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * The output-field values of a resolved subquery's records; for a correlated subquery only
     * those of the records whose toFieldNames equal the record's fromFieldNames.
     */
    static List subqueryValues(Map resolved, Map record) {
        // A subquery without "records" throws instead of quietly matching nothing.
        List<Map> records = (List<Map>) resolved.get("records");
        if (records == null) {
            throw new IllegalStateException("Subquery on dataSource '" + resolved.get("dataSource")
                    + "' has not been resolved");
        }
        String output = (String) resolved.get("subqueryOutputField");
        List from = (List) resolved.get("fromFieldNames");
        List to = (List) resolved.get("toFieldNames");
        List result = new ArrayList();
        for (Map sub : records) {
            boolean match = true;
            // With no fromFieldNames every subquery record counts. Otherwise each pair must be
            // equal: with from ["deptId"] and to ["id"], a subquery record with id 3 matches a
            // record whose deptId is "3".
            for (int i = 0; from != null && match && i < from.size(); i++) {
                match = valuesEqual(sub.get(to.get(i)), record.get(from.get(i)));
            }
            if (match) result.add(sub.get(output));
        }
        return result;
    }

    /** Equality that treats numbers and numeric strings alike (1, 1.0 and "1"). */
    public static boolean valuesEqual(Object a, Object b) {
        // Null is equal only to null.
        if (a == null || b == null) return a == b;
        // Falls back to compareValues, so 1 and "1.0" are equal because both parse to the double
        // 1.0.
        return a.equals(b) || compareValues(a, b) == 0;
    }

    /**
     * Compares numbers (and numeric strings against numbers) numerically, dates by time and
     * anything else by its string form.
     */
    public static int compareValues(Object a, Object b) {
        // Numeric comparison is used only when at least one side is a Number and both parse. A
        // comparison of "abc" with 5 falls through to the string form, comparing "abc" with "5".
        if (a instanceof Number || b instanceof Number) {
            Double x = toDouble(a), y = toDouble(b);
            if (x != null && y != null) return Double.compare(x, y);
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        // Two values of the same Comparable class use their natural order. Two Strings "10" and
        // "9" compare as text, so "10" sorts first.
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    static Double toDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            // The string is trimmed first, so " 2 " parses as 2.0; any text that does not parse
            // gives null.
            return Double.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
