package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The answer to a DSRequest: a status, the data (records, a record, or a message for a failure),
 * the row range and total, and validation errors.
 */
public class DSResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;

    private int status = STATUS_SUCCESS;
    private Object data;
    private DataSource dataSource;
    private Long totalRows;
    private Long startRow;
    private Long endRow;
    private Map errors;
    private Boolean dropExtraFields;

    public DSResponse() {
    }

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DSResponse(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The data as a list of records: a List as it is, a record as a one-element list. */
    public List<Map> getRecords() {
        if (data == null || data instanceof String) return new ArrayList<>();
        if (data instanceof List) return (List<Map>) data;
        if (data instanceof Collection) return new ArrayList<>((Collection) data);
        if (data instanceof Map) return new ArrayList<>(Collections.singletonList((Map) data));
        return new ArrayList<>();
    }

    public List getDataList() {
        return getRecords();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The total set, else the number of records held. */
    public long getTotalRows() {
        return totalRows != null ? totalRows : getRecords().size();
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public long getStartRow() {
        return startRow != null ? startRow : 0;
    }

    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    /** The end row set, else the start row plus the number of records held. */
    public long getEndRow() {
        return endRow != null ? endRow : getStartRow() + getRecords().size();
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    /** Validation errors: field name to a list of error maps, each with an "errorMessage". */
    public Map getErrors() {
        return errors;
    }

    public void setErrors(Map errors) {
        this.errors = errors;
    }

    public Boolean getDropExtraFields() {
        return dropExtraFields;
    }

    public void setDropExtraFields(boolean dropExtraFields) {
        this.dropExtraFields = dropExtraFields;
    }
}
