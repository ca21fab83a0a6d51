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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

// Extension of com.belvenix.rpc.BuiltinRPC with additional builtin methods.

public class BuiltinRPC extends com.belvenix.rpc.BuiltinRPC {
    public BuiltinRPC () {
        super();            
    }

    // PUBLIC FUNCTIONS
    // ========================================================================
    
    // getDataSourceFromTable - given a table name, returns a configured Datasource
    // (helper function)
    public static DataSource getDataSourceFromTable (String tableName, 
        String serverType, String dbName, String ID)
    throws Exception {
        if (ID == null) ID = tableName;
        DataSource ds = null;
        if ("hibernate".equals(serverType))
            ds = HibernateDataSource.fromTable(tableName, null, ID);
        else {
            Connection conn = SQLConnectionManager.getConnection(dbName);
            String schema = null;
            if (!"".equals(DataSourceUserNameCustom.userName)) {
            	schema = DataSourceUserNameCustom.userName;
            }
            ds = SQLDataSource.fromTable(conn, tableName, schema, ID, "sql", dbName);
            SQLConnectionManager.free(conn);
        }
        
        return ds;
    }
    
    // getDataSourceJSONFromTable - given a table name, returns a 
    //	string of JS/JSON DataSource definition (script eval)
    public static String getDataSourceJSONFromTable (String tableName, 
        String serverType, String dbName, String ID)
    throws Exception {
    	long start = System.currentTimeMillis();
        DataSource ds = getDataSourceFromTable(tableName, serverType, dbName, ID);
        // suppress automatic construction header
        ds.getConfig().remove("__autoConstruct");
        // send JS
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        long end = System.currentTimeMillis();
        System.out.println("刷新时间："+(end-start));
        return sw.toString();
    }

    // returns Hibernate DS, given a mapped entity name
    public static DataSource getDataSourceFromHibernateMapping (
            String entityName, String ID) throws Exception {
        if (ID == null) ID = entityName;
        DataSource ds = null;
        ds = HibernateDataSource.fromMappedClass(entityName, ID);
        return ds;
    }
    // getDataSourceJSONFromHibernateMapping - given a mapped entity name, returns a 
    //	string of JS/JSON DataSource definition (script eval)
    public static String getDataSourceJSONFromHibernateMapping (
            String entityName, String ID) throws Exception {
        DataSource ds = getDataSourceFromHibernateMapping(entityName, ID);
        // suppress automatic construction header
        ds.getConfig().remove("__autoConstruct");
        // send JS
        StringWriter sw = new StringWriter();
        JSTranslater jst = JSTranslater.get();
        jst.enablePrettyPrinting(false);
        ds.toJSON(sw, jst);
        return sw.toString();
    }

    // PUBLIC FUNCTIONS
    // ========================================================================

    // database meta-data functions

    // getTables - given a database/catalog name, returns list of tables
    //	in that database
    public static List getTables (String serverType, String dbName, 
        boolean includeTables, boolean includeViews, 
        String catalog, String schema, List include, List exclude)
    throws Exception {
        ArrayList types = new ArrayList();
        if (includeTables)  types.add("TABLE");
        if (includeViews)   types.add("VIEW");
        
        Connection conn = null;
        if ("hibernate".equals(serverType)) {
        	conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        SQLMetaData md = new SQLMetaData(conn);
        if (!"".equals(DataSourceUserNameCustom.userName)) {
        	schema = DataSourceUserNameCustom.userName;
        }
        List tables = md.getTableNamesAndRemarks(catalog, schema, types);
        
        // eliminate members of list that don't contain the include name
        if ((include != null && include.size() > 0) || 
            (exclude != null && exclude.size() > 0)) {
            for (Iterator i = tables.iterator(); i.hasNext(); ) {
                Map map = (Map)i.next();
                String table = (String)map.get("TABLE_NAME");
                boolean match = false;
                // if include has values
                if (table != null && include != null) {
                    for (int j = 0; j < include.size(); j++) {
                        if (table.toLowerCase().indexOf(
                                include.get(j).toString().toLowerCase()) != -1) {
                            match = true;
                            break;
                        }
                    }
                    // no match
                    if (!match) {
                        i.remove();
                        continue;
                    }
                }
                // if exclude has values
                if (table != null && exclude != null) {
                    for (int j = 0; j < exclude.size(); j++) {
                        if (table.toLowerCase().indexOf(
                                exclude.get(j).toString().toLowerCase()) != -1) {
                            i.remove();
                            break;
                        }
                    }
                }
            }
        }
        
        if ("hibernate".equals(serverType)) {
            HibernateDataSource.freeConnection(conn);
        } else {
            SQLConnectionManager.free(conn);
        }
        return tables;
    }
    
    // getFieldsFromTable - given a table/view name, returns list of the fields
    //	in that table/view
    public static List getFieldsFromTable (String tableName, String schema,
        String serverType, String dbName)
    throws Exception {
        Connection conn = null;
        if ("hibernate".equals(serverType)) {
            conn = HibernateDataSource.getConnection();
        } else {
            conn = SQLConnectionManager.getConnection(dbName);
        }
        List fields = SQLDataSource.getFieldsFromTable(conn, tableName, schema);
        if ("hibernate".equals(serverType)) {
            HibernateDataSource.freeConnection(conn);
        } else {
            SQLConnectionManager.free(conn);
        }
        return fields;
    }

    // java class functions

    // Reflect the listed bean and go.
    public static List getBeanFields (String className) throws Exception {
        return Reflection.getBeanFields(className);
    }

    // Query the Hibernate mappings, return all the mapped classes
    public static List getHibernateBeans (List include, List exclude,
            boolean excludeNullMappings) throws Exception {
        List mappings = HibernateDataSource.getMappedClasses(excludeNullMappings);
        // eliminate members of list that don't contain the include name
        if ((include != null && include.size() > 0) || 
            (exclude != null && exclude.size() > 0)) {
            for (Iterator i = mappings.iterator(); i.hasNext(); ) {
                Map map = (Map)i.next();
                String entity = (String)map.get("entityName");
                boolean match = false;
                // if include has values
                if (entity != null && include != null) {
                    for (int j = 0; j < include.size(); j++) {
                        if (entity.toLowerCase().indexOf(
                                include.get(j).toString().toLowerCase()) != -1) {
                            match = true;
                            break;
                        }
                    }
                    // no match
                    if (!match) {
                        i.remove();
                        continue;
                    }
                }
                // if exclude has values
                if (entity != null && exclude != null) {
                    for (int j = 0; j < exclude.size(); j++) {
                        if (entity.toLowerCase().indexOf(
                                exclude.get(j).toString().toLowerCase()) != -1) {
                            i.remove();
                            break;
                        }
                    }
                }
            }
            return mappings;
        } else {
            return mappings;
        }
    }

    // getDatabaseProductNameAndVersion
    public static Map getDatabaseProductNameAndVersion(String serverType, String dbName) throws Exception{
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
        return map;
    }

    // setAttributes - allows client to set request or session attributes
    //  scope - 'session' or 'request'
    //  rawAttrs - a list or a single attribute of type, name, value:
    //      name = attribute name (can be a string)
    //      type = attribute type (can be a, boolean, integer, intEnum, 
    //          sequence, float, date, or string)
    //      value = attribute value
    //  prefix (optional) = if defined, will be prepended to each attribute name
    //
    // NOTE: The marker (a value stored in the session scoped attribute '_$iscAttrs') 
    //	is required to ensure that the attrs being cleared are controlled by the client.
    public static void setAttributes(String scope, Object rawAttrs, String prefix, HttpServletRequest req) 
    throws Exception {
        
        Set iscAttrs = null;

        // this check really only applies for the session scope
        if ("session".equals(scope)) {
            // check for the marker
            Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
            
            // if iscAttrObj is found but is not a Set, this method was likely hit inadvertently
            if (iscAttrObj != null && !(iscAttrObj instanceof Set)) {
                log.warn("Session attribute '_$iscAttrs' already exists, and is not a Set");
                return;
            }
            // if iscAttrObj is found and iscAttrs does not include the marker, this method was 
        	// likely hit inadvertently
            if (iscAttrObj != null && !((Set) iscAttrObj).contains("SmartClient Attribute Marker")) {
                log.warn("Session attribute '_$iscAttrs' already exists, marker is missing");
                return;
            }
            // instantiate the iscAttrs Set, and push the required marker on it
            if (iscAttrObj == null) {
                iscAttrs = new HashSet();
                iscAttrs.add("SmartClient Attribute Marker");
            }
            else {
                iscAttrs = (Set) iscAttrObj;
            }
        }
        // marker found! on with the show
        
        List attrList;
        // the client sent us a single attribute, so build a List to hold it
        if (!(rawAttrs instanceof List)) {
            attrList = new ArrayList();
            attrList.add(rawAttrs);
        }
        // if the attrs came in as a List, cast it as such
        else {
            attrList = (List) rawAttrs;
        }
        
        // iterate through each attribute
        for (Iterator i = attrList.iterator(); i.hasNext(); ) {
            // get the type, name, and value of this attribute
            Map attr = (Map) i.next();
            String name = (String) attr.get("name");
            String type = (String) attr.get("type");
            Object value = attr.get("value");
            if (name == null) {
                if (attr.size() == 1) {
                    name = (String) attr.keySet().toArray()[0];
                    value = (Object) attr.get(name);
                }
            }
            // determine the data type
            else if ("boolean".equals(type)) {
                if (value == null) {
                    value = Boolean.FALSE;
                }
                if (!(value instanceof Boolean)) {
                    value = new Boolean(value.toString());
                }
            }
            else if ("integer".equals(type) || "intEnum".equals(type) || "sequence".equals(type)) {
                if (!(value instanceof Integer)) {
                    try {
                        value = new Integer(value.toString());
                    }
                    catch (NumberFormatException e) {
                        value = value.toString();
                    }
                }
            }
            else if ("float".equals(type)) {
                if (!(value instanceof Double)) {
                    try {
                        value = new Double(value.toString());
                    }
                    catch (NumberFormatException e) {
                        value = value.toString();
                    }
                }
            }
            else if ("date".equals(type)) {
                if (!(value instanceof Date)) {
                    value = new SimpleDateFormat().parse(value.toString());
                }
            }
            else {
                if (value != null)
                    value = value.toString();
            }
            // prepend the prefix, if there is one
            if (prefix != null)
                name = prefix + name;
            // and here's where we actually set some attributes
            if ("session".equals(scope)) {
                req.getSession().setAttribute(name, value);
                iscAttrs.add(name);
            }
            else {
                req.setAttribute(name, value);
            }
        }
        if ("session".equals(scope)) {
            req.getSession().setAttribute("_$iscAttrs", iscAttrs);
        }
    }
        
    // clearAttributes: removes all client-set attributes from the session scope
    public void clearAttributes(HttpSession session)
    throws Exception {
        
        // get the iscAttrs set
        Object iscAttrObj = session.getAttribute("_$iscAttrs");
        // check for the marker
        if (iscAttrObj == null) {
            log.warn("clearAttributes - no attribute named '_$iscAttrs' was found in session scope");
            return;
        }
        if (!(iscAttrObj instanceof Set)) {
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
        for (Iterator i = iscAttrs.iterator(); i.hasNext(); ) {
            String attrName = (String) i.next();
            session.removeAttribute(attrName);
        }
        session.removeAttribute("_$iscAttrs");
    }
    
    // returns all attributes that the client set in the session scope
    public static List getAttributes(HttpServletRequest req) 
    throws Exception {
        List attrs = new ArrayList();
        
        // get the iscAttrs set
        Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
        // check for the marker
        if (iscAttrObj == null) {
            log.warn("getAttributes - no attribute named '_$iscAttrs' was found in session");
            return null;
        }
        if (!(iscAttrObj instanceof Set)) {
            log.warn("getAttributes - _$iscAttrs is not a Set"); 
            return null;
        }
        Set iscAttrs = (Set) iscAttrObj;
        if (!iscAttrs.contains("SmartClient Attribute Marker")) {
            log.warn("getAttributes - marker is missing from _$iscAttrs");
            return null;
        }

        // marker found, on with the show
        for (Iterator i = iscAttrs.iterator(); i.hasNext(); ) {
            String attrName = (String) i.next();
            // go next if we're on the marker
            if ("SmartClient Attribute Marker".equals(attrName)) continue;
            Map map = new HashMap();
            Object attrVal = req.getSession().getAttribute(attrName);
            map.put(attrName, attrVal);
            attrs.add(map);
        }
        return attrs;
    }
    
    public static Map getAttribute(String scope, String attrName, HttpServletRequest req) 
    throws Exception {
        Map map = new HashMap();
        Object attrVal;
        
        // if they want a session attr, check for the marker first
        if ("session".equals(scope)) {
            // get the iscAttrs set
            Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
            // check for the marker
            if (iscAttrObj == null) {
                log.warn("getAttribute - no attribute named '_$iscAttrs' was found in session");
                return null;
            }
            if (!(iscAttrObj instanceof Set)) {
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
                log.warn("getAttribute - attempted to retrieve attribute " + attrName
                        + ", which was not originally populated bby the client");
                map.put("error", "You cannot retrieve an attribute you did not set");
                return map;
            }
            attrVal = req.getSession().getAttribute(attrName);
        }
        else {
            attrVal = req.getAttribute(attrName);
        }
        // everybody's good, go ahead and return the attr name and value
        map.put(attrName, attrVal);
        return map;
    }

    // java class functions

    // This function tries to figure out what type of datasource properties the
    // passed class has... return a DS config object from that class with the
    // necessary meta-data.
    public static RPCResponse getDataSourceConfigFromJavaClass(String className) throws Exception {
        
        Object dsConfig = null;
        Map responseData = new HashMap();
        try {
            dsConfig = DataSourceTools._getDataSourceConfigFromJavaClass(className);
        } catch (ClassNotFoundException e) {
            dsConfig = "Class not found "+ className;
        } 

        responseData.put("dsConfig", dsConfig);
        RPCResponse response = new RPCResponse(responseData);
        return response;
    }

    // load a dataSource from the specified location and return to the client
    public static RPCResponse loadDataSource(String dsName, String repo)
    throws Exception {
        return new RPCResponse(DataSource.forName(dsName, repo, null));
    }

    // load a dataSource from an xml string
    public static RPCResponse dsFromXML(String xml) throws Exception {
        return new RPCResponse(DataSource.fromXML(xml));
    }

    // load a dataSource from an xml string, and return the config
    // associated with the dataSource
    public static RPCResponse dsConfigFromXML(String xml) throws Exception {
        DataSource ds = DataSource.fromXML(xml);
        return new RPCResponse(ds.getConfig());
    }
    
    // returns the list of all data source names in this project
    public static List getDefinedDataSourcesAsList() 
    throws Exception {
        // get comma separated CMD string
        List dataSources = (List) config.getCommaSeparatedList(
            "project.datasources", new ArrayList());
        // expand to the full list of datasources
        List dsList = SQLImport.getFullDSList(dataSources);
        if (dsList.size() == 0) {
            dsList.add("Couldn't load dataSources from project.datasources!");
            throw new Exception("Couldn't load dataSources from project.datasources!");
        }

        Map dsConfig = config.getSubtree("datasources");
        for (Iterator i = dsConfig.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            //skip any keys that are not ds.location pairs
            if (!key.endsWith(".location")) continue;
            
            // get the dsName
            String dsName = key.substring(0,key.indexOf("."));

            // add it to our master list of dsNames
            if (!dsList.contains(dsName)) {
                dsList.add(dsName);
            }            
        }
        
        List dsRows = new ArrayList();
        for (Iterator i = dsList.iterator(); i.hasNext(); ) {
            String dsName = (String) i.next();
            log.debug("Loading DS: "+ dsName);
            DataSource ds = null;
            Map dsRow = new HashMap();
            try {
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
                if (configFilename == null)
                    configFilename = "In Memory";
                dsRow.put("filename", configFilename);
                String testFilename = ds.getTestFileName();
                if (testFilename != null) {
                    dsRow.put("testData", "yes");
                    dsRow.put("testDataFilename", testFilename);
                }
                else {
                    dsRow.put("testData", "no");
                    dsRow.put("testDataFilename", "N/A");
                }
                dsRows.add(dsRow);
            } catch (Exception e) {
                log.error("Couldn't load DataSource: " + dsName, e);
            } finally {
                try { DataSourceManager.freeDataSource(ds); } catch (Exception e) { /* unimportant */ }
            }
        }
        return dsRows;
    }
    
    public static RPCResponse getDefinedDataSources(RequestContext context) 
    throws Exception {
        RPCResponse result = new RPCResponse();
        // fail if the web root is only reachable through container IO
        String webRoot = RequestContext.config.getPath("webRoot");
        if (DataTools.isContainerIOPath(webRoot)) {
            result.setStatus(RPCResponse.STATUS_FAILURE);
            result.setData("Container IO");
            return result;
        }
        result.setData( getDefinedDataSourcesAsList() );
        return result;
    }
}
