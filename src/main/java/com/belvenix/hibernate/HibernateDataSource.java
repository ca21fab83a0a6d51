/*
 * Serves DataSource operations for one mapped entity through Hibernate. Every operation resolves
 * the entity's ClassMetadata, converts incoming values to the mapped Java types with convert, and
 * turns entities back into maps with toRecord, which leaves association properties out. Fetch
 * builds an HQL query with named parameters from the criteria and sort fields, pages it, and runs
 * a count query only when the page cannot tell the total. Add, update and remove each run in one
 * transaction, and every operation returns its session in a finally block. Static helpers derive
 * DataSource definitions from a mapping or a table and lend JDBC connections from the default
 * factory's ConnectionProvider.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.sql.SQLDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

/**
 * A DataSource on a Hibernate entity (serverType "hibernate"; "entityName", default the ID),
 * fetched, added, updated and removed through Hibernate Sessions of the default HB configuration.
 */
public class HibernateDataSource extends BasicDataSource {

    /**
     * Set by init from the "entityName" setting, or the DataSource ID when that is absent; every
     * later metadata lookup starts from it.
     */
    protected String entityName;

    public void init(Map config, DSRequest req) throws Exception {
        super.init(config, req);
        entityName = (String) config.get("entityName");
        if (entityName == null) entityName = getID();
    }

    /**
     * The mapping lookup accepts loose names, and the mapping's full entity name is then used for
     * the ClassMetadata, which is keyed by that name.
     */
    protected ClassMetadata getClassMetadata() throws Exception {
        PersistentClass pc = HB.getMapping(entityName);
        if (pc == null) throw new Exception("No Hibernate mapping for entity '" + entityName + "'");
        return HB.get().getClassMetadata(pc.getEntityName());
    }

    /** A property or identifier value converted to the type the mapping declares. */
    protected static Object convert(Object value, Class target) {
        // Null and values already of the target type come back untouched, so typed values from the
        // client are never reparsed.
        if (value == null || target.isInstance(value)) return value;
        // Anything that is not a Number is parsed from its text, so "42" for an Integer property
        // becomes 42, and unparsable text throws NumberFormatException to the caller.
        String s = value.toString();
        // Numbers are narrowed with intValue or longValue, so 42.7 for an int property becomes 42.
        if (target == Integer.class || target == int.class) return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
        if (target == Long.class || target == long.class) return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
        if (target == Short.class || target == short.class) return Short.valueOf(value instanceof Number ? (short) ((Number) value).intValue() : Short.parseShort(s));
        // Float and double targets always parse the text form, so Integer 3 goes through "3" and
        // becomes 3.0.
        if (target == Double.class || target == double.class) return Double.valueOf(s);
        if (target == Float.class || target == float.class) return Float.valueOf(s);
        if (target == BigDecimal.class) return new BigDecimal(s);
        // Boolean.valueOf gives true only for "true" in any case; "1", "yes" or any other text
        // becomes false.
        if (target == Boolean.class || target == boolean.class) return Boolean.valueOf(s);
        if (target == String.class) return s;
        // Types without a rule here, such as dates or enums, are passed on unconverted.
        return value;
    }

    /**
     * The identifier goes first, then the plain properties, and the LinkedHashMap keeps that order
     * in the record; the session cast is needed because the identifier getter takes the
     * implementor type.
     */
    protected Map toRecord(Object entity, ClassMetadata cm, Session session) {
        Map record = new LinkedHashMap();
        if (cm.getIdentifierPropertyName() != null) {
            record.put(cm.getIdentifierPropertyName(), cm.getIdentifier(entity, (SharedSessionContractImplementor) session));
        }
        String[] names = cm.getPropertyNames();
        Type[] types = cm.getPropertyTypes();
        for (int i = 0; i < names.length; i++) {
            // Association properties are skipped, so a record holds only plain values and never
            // related entities.
            if (!types[i].isAssociationType()) record.put(names[i], cm.getPropertyValue(entity, names[i]));
        }
        return record;
    }

    /** Fetch with simple criteria (equality or the textMatchStyle, IN for lists), sortBy and startRow/endRow. */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        ClassMetadata cm = getClassMetadata();
        // The names a criterion or sort field may use: the mapped properties plus the identifier.
        List<String> props = new ArrayList<String>(Arrays.asList(cm.getPropertyNames()));
        if (cm.getIdentifierPropertyName() != null) props.add(cm.getIdentifierPropertyName());
        List<String> where = new ArrayList<String>();
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        Map criteria = req.getCriteria();
        String style = req.getTextMatchStyle();
        // in union mode the union sorts and pages the combined records, and a value asked of a
        // union field this member lacks matches nothing
        boolean unionMode = Boolean.TRUE.equals(req.getAttribute("unionMode"));
        if (criteria != null) {
            for (Object key : criteria.keySet()) {
                // Outside union mode, a criterion on an unknown name is ignored rather than
                // rejected.
                if (!props.contains(key.toString())) {
                    if (unionMode && criteria.get(key) != null) where.add("1 = 0");
                    continue;
                }
                Object value = criteria.get(key);
                // The Java type the mapping declares for the name, used to convert each criterion
                // value before binding.
                Class type = key.equals(cm.getIdentifierPropertyName()) ? cm.getIdentifierType().getReturnedClass()
                                                                        : cm.getPropertyType(key.toString()).getReturnedClass();
                // Parameters are named p0, p1 and so on by the number already bound; with criteria
                // {a: null, b: 5} the clauses are "e.a is null" and "e.b = :p0", because a null
                // adds no parameter.
                String p = "p" + params.size();
                if (value == null) {
                    where.add("e." + key + " is null");
                } else if (value instanceof Collection) {
                    // Each element of a list is converted on its own and the list is bound as an
                    // IN parameter.
                    List converted = new ArrayList();
                    for (Object v : (Collection) value) converted.add(convert(v, type));
                    where.add("e." + key + " in (:" + p + ")");
                    params.put(p, converted);
                } else if (type == String.class && style != null && !style.startsWith("exact")) {
                    // text matched case-insensitively as the SQL DataSource does
                    where.add("lower(e." + key + ") like :" + p + " escape '!'");
                    // Reached only for String properties with a style not starting with "exact";
                    // exact styles fall through to plain equality below.
                    params.put(p, SQLDataSource.likePattern(value, style));
                } else {
                    where.add("e." + key + " = :" + p);
                    // Every other value is compared for equality after conversion to the
                    // property's type.
                    params.put(p, convert(value, type));
                }
            }
        }
        List<String> order = new ArrayList<String>();
        if (req.getSortByFields() != null) {
            for (Object s : req.getSortByFields()) {
                // A leading "-" means descending, so "-name" becomes "e.name desc"; names outside
                // props are dropped from the order.
                String name = s.toString().startsWith("-") ? s.toString().substring(1) : s.toString();
                if (props.contains(name)) order.add("e." + name + (s.toString().startsWith("-") ? " desc" : ""));
            }
        }
        // The from and where text is shared by the select and the count query, so both see the
        // same filter.
        String from = " from " + cm.getEntityName() + " e" + (where.isEmpty() ? "" : " where " + String.join(" and ", where));
        // In union mode start 0 and end -1 fetch every matching row, and the union pages the
        // combined result itself.
        long startRow = unionMode ? 0 : Math.max(0, req.getStartRow()), endRow = unionMode ? -1 : req.getEndRow();
        Session session = HB.getSession();
        try {
            Query q = session.createQuery("select e" + from + (order.isEmpty() ? "" : " order by " + String.join(", ", order)));
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() instanceof Collection) q.setParameterList(e.getKey(), (Collection) e.getValue());
                else q.setParameter(e.getKey(), e.getValue());
            }
            // With start 20 and end 30 the query skips 20 rows and returns at most 10; an end at
            // or before the start sets no limit.
            q.setFirstResult((int) startRow);
            if (endRow > startRow) q.setMaxResults((int) (endRow - startRow));
            List records = new ArrayList();
            for (Object entity : q.list()) records.add(toRecord(entity, cm, session));
            // The total from the page alone: start 20 with 7 rows means 27 rows in all, since a
            // page that ends short has reached the last row.
            long total = startRow + records.size();
            // A count is needed when the page came back full (start 20, end 30, 10 rows gives 30,
            // and more may follow) or when a page past row 0 is empty, so the offset tells
            // nothing.
            if (endRow > startRow && total >= endRow || startRow > 0 && records.isEmpty()) {
                Query count = session.createQuery("select count(e)" + from);
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (e.getValue() instanceof Collection) count.setParameterList(e.getKey(), (Collection) e.getValue());
                    else count.setParameter(e.getKey(), e.getValue());
                }
                // The count query binds the same parameters as the select so both see identical
                // criteria.
                total = ((Number) count.uniqueResult()).longValue();
            }
            // The records go back with their start row and the total worked out above.
            return pageResponse(records, startRow, total);
        } finally {
            // The session is returned whether the query succeeded or threw.
            HB.returnSession(session);
        }
    }

    /** Saves a new entity made from the request values; answers the saved record. */
    public DSResponse executeAdd(DSRequest req) throws Exception {
        ClassMetadata cm = getClassMetadata();
        Map values = req.getValues();
        Session session = HB.getSession();
        Transaction tx = null;
        try {
            tx = HB.getTransaction(session);
            // The mapped class needs a no-argument constructor, or the add fails before anything
            // is saved.
            Object entity = cm.getMappedClass().getDeclaredConstructor().newInstance();
            String idName = cm.getIdentifierPropertyName();
            // The identifier is set only when the request supplies one, converted to the
            // identifier's declared type.
            if (idName != null && values.get(idName) != null) {
                cm.setIdentifier(entity, (java.io.Serializable) convert(values.get(idName), cm.getIdentifierType().getReturnedClass()),
                                 (SharedSessionContractImplementor) session);
            }
            // Only properties named in the request values are set; the rest keep what the
            // constructor gave them.
            setValues(entity, cm, values);
            session.save(cm.getEntityName(), entity);
            HB.commitTransaction(tx);
            List records = new ArrayList();
            // The record is read back from the entity after commit, so an identifier Hibernate
            // assigned during save appears in the answer.
            records.add(toRecord(entity, cm, session));
            return success(records);
        } catch (Exception e) {
            // The transaction is rolled back and the original exception rethrown, so the caller
            // sees the real failure.
            HB.rollbackTransaction(tx);
            throw e;
        } finally {
            HB.returnSession(session);
        }
    }

    /**
     * Walks the mapped property names, not the request keys, so unknown keys and the identifier
     * are never set; a key present with null sets the property to null, and a null map sets
     * nothing.
     */
    protected static void setValues(Object entity, ClassMetadata cm, Map values) {
        for (String name : cm.getPropertyNames()) {
            if (values != null && values.containsKey(name)) {
                cm.setPropertyValue(entity, name, convert(values.get(name), cm.getPropertyType(name).getReturnedClass()));
            }
        }
    }

    /** Sets the request values on the entity of the primary key; answers the updated record. */
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return modify(req, false);
    }

    /** Deletes the entity of the primary key; answers its key. */
    public DSResponse executeRemove(DSRequest req) throws Exception {
        return modify(req, true);
    }

    /**
     * Updates or removes the entity whose identifier criteria, values or oldValues give, in one
     * transaction; answers no record when no entity has that key.
     */
    protected DSResponse modify(DSRequest req, boolean remove) throws Exception {
        ClassMetadata cm = getClassMetadata();
        String idName = cm.getIdentifierPropertyName();
        Object id = null;
        // The key is taken from criteria, then values, then oldValues, and the first non-null one
        // wins.
        for (Map m : new Map[] {req.getCriteria(), req.getValues(), req.getOldValues()}) {
            if (id == null && m != null && idName != null) id = m.get(idName);
        }
        // Without a key the answer is a failure response, and no session is opened.
        if (id == null) return failure(req.getOperationType() + " of " + getID() + " needs a value for the primary key");
        // For example, "7" from the client becomes Long 7 for a Long identifier, as session.get
        // needs the declared type.
        id = convert(id, cm.getIdentifierType().getReturnedClass());
        Session session = HB.getSession();
        Transaction tx = null;
        try {
            tx = HB.getTransaction(session);
            // A key with no entity leaves records empty, and the answer is still a success with no
            // record.
            Object entity = session.get(cm.getEntityName(), (java.io.Serializable) id);
            List records = new ArrayList();
            if (entity != null && remove) {
                // After a delete the answer holds only the key, since the entity no longer exists.
                session.delete(cm.getEntityName(), entity);
                Map key = new LinkedHashMap();
                key.put(idName, id);
                records.add(key);
            } else if (entity != null) {
                // The entity is managed by this session, so the changed properties are written
                // when the transaction commits; no explicit save is needed.
                setValues(entity, cm, req.getValues());
                records.add(toRecord(entity, cm, session));
            }
            HB.commitTransaction(tx);
            return success(records);
        } catch (Exception e) {
            HB.rollbackTransaction(tx);
            throw e;
        } finally {
            HB.returnSession(session);
        }
    }

    // statics

    protected static String fieldType(Class c) {
        if (c == null) return "text";
        if (Number.class.isAssignableFrom(c) || c.isPrimitive() && c != boolean.class) {
            return c == Float.class || c == Double.class || c == BigDecimal.class || c == float.class || c == double.class ? "float" : "integer";
        }
        if (c == Boolean.class || c == boolean.class) return "boolean";
        // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested before the
        // datetime rule below or they would come out as "datetime".
        if (c == java.sql.Date.class || c == java.time.LocalDate.class) return "date";
        if (c == java.sql.Time.class || c == java.time.LocalTime.class) return "time";
        if (java.util.Date.class.isAssignableFrom(c) || c == java.time.LocalDateTime.class) return "datetime";
        return "text";
    }

    /** A DataSource definition from a mapping's identifier and properties. */
    public static DataSource fromMappedClass(String entityName, String ID) throws Exception {
        PersistentClass pc = HB.getMapping(entityName);
        if (pc == null) throw new Exception("No Hibernate mapping for entity '" + entityName + "'");
        List fields = new ArrayList();
        Property id = pc.getIdentifierProperty();
        if (id != null) {
            Map field = propertyField(id);
            // The generator strategy is read from the identifier value, which is cast to
            // SimpleValue for it.
            String generator = ((SimpleValue) pc.getIdentifier()).getIdentifierGeneratorStrategy();
            // An integer key filled by any generator other than "assigned" becomes a "sequence"
            // field, for example a Long id with the "identity" strategy.
            if ("integer".equals(field.get("type")) && generator != null && !"assigned".equals(generator)) field.put("type", "sequence");
            field.put("primaryKey", true);
            fields.add(field);
        }
        for (Iterator i = pc.getPropertyIterator(); i.hasNext(); ) {
            Property p = (Property) i.next();
            if (!p.getType().isAssociationType()) fields.add(propertyField(p));
        }
        Map config = new LinkedHashMap();
        config.put("ID", ID != null ? ID : entityName);
        config.put("serverType", "hibernate");
        config.put("entityName", pc.getEntityName());
        // Tags the definition with the name of the builder that produced it.
        config.put("__autoConstruct", "fromMappedClass");
        config.put("fields", fields);
        return DataSource.fromConfig(config, null);
    }

    /**
     * A field map with the property name and derived type; only text fields also get a length,
     * taken from the first column when that is a real Column and not, for example, a formula.
     */
    protected static Map propertyField(Property p) {
        Map field = new LinkedHashMap();
        field.put("name", p.getName());
        String type = fieldType(p.getType().getReturnedClass());
        field.put("type", type);
        Iterator cols = p.getColumnIterator();
        if ("text".equals(type) && cols.hasNext()) {
            Object col = cols.next();
            if (col instanceof Column) field.put("length", ((Column) col).getLength());
        }
        return field;
    }

    /** A DataSource definition of a table's columns, on the entity mapped to that table if any. */
    public static DataSource fromTable(String tableName, String schema, String ID) throws Exception {
        // The connection comes from Hibernate's provider and is handed back in finally, even when
        // reading the table's columns fails.
        Connection conn = getConnection();
        List fields;
        try {
            fields = SQLDataSource.getFieldsFromTable(conn, tableName, schema);
        } finally {
            freeConnection(conn);
        }
        Map config = new LinkedHashMap();
        config.put("ID", ID != null ? ID : tableName);
        config.put("serverType", "hibernate");
        // Table names are compared ignoring case; when several entities map the table the last one
        // found wins, and with none the entityName is left unset, so init falls back to the ID.
        for (Iterator<PersistentClass> i = HB.getMappings(); i.hasNext(); ) {
            PersistentClass pc = i.next();
            if (pc.getTable() != null && tableName.equalsIgnoreCase(pc.getTable().getName())) config.put("entityName", pc.getEntityName());
        }
        config.put("__autoConstruct", "fromTable");
        config.put("fields", fields);
        return DataSource.fromConfig(config, null);
    }

    protected static ConnectionProvider connectionProvider() {
        // getConnection and freeConnection both go through this lookup, so each connection is
        // returned to the provider of the default factory that issued it.
        return HB.get().unwrap(SessionFactoryImplementor.class).getServiceRegistry().getService(ConnectionProvider.class);
    }

    /** A JDBC connection from the ConnectionProvider of the default SessionFactory. */
    public static Connection getConnection() throws Exception {
        return connectionProvider().getConnection();
    }

    public static void freeConnection(Connection conn) throws Exception {
        // A null connection is ignored, so this can be called from a finally block even when
        // getConnection failed.
        if (conn != null) connectionProvider().closeConnection(conn);
    }

    /** The mapped entities as maps with entityName and table (left out when excludeNullTables and unmapped). */
    public static List getMappedClasses(boolean excludeNullTables) {
        List result = new ArrayList();
        for (Iterator<PersistentClass> i = HB.getMappings(); i.hasNext(); ) {
            PersistentClass pc = i.next();
            // Entities without a table are listed with a null table unless excludeNullTables drops
            // them.
            String table = pc.getTable() != null ? pc.getTable().getName() : null;
            if (table == null && excludeNullTables) continue;
            Map entry = new LinkedHashMap();
            entry.put("entityName", pc.getEntityName());
            entry.put("table", table);
            result.add(entry);
        }
        return result;
    }
}
