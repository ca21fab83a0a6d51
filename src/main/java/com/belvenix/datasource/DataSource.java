package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.xml.XML;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * A DataSource: a definition (ID, fields, operation bindings ...) read from an
 * <code>&lt;ID&gt;.ds.xml</code> file, and the operations run against it.
 * <p>
 * A definition is looked up by ID in a repository folder given to
 * {@link #forName(String, String, DSRequest)}, then at the "datasources.&lt;ID&gt;.location"
 * setting (a folder or the file itself), then in the folders listed in "project.datasources"
 * (each relative to the working folder, the web root or the class path), then on the class path
 * under "framework/ds/". Instances are pooled by
 * {@link DataSourceManager}; a borrowed instance is owned by the thread that borrowed it.
 */
public abstract class DataSource {

    /** the folder on the class path that holds the framework's own DataSources */
    public static final String FRAMEWORK_FOLDER = "framework/ds/";

    private static final List<String> FILE_SOURCE_OPERATIONS = Arrays.asList("getFile", "hasFile", "listFiles",
            "removeFile", "saveFile", "renameFile", "getFileVersion", "listFileVersions", "removeFileVersion");

    private static final AtomicLong instanceCounter = new AtomicLong();
    private static final ThreadLocal<Deque<DataTypeMap>> loadFlags = ThreadLocal.withInitial(ArrayDeque::new);

    protected DataTypeMap dsConfig = new DataTypeMap();
    protected Map<String, DSField> fields = new LinkedHashMap<>();
    private String name;
    private String configFilename;
    private long configLastModified;
    private final long instanceId = instanceCounter.incrementAndGet();
    private volatile Thread owningThread;
    private boolean stateCleared;
    private boolean cacheable = true;

    // ---------------------------------------------------------------- loading

    /** The DataSource with the given ID, or null when no definition is found. */
    public static DataSource forName(String name, DSRequest req) throws Exception {
        return forName(name, null, req);
    }

    /** The DataSource with the given ID, looked up in the repository folder first; null when not found. */
    public static DataSource forName(String name, String repo, DSRequest req) throws Exception {
        if (name == null) return null;
        Object location = locate(name, repo);
        if (location == null) return null;
        Map config;
        String filename;
        long lastModified = 0;
        if (location instanceof File) {
            File file = (File) location;
            filename = file.getPath();
            lastModified = file.lastModified();
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config = (Map) XML.toDSRecords(new InputSource(r));
            }
        } else {
            filename = (String) location;
            try (InputStream in = DataSource.class.getClassLoader().getResourceAsStream(filename)) {
                config = (Map) XML.toDSRecords(new InputSource(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        }
        if (config.get("ID") == null) config.put("ID", name);
        DataSource ds = fromConfig(config, req);
        ds.name = name;
        ds.configFilename = filename;
        ds.configLastModified = lastModified;
        return ds;
    }

    /** The definition file (a File) or class path resource (a String) for the ID, or null. */
    static Object locate(String name, String repo) {
        String fileName = name + ".ds.xml";
        List<String> folders = new ArrayList<>();
        if (repo != null) folders.add(repo);
        Config config = Config.getGlobal();
        String location = config.getPath("datasources." + name + ".location");
        if (location != null) {
            if (location.endsWith(".xml")) {
                if (new File(location).isFile()) return new File(location);
            } else {
                folders.add(location);
            }
        }
        folders.addAll(config.getCommaSeparatedList("project.datasources", new ArrayList()));
        for (String folder : folders) {
            ISCFile file = ISCFile.newInstance(folder.trim() + "/" + fileName);
            if (file.exists()) return new File(file.getPath());
        }
        String resource = FRAMEWORK_FOLDER + fileName;
        return DataSource.class.getClassLoader().getResource(resource) != null ? resource : null;
    }

    /** A DataSource from the XML text of its definition. */
    public static DataSource fromXML(String xml) throws Exception {
        return fromConfig((Map) XML.toDSRecords(new InputSource(new StringReader(xml))), null);
    }

    /**
     * Creates and initializes the DataSource a definition describes. The class comes from the
     * definition: the MockDataSource tag (or constructor), "unionOf" (UnionDataSource, or
     * SQLUnionDataSource with "_forceSQLUnionDataSource"), serverType "sql" or "hibernate",
     * "serverConstructor" (a class name); otherwise BasicDataSource.
     */
    public static DataSource fromConfig(Map config, DSRequest req) throws Exception {
        String className;
        if ("MockDataSource".equals(config.get(XML.AUTO_CONSTRUCT)) || "MockDataSource".equals(config.get("constructor"))) {
            className = MockDataSource.class.getName();
        } else if (config.get("unionOf") != null) {
            className = DataTools.asBoolean(config.get("_forceSQLUnionDataSource"))
                    ? "com.belvenix.sql.SQLUnionDataSource" : UnionDataSource.class.getName();
        } else if ("sql".equals(config.get("serverType"))) {
            className = "com.belvenix.sql.SQLDataSource";
        } else if ("hibernate".equals(config.get("serverType"))) {
            className = "com.belvenix.hibernate.HibernateDataSource";
        } else if (config.get("serverConstructor") != null) {
            className = config.get("serverConstructor").toString().trim();
        } else {
            className = BasicDataSource.class.getName();
        }
        DataSource ds = (DataSource) Class.forName(className).getDeclaredConstructor().newInstance();
        ds.init(config, req);
        return ds;
    }

    /**
     * Sets this DataSource up from its definition: fields (a List, or a Map by name) become
     * DSFields, operation bindings DataTypeMaps, and in-memory records ("cacheData"/"testData")
     * take their fields' types. A DataSource that provides additional fields gets them after its
     * declared fields.
     */
    public void init(Map config, DSRequest req) throws Exception {
        dsConfig = new DataTypeMap(config);
        if (name == null) name = dsConfig.getString("ID");
        fields = new LinkedHashMap<>();
        for (Map field : asList(config.get("fields"))) {
            DSField dsField = new DSField(field);
            fields.put(dsField.getName(), dsField);
        }
        List<DSField> declared = new ArrayList<>(fields.values());
        dsConfig.put("fields", fields);
        if (this instanceof ProvidesAdditionalFields) {
            Map<String, Map> additional = ((ProvidesAdditionalFields) this).getAdditionalFields();
            for (Map.Entry<String, Map> e : additional.entrySet()) {
                if (fields.containsKey(e.getKey())) continue;
                DSField dsField = new DSField(e.getValue());
                dsField.put("name", e.getKey());
                fields.put(e.getKey(), dsField);
            }
        }
        // the config reads as the definition again: the declared fields as a list
        dsConfig.put("fields", declared);
        List<DataTypeMap> bindings = new ArrayList<>();
        for (Map binding : asList(config.get("operationBindings"))) bindings.add(new DataTypeMap(binding));
        dsConfig.put("operationBindings", bindings);
        for (String key : new String[] {"cacheData", "testData"}) {
            if (config.get(key) == null) continue;
            List<Map> records = new ArrayList<>();
            for (Map record : asList(config.get(key))) records.add(typedRecord(record));
            dsConfig.put(key, records);
        }
    }

    /** A List of Maps: the List given, a single Map as a one-element List, the values of a Map of Maps. */
    static List<Map> asList(Object value) {
        if (value == null || value instanceof String) return new ArrayList<>();
        if (value instanceof Collection) return new ArrayList<>((Collection<Map>) value);
        Map map = (Map) value;
        if (!map.isEmpty() && map.values().stream().allMatch(v -> v instanceof Map)) {
            return new ArrayList<>((Collection<Map>) map.values());
        }
        return new ArrayList<>(Collections.singletonList(map));
    }

    private Map typedRecord(Map record) {
        Map result = new LinkedHashMap();
        for (Object o : record.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object value = e.getValue();
            DSField field = fields.get(String.valueOf(e.getKey()));
            if (field != null && value instanceof String) {
                String s = ((String) value).trim();
                try {
                    switch (getSimpleBaseType(field.getType())) {
                        // an Integer where it fits, as a driver hands out an INTEGER column
                        case "integer": long l = Long.parseLong(s); value = l == (int) l ? (Object) (int) l : (Object) l; break;
                        case "float": value = Double.valueOf(s); break;
                        case "boolean": value = Boolean.valueOf(s); break;
                        default:
                    }
                } catch (NumberFormatException ex) {
                    // left as text
                }
            }
            result.put(e.getKey(), value);
        }
        return result;
    }

    // ---------------------------------------------------------------- load flags

    /** The load flags in effect on this thread (an empty map when none were pushed). */
    public static DataTypeMap getLoadFlags() {
        DataTypeMap flags = loadFlags.get().peek();
        return flags != null ? flags : new DataTypeMap();
    }

    public static void pushLoadFlags(DataTypeMap flags) {
        loadFlags.get().push(flags != null ? flags : new DataTypeMap());
    }

    public static void popLoadFlags() {
        loadFlags.get().poll();
    }

    // ---------------------------------------------------------------- types and kinds

    /** The simple base type of a builtin field type name, or null for any other name. */
    public static Object getBuiltinType(String typeName) {
        String base = simpleType(typeName);
        return "any".equals(base) ? null : base;
    }

    /** The simple base type (text, integer, float, boolean, date, datetime, time) of a field type; "text" for others. */
    public String getSimpleBaseType(String typeName) {
        String base = simpleType(typeName);
        return "any".equals(base) ? "text" : base;
    }

    private static String simpleType(String type) {
        if (type == null) return "any";
        switch (type) {
            case "integer": case "sequence": case "int": case "long": return "integer";
            case "float": case "decimal": case "double": case "number": return "float";
            case "boolean": return "boolean";
            case "date": return "date";
            case "datetime": case "creatorTimestamp": case "modifierTimestamp": return "datetime";
            case "time": return "time";
            case "text": case "string": case "enum": case "intEnum": case "password": case "link": case "image":
            case "imageFile": case "binary": case "ntext": case "creator": case "modifier": case "localeInt":
            case "localeFloat": case "localeCurrency": case "phoneNumber":
                return "text";
            default: return "any";
        }
    }

    /**
     * Whether a DataSource with this ID has no definition to load and so is not pooled (unless
     * dynamic DataSources are pooled).
     */
    public static boolean isUnPooledDynamicDS(String name, boolean poolDynamic, DSRequest req) {
        return !poolDynamic && name != null && locate(name, null) == null;
    }

    /** Whether this instance was not loaded from a definition and so is not returned to a pool. */
    public static boolean isUnPooledDynamicDS(DataSource ds, boolean poolDynamic) {
        return !poolDynamic && ds != null && ds.configFilename == null;
    }

    public static boolean isCrud(String operationType) {
        return "fetch".equals(operationType) || "add".equals(operationType)
                || "update".equals(operationType) || "remove".equals(operationType);
    }

    public static boolean isFetch(String operationType) {
        return "fetch".equals(operationType);
    }

    public static boolean isFileSource(String operationType) {
        return FILE_SOURCE_OPERATIONS.contains(operationType);
    }

    /** Whether a CRUD request is a step of a file-source operation (its operationId names one). */
    public static boolean isFileSourceSubrequest(String operationType, String operationId) {
        return isCrud(operationType) && FILE_SOURCE_OPERATIONS.contains(operationId);
    }

    public boolean isSQLDataSource() {
        return this instanceof ISQLDataSource;
    }

    // ---------------------------------------------------------------- definition

    public DataTypeMap getConfig() {
        return dsConfig;
    }

    public String getID() {
        String id = dsConfig.getString("ID");
        return id != null ? id : name;
    }

    /** The ID this instance was loaded (and is pooled) under. */
    public String getName() {
        return name != null ? name : getID();
    }

    /** The serverType ("sql", "hibernate" ...), or null. */
    public String getType() {
        return dsConfig.getString("serverType");
    }

    /** The file (or class path resource) the definition was read from, or null. */
    public String getConfigFilename() {
        return configFilename;
    }

    /**
     * The file of test records: the "testFileName" setting, else an existing
     * <code>&lt;ID&gt;.data.xml</code> next to the definition; null when there is none.
     */
    public String getTestFileName() {
        String testFile = dsConfig.getString("testFileName");
        if (testFile != null || configFilename == null) return testFile;
        File file = new File(new File(configFilename).getParentFile(), getID() + ".data.xml");
        return file.isFile() ? file.getPath() : null;
    }

    public List<DSField> getFields() {
        return new ArrayList<>(fields.values());
    }

    public DSField getField(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }

    public List getFieldNames() {
        return new ArrayList<>(fields.keySet());
    }

    /** The name of the first primary key field, or null. */
    public String getPrimaryKey() {
        for (DSField field : fields.values()) {
            if (DataTools.asBoolean(field.get("primaryKey"))) return field.getName();
        }
        return null;
    }

    public Map getServerObjectConfig() {
        return dsConfig.getMap("serverObject");
    }

    public boolean allowAdvancedCriteria() {
        return dsConfig.getBoolean("allowAdvancedCriteria", true);
    }

    public boolean allowAggregation() {
        return dsConfig.getBoolean("allowAggregation", true);
    }

    public boolean dropExtraFields() {
        return dsConfig.getBoolean("dropExtraFields", false);
    }

    public boolean dropExtraFieldsDefined() {
        return dsConfig.get("dropExtraFields") != null;
    }

    // ---------------------------------------------------------------- operation bindings

    /** The operation type's default operationId: "&lt;ID&gt;_&lt;operationType&gt;". */
    public String getAutoOperationId(String operationType) {
        return operationType == null ? null : getID() + "_" + operationType;
    }

    public DataTypeMap getOperationBinding(DSRequest req) {
        return req == null ? null : (DataTypeMap) getOperationBinding(req.getOperationType(), req.getOperationId());
    }

    /**
     * The binding of the operation type with the given operationId; with no operationId (or the
     * automatic one) the binding of that type that declares no operationId. Null when none.
     */
    public Map getOperationBinding(String operationType, String operationId) {
        boolean auto = operationId == null || operationId.equals(getAutoOperationId(operationType));
        for (Map o : asList(dsConfig.get("operationBindings"))) {
            DataTypeMap binding = o instanceof DataTypeMap ? (DataTypeMap) o : new DataTypeMap(o);
            if (!String.valueOf(operationType).equals(binding.getString("operationType"))) continue;
            String id = binding.getString("operationId");
            if (auto ? id == null || id.equals(operationId) : operationId.equals(id)) return binding;
        }
        return null;
    }

    /** The binding to run the request with: the one given when its operation type is the request's, else null. */
    public Map validateOperationBinding(DSRequest req, Map binding) {
        if (binding == null) return null;
        Object type = binding.get("operationType");
        return type == null || type.equals(req.getOperationType()) ? binding : null;
    }

    // ---------------------------------------------------------------- pool and thread lifecycle

    public Object getInstanceId() {
        return instanceId;
    }

    public void activateOnThread(Thread thread) {
        owningThread = thread;
    }

    public Thread getOwningThread() {
        return owningThread;
    }

    /** Drops the owning thread (and any per-use state) unless that was already done. */
    public void clearState() {
        if (stateCleared) return;
        owningThread = null;
        stateCleared = true;
    }

    public void setStateCleared(boolean stateCleared) {
        this.stateCleared = stateCleared;
    }

    /** Readies the instance to lie idle in a pool. */
    public void passivate() {
        clearState();
    }

    public boolean isCacheableAcrossSandboxes() {
        return cacheable;
    }

    public void setIsCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /** Whether the definition file changed (or vanished) since this instance was read from it. */
    public boolean isStale() {
        if (configFilename == null || configLastModified == 0) return false;
        File file = new File(configFilename);
        return !file.isFile() || file.lastModified() != configLastModified;
    }

    // ---------------------------------------------------------------- serialization

    /** The definition as XML under the given tag (fields and bindings as lists of elements). */
    public String toXML(Map config, String tagName) {
        Map copy = new LinkedHashMap(config);
        copy.remove(XML.AUTO_CONSTRUCT);
        if (copy.get("fields") instanceof Map) copy.put("fields", asList(copy.get("fields")));
        StringWriter out = new StringWriter();
        try {
            XML.recordToXML(tagName, copy, out, true, null);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** The definition as a JS object literal (fields as a list). */
    public void toJSON(Writer out, JSTranslater translater) throws Exception {
        translater.toJS(getDefinition(), out);
    }

    /** The definition with every field; an answer holding this DataSource is written as it. */
    @JsonValue
    public Map getDefinition() {
        Map copy = new LinkedHashMap(dsConfig);
        copy.put("fields", getFields());
        return copy;
    }

    // ---------------------------------------------------------------- validation

    /**
     * Checks the values against the fields: required (for an update only the values present),
     * the field type, the length and the validators the field declares. Returns the errors, or
     * null when there are none.
     */
    public ErrorReport validate(Map values, boolean isUpdate) {
        ErrorReport report = new ErrorReport();
        if (values == null) values = Collections.emptyMap();
        for (DSField field : fields.values()) {
            String fieldName = field.getName();
            Object value = values.get(fieldName);
            boolean empty = value == null || "".equals(value);
            if (DataTools.asBoolean(field.get("required")) && empty && (!isUpdate || values.containsKey(fieldName))) {
                Object msg = field.get("requiredMessage");
                report.addError(fieldName, msg != null ? msg.toString() : "Field is required");
                continue;
            }
            if (empty) continue;
            String typeError = typeError(getSimpleBaseType(field.getType()), value);
            if (typeError != null) {
                report.addError(fieldName, typeError);
                continue;
            }
            Object length = field.get("length");
            if (length != null && value.toString().length() > Integer.parseInt(length.toString().trim())) {
                report.addError(fieldName, "Value is longer than the maximum length of " + length);
            }
            for (Map validator : asList(field.get("validators"))) {
                String error = validatorError(validator, value);
                if (error != null) {
                    Object msg = validator.get("errorMessage");
                    report.addError(fieldName, msg != null ? msg.toString() : error);
                }
            }
        }
        return report.isEmpty() ? null : report;
    }

    private static String typeError(String type, Object value) {
        String s = value.toString().trim();
        switch (type) {
            case "integer":
                if (value instanceof Number ? ((Number) value).doubleValue() % 1 != 0 : !s.matches("[-+]?\\d+")) {
                    return "Must be a whole number.";
                }
                return null;
            case "float":
                return value instanceof Number || toDouble(s) != null ? null : "Must be a valid decimal.";
            case "boolean":
                return value instanceof Boolean || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")
                        ? null : "Must be a true/false value.";
            case "date":
                return value instanceof java.util.Date || s.matches("\\d{4}-\\d{2}-\\d{2}.*") ? null : "Must be a date.";
            default:
                return null;
        }
    }

    private static Double toDouble(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The default message of a failed validator (integerRange, floatRange, lengthRange, regexp, isOneOf, contains ...), or null. */
    private static String validatorError(Map validator, Object value) {
        String type = String.valueOf(validator.get("type"));
        Object min = validator.get("min"), max = validator.get("max");
        String s = value.toString();
        switch (type) {
            case "integerRange":
            case "floatRange": {
                Double d = toDouble(s.trim());
                if (d == null) return "Must be a number.";
                if (min != null && d < Double.parseDouble(min.toString())) return "Must be no less than " + min + ".";
                if (max != null && d > Double.parseDouble(max.toString())) return "Must be no more than " + max + ".";
                return null;
            }
            case "lengthRange":
                if (min != null && s.length() < Integer.parseInt(min.toString())) return "Must be at least " + min + " characters.";
                if (max != null && s.length() > Integer.parseInt(max.toString())) return "Must be at most " + max + " characters.";
                return null;
            case "regexp":
                return Pattern.compile(String.valueOf(validator.get("expression"))).matcher(s).matches()
                        ? null : "Value does not match the required pattern.";
            case "isOneOf": {
                Object list = validator.get("list");
                Collection allowed = list instanceof Collection ? (Collection) list
                        : Arrays.asList(String.valueOf(list).split(","));
                for (Object a : allowed) if (String.valueOf(a).trim().equals(s)) return null;
                return "Not a valid option.";
            }
            case "contains":
                return s.contains(String.valueOf(validator.get("substring"))) ? null
                        : "Must contain '" + validator.get("substring") + "'.";
            case "doesntContain":
                return s.contains(String.valueOf(validator.get("substring")))
                        ? "Must not contain '" + validator.get("substring") + "'." : null;
            case "isInteger":
                return typeError("integer", value);
            case "isFloat":
                return typeError("float", value);
            case "isBoolean":
                return typeError("boolean", value);
            default:
                return null;
        }
    }

    /** A validation-error response for an add or update whose values fail {@link #validate}; else null. */
    public DSResponse validateDSRequest(DSRequest req) {
        String op = req.getOperationType();
        if (!"add".equals(op) && !"update".equals(op)) return null;
        List<Map> valueSets = new ArrayList<>(req.getValueSets());
        if (valueSets.isEmpty()) valueSets.add(req.getValues());
        for (Map values : valueSets) {
            ErrorReport errors = validate(values, "update".equals(op));
            if (errors != null) {
                DSResponse resp = new DSResponse(this);
                resp.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
                resp.setErrors(errors);
                return resp;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- operations

    /** Adds each record with an "add" request; answers how many were added. */
    public long insert(List records) throws Exception {
        long added = 0;
        for (Object record : records) {
            DSRequest req = new DSRequest(this, "add");
            req.setValues((Map) record);
            if (req.execute().getStatus() >= 0) added++;
        }
        return added;
    }

    /**
     * Runs the request: unless it has been through DMI already, DataSourceDMI first (a non-null
     * answer is returned); then the built-in operation for its type, adds and updates being
     * validated first.
     */
    public DSResponse execute(DSRequest req) throws Exception {
        if (req.ds == null) req.ds = this;
        if (!req.isBeenThroughDMI()) {
            DSResponse resp = DataSourceDMI.execute(req, req.getRPCManager(), req.getContext());
            if (resp != null) return resp;
        }
        String op = req.getOperationType();
        if (isFileSource(op)) return executeFileSource(req);
        DSResponse failure = validateDSRequest(req);
        if (failure != null) return failure;
        switch (op == null ? "" : op) {
            case "fetch": return executeFetch(req);
            case "add": return executeAdd(req);
            case "update": return executeUpdate(req);
            case "remove": return executeRemove(req);
            case "custom": return executeCustom(req);
            default: return notSupported(req);
        }
    }

    public DSResponse executeFetch(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeAdd(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeCustom(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeFileSource(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /** A successful response holding one page of records that starts at startRow, of total rows in all. */
    protected static DSResponse pageResponse(List records, long startRow, long total) {
        DSResponse resp = new DSResponse(records);
        resp.setStatus(DSResponse.STATUS_SUCCESS);
        resp.setStartRow(startRow);
        resp.setEndRow(startRow + records.size());
        resp.setTotalRows(total);
        return resp;
    }

    protected static DSResponse failure(String message) {
        DSResponse resp = new DSResponse(message);
        resp.setStatus(DSResponse.STATUS_FAILURE);
        return resp;
    }

    protected static DSResponse success(List records) {
        return pageResponse(records, 0, records.size());
    }

    /** A failure response saying this DataSource does not support the request's operation. */
    public DSResponse notSupported(DSRequest req) {
        DSResponse resp = new DSResponse(this);
        resp.setStatus(DSResponse.STATUS_FAILURE);
        resp.setData("Operation type '" + req.getOperationType() + "' is not supported by DataSource '"
                + getID() + "' (" + getClass().getSimpleName() + ")");
        return resp;
    }
}
