package com.belvenix.datasource;

/**
 * Names the DataSources of tenants. A tenant's DataSource has the ID
 * <code>&lt;baseId&gt;_&lt;tenantId&gt;</code>, for example "orders_acme" for the base DataSource
 * "orders" and the tenant "acme", and is defined like any other DataSource.
 */
public class MultiTenantDSGenerator {

    /** The tenant id the request carries, or null. */
    public static String getRequestTenantId(DSRequest req) {
        return req == null ? null : req.getTenantId();
    }

    /** The ID of the tenant's DataSource for a base DataSource ID, or null without both. */
    public static String getTenantDataSourceId(String tenantId, String baseId, DSRequest req) {
        if (tenantId == null || tenantId.isEmpty() || baseId == null) return null;
        return baseId + "_" + tenantId;
    }
}
