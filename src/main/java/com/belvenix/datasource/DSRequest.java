package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One operation (fetch, add, update, remove, custom ...) on a DataSource, given as an instance or
 * by name. A request made in Java gets an RPCManager of its own.
 */
public class DSRequest {

    DataSource ds;
    FreeResourcesHandler freeResourcesHandler;

    private String dataSourceName;
    private boolean borrowedDataSource;
    private String operationType;
    private String operationId;
    private Map criteria;
    private Map values;
    private Map oldValues;
    private List valueSets = new ArrayList();
    private List<String> sortBy;
    private long startRow = 0;
    private long endRow = -1;
    private String textMatchStyle;
    private List outputs;
    private Map summaryFunctions;
    private List groupBy;
    private String tenantId;
    private RPCManager rpcManager;
    private RPCManager ownRPCManager;
    private RequestContext context;
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, DataSource> dataSourceInstances = new HashMap<>();
    private final Map scriptContext = new HashMap();
    private boolean beenThroughDMI;
    private boolean requestStarted;
    private boolean freeOnExecute = true;
    private int executing;

    public DSRequest() {
    }

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    public DSRequest(DataSource dataSource, String operationType) {
        this.ds = dataSource;
        this.operationType = operationType;
    }

    /**
     * Runs the operation on the DataSource (borrowed through DataSourceManager when the request
     * names it), then the registered FreeResourcesHandler; a DataSource the request borrowed is
     * freed when the outermost execute ends.
     */
    public DSResponse execute() throws Exception {
        DataSource dataSource = getDataSource();
        if (dataSource == null) {
            throw new Exception("DataSource '" + dataSourceName + "' not found");
        }
        executing++;
        try {
            return dataSource.execute(this);
        } catch (Exception e) {
            if (executing == 1 && rpcManager == ownRPCManager) {
                Reflection.invokeStaticMethod("com.belvenix.sql.SQLTransaction", "rollbackTransaction", rpcManager);
            }
            throw e;
        } finally {
            if (--executing == 0 && freeResourcesHandler != null) freeResourcesHandler.freeResources(this);
            if (executing == 0 && freeOnExecute) {
                if (borrowedDataSource && ds != null) {
                    DataSourceManager.free(ds);
                    ds = null;
                }
                borrowedDataSource = false;
            }
            // the RPCManager made for this request is done with it: its SQL transaction, if any,
            // ends (rolled back above when the operation failed)
            if (executing == 0 && rpcManager != null && rpcManager == ownRPCManager) {
                Reflection.invokeStaticMethod("com.belvenix.sql.SQLTransaction", "endTransaction", rpcManager);
            }
        }
    }

    /**
     * The DataSource, borrowed through DataSourceManager on first use when given by name (an
     * instance of its own, not the scope's shared one, as execute frees it).
     */
    public DataSource getDataSource() {
        if (ds == null && dataSourceName != null) {
            try {
                ds = DataSourceManager.getDataSource(dataSourceName, this, null, false);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            borrowedDataSource = ds != null;
        }
        return ds;
    }

    public boolean isDataSourceNull() {
        return ds == null;
    }

    public String getDataSourceName() {
        return dataSourceName != null ? dataSourceName : ds != null ? ds.getID() : null;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    // ---- criteria

    /** The criteria; an empty map when none was set. */
    public Map getCriteria() {
        return criteria != null ? criteria : new HashMap();
    }

    /** The criteria, or null when none was set and create is false. */
    public Map getCriteria(boolean create) {
        return create ? getCriteria() : criteria;
    }

    public Object getRawCriteria() {
        return getCriteria();
    }

    public Map getWorkingCriteriaMap() {
        return getCriteria();
    }

    /** Takes a criteria Map or an AdvancedCriteria (kept in its map form). */
    public void setCriteria(Object criteria) {
        this.criteria = criteria instanceof AdvancedCriteria ? ((AdvancedCriteria) criteria).toMap() : (Map) criteria;
    }

    public boolean getIsAdvancedCriteria() {
        return getIsAdvancedCriteria(criteria);
    }

    public boolean getIsAdvancedCriteria(Map criteria) {
        return AdvancedCriteria.isAdvancedCriteria(criteria);
    }

    /** The criteria that apply before aggregation; the same criteria, as no aggregate is computed first. */
    public Object getPreAggregationCriteria(Map criteria) {
        return criteria;
    }

    public Map getValues() {
        return values;
    }

    public void setValues(Map values) {
        this.values = values;
    }

    public Map getOldValues() {
        return oldValues;
    }

    public void setOldValues(Map oldValues) {
        this.oldValues = oldValues;
    }

    public List getValueSets() {
        return valueSets;
    }

    // ---- sort, paging, outputs

    /** Takes a field name ("-name" for descending), a comma-separated list or a List of them. */
    public void setSortBy(Object sortBy) {
        if (sortBy == null) {
            this.sortBy = null;
        } else if (sortBy instanceof List) {
            this.sortBy = new ArrayList<>((List<String>) sortBy);
        } else {
            this.sortBy = new ArrayList<>();
            for (String s : sortBy.toString().split(",")) this.sortBy.add(s.trim());
        }
    }

    public List<String> getSortBy() {
        return sortBy;
    }

    public List getSortByFields() {
        return sortBy;
    }

    public long getStartRow() {
        return startRow;
    }

    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    /** The end row (exclusive), or -1 for all rows. */
    public long getEndRow() {
        return endRow;
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    public String getTextMatchStyle() {
        return textMatchStyle;
    }

    public void setTextMatchStyle(String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }

    public List getOutputs() {
        return outputs;
    }

    public void setOutputs(List outputs) {
        this.outputs = outputs;
    }

    /**
     * Sorts the response's records by this request's sortBy and, when paginate is set, keeps the
     * rows from startRow to endRow, setting the response's row range.
     */
    public void applyManualSort(DSResponse resp, boolean paginate) {
        List<Map> records = new ArrayList<>(resp.getRecords());
        if (sortBy != null && !sortBy.isEmpty()) {
            Comparator<Map> cmp = null;
            for (String spec : sortBy) {
                boolean desc = spec.startsWith("-");
                String field = desc ? spec.substring(1) : spec;
                Comparator<Map> c = (a, b) -> {
                    Object x = a.get(field), y = b.get(field);
                    if (x == null || y == null) return x == y ? 0 : x == null ? -1 : 1;
                    return Criterion.compareValues(x, y);
                };
                if (desc) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            records.sort(cmp);
        }
        if (paginate) {
            long total = resp.getTotalRows();
            int start = (int) Math.min(Math.max(startRow, 0), records.size());
            int end = endRow < 0 ? records.size() : (int) Math.min(Math.max(endRow, start), records.size());
            records = new ArrayList<>(records.subList(start, end));
            resp.setTotalRows(Math.max(total, end));
            resp.setStartRow(start);
            resp.setEndRow(end);
        }
        resp.setData(records);
    }

    // ---- summaries

    public Map getSummaryFunctions() {
        return summaryFunctions;
    }

    public void setSummaryFunctions(Map summaryFunctions) {
        this.summaryFunctions = summaryFunctions;
    }

    public List getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List groupBy) {
        this.groupBy = groupBy;
    }

    public boolean isSummary() {
        return (summaryFunctions != null && !summaryFunctions.isEmpty()) || (groupBy != null && !groupBy.isEmpty());
    }

    /** Whether the request, its operation binding or a field of its DataSource asks for summaries. */
    public boolean involvesSummaryFunctions() {
        if (isSummary()) return true;
        DataSource dataSource = getDataSource();
        if (dataSource == null) return false;
        Map binding = dataSource.getOperationBinding(this);
        if (binding != null && (binding.get("summaryFunctions") != null || binding.get("groupBy") != null)) return true;
        for (DSField field : dataSource.getFields()) {
            if (field.get("includeSummaryFunction") != null) return true;
        }
        return false;
    }

    // ---- tenancy, context, attributes

    public String getTenantId() {
        return tenantId;
    }

    public DSRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public RPCManager getRPCManager() {
        if (rpcManager == null) rpcManager = ownRPCManager = new RPCManager();
        return rpcManager;
    }

    public void setRPCManager(RPCManager rpcManager) {
        this.rpcManager = rpcManager;
    }

    public RequestContext getContext() {
        return context != null ? context : getRPCManager().getContext();
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void cacheDataSourceInstance(String name, DataSource dataSource) {
        dataSourceInstances.put(name, dataSource);
    }

    public DataSource getCachedDataSourceInstance(String name) {
        return dataSourceInstances.get(name);
    }

    public Map getScriptContext() {
        return scriptContext;
    }

    // ---- lifecycle flags

    public boolean isBeenThroughDMI() {
        return beenThroughDMI;
    }

    public void setBeenThroughDMI(boolean beenThroughDMI) {
        this.beenThroughDMI = beenThroughDMI;
    }

    public void setRequestStarted(boolean requestStarted) {
        this.requestStarted = requestStarted;
    }

    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }

    public void setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
    }

    public void registerFreeResourcesHandler(FreeResourcesHandler handler) {
        this.freeResourcesHandler = handler;
    }

    /** Hands the request to its FreeResourcesHandler once the queue it belonged to is answered. */
    public void freeQueueResources() {
        if (freeResourcesHandler != null) freeResourcesHandler.freeQueueResources(this);
    }

    // ---- the user, and related records (called from process scripts)

    /** The user the HTTP request names, or null without one. */
    public String getUserId() {
        HttpServletRequest request = getRPCManager().getHttpServletRequest();
        return request == null ? null : request.getRemoteUser();
    }

    /**
     * The roles the HTTP request says its user is in, of those the DataSource and the operation
     * binding require ("requiresRole", comma-separated); an empty list without a user.
     */
    public List getUserRoles() {
        List roles = new ArrayList();
        HttpServletRequest request = getRPCManager().getHttpServletRequest();
        DataSource dataSource = getDataSource();
        if (request == null || request.getRemoteUser() == null || dataSource == null) return roles;
        Map binding = dataSource.getOperationBinding(this);
        for (Object required : new Object[] {dataSource.getConfig().get("requiresRole"),
                binding == null ? null : binding.get("requiresRole")}) {
            if (required == null) continue;
            for (String role : required.toString().split(",")) {
                if (request.isUserInRole(role.trim()) && !roles.contains(role.trim())) roles.add(role.trim());
            }
        }
        return roles;
    }

    /**
     * The value of a related field named "relation.field" (or deeper): the relation is the name of
     * a field with a foreignKey, or the ID of the DataSource the foreignKey names; the related
     * record is fetched by the key value in valuesOrCriteria. Null when there is none.
     */
    public Object getRelatedFieldValue(String dottedName, Map valuesOrCriteria) throws Exception {
        int dot = dottedName.indexOf('.');
        if (dot < 0) return valuesOrCriteria.get(dottedName);
        String relation = dottedName.substring(0, dot);
        for (DSField field : getDataSource().getFields()) {
            Object foreignKey = field.get("foreignKey");
            if (foreignKey == null) continue;
            String[] target = foreignKey.toString().split("\\.");
            String relatedDS = target.length > 1 ? target[0] : getDataSource().getID();
            if (!relation.equals(field.getName()) && !relation.equals(relatedDS)) continue;
            Object key = valuesOrCriteria.get(field.getName());
            if (key == null) return null;
            DSRequest fetch = new DSRequest(relatedDS, "fetch");
            fetch.setCriteria(new HashMap(Map.of(target[target.length - 1], key)));
            List<Map> records = fetch.execute().getRecords();
            if (records.isEmpty()) return null;
            DSRequest related = new DSRequest(relatedDS, "fetch");
            try {
                return related.getRelatedFieldValue(dottedName.substring(dot + 1), records.get(0));
            } finally {
                if (related.ds != null) DataSourceManager.free(related.ds);
            }
        }
        return null;
    }

    /** The uploaded file (a jakarta.servlet.http.Part) of that name in the HTTP request, or null. */
    public Object getUploadedFile(String name) throws Exception {
        return getRPCManager().getUploadedFile(name);
    }

    /** The content of the uploaded file of that name, or null. */
    public InputStream getUploadedFileStream(String name) throws Exception {
        return getRPCManager().getUploadedFileStream(name);
    }
}
