package com.belvenix.criteria;

import java.util.Map;

/**
 * Resolves the valueQuery / fieldQuery subqueries found in criteria.
 */
public interface SubqueryResolver {
    /**
     * Resolves one subquery. The answer holds "records", "subqueryOutputField" and, for a
     * subquery correlated with its parent, "fromFieldNames" (parent fields) and "toFieldNames"
     * (the subquery fields that must equal them).
     */
    Map resolveSubquery(Map subqueryConfig, boolean isFieldQuery) throws Exception;
}
