package com.belvenix.tools;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.hibernate.HB;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the tables of SQL DataSources and loads their test data. The static flags apply to
 * every processDataSource call that follows.
 */
public class SQLImport {

    private static Logger log = new Logger(SQLImport.class);

    public static boolean schemaOnly = false;
    public static boolean dropTables = false;
    public static boolean createTables = false;

    /**
     * Drops and/or creates the DataSource's table as the flags ask, then, unless schemaOnly,
     * adds the records of its test data file through the DataSource. A constraint violation while
     * adding is thrown as a ConstraintViolationException. Returns false when the DataSource is
     * neither an SQL nor a Hibernate DataSource, or when nothing was done.
     */
    public static boolean processDataSource(String dsName) throws Exception {
        DataSource ds = DataSourceManager.get(dsName, null);
        if (ds == null) throw new Exception("DataSource '" + dsName + "' not found");
        try {
            String type = ds.getType();
            if (!"sql".equals(type) && !"hibernate".equals(type)) {
                log.warn("Not importing DataSource '" + dsName + "' of type " + type);
                return false;
            }
            // Hibernate tables come from recreateHibernateSchema()
            boolean done = dropTables || createTables;
            if ("sql".equals(type) && done) replaceTable((SQLDataSource) ds);
            String testFile = ds.getTestFileName();
            if (!schemaOnly && testFile != null) {
                for (Iterator i = readTestData(testFile).iterator(); i.hasNext();) addRecord(ds, (Map) i.next());
                if ("sql".equals(type) && createTables) restartSequences((SQLDataSource) ds);
                done = true;
            }
            return done;
        } finally {
            DataSourceManager.free(ds);
        }
    }

    public static void recreateHibernateSchema() throws Exception {
        SchemaExport export = HB.getSchemaExport();
        export.setHaltOnError(false);
        // create() drops the schema first
        export.create(EnumSet.of(TargetType.DATABASE), HB.getMetadata());
        for (Object e : export.getExceptions()) log.warn("Hibernate schema export: " + e);
    }

    static void replaceTable(SQLDataSource ds) throws Exception {
        String table = ds.getTableName();
        Connection conn = ds.getConnection();
        try (Statement s = conn.createStatement()) {
            if (dropTables) s.executeUpdate("DROP TABLE IF EXISTS " + table);
            if (createTables) s.executeUpdate(createTableSQL(ds, table, conn.getMetaData().getDatabaseProductName()));
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            ds.freeConnection(conn);
        }
    }

    /** CREATE TABLE from the DataSource's own fields (not those of other tables or customSQL ones). */
    static String createTableSQL(DataSource ds, String table, String product) {
        product = product.toLowerCase();
        boolean pg = product.contains("postgres"), my = product.contains("mysql") || product.contains("mariadb");
        List columns = new ArrayList(), keys = new ArrayList();
        for (Iterator i = ds.getFieldNames().iterator(); i.hasNext();) {
            DSField field = ds.getField((String) i.next());
            if ("true".equals(String.valueOf(field.get("customSQL"))) || field.get("includeFrom") != null) continue;
            String column = field.get("nativeName") != null ? (String) field.get("nativeName") : field.getName();
            Object len = field.get("length");
            int length = len == null ? 255 : Integer.parseInt(len.toString());
            String type = String.valueOf(field.getType()), sqlType;
            if (type.equals("integer") || type.equals("intEnum")) sqlType = "INTEGER";
            else if (type.equals("sequence")) sqlType = my ? "INTEGER AUTO_INCREMENT" : "INTEGER GENERATED BY DEFAULT AS IDENTITY";
            else if (type.equals("float") || type.equals("decimal")) sqlType = "DOUBLE PRECISION";
            else if (type.equals("boolean")) sqlType = "BOOLEAN";
            else if (type.equals("date")) sqlType = "DATE";
            else if (type.equals("time")) sqlType = "TIME";
            else if (type.equals("datetime")) sqlType = my ? "DATETIME" : "TIMESTAMP";
            else if (type.equals("binary") || type.equals("imageFile")) sqlType = pg ? "BYTEA" : "BLOB";
            else sqlType = length > 4000 ? (pg || my ? "TEXT" : "CLOB") : "VARCHAR(" + length + ")";
            columns.add(column + " " + sqlType);
            if ("true".equals(String.valueOf(field.get("primaryKey")))) keys.add(column);
        }
        if (!keys.isEmpty()) columns.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
        return "CREATE TABLE " + table + " (" + String.join(", ", columns) + ")";
    }

    /** Identity columns of a made table go on past the keys its test data gave (MariaDB/MySQL do so themselves). */
    static void restartSequences(SQLDataSource ds) throws Exception {
        Connection conn = ds.getConnection();
        try (Statement s = conn.createStatement()) {
            String product = conn.getMetaData().getDatabaseProductName().toLowerCase(), table = ds.getTableName();
            if (product.contains("mysql") || product.contains("mariadb")) return;
            for (Iterator i = ds.getFieldNames().iterator(); i.hasNext();) {
                DSField field = ds.getField((String) i.next());
                if (!"sequence".equals(field.getType())) continue;
                String column = field.get("nativeName") != null ? (String) field.get("nativeName") : field.getName();
                long next;
                try (ResultSet rs = s.executeQuery("SELECT MAX(" + column + ") FROM " + table)) {
                    next = rs.next() ? rs.getLong(1) + 1 : 1;
                }
                s.executeUpdate("ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + next);
            }
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            ds.freeConnection(conn);
        }
    }

    /** The records of a test data file: &lt;record&gt; elements whose attributes and child elements are the values. */
    static List readTestData(String fileName) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        File file = new File(fileName);
        InputStream in = file.exists() ? Files.newInputStream(file.toPath())
                                       : SQLImport.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) throw new Exception("Test data file " + fileName + " not found");
        List records = new ArrayList();
        try (InputStream is = in) {
            NodeList nodes = dbf.newDocumentBuilder().parse(is).getElementsByTagName("record");
            for (int i = 0; i < nodes.getLength(); i++) {
                Map record = new LinkedHashMap();
                NamedNodeMap attrs = nodes.item(i).getAttributes();
                for (int a = 0; a < attrs.getLength(); a++) record.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
                for (Node n = nodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) record.put(n.getNodeName(), n.getTextContent());
                }
                records.add(record);
            }
        }
        return records;
    }

    static void addRecord(DataSource ds, Map record) throws Exception {
        for (Iterator i = record.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            DSField field = ds.getField((String) e.getKey());
            String type = field == null ? null : field.getType(), value = (String) e.getValue();
            if ("integer".equals(type) || "sequence".equals(type)) e.setValue(Long.valueOf(value.trim()));
            else if ("float".equals(type) || "decimal".equals(type)) e.setValue(Double.valueOf(value.trim()));
            else if ("boolean".equals(type)) e.setValue(Boolean.valueOf(value.trim()));
        }
        DSResponse resp;
        try {
            DSRequest req = new DSRequest(ds, "add");
            req.setValues(record);
            resp = req.execute();
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ConstraintViolationException) throw (ConstraintViolationException) t;
                if (t instanceof SQLIntegrityConstraintViolationException ||
                    t instanceof SQLException && String.valueOf(((SQLException) t).getSQLState()).startsWith("23")) {
                    throw new ConstraintViolationException(t.getMessage(), (SQLException) t, null);
                }
            }
            throw e;
        }
        if (resp.getStatus() < 0) {
            throw new Exception("Adding test record " + record + " to '" + ds.getID() + "' failed: " +
                                (resp.getErrors() != null ? resp.getErrors() : resp.getData()));
        }
    }
}
