package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.oro.text.perl.Perl5Util;

/**
 * <p>Given a text source, constructs record objects from a format similar
 * to comma-delimited, and can optionally insert the records into a specified
 * datasource.</p>
 * <p/>
 * <p> Notes:<br>
 * If this class is instantiated via the default constructor, it will assume a delimited format.
 * The default delimiter is ','.</p>
 * <p/>
 */
public class DataImport extends Base {
    /**
     * How to print directly to system.out.
     */
    private static PrintStream sysout = System.out;

    /**
     * How to print directly to system.err
     */
    private static PrintStream syserr = System.err;

    /**
     * Default database (from config settings).
     */
    private static String db;

    /**
     * Instantiate a log...
     */
    private static Logger log = new Logger(DataImport.class.getName());

    static {
        db = config.getString("sql.defaultDatabase");
        if (db == null)
            log.error("sql.defaultDatabase not defined in config file!");
    }

    /**
     * Standard output stream.
     */
    private static PrintStream out = System.out;

    /**
     * A list of the datasource types that this class will attempt to use a translator for.
     */
    private static final List dsTypes =
            DataTools.arrayToList(new String[]{
                "text", "number", "sequence", "float", "datetime", "date"
            });

    /**
     * This is a list of the names of the translation methods that correspond to {@link #dsTypes}.
     */
    private static final List dsTranslaters =
            DataTools.arrayToList(new String[]{
                "com.belvenix.tools.DataImport.parseText",
                "com.belvenix.tools.DataImport.parseNumber",
                "com.belvenix.tools.DataImport.parseNumber",
                "com.belvenix.tools.DataImport.parseFloat",
                "com.belvenix.tools.DataImport.parseDateTime",
                "com.belvenix.tools.DataImport.parseDate"
            });

    /**
     * This map binds the datasource types to the translation methods.
     */
    private static final Map defaultTranslaters = DataTools.mapFromLists(dsTypes, dsTranslaters);


    /**
     * JavaScript to Java translator.
     */
    protected static JSTranslater jsTrans = new JSTranslater();

    /**
     * ORO utility.
     */
    protected static Perl5Util perl = new Perl5Util();


    /**
     * Provides access to the input data.  Set by constructor to JS_LITERAL or DELIMITED.  If no value
     * is specified, DELIMITED is assumed.
     */
    protected int inputType;

    /**
     * Only used if the InputType is something besides JS_LITERAL.  Specifies the
     * field separator.  The default delimiter is ','.
     */
    protected String delimiter = null;

    /**
     * The quote string used when processing delimited imports.  It defaults to '"'.
     */
    protected String quoteString;

    /**
     * Records any errors generated while processing the input file.  The map keys are
     * the line numbers that contained problems.  The values are the errors that were detected.
     */
    protected Map errors;

    /**
     * When remapping columns, if all the remapped columns have been used and there's still more
     * columns data available, should those columns be included or ignored?
     */
    boolean keepNonRemappedColumns = false;


    /***
     * A constant specifying that this should be a delimited import.
     */
    public static final int DELIMITED = 1;
    /***
     * A constant specifying that this should be a JavaScript literal import.
     */
    public static final int JS_LITERAL = 2;
    /***
     * A constant specifying that, instead of string data, input will come from
     * a {@link java.io.InputStream} and should be interpreted as an Excel "HSSF" document.
     */
    public static final int EXCEL = 3;
    /*** The default input mechanism. */
    public static final int DEFAULT_INPUT = DELIMITED;


    /*** The default delimiter.  It's a comma. */
    public static final String DEFAULT_DELIMITER = ",";

    /*** The default quote string. */
    public static final String DEFAULT_QUOTE_STRING = "\"";


    /*** The default method to translate input to JS or SQL objects. */
    public static final String DEFAULT_TRANSLATER =
            "com.belvenix.tools.DataImport.parseText";

    /**
     * Simple constructor using the default values.
     */
    public DataImport() {
        this(DEFAULT_INPUT, DEFAULT_DELIMITER, DEFAULT_QUOTE_STRING);
    }


    /**
     * Constructor.
     *
     * @param theInputType specifies what format the input will be in.
     * @param theDelimiter the delimiter to use when iterpreting raw text.  May be omitted if theInputType is JS_LITERAL.
     */
    public DataImport(int theInputType, String theDelimiter) {
        this(theInputType, theDelimiter, DEFAULT_QUOTE_STRING);
    }

    /**
     * Constructor.
     *
     * @param theInputType specifies what format the input will be in.
     * @param theDelimiter the delimiter to use when iterpreting raw text.  May be omitted if theInputType is JS_LITERAL.
     * @param qs           The quote string used when processing delimited imports.
     */
    public DataImport(int theInputType, String theDelimiter, String qs) {
        inputType = theInputType;
        delimiter = theDelimiter;
        quoteString = qs;
        errors = new HashMap();
    }

    /**
     * Sets/resets the input type for the parser.
     *
     * @param theInputType whether to expect JavaScript literal or some delmited text.
     * @param theDelimiter The delimiter to use.
     */
    public void setInputType(int theInputType, String theDelimiter) {
        inputType = theInputType;
        delimiter = theDelimiter;
    }

    /**
     * Set the quote string used when processing delimited imports.
     *
     * @param qs the quote string
     */
    public void setQuoteString(String qs) {
        quoteString = qs;
    }

    /**
     * Set if non-remapped columns should be ignored or included in the data-source.
     *
     * @param keep Set to <b>true</b> to include the extra columns.<br>
     *             Set to <b>false</b> if the extra columns should be ignored.
     */
    public void setKeepNonRemappedColumns(boolean keep) {
        keepNonRemappedColumns = keep;
    }

    /**
     * Returns all errors that occurred while processing the input.  The map keys identify the lines
     * and the values are the errors that occurred on those lines.
     *
     * @return A map of the errors that occurred while processing the input.
     */
    public Map getErrors() {
        return errors;
    }


    /**
     * Add an error message for the specified line.
     *
     * @param line    The line where the error occurred.
     * @param message The message explaining the error.
     */
    private void addError(int line, String message) {
        DataTools.putMultiple(errors, new Integer(line), message);
    }


    /**
     * Parses the input and inserts the resulting data into tableName.
     *
     * @param in        Where input should be read from.
     * @param tableName The name of the table to insert into.
     * @return The number of rows inserted.
     * @throws Exception Errors can happen for any number of reasons and are explained by the exception string.
     */
    public long importToTable(Reader in, String tableName)
            throws Exception {
        return importToTable(in, (Map) null, null, tableName);
    }


    /**
     * Parses the input and inserts the resulting data into tableName.
     *
     * @param in        Where input should be read from.
     * @param columns   Specifies the field names of the columns that will be parsed from in.
     * @param tableName The name of the table to insert into.
     * @return The number of rows inserted.
     * @throws Exception Importing can fail for any number of reasons and are explained by the exception string.
     */
    public long importToTable(Reader in, List columns, String tableName)
            throws Exception {
        return importToTable(in, DataTools.identityMap(columns), null, tableName);
    }


    /**
     * Parses the input and inserts the resulting data into table tableName.
     *
     * @param in          Where input should be read from.
     * @param columnRemap Remaps the columns prior to insertion.
     * @param tableName   The name of the table to insert into.
     * @return The number of rows inserted.
     * @throws Exception Importing can fail for any number of reasons and are explained by the exception string.
     */
    public long importToTable(Reader in, Map columnRemap, String tableName)
            throws Exception {
        return importToTable(in, columnRemap, null, tableName);
    }

    /**
     * Parses the input and inserts the resulting data into tableName.
     *
     * @param in          Where input should be read from.
     * @param columns     Specifies the field names of the columns that will be parsed from in.
     * @param translaters Specify which column translaters will be used.  Keys are the column names, values are the
     *                    fully qualified translaters.  If a column name does not have an entry in the map, {@link #parseText} will be used.
     * @param tableName   The name of the table to insert into.
     * @return The number of rows inserted.
     * @throws Exception Importing can fail for any number of reasons and are explained by the exception string.
     */
    public long importToTable(Reader in, List columns, Map translaters,
                              String tableName)
            throws Exception {
        return importToTable(in, DataTools.identityMap(columns), translaters, tableName);
    }


    /**
     * Parses the input and inserts the resulting data into tableName.  Not implemented yet; always returns 0.
     *
     * @param in          Where input should be read from.
     * @param columnRemap Remaps the columns prior to insertion.
     * @param translaters Specify which column translaters will be used.  Keys are the column names, values are the
     *                    fully qualified translaters.  If a column name does not have an entry in the map, {@link #parseText} will be used.
     * @param tableName   The name of the table to insert into.
     * @return The number of rows inserted.
     * @throws Exception Importing can fail for any number of reasons and are explained by the exception string.
     */
    public long importToTable(Reader in, Map columnRemap, Map translaters, String tableName)
            throws Exception {
        log.error("importToTable has not been implemented");
        return 0;
    }


    /**
     * <p> Imports data from in to the specified datasource.</p>
     *
     * @param in             The input data.
     * @param dataSourceName The name of the datasource that will be targeted.
     * @return The number of rows imported.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public long importToDataSource(Reader in, String dataSourceName)
            throws Exception {
        return importToDataSource(in, (Map) null, null, dataSourceName);
    }

    /**
     * <p> Imports data from in to the specified datasource.  columns identifies
     * which columns will be imported.  If columns is null, then all columns will be
     * imported.  Column names <b>must</b> be the same as the fields in the datasource.  If this
     * method is used to map the names of the input columns to datasource fields, the names
     * in columns must match in case the input columns - Strings are <i>case sensitive!</i>.</p>
     *
     * @param in             The input data.
     * @param columns        Specifies which columns will be imported.
     * @param dataSourceName The name of the datasource that will be targeted.
     * @return The number of rows imported.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public long importToDataSource(Reader in, List columns, String dataSourceName)
            throws Exception {
        return importToDataSource(in, DataTools.identityMap(columns), null, dataSourceName);
    }

    /**
     * <p> Imports data from in to the specified datasource.  columnRemap identified which input
     * columns will be mapped to datasource fields and what the new names will be.  If columns is null, then all columns will be
     * imported.</p>
     * <p> The keys of columnRemap must match exactly the names of the columns provided in the source data!  And the values
     * must exactly match the names of the datasource fields!  Strings are <i>case sensitive</i> in Java!</p>
     *
     * @param in             The input data.
     * @param columnRemap    Identifies which input columns will be imported and what the names of the resulting
     *                       fields will be.
     * @param dataSourceName The name of the datasource that will be targeted.
     * @return The number of rows imported.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public long importToDataSource(Reader in, Map columnRemap, String dataSourceName)
            throws Exception {
        return importToDataSource(in, columnRemap, null, dataSourceName);
    }

    /**
     * <p> Imports data from in to the specified datasource.  columns identifies
     * which columns will be imported.  If columns is null, then all columns will be
     * imported.  Column names <b>must</b> be the same as the fields in the datasource.  If this
     * method is used to map the names of the input columns to datasource fields, the names
     * in columns must match in case the input columns - Strings are <i>case sensitive!</i>.</p>
     * <p> The translaters Map can be used to override the default translaters for every column.
     * The keys of translaters must exactly match the column names (see columns), not the fields in
     * the datasource (see columnRemap).  The values are the fully qualified translater names -
     * the package name of the translating method, the method name, each separated by a period ('.')
     * character.</p>
     *
     * @param in             The input data.
     * @param columns        Specifies which columns will be imported.
     * @param translaters    Specifies translaters to be used for certain columns.  If this map
     *                       does not specify translaters for all columns, the defaults will be used.  The keys
     *                       are the column names in the input (not the field names in the datasource) and the
     *                       values are the names of the translating methods as described in {@link #importToRows importToRows}.
     * @param dataSourceName The name of the datasource that will be targeted.
     * @return The number of rows imported.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public long importToDataSource(Reader in, List columns, Map translaters, String dataSourceName)
            throws Exception {
        return importToDataSource(in, DataTools.identityMap(columns), translaters, dataSourceName);
    }

    /**
     * <p> Imports data from in to the specified datasource.  columnRemap identified which input
     * columns will be mapped to datasource fields and what the new names will be.  If columns is null, then all columns will be
     * imported.</p>
     * <p> The keys of columnRemap must match exactly the names of the columns provided in the source data!  And the values
     * must exactly match the names of the datasource fields!  Strings are <i>case sensitive</i> in Java!</p>
     * <p> The translaters Map can be used to override the default translaters for every column.
     * The keys of translaters must exactly match the column names (see columns), not the fields in
     * the datasource (see columnRemap).  The values are the fully qualified translater names -
     * the package name of the translating method, the method name, each separated by a period ('.')
     * character.</p>
     *
     * @param in             The input data.
     * @param columnRemap    Identifies which input columns will be imported and what the names of the resulting
     *                       fields will be.
     * @param translaters    Specifies translaters to be used for certain columns.  If this map
     *                       does not specify translaters for all columns, the defaults will be used.  The keys
     *                       are the column names in the input (not the field names in the datasource) and the
     *                       values are the names of the translating methods as described in {@link #importToRows importToRows}.
     * @param dataSourceName The name of the datasource that will be targeted.
     * @return The number of rows imported.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public long importToDataSource(Reader in, Map columnRemap, Map translaters, String dataSourceName)
            throws Exception {
        DataSource ds;
        try {
            ds = DataSourceManager.getDataSource(dataSourceName, null);

        } catch (Exception e) {
            throw new Exception("Problem instantiating datasource: " + dataSourceName +
                    "\n" + e.toString());
        }

        List dsColumns = ds.getFieldNames();

        if (columnRemap == null)
            columnRemap = DataTools.identityMap(dsColumns);
        else {
            // Omit all of the columns in the remap table that are not valid fields in ds.
            Map strippedRemap = new HashMap();
            for (Iterator e = columnRemap.keySet().iterator(); e.hasNext(); ) {
                Object key = e.next();
                Object value = columnRemap.get(key);
                if (dsColumns.contains(value))
                    strippedRemap.put(key, value);
            }
            columnRemap = strippedRemap;
        }

        if (translaters == null)
            translaters = new HashMap();

        for (Iterator e = columnRemap.keySet().iterator(); e.hasNext(); ) {
            Object column = e.next();
            Object remap = columnRemap.get(column);
            if (translaters.get(column) == null) {
                String fieldType = ds.getField((String) remap).getType();
                Object trans = defaultTranslaters.get(fieldType);
                if (trans == null) {
                    log.error("Column " + remap + " had unknown column type " + fieldType);
                    trans = DEFAULT_TRANSLATER;
                }

                translaters.put(column, trans);
            }
        }

        long result;
        try {
            List rows = importToRows(in, columnRemap, translaters);

            if ((rows == null) || (rows.size() <= 0)) {
                log.debug("Null or empty input results");
                return 0;
            }

            result = ds.insert(rows);
        } finally {
            DataSourceManager.freeDataSource(ds);
        }

        return result;

    }

    /**
     * <p> Converts the delimited or JavaScript mapped data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV or JS record data into database records.</p>
     *
     * @param in The input data.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(Reader in)
            throws Exception {
        return importToRows(in, (Map) null, null);
    }

    /**
     * <p> Converts the delimited or JavaScript mapped data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV or JS record data into database records.</p>
     *
     * @param in      The input data.
     * @param columns The names of the columns to be imported.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(Reader in, List columns)
            throws Exception {
        return importToRows(in, DataTools.identityMap(columns), null);
    }


    /**
     * <p> Converts the delimited or JavaScript mapped data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV or JS record data into database records.</p>
     *
     * @param in          The input data.
     * @param columnRemap The keys of this table specify the input column names.  The values are names
     *                    of the column names to be used in the result rowset.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(Reader in, Map columnRemap)
            throws Exception {
        return importToRows(in, columnRemap, null);
    }

    /**
     * <p> Converts the delimited or JavaScript mapped data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV or JS record data into database records.</p>
     *
     * @param in          The input data.
     * @param columns     The names of the columns to be imported.
     * @param translaters Specifies which translaters will override the defaults.  Keys are the column names
     *                    specified by columns.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(Reader in, List columns, Map translaters)
            throws Exception {
        return importToRows(in, DataTools.identityMap(columns), translaters);
    }


    /**
     * <p> Converts the delimited or JavaScript mapped data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV or JS record data into database records.</p>
     * <p/>
     * <p> translaters can be used to define custom translation methods.  The keys are the names
     * of the columns specified by columnRemap and the values are the translator names.
     * If columnRemap is null, the keys <i>must</i> be the names of the columns found in the input.
     * Translater names are case sensitive and must be fully qualified, because the
     * {@link com.belvenix.base.Reflection Reflection} class uses them to locate the classes.</p>
     * <p/>
     * <p>The translater methods must have the signature:<br>
     * <code>public static Object parseText(String input) throws TranslaterException;</code>.
     * </p>
     *
     * @param in          The input data.
     * @param columnRemap The keys of this table specify the input column names.  The values are names
     *                    of the column names to be used in the result rowset.
     * @param translaters Specifies which translaters will override the defaults.  Keys are the column names
     *                    specified by columns.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(Reader in, Map columnRemap, Map translaters)
            throws Exception {
        LineNumberReader input = new LineNumberReader(in);
        List rows = null;
        List columns;
        String line;

        if (translaters == null)
            translaters = new HashMap();

        if (inputType == DELIMITED) {

            // Allocate the list
            rows = new ArrayList();

            // Read in the column names
            columns = null;
            do {
                line = input.readLine();
                columns = splitRow(line);
                if (columns == null) {
                    log.debug("Input data was empty");
                    lastColumns = new ArrayList();
                    return rows;
                }
                columns = trimTrailingEmptyColumns(columns);
            } while (columns.size() == 0);

            lastColumns = columns;

            /////// Process the data

            List data;
            Map row;
            String column;
            String rawValue, translater;
            Object field;
            while ((line = input.readLine()) != null) {
                try {
                    data = splitRow(line);
                    data = trimTrailingEmptyColumns(data);

                    if (data.size() > columns.size()) {
                        int lineNum = input.getLineNumber();
                        log.warn("Extra columns at line " + lineNum +
                                " (expected " + columns.size() +
                                ", got " + data.size() +
                                "), ignoring extra column values");

                        data = data.subList(0, columns.size());
                    }

                    row = new HashMap();
                    for (int i = 0; i < data.size(); i++) {
                        column = (String) columns.get(i);
                        rawValue = (String) data.get(i);

                        // Empty values get omitted from the resulting record
                        if (!rawValue.equals("")) {
                            translater = (String) translaters.get(column);
                            field = translate(translater, rawValue);
                            row.put(column, field);
                        }
                    }
                    rows.add(row);

                } catch (java.text.ParseException e) {
                    int lineNum = input.getLineNumber();
                    log.error("Malformed line " + lineNum + ": " + e.toString());

                    addError(lineNum, e.toString()); // save the error for users

                } catch (TranslaterException e) {
                    int lineNum = input.getLineNumber();
                    log.error("Parse error at line " + input.getLineNumber() +
                            ": " + e.toString());

                    addError(lineNum, e.toString()); // save the error for users
                }
            }

        } else if (inputType == JS_LITERAL) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            line = null;
            while ((line = input.readLine()) != null)
                pw.println(line);

            rows = (List) jsTrans.fromJS(sw.toString());
            // an empty input holds no records
            if (rows == null) rows = new ArrayList();

            Set names = new LinkedHashSet();
            for (Iterator i = rows.iterator(); i.hasNext();)
                names.addAll(((Map) i.next()).keySet());
            lastColumns = new ArrayList(names);

        } else {
            throw new java.lang.Exception("Invalid inputType value was set!");
        }

        if ((rows != null) && (columnRemap != null)) {
            rows = DataTools.remapRows(rows, columnRemap, keepNonRemappedColumns);
        }
        return rows;
    }

    /**
     * <p> Converts the delimited, JavaScript mapped or Excel data into rows suitable
     * for {@link com.belvenix.datasource.DataSource#insert(List) inserting}
     * into an Isomorphic datasource.  However, this method does not instantiate or
     * update any datasource, nor does it insert any record into a database.  It can
     * be thought of as converting CSV, JS or Excel record data into database records.</p>
     * <p/>
     * <p> If the input type is not EXCEL, the stream is read as text and handled as described in
     * {@link #importToRows(Reader, Map, Map)}.</p>
     *
     * @param in          The input data.
     * @param columnRemap The keys of this table specify the input column names.  The values are names
     *                    of the column names to be used in the result rowset.
     * @param translaters Specifies which translaters will override the defaults.  Keys are the column names
     *                    specified by columns.
     * @return A java.util.List of java.util.Maps representing Isomorphic records.
     * @throws Exception Missing or malformed data can cause exceptions to be thrown.
     */
    public List importToRows(InputStream in, Map columnRemap, Map translaters)
            throws Exception {
        if (inputType != EXCEL)
            return importToRows(new InputStreamReader(in), columnRemap, translaters);

        List rows = ExcelDataImport.importExcelStream(in, null, columnRemap, 0, 0, 9999, true);

        if ((rows != null) && (columnRemap != null)) {
            rows = DataTools.remapRows(rows, columnRemap, keepNonRemappedColumns);
        }

        return rows;
    }

    /**
     * Passes the field to an arbitrary Java method for translation.
     * <p/>
     * The translation method specified by <i>translater</i> must be static class, be part of the classpath,
     * and have the signature:<br>
     * &nbsp&nbsppublic static Object parseText(String input) throws TranslaterException<br>
     *
     * @param translater The method to use to translate field.
     * @param field      The String data to be converted.
     * @return An object representing the translated data.
     * @throws TranslaterException If there is a problem translating the data, this exception can be thrown.
     */
    private Object translate(String translater, String field)
            throws Exception {

        if (translater == null)
            translater = DEFAULT_TRANSLATER;

        int index = translater.lastIndexOf('.');

        String className, methodName;
        if (index == -1) {
            className = DataImport.class.getName();
            methodName = translater;
        } else {
            className = translater.substring(0, index);
            methodName = translater.substring(index + 1);
        }

        return Reflection.invokeStaticMethod(className, methodName, field);
    }


    /**
     * Creates a List of column values, given a line of input.
     *
     * @param line A delimited line of input, where the value is either a normal value, a quoted value.
     * @return A list where each element represents an output column.
     * @throws java.text.ParseException If bad data is encountered, this exception can be thrown.
     */
    private List splitRow(String line)
            throws java.text.ParseException {

        if (line == null)
            return null;

        // Without a quote string, split on the delimiter as a regular expression
        if ((quoteString == null) || (quoteString.equals(""))) {
            List results = new ArrayList();
            perl.split(results, "/" + delimiter + "/", line);
            return results;
        }

        List results = new ArrayList();

        String element = null;
        int offset = 0;

        int lineLength = line.length();
        int delimiterLength = delimiter.length();
        int qsLength = quoteString.length();
        while (offset <= lineLength) {

            // The cell is a quoted value
            if (line.startsWith(quoteString, offset)) {
                element = "";
                offset += qsLength;
                for (;;) {
                    int next = line.indexOf(quoteString, offset);

                    // Missing a closing quote
                    if (next == -1)
                        throw new java.text.ParseException("Unterminated quote string", offset);

                    element += line.substring(offset, next);
                    offset = next + qsLength;

                    // If there are two QS chars, that means this isn't the end of the value
                    if (line.startsWith(quoteString, offset)) {
                        element += quoteString;
                        offset += qsLength;

                        // The next char must either be another delimeter or the end of the line
                    } else {
                        if ((offset == lineLength) || line.startsWith(delimiter, offset)) {
                            offset += delimiterLength;
                            break;

                        } else {
                            throw new java.text.ParseException("Delimiter or end of line expected after quoted value", offset);
                        }
                    }
                }

                // This is a normal non-quoted value
            } else {
                int next = line.indexOf(delimiter, offset);

                if (next == -1)
                    next = lineLength;

                element = line.substring(offset, next);
                offset = next + delimiterLength;
            }

            results.add(element);
        }

        return results;
    }


    /**
     * Removes any trailing elements whose contents are empty strings.  If all of the
     * values are empty, the list will return with no elements.
     *
     * @param values Any list of data.
     * @return A list without any trailing strings whose values are empty.
     */
    private List trimTrailingEmptyColumns(List values) {
        if ((values == null) || (values.size() == 0))
            return values;

        while (values.size() > 0 && "".equals(values.get(values.size() - 1)))
            values.remove(values.size() - 1);
        return values;
    }


    /************************
     * TRANSLATERS
     ************************/


    /**
     * Returns the field unchanged, as a String.
     *
     * @param field A string of formatted text.
     * @return The same String.
     */
    public static Object parseText(String field)
            throws TranslaterException {
        return field;
    }

    /**
     * Converts a string of numbers to a {@link java.math.BigInteger}.
     *
     * @param field A string of numbers to be converted.
     * @return A {@link java.math.BigInteger} with the converted value.
     * @throws TranslaterException If the conversion fails, this exception is thrown.
     */
    public static Object parseNumber(String field)
            throws TranslaterException {
        try {
            return new BigInteger(field);
        } catch (java.lang.NumberFormatException e) {
            throw new TranslaterException(e.toString());
        }
    }

    /**
     * Converts a string of numbers to a {@link java.math.BigDecimal}.
     *
     * @param field A string of decimal values to be converted.
     * @return A {@link java.math.BigDecimal} with the converted value.
     * @throws TranslaterException If the conversion fails, this exception is thrown.
     */
    public static Object parseFloat(String field)
            throws TranslaterException {
        try {
            return new BigDecimal(field);
        } catch (java.lang.NumberFormatException e) {
            throw new TranslaterException(e.toString());
        }
    }

    /**
     * Converts a string to a {@link java.util.Date} without the time portion.
     * Delegates to DateFormat.getDateInstance.
     * <p/>
     * Throws a {@link TranslaterException} if the date could not be parsed
     *
     * @param field The date string to convert.
     * @return A {@link java.util.Date} object.
     * @throws TranslaterException If the value cannot be converted to a date, this exception is thrown.
     */
    public static Object parseDate(String field)
            throws TranslaterException {
        DateFormat df = DateFormat.getDateInstance();
        df.setLenient(true);
        try {
            return df.parse(field);
        } catch (java.text.ParseException e) {
            throw new TranslaterException(e.toString());
        }
    }

    /**
     * Converts a string to a {@link java.util.Date} including the time portion.
     * Delegates to DateFormat.getDateTimeInstance.
     * <p/>
     * Throws a {@link TranslaterException } if the date could not be parsed
     *
     * @param field The date/time string to convert
     * @return A {@link java.util.Date} object.
     * @throws TranslaterException If the value cannot be converted to a date, this exception is thrown.
     */
    public static Object parseDateTime(String field)
            throws TranslaterException {
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setLenient(true);
        try {
            return df.parse(field);
        } catch (java.text.ParseException e) {
            throw new TranslaterException(e.toString());
        }
    }

    private static List lastColumns = null;

    public static void processDataImportRequest(String fileName, Reader in, Writer out, boolean genDS, boolean jsInput, boolean jsOutput, boolean xmlOutput, String theDelimiter, String ds, Object columns, Object translaters) throws Exception {

        if (!fileName.equals("default")) {
            File f = new File(fileName);
            fileName = f.getName();
            int i = fileName.indexOf(".");
            if (i != -1) {
                fileName = fileName.substring(0, i);
            }
        }


        DataImport di;
        if (jsInput) di = new DataImport(JS_LITERAL, null);
        else {
            if (theDelimiter != null)
                di = new DataImport(DELIMITED, theDelimiter);
            else
                di = new DataImport();
        }

        if (ds != null) {
            long results;
            if ((columns == null) || (columns instanceof Map)) {
                results = di.importToDataSource(in, (Map) columns, (Map) translaters, ds);

            } else if (columns instanceof List) {
                results = di.importToDataSource(in, (List) columns, (Map) translaters, ds);

            } else {
                throw new java.lang.Exception("columns must be a List or a Map");
            }

            out.write(String.valueOf(results) + " row(s) inserted\n");
            out.flush();

        } else {
            List results;
            if ((columns == null) || (columns instanceof Map)) {
                results = di.importToRows(in, (Map) columns, (Map) translaters);

            } else if (columns instanceof List) {
                results = di.importToRows(in, (List) columns, (Map) translaters);

            } else {
                throw new java.lang.Exception("columns must be a List or a Map");
            }

            String output = "";
            if (jsOutput) {
                output = jsTrans.toJS(results);

            } else if (xmlOutput) {
                File dataFile = new File(fileName + ".data.xml");
                if (dataFile.exists()) {
                    dataFile.delete();
                }
                FileWriter data = new FileWriter(dataFile);
                data.write("<records>\n");
                for (Iterator i = results.iterator(); i.hasNext();) {
                    Map record = (Map) i.next();
                    XML.recordToXML("record", record, data, false, null);
                }
                data.write("</records>\n");
                data.close();
            } else {
                output = results.toString();
            }

            out.write(output + "\n");
            out.flush();

            if (genDS) {
                Map c = new HashMap();
                for (Iterator i = lastColumns.iterator(); i.hasNext();) {
                    String name = (String) i.next();
                    c.put(name, new HashMap());
                }
                createDataSource(fileName, c, null);
            }
        }

    }


    private static HashSet dataSources = new HashSet();
    private static String targetDir = ""; //relative to where the import is run

    public static void createDataSource(String name, Map fields, String relation) throws Exception {
        log.info("Creating datasource: " + name);

        File dsFile = new File(targetDir + name + ".ds.xml");
        if (dsFile.exists()) {
            dsFile.delete();
        }
        Writer dsWriter = new FileWriter(dsFile);
        dsWriter.write("<DataSource ID=\"" + name + "\" tableName=\"" + name + "\">\n");
        dsWriter.write("\t<fields>\n");

        if (relation != null) {
            dsWriter.write("\t\t<field name=\"parentId\" type=\"integer\" foreignKey=\"" + relation + "." + "id\"" + " hidden=\"true\"" + "/>\n");
        }

        for (Iterator iFields = fields.keySet().iterator(); iFields.hasNext();) {
            String fname = (String) iFields.next();
            Map field = (Map) fields.get(fname);
            String title = (String) field.get("label");
            if (title == null) title = fname;
            boolean canEdit = true;
            String type = (String) field.get("type");
            if (type == null) type = "text";
            if (type.equals("ro")) canEdit = false;
            if (type.equals("d")) {
                type = "date";
            } else if (type.equals("num")) {
                type = "integer";
            } else if (type.equals("curr")) {
                type = "float";
            } else {
                type = "text";
            }
            String length = (String) field.get("w");
            dsWriter.write("\t\t");
            dsWriter.write("<field");
            dsWriter.write(" name=\"" + escapeAttribute(fname) + "\"");
            dsWriter.write(" title=\"" + escapeAttribute(title) + "\"");
            dsWriter.write(" type=\"" + type + "\"");
            if (type.equals("text") && length != null)
                dsWriter.write(" length=\"" + length + "\"");
            if (!canEdit) {
                dsWriter.write(" canEdit=\"false\"");
            }
            dsWriter.write("/>\n");

        }
        dsWriter.write("\t</fields>\n");
        dsWriter.write("</DataSource>\n");
        dsWriter.close();

        dataSources.add(name);
    }

    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * <P>Start Imports from the command line.  The
     * command-line is parsed and, based on the parameters, a
     * {@link com.belvenix.tools.DataImport} is instantiated and used
     * to import data into the database according to the command line
     * parameters.
     *
     * @param args The command-line arguments.  Arguments are in the usual UNIX
     *             "-flag [args]" form.
     */
    public static void main(String args[]) {
        // create the parser
        CommandLineParser parser = new PosixParser();

        String cmdLineSyntax = "dataImport [options] [input files]";

        Options options = new Options();
        options.addOption("h", "help", false, "Display this help message");
        options.addOption("j", "jsInput", false, "Specifies that the input format is a Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption("J", "jsOutput", false, "Set the output format to Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption("X", "xmlOutput", false, "Set the output format to XML.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption("g", "generateDataSource", false, "Generate a datasource (in xml format).");

        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription("Input data into the table associated with " + "this datasource.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("datasourceName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('d'));

        OptionBuilder.withLongOpt("table");
        OptionBuilder.withDescription("Input data into this table. NOT IMPLEMENTED YET!");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("tableName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('t'));

        OptionBuilder.withLongOpt("columns");
        OptionBuilder.withDescription("Specify the fields to be imported, as a " + "Javascript literal.  Provide either a list of the field names or a " + "map of the input field names to the database field names");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("columns");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));

        OptionBuilder.withLongOpt("delimiter");
        OptionBuilder.withDescription("Set the delimiter. " + "(Default delimiter is a comma - the ',' character)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("delimiter");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('l'));

        OptionBuilder.withLongOpt("translaters");
        OptionBuilder.withDescription("Specify the translaters as a Javascript literal map. " + "Set the property name to the data type (as specified in the " + "datasource) and the value to the fully-qualified Java method " + "to be used as the translater. If only the method name is " + "specified, then it's assumed it's a method of the " + "com.belvenix.tools.DataImport class");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("translaters");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('r'));

        if (args.length == 0) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }


        /////// Parse the command-line arguments

        // Command-line argument values
        String theDelimiter = null; // the delimiter
        String source = null; // the datasource to target
        Object columns = null; // The names of the columns being input
        Object translaters = null;
        boolean jsInput = false; // whether the input is in JS format
        boolean jsOutput = false; // whether the output is JS
        boolean xmlOutput = false; // whether the output is XML
        boolean genDS = false;

        CommandLine line = null;

        try {
            line = parser.parse(options, args);

            if (line.hasOption("c"))
                columns = jsTrans.fromJS(line.getOptionValue("c"));

            if (line.hasOption("d"))
                source = line.getOptionValue("d");

            if (line.hasOption("j"))
                jsInput = true;

            if (line.hasOption("J"))
                jsOutput = true;

            if (line.hasOption("X"))
                xmlOutput = true;

            if (line.hasOption("g"))
                genDS = true;

            if (line.hasOption("l"))
                theDelimiter = line.getOptionValue("l");

            if (line.hasOption("r"))
                translaters = jsTrans.fromJS(line.getOptionValue("r"));

            if (line.hasOption("t")) {
                syserr.println("The import to table option is not supported yet.");
                System.exit(1);
            }

            if (line.hasOption("h")) {
                outputHelp(cmdLineSyntax, options);
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        Reader in = null; // where should the data come from?
        Writer out = new OutputStreamWriter(sysout);

        boolean inputFromFile = false;

        List fileList = line.getArgList();

        for (Iterator i = fileList.iterator(); i.hasNext();) {
            inputFromFile = true;
            String fileName = (String) i.next();

            try {
                in = new FileReader(fileName);
                processDataImportRequest(fileName, in, out, genDS, jsInput, jsOutput, xmlOutput, theDelimiter, source, columns, translaters);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) try { in.close(); } catch (Exception e) { }
            }
        }

        if (!inputFromFile) {
            try {
                in = new InputStreamReader(System.in);
                processDataImportRequest("default", in, out, genDS, jsInput, jsOutput, xmlOutput, theDelimiter, source, columns, translaters);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }

        System.exit(0);
    }


    /**
     * Display help instructions.
     *
     * @param cmdLineSyntax The command-line argument format.
     * @param options       The possible command-line values.
     */
    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(cmdLineSyntax, "", options, "\n" + "Notes:\n" + "If an input file name is not specified, input comes from stdin. " + "Output goes to stdout if neither a datasource nor a table are specified. " + "If no columns are specified, all columns will be imported.");
    }
}
