/*
 * Tests resolving criteria subqueries against in-memory record lists keyed by DataSource ID.
 * resolveSubquery turns a fieldQuery or valueQuery map into result records plus the fields that
 * join them back. AdvancedCriteria.resolveSubqueries rewrites a criteria map in place through the
 * resolver, and the rewritten criteria are then used to filter the customer list. The summary
 * functions are also tested directly.
 */
package com.belvenix.datasource;

import com.belvenix.criteria.AdvancedCriteria;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InMemorySubqueryResolverTest {

    static Map<String, List<Map>> data() {
        Map<String, List<Map>> data = new HashMap<>();
        // Ann has orders of 50 and 70, Bob one of 20, and Cy none.
        data.put("coreCust", List.of(Map.of("id", 1, "name", "Ann"), Map.of("id", 2, "name", "Bob"),
                Map.of("id", 3, "name", "Cy")));
        data.put("coreOrder", List.of(Map.of("id", 10, "custId", 1, "amount", 50),
                Map.of("id", 11, "custId", 1, "amount", 70), Map.of("id", 12, "custId", 2, "amount", 20)));
        return data;
    }

    static Map map(Object... kv) {
        Map m = new HashMap();
        // Takes alternating keys and values into a mutable HashMap. An odd number of arguments
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void subqueriesResolvedOnInMemoryData() throws Exception {
        BasicDataSource cust = (BasicDataSource) DataSourceManager.get("coreCust");
        InMemorySubqueryResolver resolver = new InMemorySubqueryResolver(data(), cust);
        Map resolved = resolver.resolveSubquery(map("dataSource", "coreOrder",
                "summaryFunctions", map("amount", "sum"),
                "criteria", map("fieldName", "amount", "operator", "greaterThan", "value", 10)), true);
        // Orders with amount > 10 are summed per custId: 50 + 70 = 120 for customer 1 and 20 for
        // customer 2, both as Long. The second argument true marks a fieldQuery, as the later
        // error message shows.
        assertEquals(List.of(map("custId", 1, "amount", 120L), map("custId", 2, "amount", 20L)), resolved.get("records"));
        assertEquals("id", resolved.get("fromFieldName"));
        assertEquals("custId", resolved.get("toFieldName"));
        assertEquals("amount", resolved.get("subqueryOutputField"));

        // The criteria list is an ArrayList because resolveSubqueries rewrites it in place.
        Map bigSpenders = map("operator", "and", "criteria", new ArrayList(List.of(map("operator", "greaterThan",
                "value", 100, "fieldQuery", map("dataSource", "coreOrder", "summaryFunctions", map("amount", "sum"))))));
        AdvancedCriteria.resolveSubqueries(bigSpenders, resolver);
        // Sums per customer are 120 for Ann, 20 for Bob and nothing for Cy, so only Ann exceeds
        // 100.
        assertEquals(List.of("Ann"), names(AdvancedCriteria.fromCollections(bigSpenders).filter(data().get("coreCust"))));

        // Traced inward: names starting with "B" give customer id 2. That gives orders with custId
        // 2, and customers with id 2 are just Bob.
        Map nested = map("fieldName", "id", "operator", "inSet", "valueQuery", map("dataSource", "coreOrder",
                "valueField", "custId", "criteria", map("fieldName", "custId", "operator", "inSet",
                        "valueQuery", map("dataSource", "coreCust", "valueField", "id",
                                "criteria", map("fieldName", "name", "operator", "startsWith", "value", "B")))));
        Map wrapped = map("operator", "and", "criteria", new ArrayList(List.of(nested)));
        AdvancedCriteria.resolveSubqueries(wrapped, resolver);
        assertEquals(List.of("Bob"), names(AdvancedCriteria.fromCollections(wrapped).filter(data().get("coreCust"))));
        DataSourceManager.free(cust);
    }

    static List names(List<Map> records) {
        List names = new ArrayList();
        for (Map r : records) names.add(r.get("name"));
        return names;
    }

    @Test
    void unknownOrMissingDataSourceAndSummaryErrors() throws Exception {
        // A null DataSource is passed. "coreNope" is an unknown ID, and "coreItem" has no
        // in-memory data.
        InMemorySubqueryResolver resolver = new InMemorySubqueryResolver(data(), null);
        Exception unknown = assertThrows(Exception.class, () -> resolver.resolveSubquery(map("dataSource", "coreNope"), false));
        assertTrue(unknown.getMessage().contains("'coreNope'"));
        Exception noData = assertThrows(Exception.class, () -> resolver.resolveSubquery(map("dataSource", "coreItem"), true));
        assertTrue(noData.getMessage().startsWith("fieldQuery") && noData.getMessage().contains("'coreItem'"));

        BasicDataSource order = (BasicDataSource) DataSourceManager.get("coreOrder");
        List<Map> orders = data().get("coreOrder");
        DSField amount = order.getField("amount");
        // Sum and count come back as Long (140 and 3), avg as a double 140/3, and min and max keep
        // the field's Integer values.
        assertEquals(140L, SummaryFunctions.applySummaryFunction(orders, order, amount, "sum"));
        assertEquals(140 / 3.0, SummaryFunctions.applySummaryFunction(orders, order, amount, "avg"));
        assertEquals(20, SummaryFunctions.applySummaryFunction(orders, order, amount, "min"));
        assertEquals(70, SummaryFunctions.applySummaryFunction(orders, order, amount, "max"));
        assertEquals(3L, SummaryFunctions.applySummaryFunction(orders, order, amount, "count"));
        assertThrows(SummaryFunctions.SummaryFunctionException.class,
                () -> SummaryFunctions.applySummaryFunction(orders, order, amount, "median"));
        // A non-numeric value cannot be summed and raises SummaryFunctionException, as does the
        // unknown "median".
        assertThrows(SummaryFunctions.SummaryFunctionException.class,
                () -> SummaryFunctions.applySummaryFunction(List.of(Map.of("amount", "lots")), order, amount, "sum"));
        DataSourceManager.free(order);
    }
}
