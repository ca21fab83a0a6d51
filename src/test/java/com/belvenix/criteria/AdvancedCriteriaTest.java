/*
 * Checks criteria filtering against three fixed rows. Each operator runs as a single criterion
 * inside an "and" group built by fromCollections, and the ids of the matching rows are compared in
 * row order. The test also covers "or" and "not" groups, a plain field-to-value map, a
 * SetCriterion built by hand, an unknown operator and null input.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.SetCriterion;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AdvancedCriteriaTest {

    /**
     * Row 3 has a null name. The assertions show that notEqual counts null as unequal, while the
     * contains-style operators never match it.
     */
    static final List<Map> ROWS = List.of(row(1, "Alpha", 10), row(2, "beta", 20), row(3, null, 30));

    /**
     * A raw HashMap is used because Map.of rejects null values, and row 3 needs a null name.
     */
    static Map row(int id, String name, int n) {
        Map m = new HashMap();
        m.put("id", id);
        m.put("name", name);
        m.put("n", n);
        return m;
    }

    static List ids(String field, String operator, Object value) {
        // Map.of is copied into a HashMap so "value" can be left out for isNull and notNull, which
        // take no operand.
        Map c = new HashMap(Map.of("fieldName", field, "operator", operator));
        if (value != null) c.put("value", value);
        return idsOf(AdvancedCriteria.fromCollections(Map.of("operator", "and", "criteria", List.of(c))));
    }

    static List idsOf(AdvancedCriteria ac) {
        // The ids come back in the order that filter returns the rows. The expected lists
        // therefore assume that filter keeps the input order.
        return ac.filter(ROWS).stream().map(r -> ((Map) r).get("id")).toList();
    }

    @Test
    void operatorsFilterRecords() {
        assertEquals(List.of(2), ids("name", "equals", "beta"));
        assertEquals(List.of(1, 3), ids("name", "notEqual", "beta"));
        assertEquals(List.of(1), ids("name", "iEquals", "ALPHA"));
        assertEquals(List.of(1), ids("name", "contains", "lph"));
        assertEquals(List.of(1, 2), ids("name", "iContains", "A"));
        assertEquals(List.of(2), ids("name", "startsWith", "b"));
        assertEquals(List.of(1), ids("name", "iStartsWith", "a"));
        // The string "20" is compared as a number against integer field values, so only n=30 is
        // greater.
        assertEquals(List.of(3), ids("n", "greaterThan", "20"));
        assertEquals(List.of(1), ids("n", "lessThan", 20));
        // A Double operand still matches the integer 20, so numeric comparison goes by value
        // rather than by boxed type.
        assertEquals(List.of(2, 3), ids("n", "greaterOrEqual", 20.0));
        assertEquals(List.of(1, 2), ids("n", "lessOrEqual", 20));
        // The set mixes 10 and "30" and matches both rows, so set membership also compares a
        // string with a number by value.
        assertEquals(List.of(1, 3), ids("n", "inSet", List.of(10, "30")));
        assertEquals(List.of(2), ids("n", "notInSet", List.of(10, 30)));
        assertEquals(List.of(3), ids("name", "isNull", null));
        assertEquals(List.of(1, 2), ids("name", "notNull", null));
        assertEquals(List.of(1, 3), idsOf(AdvancedCriteria.fromCollections(Map.of("operator", "or", "criteria", List.of(
                Map.of("fieldName", "n", "operator", "equals", "value", 10), Map.of("fieldName", "id", "operator", "equals", "value", 3))))));
        assertEquals(List.of(2, 3), idsOf(AdvancedCriteria.fromCollections(Map.of("operator", "not", "criteria", List.of(
                Map.of("fieldName", "n", "operator", "equals", "value", 10))))));
        // A map without an "operator" key is read as field equality: n=20 selects only row 2.
        assertEquals(List.of(2), idsOf(AdvancedCriteria.fromCollections(Map.of("n", 20))));
        assertEquals(List.of(1, 2), idsOf(new AdvancedCriteria(DefaultOperators.And,
                new Criterion[] {new SetCriterion("id", DefaultOperators.NotInSet, List.of(3))})));
        // "between" is not an accepted operator name, and building the criteria fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ids("n", "between", 1));
        assertNull(AdvancedCriteria.fromCollections(null));
    }
}
