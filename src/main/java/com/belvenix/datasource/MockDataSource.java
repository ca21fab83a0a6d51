/*
 * Declares a DataSource variant whose XML config is checked against fixed allow-lists of class,
 * field, validator and operation-binding properties before it is stored or loaded.
 * cleanUnsafeConfigProps does the work in place and reports "valid", "cleaned" or the text of the
 * last problem it found. validateConfig applies it to a file record's XML and writes the stripped
 * config back, while init applies it before handing the config to the superclass. The static
 * failFast flag turns any problem into an immediate return or exception instead of silent removal.
 * Requests sent to execute or executeFileSource are answered as not supported.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.xml.sax.InputSource;

public class MockDataSource extends BasicDataSource {
    private static Logger log = new Logger(MockDataSource.class.getName());

    // The properties that a MockDataSource can declare that are safe to keep
    // server-side; all others are stripped from the config
    private static final Set<String> SAFE_CLASS_PROPERTIES = new HashSet<>(Arrays.asList(
            "ID", "description", "preventhttpcaching", "quoteTableName", "quoteColumnNames", "logSlowSQL",
            "logSlowFetch", "logSlowAdd", "logSlowUpdate", "logSlowRemove", "fields", "auditedDataSourceID",
            "generateAuditDS", "sequenceMode", "useSequences", "patternSingleWildcard", "patternMultiWildcard",
            "patternEscapeChar", "fromServer", "translatePatternOperators", "criteriaPolicy", "defaultTextMatchStyle",
            "clientOnly", "ignoreTextMatchStyleCaseSensitive", "useLocalValidators", "requiredMessage", "showPrompt",
            "enumTranslateStrategy", "enumConstantProperty", "enumOrdinalProperty", "autoDeriveTitles", "canMultiSort",
            "sparseUpdates", "noNullUpdates", "isServerDS", "omitNullDefaultsOnAdd", "nullStringValue",
            "nullIntegerValue", "nullBooleanValue", "nullDateValue", "autoJoinTransactions",

            "sqlPaging", "sqlUsePagingHint", "endGap",

            "operationBindings",

            "progressiveLoading", "progressiveLoadingThreshold", "lookAhead", "cacheAllData", "cacheMaxAge",
            "cacheData", "testData", "autoCacheAllData", "sample", "autoConvertRelativeDates", "trimMilliseconds",
            "audit", "auditDataSourceID",

            "title", "pluralTitle", "titleField", "iconField", "infoField", "dataField", "descriptionField",
            "childrenField", "qualifyColumnNames", "validateRelatedRecords", "multiInsertStrategy",
            "multiInsertBatchSize", "multiInsertNonMatchingStrategy", "cacheSyncStrategy", "defaultMultiUpdatePolicy",
            "strictSQLFiltering", "__autoConstruct",

            "constructor", "allowAdvancedCriteria",

            "mockData", "mockDataFormat", "mockDataType", "mockDataPrimaryKey",

            "fieldNamingConvention",

            "detectFieldTypes"));
    /**
     * Field properties whose values must be a Boolean or the text "true" or "false"; they are
     * merged into SAFE_FIELD_PROPERTIES so the allow-list pass keeps them and the later per-field
     * check inspects their values.
     */
    private static final Set<String> VELOCITY_FIELD_PROPERTIES = new HashSet<>(
            Arrays.asList("viewRequires", "editRequires", "initRequires", "updateRequires"));
    /**
     * Union of the velocity properties with the plain field allow-list, so a field key survives
     * stripping if it is in either set.
     */
    private static final Set<String> SAFE_FIELD_PROPERTIES = SetUtils.union(VELOCITY_FIELD_PROPERTIES,
            new HashSet<>(Arrays.asList("name", "description", "type", "mimeType", "required", "requiredMessage",
                    "nillable", "valueMap", "valueMapEnum", "length", "title", "escapeHTML", "canView", "canEdit",
                    "canSave", "canFilter", "displayFormat", "dateFormatter", "timeFormatter", "decimalPrecision",
                    "decimalPad", "precision", "hidden", "ignore", "detail", "excludeFromState", "emptyDisplayValue",
                    "primaryKey", "foreignKey", "childrenProperty", "rootValue", "sequenceName", "implicitSequence",
                    "includeFrom", "includeVia", "formula", "displayField", "useLocalDisplayFieldValue",
                    "foreignDisplayField", "viewRequiresRole", "sqlForceInsensitive", "multiple",
                    "multipleValueSeparator", "multipleStorage", "multipleStorageSeparator", "showFileInline",
                    "imageWidth", "imageHeight", "imageSize", "audit", "sqlStorageStrategy", "sqlDateFormat",
                    "storeMilliseconds", "sqlTrueValue", "sqlFalseValue", "nullReplacementValue", "sortByField",
                    "ignoreTextMatchStyle", "maxFileSize", "encodeInResponse", "fieldTreeId", "fieldTreeParentId",
                    "format", "validOperators", "defaultOperator", "validators", "editRequiresRole", "joinType",
                    "includeSummaryFunction",
                    "requiredWhen", "readOnlyWhen", "editWhen", "initWhen", "updateWhen", "visibleWhen",
                    "conditionallyRequired", "typeExplicitlyDeclared")));
    /**
     * Allow-list for each map in the operationBindings list; any other binding key is removed.
     */
    private static final Set<String> SAFE_OP_BINDING_PROPERTIES = new HashSet<>(
            Arrays.asList("operationType", "requiresRole", "requires", "requiresWhen"));

    /**
     * Allow-list for each map in a field's validators list.
     */
    private static final Set<String> SAFE_VALIDATOR_PROPERTIES = new HashSet<>(Arrays.asList("type", "name",
            "description", "applyWhen", "dependentFields", "errorMessage", "ID", "stopIfFalse", "stopOnError",
            "validateOnChange", "caseSensitive", "min", "max", "exclusive", "checkComponentData", "serverOnly",
            "precision", "roundToPrecision", "criteriaFields", "otherField", "list", "substring", "count", "expression",
            "mask", "transformTo", "passWhen", "failWhen", "fieldName", "operator", "value"));

    /**
     * Set once when the class loads, from the global "devenv" setting with a default of false;
     * when true, the first problem is returned or thrown instead of being stripped.
     */
    private static boolean failFast;

    static {
        Config gc = Config.getGlobal();
        failFast = gc.getBoolean("devenv", false);
    }

    /**
     * Validates the "fileContents" of the given file record and returns either
     * <code>null</code> if the contents are usable or the String description of
     * the error.
     * <p>
     * The config is checked against the properties a MockDataSource can safely
     * declare. If unsafe properties were removed, the cleaned config is written
     * back to the record's "fileContents".
     *
     * @param fileRecord Map of file DSRecord data
     * @return the String description of the error, or null
     * @throws Exception if unable to parse or serialize the DataSource
     */
    static String validateConfig(Map fileRecord) throws Exception {
        // A record without fileContents has nothing to check and is accepted unchanged.
        String fileContents = (String) fileRecord.get("fileContents");
        if (fileContents == null) {
            return null;
        }
        Reader contentsReader = new StringReader(fileContents);
        InputSource dsRecordSource = new InputSource(contentsReader);
        // The parsed XML is treated as a single DataSource config Map, which
        // cleanUnsafeConfigProps then edits in place.
        Map dsConfig = (Map) XML.toDSRecords(dsRecordSource);
        String lastError = cleanUnsafeConfigProps(dsConfig);

        // Only "valid" leaves the record untouched; "cleaned", and any error when failFast is off,
        // fall through to reserialize the already stripped config. For example, a config whose
        // only issue is a sourceDataSourceID key comes back "cleaned", and the record gets XML
        // without that key.
        switch (lastError) {
            case "valid":
                return null;
            case "cleaned":
                // keep going
                break;
            default:
                // With failFast on, the error text is returned and fileContents keeps the original
                // XML.
                if (failFast) {
                    return lastError;
                }
                break;
        }

        // Write the cleaned config back to the file contents

        MockDataSource dummyMDS = new MockDataSource();
        // An instance is created here only because toXML is an instance method; it writes the
        // config under the MockDataSource name.
        String newFileContents = dummyMDS.toXML(dsConfig);

        fileRecord.put("fileContents", newFileContents);

        return null;
    }

    /**
     * Removes unsafe properties from the given config in place.
     *
     * @param dsConfig the config to read/write
     * @return "valid" if nothing was wrong, "cleaned" if only sourceDataSourceID
     *         was removed, otherwise the description of the last problem found
     *         (returned at once if failFast)
     */
    static String cleanUnsafeConfigProps(Map<String, Object> dsConfig) {

        // Starts as "valid" and is overwritten by each later finding, so the returned text
        // describes the last problem seen, and any problem replaces "cleaned".
        String message = "valid";

        //////////////////////////
        // Strip out the source DataSource ID; the correct value is populated when
        // the MDS is loaded
        /////////////////////////

        if (dsConfig.containsKey("sourceDataSourceID")) {
            log.debug("Removed sourceDataSourceID"
                    + " from MockDataSource config; correct value will be populated when the MDS is loaded");
            dsConfig.remove("sourceDataSourceID");
            message = "cleaned";
        }

        //////////////////////
        // Check that the constructor is safe for serverside use
        //////////////////////

        // a constructor in backwards compatible format
        String constructor = (String) dsConfig.get("constructor");
        // A constructor key, if present, must be exactly "MockDataSource"; otherwise it is removed
        // when failFast is off.
        if (constructor != null && !"MockDataSource".equals(constructor)) {
            message = "Invalid constructor " + constructor + " specified.  Expected: MockDataSource";
            if (failFast) {
                return message;
            }
            dsConfig.remove("constructor");
            log.warn(message);
        }
        // a constructor for use with AutoConstruct
        constructor = (String) dsConfig.getOrDefault("__autoConstruct", constructor);
        // __autoConstruct wins when present; otherwise the constructor value read above is checked
        // again, and that local still holds the original string even if its key was just removed.
        // A config with neither key yields null here and so always records this message.
        if (constructor == null || !"MockDataSource".equals(constructor)) {
            message = "MockDataSource constructor expected.  Found: " + constructor;
            if (failFast) {
                return message;
            }
            dsConfig.remove("__autoConstruct");
            log.warn(message);
        }

        //////////////////////////
        // Strip out disallowed MockDataSource properties
        ///////////////////////////

        if (new HashSet<>(dsConfig.keySet()).retainAll(SAFE_CLASS_PROPERTIES)) {
            // Reached only when retainAll on a copy of the keys reported a change, meaning at
            // least one key lies outside the allow-list; working on the copy leaves the real map
            // untouched while the offending keys are collected for the log.
            List<String> badProps = new ArrayList<>();
            for (String dataSourceProp : dsConfig.keySet()) {
                if (!SAFE_CLASS_PROPERTIES.contains(dataSourceProp)) {
                    message = "Cannot add MockDataSource declared with property " + dataSourceProp;
                    if (failFast) {
                        return message;
                    }
                    badProps.add(dataSourceProp);
                }
            }
            log.warn("Removing unsafe MockDataSource properties: " + badProps);
            // retainAll on the live key set removes those entries from dsConfig itself.
            dsConfig.keySet().retainAll(SAFE_CLASS_PROPERTIES);
        }

        /////////////////////////
        // Only clientOnly: true is allowed; any other value is removed
        ////////////////////////

        if (dsConfig.containsKey("clientOnly")) {
            Object clientOnly = dsConfig.get("clientOnly");
            // Only Boolean.TRUE, or a value DataTools.equalsIgnoreCase matches to "true", is kept;
            // a null value under the key is also rejected and removed.
            if (!(Boolean.TRUE.equals(clientOnly)) && !(DataTools.equalsIgnoreCase("true", clientOnly))) {
                message = "Cannot declare MockDataSource with clientOnly: " + clientOnly;
                if (failFast) {
                    return message;
                }
                log.warn("Removing clientOnly: " + clientOnly + " from MockDataSource config");
                dsConfig.remove("clientOnly");
            }
        }

        //////////////////////////
        // Handle fields
        /////////////////////////

        List<Map> fields = (List) dsConfig.get("fields");
        // A missing fields list becomes empty, so the loop below does nothing.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        for (Map field : fields) {
            // Same copy-and-retainAll test as for the class properties, applied to each field map
            // in turn.
            if (new HashSet<>(field.keySet()).retainAll(SAFE_FIELD_PROPERTIES)) {
                List<String> badProps = new ArrayList<>();
                for (String fieldProp : (Set<String>) field.keySet()) {
                    if (!SAFE_FIELD_PROPERTIES.contains(fieldProp)) {
                        message = "Cannot add MockDataSource field declared with property " + fieldProp;
                        if (failFast) {
                            return message;
                        }
                        badProps.add(fieldProp);
                    }
                }
                log.warn("Removing unsafe MockDataSource field properties: " + badProps);
                field.keySet().retainAll(SAFE_FIELD_PROPERTIES);
            }

            //////////////
            // Check velocity fields
            //////////////
            List<String> badProps = new ArrayList<>();
            // These keys survived the allow-list pass, so their values are checked here: a Boolean
            // or the text "true" or "false" passes, and anything else is collected for removal.
            for (String velocityProp : VELOCITY_FIELD_PROPERTIES) {
                if (field.containsKey(velocityProp)) {
                    Object velocityValue = field.get(velocityProp);
                    if (!(velocityValue instanceof Boolean) && !(DataTools.equalsIgnoreCase("true", velocityValue))
                            && !(DataTools.equalsIgnoreCase("false", velocityValue))) {
                        message = "MockDataSource velocity field " + velocityProp + " must be 'true' or 'false'";
                        if (failFast) {
                            return message;
                        }
                        badProps.add(velocityProp);
                    }
                }
            }
            if (!badProps.isEmpty()) {
                log.warn("Removing unsafe MockDataSource field properties: " + badProps);
                // removeAll drops only the rejected velocity keys, leaving the field's other
                // properties in place.
                field.keySet().removeAll(badProps);
            }

            //////// Validate validators /////////

            List<Map> validators = (List<Map>) field.get("validators");
            // Fields without validators skip straight to the next field.
            if (validators == null) {
                continue;
            }
            for (Map validator : validators) {
                // Each validator map is stripped to SAFE_VALIDATOR_PROPERTIES with the same
                // copy-and-compare test.
                if (new HashSet<>(validator.keySet()).retainAll(SAFE_VALIDATOR_PROPERTIES)) {
                    badProps = new ArrayList<>();
                    for (String validatorProp : (Set<String>) validator.keySet()) {
                        if (!SAFE_VALIDATOR_PROPERTIES.contains(validatorProp)) {
                            message = "Cannot add MockDataSource field validator declared with property " + validatorProp;
                            if (failFast) {
                                return message;
                            }
                            badProps.add(validatorProp);
                        }
                    }
                    log.warn("Removing unsafe MockDataSource field validator properties: " + badProps);
                    validator.keySet().retainAll(SAFE_VALIDATOR_PROPERTIES);
                }
            }
        }

        //////////////////////////
        // Handle operation bindings
        /////////////////////////

        List<Map> bindings = (List<Map>) dsConfig.get("operationBindings");
        // A missing operationBindings list is treated as empty.
        if (bindings == null) {
            bindings = new ArrayList<>();
        }
        for (Map binding : bindings) {
            // Same test for each binding; a binding that loses keys stays in the list with only
            // its allowed properties.
            if (new HashSet<>(binding.keySet()).retainAll(SAFE_OP_BINDING_PROPERTIES)) {
                List<String> badProps = new ArrayList<>();
                for (String bindingProp : (Set<String>) binding.keySet()) {
                    if (!SAFE_OP_BINDING_PROPERTIES.contains(bindingProp)) {
                        message = "Cannot add MockDataSource operation binding declared with property " + bindingProp;
                        if (failFast) {
                            return message;
                        }
                        badProps.add(bindingProp);
                    }
                }
                log.warn("Removing unsafe MockDataSource operation binding properties: " + badProps);
                binding.keySet().retainAll(SAFE_OP_BINDING_PROPERTIES);
            }
        }

        // Reached only when failFast is off or no problem occurred; by now every key that failed a
        // check has been removed from the config.
        return message;
    }

    /**
     * Serializes the given DataSource config as a MockDataSource.
     *
     * @param dsConfig the Map containing the declarative DataSource info
     * @return XML which wholly expresses the declarative DataSource info
     */
    @Override
    public String toXML(Map dsConfig) {
        // Delegates to the two-argument toXML, passing "MockDataSource" as the name to write the
        // config under.
        return toXML(dsConfig, "MockDataSource");
    }

    @Override
    public boolean isMock() {
        // Reports this DataSource as a mock to any caller that branches on isMock.
        return true;
    }

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        // Strips unsafe properties from theConfig in place before the superclass sees it; "valid"
        // and "cleaned" both proceed straight on.
        String lastError = cleanUnsafeConfigProps(theConfig);
        switch (lastError) {
            case "valid":
            case "cleaned":
                break;
            default:
                if (failFast) {
                    // With failFast on, construction stops with the problem text; otherwise init
                    // continues with the stripped config.
                    throw new Exception("Unable to create MockDataSource: " + lastError);
                }
                break;
        }
        super.init(theConfig, dsRequest);
    }

    /**
     * MockDataSource does not support server-side execution; the request is
     * answered as not supported.
     */
    @Override
    public DSResponse execute(DSRequest dsRequest) throws Exception {
        // Every server-side request is answered by notSupported, whatever its operation type.
        return notSupported(dsRequest);
    }

    //////////////
    // MockDataSource does not support file source operations either.
    //
    @Override
    public DSResponse executeFileSource(DSRequest dsRequest) throws Exception {
        return notSupported(dsRequest);
    }
}
