package com.belvenix.datasource;

import com.belvenix.criteria.Criterion;

import java.util.List;
import java.util.Map;

/**
 * Summary functions applied to a field over a group of records: sum, avg, min, max, count, first.
 */
public class SummaryFunctions {

    public static class SummaryFunctionException extends Exception {
        public SummaryFunctionException(String message) {
            super(message);
        }
    }

    /**
     * The summary of the field's values in the records. Null values are skipped; sum and avg need
     * numbers (sum of an integer field is a Long). An unknown function or a value that is not a
     * number is a SummaryFunctionException.
     */
    public static Object applySummaryFunction(List<Map> records, BasicDataSource ds, DSField field, String function)
            throws SummaryFunctionException {
        String name = field.getName();
        String fn = function == null ? "" : function.toLowerCase();
        Object min = null, max = null, first = null;
        double sum = 0;
        long count = 0;
        boolean numeric = fn.equals("sum") || fn.equals("avg");
        for (Map record : records) {
            Object value = record.get(name);
            if (value == null) continue;
            if (first == null) first = value;
            count++;
            if (numeric) {
                Double d = value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : parse(value);
                if (d == null) {
                    throw new SummaryFunctionException("Cannot apply '" + fn + "' to non-numeric value '" + value
                            + "' of field '" + name + "'");
                }
                sum += d;
            }
            if (min == null || Criterion.compareValues(value, min) < 0) min = value;
            if (max == null || Criterion.compareValues(value, max) > 0) max = value;
        }
        switch (fn) {
            case "sum":
                String type = ds == null ? field.getType() : ds.getSimpleBaseType(field.getType());
                return "integer".equals(type) ? (Object) Long.valueOf((long) sum) : (Object) Double.valueOf(sum);
            case "avg": return count == 0 ? null : sum / count;
            case "min": return min;
            case "max": return max;
            case "count": return count;
            case "first": return first;
            default:
                throw new SummaryFunctionException("Unknown summary function '" + function + "' for field '" + name + "'");
        }
    }

    private static Double parse(Object value) {
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
