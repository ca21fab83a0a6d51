package com.belvenix.tools;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.hibernate.HibernateDataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.DataSourceUserNameCustom;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

// Extension of com.belvenix.rpc.BuiltinRPC with additional builtin methods.

public class BuiltinRPC extends com.belvenix.rpc.BuiltinRPC
{
    public BuiltinRPC () {
        super();
    }

    // =======================================================================
    // Metadata methods
    // =======================================================================
    // Methods for metadata retrieval

    /**
     * Returns the DataSource object given a table name and a server that defines the connection.
     * @param tableName name of the database table from which to build an IDACall DataSource
     * @param serverType type of database server(SQL or Hibernate)
     * @param dbName database name to use.  This should match a corresponding group in server.properties
     * @param ID globalId to use for the DataSource
     * @return DataSource
     * @exception java.lang.Exception an exception
     */
    public static com.belvenix.datasource.DataSource getDataSourceFromTable(String tableName, String serverType,
                                                     String dbName, String ID)
        throws Exception
    {
        if (ID == null) ID = tableName;
        DataSource ds = null;
        if ("hibernate".equals(serverType)) {
            ds = HibernateDataSource.fromTable(tableName, null, ID);
        } else {
            Connection conn = SQLConnectionManager.getConnection(dbName);
            String schema = null;
            if (!"".equals(DataSourceUserNameCustom.userName)) {
                schema = DataSourceUserNameCustom.userName;
            }
            try {
                ds = SQLDataSource.fromTable(conn, tableName, schema, ID, "sql", dbName);
            } finally {
                SQLConnectionManager.free(conn);
            }
        }
        return(ds);
    }

    /**
     * Returns the JSON representation of the DataSource built from a table, without
     * pretty-printing.
     * @param tableName name of the database table from which to build an IDACall DataSource
     * @param serverType type of database server(SQL or Hibernate)
     * @param dbName database name to use.  This should match a corresponding group in server.properties
     * @param ID globalId to use for the DataSource
     * @return JSON string that defines the DataSource
     * @exception java.lang.Exception an exception
     */
    public static String getDataSourceJSONFromTable(String tableName, String serverType,
                                                    String dbName, String ID)
            throws Exception
    {
        long start = System.currentTimeMillis();
        DataSource ds = BuiltinRPC.getDataSourceFromTable(tableName, serverType, dbName, ID);
        // Needed so that it is serialized appropriately for the smartclient client.
        ds.getConfig().remove("__autoConstruct");
        // send JS
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        long end = System.currentTimeMillis();
        System.out.println("刷新时间："+(end-start));
        return(sw.toString());
    }

    /**
     * Returns the DataSource object given a classname and a global ID
     * @param ID the globalId to use for the DataSource
     * @param entityName name of the object class
     * @return data source
     * @exception java.lang.Exception an exception
     */
    public static DataSource getDataSourceFromHibernateMapping(String entityName, String ID)
            throws Exception
    {
        if (ID == null) {
            ID = entityName;
        }
        return(HibernateDataSource.fromMappedClass(entityName, ID));
    }

    /**
     * Returns the JSON representation of the DataSource built from a Hibernate mapping,
     * without pretty-printing.
     * @param entityName name of the object class
     * @param ID globalId to use for the DataSource
     * @return JSON string that defines the implicitly defined datasource
     * @exception java.lang.Exception an exception
     */
    public static String getDataSourceJSONFromHibernateMapping(String entityName, String ID)
            throws Exception
    {
        DataSource ds = BuiltinRPC.getDataSourceFromHibernateMapping(entityName, ID);
        // Needed so that it is serialized appropriately for the smartclient client.
        ds.getConfig().remove("__autoConstruct");
        // send JS
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        return(sw.toString());
    }

    /**
     * Get a list of tables in the current SQL database
     * @param serverType: "hibernate" / "sql" / null to get tables for current SQL database setting
     * @param includeTables set to true to get a list of all database tables
     * @param includeViews set to true to get a list of all database views
     * @param catalog optional catalog to limit results to
     * @param schema optional schema to limit results to
     * @param include only include tables whose table names contain a substring from this list
     * @param exclude exclude tables whose table names contain a substring from this list
     * @param dbName name of database for which to get tables.
     * @return list of tables
     * @throws Exception -
     */
    public static List getTables(String serverType, String dbName,
                                 boolean includeTables, boolean includeViews, String catalog,
                                 String schema, List include, List exclude)
            throws Exception
    {
        List types = new ArrayList();
        if (includeTables) {
            types.add("TABLE");
        }
        if (includeViews) {
            types.add("VIEW");
        }

        Connection conn = null;
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        List tables;
        try {
            SQLMetaData md = new SQLMetaData(conn);
            if (!"".equals(DataSourceUserNameCustom.userName)) {
                schema = DataSourceUserNameCustom.userName;
            }
            tables = md.getTableNamesAndRemarks(catalog, schema, types);
        } finally {
            if ("hibernate".equals(serverType)) {
                HibernateDataSource.freeConnection(conn);
            } else {
                SQLConnectionManager.free(conn);
            }
        }
        // filter on include and exclude lists
        if ((include != null && include.size() > 0) || (exclude != null && exclude.size() > 0)) {
            Iterator iter = tables.iterator();
            while (iter.hasNext()) {
                Map map = (Map) iter.next();
                String table = (String) map.get("TABLE_NAME");
                boolean match = false;
                // if include has values
                if (table != null && include != null) {
                    for(int j = 0; j < include.size(); j++) {
                        if (table.toLowerCase().indexOf(include.get(j).toString().toLowerCase()) != -1) {
                            match = true;
                            break;
                        }
                    }
                    // no match
                    if (!match) { iter.remove(); continue; }
                }
                // if exclude has values
                if (table != null && exclude != null) {
                    for(int j = 0; j < exclude.size(); j++) {
                        if (table.toLowerCase().indexOf(exclude.get(j).toString().toLowerCase()) != -1) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        }
        return(tables);
    }

    // DataSource Editor API

    /**
     * Get a list of fields from a table.
     * For use when creating a new DS field.
     * @param tableName name of the table in the current database
     * @param schema schema of the table
     * @param serverType type of server.  (null/"sql",hibernate)
     * @param dbName database name.(from server.properties)
     * @return fields
     * @exception java.lang.Exception an exception
     */
    public static List getFieldsFromTable(String tableName, String schema, String serverType, String dbName)
            throws Exception
    {
        Connection conn = null;
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        try {
            return SQLDataSource.getFieldsFromTable(conn, tableName, schema);
        } finally {
            if ("hibernate".equals(serverType)) {
                HibernateDataSource.freeConnection(conn);
            } else {
                SQLConnectionManager.free(conn);
            }
        }
    }

    /**
     * Get a list of bean fields from a java class.
     * @param className class to get bean fields from
     * @return fields
     * @exception java.lang.Exception an exception
     */
    public static List getBeanFields(String className)
            throws Exception
    {
        return(Reflection.getBeanFields(className));
    }

    /**
     * Get a list of all defined Hibernate mappings.
     * @param include only include classes whose names contain a substring from this list
     * @param exclude exclude classes whose names contain a substring from this list
     * @param excludeNullMappings whether to exclude classes with null table names from results
     * @return  list of Maps describing the mapped classes
     * @throws Exception -
     */
    public static List getHibernateBeans(List include, List exclude, boolean excludeNullMappings)
            throws Exception
    {
        List mappings = HibernateDataSource.getMappedClasses(excludeNullMappings);
        // eliminate members of list that don't contain the include name
         if ((include != null && include.size() > 0) || (exclude != null && exclude.size() > 0)) {
            Iterator iter = mappings.iterator();
            while(iter.hasNext()) {
                Map map = (Map) iter.next();
                String entity = (String) map.get("entityName");
                boolean match = false;
                // if include has values
                if (entity != null && include != null) {
                    for(int j = 0; j < include.size(); j++) {
                        if (entity.toLowerCase().indexOf(include.get(j).toString().toLowerCase()) != -1) {
                            match = true;
                            break;
                        }
                    }
                    // no match
                    if (!match) { iter.remove(); continue; }
                }
                // if exclude has values
                if (entity != null && exclude != null) {
                    for(int j = 0; j < exclude.size(); j++) {
                        if (entity.toLowerCase().indexOf(exclude.get(j).toString().toLowerCase()) != -1) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        }
        return(mappings);
    }

    // getDatabaseProductNameAndVersion
    public static Map getDatabaseProductNameAndVersion(String serverType, String dbName)
            throws Exception
    {
        Connection conn = null;
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        SQLMetaData md = new SQLMetaData(conn);
        Map map = md.getProductNameAndVersion();

        if ("hibernate".equals(serverType)) {
            HibernateDataSource.freeConnection(conn);
        } else {
            SQLConnectionManager.free(conn);
        }

        return(map);
    }



    /**
     * Set an additional attribute or attributes for datasource scripts.
     * @param scope session or request
     * @param rawAttrs a Map or a List of Maps with:<br>
     *  key: attribute name <br>
     *  value (optional): value to set<br>
     *  type (optional, defaults to text): text/integer/float/boolean/date datasource field type of the attribute<br>
     * @param prefix (optional)  optional prefix for key names
     * @param req http request
     * @exception java.lang.Exception on error
     */
    public static void setAttributes(String scope, Object rawAttrs, String prefix, HttpServletRequest req)
            throws Exception
    {
        // NOTE: The marker (a value stored in the session scoped attribute '_$iscAttrs')
        //  is required to ensure that the attrs being cleared are controlled by the client.
        Set iscAttrs = null;
        // this check really only applies for the session scope
        if ("session".equals(scope)) {
            // validate the set of attributes - any attribute set for persistence must be set up via this RPC.
            Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
            // set session attribute named "_$iscAttrs" as a Set with a "SmartClient Attribute Marker" attribute
            // inside it.  Add all session attributes we set to the set.
            if (iscAttrObj != null && !(iscAttrObj instanceof Set)) {
                // if iscAttrObj is found but is not a Set, this method was likely hit inadvertently
                log.warn("Session attribute '_$iscAttrs' already exists, and is not a Set");
                return;
            } else if (iscAttrObj != null && !((Set)iscAttrObj).contains("SmartClient Attribute Marker")) {
                // if iscAttrObj is found and iscAttrs does not include the marker, this method was
                // likely hit inadvertently
                log.warn("Session attribute '_$iscAttrs' already exists, marker is missing");
                return;
            } else if (iscAttrObj == null) {
                // instantiate the iscAttrs Set, and push the required marker on it
                iscAttrs = new HashSet();
                iscAttrs.add("SmartClient Attribute Marker");
            } else {
                iscAttrs = (Set) iscAttrObj;
            }
        }
        // marker found! on with the show

        List attrList = null;
        if (!(rawAttrs instanceof List)) {
            // the client sent us a single attribute, so build a List to hold it
            attrList = new ArrayList();
            attrList.add(rawAttrs);
        } else {
            // if the attrs came in as a List, cast it as such
            attrList = (List)rawAttrs;
        }
        // iterate through each attribute
        Iterator iter = attrList.iterator();
        while(iter.hasNext()) {
            // get the type, name, and value of this attribute
            Map attr = (Map) iter.next();
            String name = (String)attr.get("name");
            String type = (String)attr.get("type");
            Object value = attr.get("value");

            // If they `set parameters' to allow parameters of any name, then there
            // will be no name attribute - but we want to set session attrs.
            // Set something like:
            // <parameters>
            //    <bar>foo</bar>  then
            // this would translate into an attribute of name "bar" with value of "foo"
            if (name == null) {
                if (attr.size() == 1) {
                    name = (String)attr.keySet().toArray()[0];
                    value = attr.get(name);
                }
            } else {
                // we have a name - so we were passed in: <parameters> <name>foo</name> <type></type> <value></value> </parameters>
                // determine the data type
                if ("boolean".equals(type)) {
                    if (value == null) value = Boolean.FALSE;
                    if (!(value instanceof Boolean)) value = new Boolean(value.toString());
                } else if ("integer".equals(type) || "intEnum".equals(type) || "sequence".equals(type)) {
                    if (value != null && !(value instanceof Integer)) {
                        try {
                            value = new Integer(value.toString());
                        } catch (NumberFormatException e) {
                            value = value.toString();
                        }
                    }
                } else if ("float".equals(type)) {
                    if (value != null && !(value instanceof Double)) {
                        try {
                            value = new Double(value.toString());
                        } catch (NumberFormatException e) {
                            value = value.toString();
                        }
                    }
                } else if ("date".equals(type)) {
                    if (value != null && !(value instanceof Date)) value = new SimpleDateFormat().parse(value.toString());
                } else {
                    if (value != null) value = value.toString();
                }
            }
            // prepend the prefix, if there is one
            if (prefix != null) { name = prefix + name;}
            // and here's where we actually set some attributes
            if ("session".equals(scope)) {
                // only attributes previously set via this RPC may be replaced
                if (!iscAttrs.contains(name) && req.getSession().getAttribute(name) != null) {
                    log.warn("setAttributes - session attribute '" + name + "' was not set via setAttributes, not overwriting");
                    continue;
                }
                req.getSession().setAttribute(name, value);
                iscAttrs.add(name);
            } else {
                req.setAttribute(name, value);
            }
        }
        if ("session".equals(scope)) {
            req.getSession().setAttribute("_$iscAttrs", iscAttrs);
        }
    }

    /**
     * Clears all session attributes that were added via setAttributes().
     * @param session session
     * @exception java.lang.Exception an exception
     */
    public void clearAttributes(HttpSession session) throws Exception {
           // get the iscAttrs set
           Object iscAttrObj = session.getAttribute("_$iscAttrs");
            // check for the marker
            if (iscAttrObj == null) {
                log.warn("clearAttributes - no attribute named '_$iscAttrs' was found in session scope");
                return;
            } else if (!(iscAttrObj instanceof Set)) {
                log.warn("clearAttributes - _$iscAttrs is not a Set");
                return;
            }
            Set iscAttrs = (Set) iscAttrObj;
            if (!iscAttrs.contains("SmartClient Attribute Marker")) {
                log.warn("clearAttributes - marker is missing from _$iscAttrs");
                return;
            }
            // marker found, on with the show
            iscAttrs.remove("SmartClient Attribute Marker");
            Iterator iter = iscAttrs.iterator();
            while(iter.hasNext()) {
                String attrName = (String) iter.next();
                session.removeAttribute(attrName);
            }
            session.removeAttribute("_$iscAttrs");
    }


    /**
     * Get current set of session attributes set via setAttributes().<br>
     * The attributes are returned back to the client as an array of objects:
     * <pre>   attributes : [ { attrName1:attrVal1 }, { attrName2:attrVal2 },...]      </pre>
     * @param req http request
     * @exception java.lang.Exception an exception
     * @return attributes
     */
    public static List getAttributes(HttpServletRequest req) throws Exception {
        List attrs = new ArrayList();

        // get the iscAttrs set
        Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
            // check for the marker
            if (iscAttrObj == null) {
                log.warn("getAttributes - no attribute named '_$iscAttrs' was found in session");
                return null;
            } else if (!(iscAttrObj instanceof Set)) {
                log.warn("getAttributes - _$iscAttrs is not a Set");
                return null;
            }
            Set iscAttrs = (Set) iscAttrObj;
            if (!iscAttrs.contains("SmartClient Attribute Marker")) {
                log.warn("getAttributes - marker is missing from _$iscAttrs");
                return null;
            }

            // marker found, on with the show
            Iterator iter = iscAttrs.iterator();
            while(iter.hasNext()) {
                String attrName = (String) iter.next();
                 if (!"SmartClient Attribute Marker".equals(attrName)) {
                    Map map = new HashMap();
                    Object attrVal = req.getSession().getAttribute(attrName);
                    map.put(attrName, attrVal);
                    attrs.add(map);
                }
            }

            return(attrs);
    }

    /**
     * Get a single session or request attribute.
     * @param scope session or request
     * @param attrName name of attribute to get
     * @param req http request
     * @exception java.lang.Exception an exception
     * @return map
     */
    public static Map getAttribute(String scope, String attrName, HttpServletRequest req) throws Exception {
        Map map = new HashMap();
        Object attrVal = null;
        // if they want a session attr, check for the marker first
        if ("session".equals(scope)) {
            // if we didn't set this attribute, don't return it.
            Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
            // check for the marker
            if (iscAttrObj == null) {
                log.warn("getAttribute - no attribute named '_$iscAttrs' was found in session");
                return null;
            } else if (!(iscAttrObj instanceof Set)) {
                log.warn("getAttribute - _$iscAttrs is not a Set");
                return null;
            }
            Set iscAttrs = (Set) iscAttrObj;
            if (!iscAttrs.contains("SmartClient Attribute Marker")) {
                log.warn("getAttribute - marker is missing from _$iscAttrs");
                return null;
            }
            // marker found, now check that the attr was originally set by the client
            if (!iscAttrs.contains(attrName)) {
                log.warn("getAttribute - attempted to retrieve attribute " + attrName + ", which was not originally populated bby the client");
                map.put("error", "You cannot retrieve an attribute you did not set");
                return map;
            }
            attrVal = req.getSession().getAttribute(attrName);
        } else {
            attrVal = req.getAttribute(attrName);
        }
        // everybody's good, go ahead and return the attr name and value
        map.put(attrName, attrVal);
        return(map);
    }


    // =======================================================================
    // Enterprise datasource editor-specific RPC methods
    // =======================================================================

    /**
     * RPC method for returning a DataSource config from a Java class.
     * @param className name of java class to build DS from
     * @return a map:
     * <ul>
     * <li> dsConfig: java dataSource definition, or an error message if the class was not found
     * </ul>
     * @exception java.lang.Exception an exception
     * @see com.belvenix.rpc.RPCResponse
     */
    public static RPCResponse getDataSourceConfigFromJavaClass(String className)
            throws Exception
    {
         Object dsConfig = null;

        Map responseData = new HashMap();
            try {
                dsConfig = DataSourceTools._getDataSourceConfigFromJavaClass(className);
            } catch (ClassNotFoundException e) {
                dsConfig = "Class not found " + className;
            }
        responseData.put("dsConfig", dsConfig);
        return(new RPCResponse(responseData));
    }


     /**
     * RPC method for loading a DataSource class.
     * @param dsName name of DS to load
     * @param repo the default repository to search in for a DataSource with the given name
     * @return RPC response with the loaded DataSource as data
     * @exception java.lang.Exception an exception
     * @see com.belvenix.rpc.RPCResponse
     */
    public static RPCResponse loadDataSource(String dsName, String repo) throws Exception {
        return(new RPCResponse(DataSource.forName(dsName, repo, null)));
    }

    /**
     * RPC method for converting XML to a DataSource.
     * @param xml XML version of the DataSource
     * @return RPC response with the DataSource built from the XML as data
     * @exception java.lang.Exception an exception
     * @see com.belvenix.rpc.RPCResponse
     */
    public static RPCResponse dsFromXML(String xml) throws Exception {
        return(new RPCResponse(DataSource.fromXML(xml)));
    }

    /**
     * RPC method for converting XML to a config map.
     * @param xml XML version of the DataSource config
     * @return RPC response with the config of the DataSource built from the XML as data
     * @exception java.lang.Exception an exception
     * @see com.belvenix.rpc.RPCResponse
     */
    public static RPCResponse dsConfigFromXML(String xml)
            throws Exception
    {
        return (new RPCResponse(DataSource.fromXML(xml).getConfig()));
    }

    /**
     * Loads dataSource list specified by project.datasources in server.properties. Returns info in a list.
     * @return a list of Ds maps-
     * <ul>
     * <li> dsName
     * <li> dsType[type of the datasource, or 'generic']
     * <li> filename[config file name, or 'In Memory']
     * <li> testData[yes/no], testDataFilename[name of test data file, if present]
     * </ul>
     * @throws Exception -
     */
    public static List getDefinedDataSourcesAsList()
            throws Exception
    {
        // get a list of DS from the project.datasources config
        List dsList = DataSourceManager.getFullDSList(config.getCommaSeparatedList("project.datasources", new ArrayList()));
        if (dsList.size() == 0) {
            dsList.add("Couldn't load dataSources from project.datasources!");
            throw new Exception("Couldn't load dataSources from project.datasources!");
        }
        // add anything from a datasources entry in server.properties - treated as if it were in project.datasources
        Map dsConfig = config.getSubtree("datasources");
        Iterator iter = dsConfig.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.endsWith(".location")) {
                // get the dsName
                String dsName = key.substring(0, key.indexOf("."));
                // add it to our master list of dsNames
                if (!dsList.contains(dsName)) dsList.add(dsName);
            }
        }

        List dsRows = new ArrayList();
        iter = dsList.iterator();
        while(iter.hasNext()) {
            String dsName = (String) iter.next();
            log.debug("Loading DS: " + dsName);
            Map dsRow = new HashMap();
            DataSource ds = null;
            try {
                // load / init the DataSource to get further info
                ds = DataSourceManager.getDataSource(dsName, null);
                if (ds == null) {
                    log.warn("Couldn't load config-defined datasource: " + dsName);
                    continue;
                }
                dsRow.put("dsName", dsName);
                String dsType = ds.getType();
                if (dsType == null) dsType = "generic";
                dsRow.put("dsType", dsType);
                String configFilename = ds.getConfigFilename();
                if (configFilename == null) configFilename = "In Memory";
                dsRow.put("filename", configFilename);
                String testFilename = ds.getTestFileName();
                if (testFilename != null) {
                    dsRow.put("testData", "yes");
                    dsRow.put("testDataFilename", testFilename);
                } else {
                    dsRow.put("testData", "no");
                    dsRow.put("testDataFilename", "N/A");
                }
                dsRows.add(dsRow);
            } catch (Exception e) {
                log.error("Couldn't load DataSource: " + dsName, e);
            } finally {
                try {
                    DataSourceManager.freeDataSource(ds);
                } catch (Exception ex) {

                }
            }
        }
        return(dsRows);
    }


    /**
     * Loads dataSource list specified by <code>project.datasources</code> server.properties setting. Returns info in a list.
     * @param context requestContext object
     * @return RPC Response with data a list of Ds maps with the following fields:
     * <ul>
     * <li> dsName: name of the datasource
     * <li> dsType: type of datasource
     * <li> filename: config file name, or 'In Memory'
     * <li> testData: whether test data is defined [yes/no]
     * <li> testDataFilename: name of test data file, if present
     * </ul>
     * @exception java.lang.Exception an exception
     * @see com.belvenix.rpc.RPCResponse
     */
    public static RPCResponse getDefinedDataSources(RequestContext context)
            throws Exception
    {
        RPCResponse result = new RPCResponse();
        // don't allow this on containerIO
        String webRoot = RequestContext.config.getPath("webRoot");
        if (DataTools.isContainerIOPath(webRoot)) {
            result.setStatus(RPCResponse.STATUS_FAILURE);
            result.setData("Container IO");
            return(result);
        }
        result.setData(getDefinedDataSourcesAsList());
        return(result);
    }
}
