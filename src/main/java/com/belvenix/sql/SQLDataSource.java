/*
 * Turns DataSource requests into SQL on a single table and runs them over JDBC. Fetch builds a
 * SELECT from simple or advanced criteria, reshaped to a union's field list in union mode, then
 * pages and counts the rows. Add, update and remove work by primary key and re-read the affected
 * row. Each operation uses the RPCManager's transactional connection when autoJoinTransactions
 * allows, and otherwise borrows one and frees it in a finally block. The criteria builders append
 * values to a shared params list in the same order as the ? marks they emit. Static helpers derive
 * field lists and DataSource definitions from table metadata.
 */
package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.UnionDataSource;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DataSource on one database table (serverType "sql"; "tableName", default the ID; "dbName",
 * default sql.defaultDatabase). Every value reaches the database as a JDBC parameter.
 */
public class SQLDataSource extends BasicDataSource implements ISQLDataSource {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    /** Column expression of a union field this member does not have. */
    static final String NO_COLUMN = "NULL";

    protected String tableName;
    protected String dbName;

    public void init(Map config, DSRequest req) throws Exception {
        super.init(config, req);
        tableName = (String) config.get("tableName");
        if (tableName == null) tableName = getID();
        // With a schema the table is addressed as schema.table, so schema "hr" and table "emp"
        // give "hr.emp" in every statement.
        if (config.get("schema") != null) tableName = config.get("schema") + "." + tableName;
        dbName = (String) config.get("dbName");
    }

    public boolean isSQLDataSource() {
        return true;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDBName() {
        return SQLDriver.resolveDBName(dbName);
    }

    // connections

    public Connection getConnection() throws Exception {
        // A null dbName leaves the choice of database to SQLConnectionManager. The connection must
        // go back through freeConnection.
        return SQLConnectionManager.getConnection(dbName);
    }

    /** The RPCManager's transaction connection when autoJoinTransactions is on, else null. */
    public Connection getTransactionalConnection(DSRequest req) throws Exception {
        if (req == null || req.getRPCManager() == null) return null;
        Object join = getConfig().get("autoJoinTransactions");
        // An autoJoinTransactions value in this DataSource's config wins over the database
        // setting. Only the text "true" turns it on.
        boolean autoJoin = join != null ? "true".equals(join.toString())
                : SQLDriver.instance(dbName).getSqlConfig().getBoolean("autoJoinTransactions", false);
        // The joined connection belongs to the transaction, which is why the operations below free
        // only a connection they borrowed themselves (tx == null).
        return autoJoin ? SQLTransaction.getTransactionalConnection(req.getRPCManager(), dbName) : null;
    }

    public void freeConnection(Connection conn) {
        SQLConnectionManager.free(conn);
    }

    // fields and columns

    public String column(DSField field) {
        // The builders below get every real column name through this method, so the
        // field-to-column mapping lives in one place.
        return field.getName();
    }

    protected List<DSField> getPrimaryKeys() {
        List<DSField> keys = new ArrayList<DSField>();
        // Only a primaryKey attribute whose text is "true" counts, so both Boolean true and the
        // string "true" mark a key.
        for (DSField f : getFields()) if (f.get("primaryKey") != null && "true".equals(f.get("primaryKey").toString())) keys.add(f);
        return keys;
    }

    protected static boolean isUnionMode(DSRequest req) {
        // Both the Boolean TRUE unionMode flag and a UnionDataSource attribute are needed. Without
        // either, the request is a plain single-table one.
        return req != null && Boolean.TRUE.equals(req.getAttribute("unionMode"))
                && req.getAttribute("unionDataSource") instanceof UnionDataSource;
    }

    /** The union field names a member request selects: its outputs, else the union's field names. */
    protected static List<String> unionFieldNames(DSRequest req) {
        // Explicit outputs override the union's list, so a member selects only the requested union
        // fields.
        if (req.getOutputs() != null) return req.getOutputs();
        UnionDataSource union = (UnionDataSource) req.getAttribute("unionDataSource");
        return union.getUnionFieldNames((DSRequest) req.getAttribute("unionParentRequest"));
    }

    /**
     * The column expression for a field name: its column, NO_COLUMN for a union field this
     * member lacks (union mode), or null for an unknown name.
     */
    protected String columnFor(String name, DSRequest req) {
        DSField f = getField(name);
        if (f != null) return column(f);
        // Returns the NO_COLUMN constant itself, so callers can test it by reference and turn
        // conditions into constant true or false.
        if (isUnionMode(req) && unionFieldNames(req).contains(name)) return NO_COLUMN;
        return null;
    }

    // SQL building

    /**
     * The SELECT of a fetch without ORDER BY; names receives the record key of each column. In
     * union mode every union field is selected under its union name, from the column the union
     * maps it to, or NULL where this member has none.
     */
    String buildSelect(DSRequest req, List params, List<String> names) throws Exception {
        List<String> cols = new ArrayList<String>();
        if (isUnionMode(req)) {
            UnionDataSource union = (UnionDataSource) req.getAttribute("unionDataSource");
            for (String name : unionFieldNames(req)) {
                // The union may map its field name to a differently named field of this member.
                // When it does not, the union name itself is tried.
                String original = union.getOriginalFieldName(this, name, req);
                DSField f = getField(original != null ? original : name);
                // A missing field becomes a typed NULL, so every member selects the same columns
                // in the same order.
                cols.add(f != null ? column(f) : typedNull(union.getField(name)));
                names.add(name);
            }
        } else {
            for (DSField f : getFields()) {
                cols.add(column(f));
                names.add(f.getName());
            }
        }
        // Values go into params only from buildFromWhere, matching the ? marks, which appear only
        // in the WHERE.
        return "SELECT " + String.join(", ", cols) + buildFromWhere(req, params);
    }

    /**
     * A NULL of the field's type for a union member that lacks the field: a bare NULL in the
     * first members of a UNION would be taken as text by some databases.
     */
    static String typedNull(DSField f) {
        // NULLIF(x, x) is always NULL but keeps x's type, e.g. NULLIF(0, 0) is an integer NULL. A
        // null field, text, or any unlisted type falls back to the bare NO_COLUMN.
        switch (f == null ? "text" : String.valueOf(f.getType())) {
            case "integer": case "sequence": case "intEnum": return "NULLIF(0, 0)";
            case "float": case "decimal": return "NULLIF(SQRT(0), 0)";
            case "boolean": return "NULLIF(TRUE, TRUE)";
            case "date": return "NULLIF(CURRENT_DATE, CURRENT_DATE)";
            case "datetime": return "NULLIF(LOCALTIMESTAMP, LOCALTIMESTAMP)";
            case "time": return "NULLIF(LOCALTIME, LOCALTIME)";
            default: return NO_COLUMN;
        }
    }

    protected String buildFromWhere(DSRequest req, List params) throws Exception {
        String where = buildWhere(req.getCriteria(), req, params);
        // A null condition leaves WHERE out entirely, so empty criteria select the whole table.
        return " FROM " + tableName + (where != null ? " WHERE " + where : "");
    }

    protected static boolean isAdvanced(Map criteria) {
        // Besides an explicit AdvancedCriteria constructor, a map with a string operator plus
        // criteria or fieldName counts as advanced, e.g. {operator: "and", criteria: [...]}. A
        // plain {name: "x"} stays simple.
        return "AdvancedCriteria".equals(criteria.get("_constructor"))
                || (criteria.get("operator") instanceof String && (criteria.containsKey("criteria") || criteria.containsKey("fieldName")));
    }

    /** The WHERE condition of simple or advanced criteria, or null for none. */
    protected String buildWhere(Map criteria, DSRequest req, List params) throws Exception {
        if (criteria == null || criteria.isEmpty()) return null;
        if (isAdvanced(criteria)) return buildCriterion(criteria, req, params);
        // textMatchStyle applies only to simple criteria on text fields. No style, or one starting
        // with "exact", means equality.
        String style = req.getTextMatchStyle();
        List<String> parts = new ArrayList<String>();
        for (Object key : criteria.keySet()) {
            String name = key.toString();
            Object value = criteria.get(key);
            String col = columnFor(name, req);
            // Keys matching neither a field nor a union field are skipped, not rejected.
            if (col == null) continue;
            if (col == NO_COLUMN) {
                // A union field this member lacks is NULL in every row, so null criteria match all
                // rows (1=1) and any other value matches none (1=0).
                parts.add(value == null ? "1=1" : "1=0");
            } else if (value == null) {
                parts.add(col + " IS NULL");
            } else if (value instanceof Collection) {
                // A collection value becomes an IN list, so {status: [1, 2]} gives status IN (?,
                // ?).
                parts.add(inList(col, (Collection) value, params, false));
            } else if (style != null && !style.startsWith("exact") && "text".equals(getField(name).get("type"))) {
                params.add(likePattern(value, style));
                // Lowercasing both sides makes the match case-insensitive. ESCAPE '!' keeps the
                // escaped % and _ of the value literal.
                parts.add("LOWER(" + col + ") LIKE ? ESCAPE '!'");
            } else {
                params.add(value);
                parts.add(col + " = ?");
            }
        }
        // Simple criteria are ANDed. If every key was skipped, null means no WHERE.
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    /** The LIKE pattern (escaped with '!') matching the lowercased value as the textMatchStyle asks. */
    public static String likePattern(Object value, String textMatchStyle) {
        // Example: "50%_Off" with "substring" gives "%50!%!_off%", and with "startsWith" gives
        // "50!%!_off%".
        String pattern = escapeLike(value.toString().toLowerCase()) + "%";
        return "startsWith".equals(textMatchStyle) ? pattern : "%" + pattern;
    }

    protected static String escapeLike(String s) {
        // The escape character is doubled first, so the ! marks added for % and _ are not escaped
        // again.
        return s.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    protected static String inList(String col, Collection values, List params, boolean negate) {
        // An empty list cannot be written as IN (), so it becomes a constant: nothing matches IN,
        // everything matches NOT IN.
        if (values.isEmpty()) return negate ? "1=1" : "1=0";
        List<String> marks = new ArrayList<String>();
        for (Object v : values) {
            // One parameter per element, in iteration order, matching the ? marks.
            params.add(v);
            marks.add("?");
        }
        return col + (negate ? " NOT IN (" : " IN (") + String.join(", ", marks) + ")";
    }

    /** One AdvancedCriteria criterion (and/or/not, or a field operator) as SQL. */
    protected String buildCriterion(Map c, DSRequest req, List params) throws Exception {
        String op = (String) c.get("operator");
        // Logical operators recurse. Sub-criteria that produce no SQL are dropped, and an operator
        // left with none returns null so its parent drops it in turn.
        if ("and".equals(op) || "or".equals(op) || "not".equals(op)) {
            List<String> parts = new ArrayList<String>();
            List sub = (List) c.get("criteria");
            if (sub != null) {
                for (Object s : sub) {
                    String part = buildCriterion((Map) s, req, params);
                    if (part != null) parts.add("(" + part + ")");
                }
            }
            if (parts.isEmpty()) return null;
            // not negates the OR of its parts, so a record passes only if it matches none of the
            // sub-criteria.
            if ("not".equals(op)) return "NOT (" + String.join(" OR ", parts) + ")";
            return String.join("and".equals(op) ? " AND " : " OR ", parts);
        }
        String name = (String) c.get("fieldName");
        String col = columnFor(name, req);
        // Unlike simple criteria, an unknown field in advanced criteria is an error.
        if (col == null) throw new Exception("Criteria of DataSource '" + getID() + "' name unknown field '" + name + "'");
        // A union field absent from this member is always NULL, so only isNull can match.
        if (col == NO_COLUMN) return "isNull".equals(op) ? "1=1" : "1=0";
        if (op == null) throw new Exception("Criterion on field '" + name + "' has no operator");

        // "iContains" -> case-insensitive "contains"; "notContains" -> negated "contains"
        String base = op;
        // Example: "iNotContains" has 'i' and then an upper-case 'N', so ci is set and base
        // becomes "notContains". "isNull" and "inSet" keep their names because their second letter
        // is lower case.
        boolean ci = base.length() > 1 && base.charAt(0) == 'i' && Character.isUpperCase(base.charAt(1));
        if (ci) base = Character.toLowerCase(base.charAt(1)) + base.substring(2);
        // Next, "notContains" sets neg and leaves "contains". Likewise "notNull" becomes "null"
        // with neg, which gives IS NOT NULL.
        boolean neg = base.length() > 3 && base.startsWith("not") && Character.isUpperCase(base.charAt(3));
        if (neg) base = Character.toLowerCase(base.charAt(3)) + base.substring(4);
        // For ci operators the column is wrapped in LOWER and the value lowercased below, so both
        // sides compare in lower case.
        String lhs = ci ? "LOWER(" + col + ")" : col;
        Object value = c.get("value");
        Object arg = ci && value != null ? value.toString().toLowerCase() : value;

        switch (base) {
            case "isNull": return col + " IS NULL";
            case "null": return col + (neg ? " IS NOT NULL" : " IS NULL");
            case "equal":
            case "equals":
                // A null value uses IS NULL, since = NULL matches nothing in SQL. A negated equal
                // with null becomes IS NOT NULL.
                if (value == null) return col + (neg ? " IS NOT NULL" : " IS NULL");
                params.add(arg);
                return lhs + (neg ? " <> ?" : " = ?");
            case "contains":
            case "startsWith":
            case "endsWith":
                String v = escapeLike(String.valueOf(arg));
                // Wildcards go only on the open ends: for value "ab", startsWith gives "ab%",
                // endsWith "%ab" and contains "%ab%".
                params.add(("startsWith".equals(base) ? "" : "%") + v + ("endsWith".equals(base) ? "" : "%"));
                // a number, date or boolean column is matched by its text
                String text = typedNull(getField(name)) == NO_COLUMN ? col : "CONCAT(" + col + ", '')";
                // typedNull returns NO_COLUMN exactly for text and unlisted types, which decides
                // between the bare column and CONCAT. For ci, LOWER wraps either form.
                return (ci ? "LOWER(" + text + ")" : text) + (neg ? " NOT LIKE ? ESCAPE '!'" : " LIKE ? ESCAPE '!'");
            case "inSet":
                // A single value is wrapped in a one-element list, and neg turns IN into NOT IN.
                return inList(col, value instanceof Collection ? (Collection) value : List.of(value), params, neg);
            case "greaterThan": params.add(arg); return lhs + " > ?";
            case "lessThan": params.add(arg); return lhs + " < ?";
            case "greaterOrEqual": params.add(arg); return lhs + " >= ?";
            case "lessOrEqual": params.add(arg); return lhs + " <= ?";
            case "between":
            case "betweenInclusive":
                boolean incl = "betweenInclusive".equals(base);
                List<String> range = new ArrayList<String>();
                // Each bound present adds one condition. between excludes the bounds and
                // betweenInclusive includes them, so start 10 and end 20 inclusive give col >= ?
                // AND col <= ? with params 10, 20.
                for (String end : new String[] {"start", "end"}) {
                    Object bound = c.get(end);
                    if (bound == null) continue;
                    params.add(ci ? bound.toString().toLowerCase() : bound);
                    range.add(lhs + ("start".equals(end) ? (incl ? " >= ?" : " > ?") : (incl ? " <= ?" : " < ?")));
                }
                // With neither bound there is no condition, and null lets the caller drop it.
                return range.isEmpty() ? null : String.join(" AND ", range);
            default:
                throw new Exception("Operator '" + op + "' is not supported by DataSource '" + getID() + "'");
        }
    }

    protected String buildOrderBy(DSRequest req) {
        List<String> order = new ArrayList<String>();
        List sortBy = req.getSortByFields();
        if (sortBy != null) {
            for (Object s : sortBy) {
                String name = s.toString();
                // A leading "-" sorts descending, so "-price" gives price DESC. Names that are not
                // fields are skipped.
                boolean desc = name.startsWith("-");
                DSField f = getField(desc ? name.substring(1) : name);
                if (f != null) order.add(column(f) + (desc ? " DESC" : ""));
            }
        }
        return order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order);
    }

    // running SQL

    protected static PreparedStatement prepare(Connection conn, String sql, List params) throws Exception {
        log.debug("SQL: " + sql + " " + params);
        return setParams(conn.prepareStatement(sql), params);
    }

    protected static PreparedStatement setParams(PreparedStatement ps, List params) throws Exception {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            // A plain java.util.Date is bound as a Timestamp so the time of day is kept. java.sql
            // date and time values pass through unchanged.
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            // JDBC parameters are 1-based, hence i + 1.
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    /** Rows from startRow (0-based) up to endRow (exclusive; all rows when endRow < 0). */
    static List<Map> query(Connection conn, String sql, List params, List<String> names, long startRow, long endRow) throws Exception {
        List<Map> records = new ArrayList<Map>();
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            // setMaxRows caps rows counted from the first row, so with startRow 20 and endRow 30
            // at most 30 come back. The skip below drops 20, leaving 10.
            if (endRow >= 0 && endRow < Integer.MAX_VALUE) ps.setMaxRows((int) endRow);
            try (ResultSet rs = ps.executeQuery()) {
                // Rows before startRow are read and discarded. If the result runs out first,
                // records stays empty.
                for (long skip = startRow; skip > 0 && rs.next(); skip--) ;
                while (rs.next()) {
                    Map record = new LinkedHashMap();
                    for (int i = 0; i < names.size(); i++) {
                        Object v = rs.getObject(i + 1);
                        if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
                        // Values are read by position, so names must list record keys in the
                        // SELECT's column order.
                        record.put(names.get(i), v);
                    }
                    records.add(record);
                }
            }
        }
        return records;
    }

    protected static int update(Connection conn, String sql, List params) throws Exception {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            // The affected-row count, which executeRemove uses to tell whether anything was
            // deleted.
            return ps.executeUpdate();
        }
    }

    /** Primary key values taken from criteria, values or oldValues; null when one is missing. */
    protected Map getKeyValues(DSRequest req) {
        List<DSField> keys = getPrimaryKeys();
        if (keys.isEmpty()) return null;
        Map result = new LinkedHashMap();
        for (DSField k : keys) {
            Object v = null;
            // For each key field the first non-null value wins, looking in criteria, then values,
            // then oldValues.
            for (Map m : new Map[] {req.getCriteria(), req.getValues(), req.getOldValues()}) {
                if (v == null && m != null) v = m.get(k.getName());
            }
            // One missing key value rejects the whole request, so update and remove never run
            // without a full key.
            if (v == null) return null;
            result.put(k.getName(), v);
        }
        return result;
    }

    /** " WHERE" with each key column equal to a parameter, whose values are added to params. */
    protected String keyWhere(Map key, List params) {
        // Every caller passes a non-empty key, so the WHERE always has at least one condition.
        List<String> where = new ArrayList<String>();
        for (Object k : key.keySet()) {
            where.add(column(getField(k.toString())) + " = ?");
            params.add(key.get(k));
        }
        return " WHERE " + String.join(" AND ", where);
    }

    protected Map fetchByKey(Connection conn, Map key) throws Exception {
        List params = new ArrayList();
        List<String> cols = new ArrayList<String>(), names = new ArrayList<String>();
        for (DSField f : getFields()) {
            cols.add(column(f));
            names.add(f.getName());
        }
        // Reads the same columns as a plain fetch, from at most one row (startRow 0, endRow 1).
        List<Map> rows = query(conn, "SELECT " + String.join(", ", cols) + " FROM " + tableName
                                     + keyWhere(key, params), params, names, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // operations

    public DSResponse executeFetch(DSRequest req) throws Exception {
        boolean unionMode = isUnionMode(req);
        List params = new ArrayList();
        List<String> names = new ArrayList<String>();
        String select = buildSelect(req, params, names);
        // in union mode the union sorts and pages the combined records
        long startRow = unionMode ? 0 : Math.max(0, req.getStartRow());
        // An endRow of 0 or less means no limit (-1). In union mode all rows are read as well.
        long endRow = unionMode || req.getEndRow() <= 0 ? -1 : req.getEndRow();
        Connection tx = getTransactionalConnection(req);
        Connection conn = tx != null ? tx : getConnection();
        try {
            // ORDER BY is appended only outside union mode, after the WHERE that buildSelect
            // produced.
            List<Map> records = query(conn, select + (unionMode ? "" : buildOrderBy(req)), params, names, startRow, endRow);
            // The total is exact when the page comes back short: startRow 20 with 7 rows means 27
            // records in all.
            long total = startRow + records.size();
            // A full page (e.g. endRow 75 with 75 rows) or an empty page past row 0 leaves the
            // total unknown, so COUNT(*) runs with the same criteria. countParams is new because
            // buildFromWhere appends the criteria values again.
            if (endRow >= 0 && total >= endRow || startRow > 0 && records.isEmpty()) {
                List countParams = new ArrayList();
                String count = "SELECT COUNT(*)" + buildFromWhere(req, countParams);
                total = ((Number) query(conn, count, countParams, List.of("n"), 0, 1).get(0).get("n")).longValue();
            }
            return pageResponse(records, startRow, total);
        } finally {
            if (tx == null) freeConnection(conn);
        }
    }

    public DSResponse executeAdd(DSRequest req) throws Exception {
        Map values = req.getValues();
        // An empty insert gets a failure response rather than an exception.
        if (values == null || values.isEmpty()) return failure("No values to add to " + getID());
        Connection tx = getTransactionalConnection(req);
        Connection conn = tx != null ? tx : getConnection();
        try {
            Object generated = insertRecord(conn, values);
            Map key = new LinkedHashMap();
            // A key field not in values takes the generated value instead.
            for (DSField k : getPrimaryKeys()) key.put(k.getName(), values.get(k.getName()) != null ? values.get(k.getName()) : generated);
            // Re-reading by key returns the row as stored, with defaults and generated values.
            // With no key fields, or any key still null, the submitted values are echoed instead.
            Map record = key.isEmpty() || key.containsValue(null) ? new LinkedHashMap(values) : fetchByKey(conn, key);
            List records = new ArrayList();
            records.add(record);
            return success(records);
        } finally {
            if (tx == null) freeConnection(conn);
        }
    }

    /** Inserts one record; returns the generated key of a primary key column left out, if any. */
    protected Object insertRecord(Connection conn, Map values) throws Exception {
        List<String> cols = new ArrayList<String>(), marks = new ArrayList<String>();
        List params = new ArrayList();
        String generatedCol = null;
        for (DSField f : getFields()) {
            // Only fields present in values are inserted. containsKey keeps explicit nulls, so
            // they are inserted as NULL.
            if (values.containsKey(f.getName())) {
                cols.add(column(f));
                marks.add("?");
                params.add(values.get(f.getName()));
            } else if (f.get("primaryKey") != null && "true".equals(f.get("primaryKey").toString())) {
                generatedCol = column(f);
            }
        }
        String sql = "INSERT INTO " + tableName + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", marks) + ")";
        log.debug("SQL: " + sql + " " + params);
        try (PreparedStatement ps = setParams(generatedCol == null ? conn.prepareStatement(sql)
                                                                   : conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), params)) {
            ps.executeUpdate();
            if (generatedCol == null) return null;
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // With no generated-key row this returns null, and executeAdd then echoes the
                // values.
                if (!rs.next()) return null;
                // a driver may hand back every column of the row, or only the key under a label of its own
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (md.getColumnLabel(i).equalsIgnoreCase(generatedCol)) return rs.getObject(i);
                }
                // Without a matching label, the first returned column is taken as the key.
                return rs.getObject(1);
            }
        }
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        Map key = getKeyValues(req);
        // Without a full primary key nothing is changed and a failure response is returned.
        if (key == null) return failure("Update of " + getID() + " needs a value for every primary key");
        Map values = req.getValues() != null ? req.getValues() : new LinkedHashMap();
        List<String> sets = new ArrayList<String>();
        List params = new ArrayList();
        for (DSField f : getFields()) {
            // Key fields are never SET, since they identify the row. Only fields present in values
            // change, nulls included.
            if (values.containsKey(f.getName()) && !key.containsKey(f.getName())) {
                sets.add(column(f) + " = ?");
                params.add(values.get(f.getName()));
            }
        }
        // Built after the SET values, so its key values follow them in params, matching the ?
        // order of UPDATE ... SET ... WHERE.
        String where = keyWhere(key, params);
        Connection tx = getTransactionalConnection(req);
        Connection conn = tx != null ? tx : getConnection();
        try {
            // With nothing to change the UPDATE is skipped, but the current row is still read and
            // returned.
            if (!sets.isEmpty()) {
                update(conn, "UPDATE " + tableName + " SET " + String.join(", ", sets) + where, params);
            }
            Map record = fetchByKey(conn, key);
            List records = new ArrayList();
            // If no row has the key, the response is a success with no records.
            if (record != null) records.add(record);
            return success(records);
        } finally {
            if (tx == null) freeConnection(conn);
        }
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        Map key = getKeyValues(req);
        if (key == null) return failure("Remove from " + getID() + " needs a value for every primary key");
        List params = new ArrayList();
        String where = keyWhere(key, params);
        Connection tx = getTransactionalConnection(req);
        Connection conn = tx != null ? tx : getConnection();
        try {
            // When no row matched, the response is still a success, just with no records.
            int n = update(conn, "DELETE FROM " + tableName + where, params);
            List records = new ArrayList();
            // The removed record is reported by its key values only.
            if (n > 0) records.add(key);
            return success(records);
        } finally {
            if (tx == null) freeConnection(conn);
        }
    }

    /** Inserts the records in one transaction; returns how many were inserted. */
    public long insert(List records) throws Exception {
        // Always borrows a connection of its own, never a joined transaction, so this batch
        // commits on its own.
        Connection conn = getConnection();
        try {
            conn.setAutoCommit(false);
            for (Object r : records) insertRecord(conn, (Map) r);
            conn.commit();
            return records.size();
        } catch (Exception e) {
            // One failing record rolls back every insert of the batch before the exception is
            // rethrown.
            conn.rollback();
            throw e;
        } finally {
            // Auto-commit is restored before the connection is freed, on success and failure
            // alike.
            conn.setAutoCommit(true);
            freeConnection(conn);
        }
    }

    // DataSources from tables

    public static DataSource fromTable(Connection conn, String tableName, String schema, String ID,
                                       String serverType, String dbName) throws Exception {
        return fromTable(conn, tableName, schema, ID, serverType, dbName, null);
    }

    /** A DataSource definition of the table's columns, with the given properties merged in. */
    public static DataSource fromTable(Connection conn, String tableName, String schema, String ID,
                                       String serverType, String dbName, Map properties) throws Exception {
        Map config = new LinkedHashMap();
        // ID and serverType default to the table name and "sql".
        config.put("ID", ID != null ? ID : tableName);
        config.put("serverType", serverType != null ? serverType : "sql");
        config.put("tableName", tableName);
        if (dbName != null) config.put("dbName", dbName);
        if (schema != null) config.put("schema", schema);
        config.put("__autoConstruct", "fromTable");
        config.put("fields", getFieldsFromTable(conn, tableName, schema, dbName));
        // properties are merged last, so they override any generated entry, fields included.
        if (properties != null) config.putAll(properties);
        return DataSource.fromConfig(config, null);
    }

    public static List getFieldsFromTable(Connection conn, String tableName, String schema) throws Exception {
        return getFieldsFromTable(conn, tableName, schema, null);
    }

    /** Field definitions (name, type, length, primaryKey) of a table's columns, in column order. */
    public static List getFieldsFromTable(Connection conn, String tableName, String schema, String dbName) throws Exception {
        DatabaseMetaData md = conn.getMetaData();
        String table = tableName;
        // The name is tried as given, then upper case, then lower case, since databases store
        // unquoted names in differing case. The first form with any columns is used by both
        // lookups below.
        for (String candidate : new String[] {tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
            try (ResultSet rs = md.getColumns(null, schema, candidate, "%")) {
                if (rs.next()) {
                    table = candidate;
                    break;
                }
            }
        }
        Set<String> keys = new HashSet<String>();
        // Key column names are collected first, so each column can be flagged as it is read.
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) keys.add(rs.getString("COLUMN_NAME"));
        }
        List fields = new ArrayList();
        try (ResultSet rs = md.getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                Map field = new LinkedHashMap();
                String name = rs.getString("COLUMN_NAME");
                String type = fieldType(rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"));
                // An auto-increment integer column becomes a sequence field.
                if ("integer".equals(type) && "YES".equals(rs.getString("IS_AUTOINCREMENT"))) type = "sequence";
                field.put("name", name);
                field.put("type", type);
                // Only text fields get a length, taken from COLUMN_SIZE.
                if ("text".equals(type)) field.put("length", rs.getInt("COLUMN_SIZE"));
                if (keys.contains(name)) field.put("primaryKey", true);
                fields.add(field);
            }
        }
        // No columns under any tried name means the table is not visible on this connection and
        // schema.
        if (fields.isEmpty()) throw new Exception("Table '" + tableName + "' not found" + (dbName != null ? " in database '" + dbName + "'" : ""));
        return fields;
    }

    protected static String fieldType(int sqlType, int scale) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                return "integer";
            case Types.DECIMAL: case Types.NUMERIC:
                // A scale of 0 makes an integer field, e.g. NUMERIC(10,0). NUMERIC(10,2) becomes
                // float.
                return scale == 0 ? "integer" : "float";
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return "float";
            case Types.BIT: case Types.BOOLEAN:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return "time";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return "binary";
            default:
                // Any type not listed, such as VARCHAR or CLOB, is text.
                return "text";
        }
    }
}
