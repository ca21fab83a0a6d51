package com.belvenix.datasource;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.SubqueryResolver;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SubqueryResolver that resolves subqueries against in-memory data sets
 * provided in a Map.
 * <p>
 * The resolver looks up data sets by DataSource ID from the provided Map,
 * applies criteria filtering, and returns the records together with the
 * field names used to correlate them with parent records.
 * <p>
 * For subqueries with summary functions and implicit groupBy, this resolver
 * also applies the summary functions in-memory.
 */
public class InMemorySubqueryResolver implements SubqueryResolver {

    /**
     * The logger is static, so all resolver instances, including the nested ones created for
     * criteria, share it.
     */
    private static Logger log = new Logger(InMemorySubqueryResolver.class);

    /**
     * This map is keyed by DataSource ID. The same map is handed to nested resolvers, so
     * subqueries at any depth read the same data.
     */
    private Map<String, List<Map>> dataSets;
    /**
     * This field is only used as the parent argument when computing join metadata. For a nested
     * resolver it is the enclosing subquery's DataSource.
     */
    private BasicDataSource parentDS;

    /**
     * Creates a new InMemorySubqueryResolver.
     *
     * @param dataSets Map of DataSource ID → list of records, containing the
     *                 in-memory data for subquery resolution. May include data
     *                 for both parent and subquery DataSources.
     * @param parentDS the parent DataSource, used when computing the subquery's join metadata
     */
    public InMemorySubqueryResolver(Map<String, List<Map>> dataSets, BasicDataSource parentDS) {
        this.dataSets = dataSets;
        this.parentDS = parentDS;
    }

    /**
     * Resolve a subquery by looking up its DataSource's data in the Map,
     * filtering by the subquery's nested criteria, and optionally applying
     * summary functions if groupBy is specified.
     * <p>
     * The returned Map includes:
     * <ul>
     *   <li><b>records</b>: The filtered (and optionally aggregated) subquery records</li>
     *   <li><b>subqueryOutputField</b>: The field name where subquery results should be added</li>
     *   <li><b>fromFieldName/fromFieldNames</b>: Parent field(s) for correlation</li>
     *   <li><b>toFieldName/toFieldNames</b>: Subquery field(s) for correlation</li>
     * </ul>
     */
    @Override
    public Map resolveSubquery(Map subqueryConfig, boolean isFieldQuery) throws Exception {
        // Error messages start with "fieldQuery" or "valueQuery", depending on isFieldQuery.
        String dsID = (String) subqueryConfig.get("dataSource");
        if (dsID == null) {
            throw new Exception((isFieldQuery ? "field" : "value") + "Query does not specify a dataSource");
        }

        // Get the subquery's DataSource definition (for field info)
        BasicDataSource subBds = (BasicDataSource) DataSourceManager.get(dsID);
        if (subBds == null) {
            throw new Exception((isFieldQuery ? "field" : "value") + "Query specifies dataSource '" + dsID + "', which is not known");
        }

        // Get the in-memory data for this DataSource
        List<Map> data = dataSets.get(dsID);
        // A DataSource with no entry in dataSets is an error, not an empty result. An entry
        // holding an empty list is accepted and yields no records.
        if (data == null) {
            throw new Exception((isFieldQuery ? "field" : "value") + "Query references dataSource '" + dsID + "', but no in-memory data was provided for it");
        }

        // Apply criteria filtering
        Object criteria = subqueryConfig.get("criteria");
        List<Map> filtered;
        
        // Resolve subqueries nested in the criteria against the same in-memory data
        // before filtering.
        if (criteria instanceof Map) {
            // Nested subqueries correlate with this subquery's records, so subBds becomes their
            // parent. This runs before the criteria is read below, so filtering sees the resolved
            // criteria.
            SubqueryResolver nestedResolver = new InMemorySubqueryResolver(this.dataSets, subBds);
            AdvancedCriteria.resolveSubqueries((Map)criteria, nestedResolver);
        }
        
        if (criteria != null) {
            // If the criteria is a bare criterion (like {fieldName: 'Country',
            // operator: 'startsWith', value: 'p'}) rather than an AdvancedCriteria,
            // wrap it in an "and" AdvancedCriteria.
            Object criteriaToUse = criteria;
            if (criteria instanceof Map) {
                Map criteriaMap = (Map) criteria;
                // Check if it looks like a raw criterion (has fieldName, fieldQuery, criteria)
                // vs. an already-wrapped AdvancedCriteria (has _constructor = AdvancedCriteria)
                boolean isRawCriterion = 
                    criteriaMap.containsKey("fieldName") || 
                    criteriaMap.containsKey("fieldQuery") || 
                    criteriaMap.containsKey("criteria");
                boolean hasAdvancedCriteriaConstructor = 
                    "AdvancedCriteria".equals(criteriaMap.get("_constructor"));
                
                if (isRawCriterion && !hasAdvancedCriteriaConstructor) {
                    // Wrap as: { _constructor: "AdvancedCriteria", operator: "and", criteria: [...] }
                    Map<String, Object> wrapped = new HashMap<>();
                    wrapped.put("_constructor", "AdvancedCriteria");
                    wrapped.put("operator", "and");
                    List<Map> criteriaList = new ArrayList<>();
                    criteriaList.add(criteriaMap);
                    wrapped.put("criteria", criteriaList);
                    criteriaToUse = wrapped;
                }
            }
            
            AdvancedCriteria ac = AdvancedCriteria.fromCollections(criteriaToUse);
            // When fromCollections yields null, every record is kept unfiltered.
            if (ac != null) {
                filtered = ac.filter(data);
            } else {
                // The lists are copied so that callers changing the returned "records" list leave
                // the list stored in dataSets intact. The record maps themselves are still shared.
                filtered = new ArrayList<>(data);
            }
        } else {
            filtered = new ArrayList<>(data);
        }

        // Parse subquery metadata
        // Use fromConfig with resolvingValueQuery=true so that if fromField isn't
        // explicitly set, the implicit from field is used.
        SubqueryMetadata metadata = SubqueryMetadata.fromConfig(subqueryConfig, subBds, parentDS, true);

        // Apply groupBy and summary functions if specified
        Map<String, String> summaryFunctions = (Map<String, String>) subqueryConfig.get("summaryFunctions");
        List groupBy = getGroupByList(subqueryConfig);

        // Handle implicit groupBy for subqueries with summary functions
        if (summaryFunctions != null && !summaryFunctions.isEmpty() && metadata.joinToParentDS) {
            if (groupBy == null || groupBy.isEmpty()) {
                groupBy = new ArrayList<>(metadata.toFieldNames);
            }
        }

        // Apply groupBy with summary functions
        if (groupBy != null && !groupBy.isEmpty()) {
            filtered = applyGroupByAndAggregation(filtered, groupBy, summaryFunctions, subBds);
        }

        // Build result Map
        Map result = new HashMap();

        // fromFieldName/fromFieldNames: Parent's field(s) used for correlation
        if (metadata.fromFieldNames != null) {
            result.put("fromFieldName", metadata.fromFieldNames.get(0));
            result.put("toFieldName", metadata.toFieldNames.get(0));
            result.put("fromFieldNames", metadata.fromFieldNames);
            result.put("toFieldNames", metadata.toFieldNames);
        }

        // records: The (possibly aggregated) subquery results
        result.put("records", filtered);

        // subqueryOutputField: Where the subquery results go in parent records
        result.put("subqueryOutputField", metadata.outputFieldName);

        return result;
    }

    /**
     * Extracts the groupBy list from the subquery config.
     * Handles both List and single values.
     */
    @SuppressWarnings("unchecked")
    private List getGroupByList(Map subqueryConfig) {
        Object groupBy = subqueryConfig.get("groupBy");
        // A missing groupBy stays null. A List is returned as the same instance, not a copy. A
        // scalar such as "orderID" becomes ["orderID"].
        if (groupBy == null) return null;
        if (groupBy instanceof List) return (List) groupBy;
        // Single value - wrap in a list
        List result = new ArrayList();
        result.add(groupBy);
        return result;
    }

    /**
     * Applies groupBy and summary functions to the filtered records.
     * Groups records by the specified fields, then applies the summary functions
     * to aggregate the values within each group.
     *
     * @param records the filtered records to aggregate
     * @param groupBy list of field names to group by
     * @param summaryFunctions Map of fieldName to summary function name
     * @param ds the DataSource for field metadata
     * @return aggregated list of records (one per group)
     */
    @SuppressWarnings("unchecked")
    private List<Map> applyGroupByAndAggregation(List<Map> records, List groupBy,
                                                  Map<String, String> summaryFunctions,
                                                  BasicDataSource ds) throws Exception {
        // Group records by the groupBy fields
        Map<String, List<Map>> groups = new LinkedHashMap<>();
        // A LinkedHashMap keeps groups in order of their first record, so the output order follows
        // the input.
        for (Map record : records) {
            // Build a key from the groupBy field values
            StringBuilder keyBuilder = new StringBuilder();
            for (Object gbField : groupBy) {
                Object val = record.get(gbField);
                // The "\0" terminator keeps keys distinct: values ("a","bc") give "a\0bc\0", while
                // ("ab","c") give "ab\0c\0". Values compare by toString, so null and "null", or 1
                // and "1", fall into the same group.
                keyBuilder.append(val == null ? "null" : val.toString()).append("\0");
            }
            String key = keyBuilder.toString();

            List<Map> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(record);
        }

        // For each group, compute aggregations and build result record
        List<Map> result = new ArrayList<>();
        for (List<Map> group : groups.values()) {
            // Output records hold only the groupBy fields and the summarized fields. All other
            // fields are dropped.
            Map outputRecord = new HashMap();

            // Include the groupBy field values in the output
            Map firstRecord = group.get(0);
            for (Object gbField : groupBy) {
                outputRecord.put(gbField, firstRecord.get(gbField));
            }

            // Apply summary functions
            if (summaryFunctions != null) {
                for (Map.Entry<String, String> entry : summaryFunctions.entrySet()) {
                    String fieldName = entry.getKey();
                    // The function name is lowercased, so "SUM" and "sum" behave alike.
                    String funcName = entry.getValue().toLowerCase();

                    DSField field = ds.getField(fieldName);
                    // An unknown field is skipped with a warning and is left out of the output
                    // record entirely.
                    if (field == null) {
                        log.warn("Summary function specified for field '" + fieldName +
                                 "' but DataSource '" + ds.getID() + "' has no such field");
                        continue;
                    }

                    try {
                        Object aggValue = SummaryFunctions.applySummaryFunction(group, ds, field, funcName);
                        outputRecord.put(fieldName, aggValue);
                    } catch (SummaryFunctions.SummaryFunctionException e) {
                        // Only SummaryFunctionException is caught, and it produces a null value
                        // for the field. Other exceptions abort the whole subquery.
                        log.warn("Error applying summary function '" + funcName +
                                 "' to field '" + fieldName + "': " + e.getMessage());
                        // Put null for this field on error
                        outputRecord.put(fieldName, null);
                    }
                }
            }

            result.add(outputRecord);
        }

        return result;
    }
}
