/*
 * Runs a data source request through a custom server-side implementation and wraps what it
 * produces in a DSResponse. The implementation is either a Process, an inline script, or a method
 * on a configured server object that is called by reflection. execute() first checks
 * advanced-criteria and summary support, then asks validateOperationBinding() for a usable
 * binding, where null means the built-in operation should run. It then dispatches to evalProcess
 * (generated JS run in a pooled Graal context), evalInlineScript (BuiltinRPC.evalServerScript with
 * bindings) or the reflective call. The request, RPC manager and request context are held per
 * instance and shared by all methods. The instance registers itself on the request so that
 * freeResources can end a leftover transaction and freeQueueResources can drop the DataSource
 * reference, and as an IScriptSource it maps script text back to line offsets in the DataSource's
 * config file.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ICDIBeanManager;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.rpc.ServerObject;
import com.belvenix.scripting.GraalContextPoolManager;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * The static helpers build a fresh instance per call. That same instance is then registered on the
 * request as its free-resources handler and passed to the script evaluator as its script source.
 */
public class DataSourceDMI implements IScriptSource, FreeResourcesHandler {
    /**
     * Shared by all instances. config is the global configuration and is read at call time for
     * DMI.dropExtraFields, the builtin-modifying property list and the per-language scripting
     * flags.
     */
    private static Logger log = new Logger(DataSourceDMI.class.getName());
    private static Config config = Config.getGlobal();

    /**
     * Request state assigned only in the constructor and read by every instance method. rpc and
     * context may be null, so each use that reaches into context is guarded by a null check.
     * dsRequest is dereferenced without a check and must not be null.
     */
    DSRequest dsRequest;
    RPCManager rpc;
    RequestContext context;

    /**
     * A throwaway instance runs execute() once. A null result means no custom implementation
     * applied, so the built-in operation for the request should run.
     */
    public static DSResponse execute(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
        return new DataSourceDMI(dsRequest, rpc, context).execute();
    }

    public DataSourceDMI(DSRequest dsRequest, RPCManager rpc, RequestContext context) {
        this.dsRequest = dsRequest;
        this.rpc = rpc;
        this.context = context;
    }

    /**
     * Resolves and runs the custom implementation, returning its DSResponse. It returns null
     * whenever the built-in operation should run instead: no DataSource, no usable binding, or an
     * implicitly named server method that does not exist. Unsupported advanced criteria or
     * summaries and a missing explicitly named method end the call with an exception, and a failed
     * validation ends it with the validation response.
     */
    public DSResponse execute() throws Exception {
        // track that we're going through DMI.execute so that we release resources later (see freeResources)
        dsRequest.setBeenThroughDMI(true);

        // The beenThroughDMI flag is set just before this early return, so it is recorded even
        // when no DataSource resolves and nothing else happens.
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) {
            // no dataSource - DSRequest not valid. Move along..
            return null;
        }

        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();
        // With no operationId on the request, the DataSource's auto id for the type is used.
        // operationIdIsAuto is then true, and it is also true when the caller passed the auto id
        // explicitly. It only affects how the label below is formatted.
        if (operationId == null) operationId = ds.getAutoOperationId(operationType);
        boolean operationIdIsAuto = operationId != null && operationId.equals(ds.getAutoOperationId(operationType));

        // validate advanced criteria
        Map testOperationBinding = ds.getOperationBinding(dsRequest);
        // The binding looked up from the whole request serves only this check; the binding that
        // actually runs comes from validateOperationBinding. A non-null allowAdvancedCriteria on
        // it decides alone: false throws, and true skips the DataSource-level
        // allowAdvancedCriteria() check. When it is absent, the DataSource setting decides.
        if (dsRequest.getIsAdvancedCriteria()) {
            boolean skipDataSourceCheck = false;
            // If the operationBinding is explicitly flagged, use that setting over the dataSource's
            if (testOperationBinding != null) {
                Object allowAdvancedCriteria = testOperationBinding.get("allowAdvancedCriteria");
                if (allowAdvancedCriteria != null) {
                    if (!DataTools.asBoolean(allowAdvancedCriteria)) {
                        throw new Exception("DSRequest for DataSource '" + ds.getName() +
                            "' with operation type '" + operationType + "' and operationId '" +
                            operationId + "' contained AdvancedCriteria, but the OperationBinding is " +
                            "explicitly flagged as not supporting AdvancedCriteria");
                    } else {
                        skipDataSourceCheck = true;
                    }
                }
            }
            if (!skipDataSourceCheck && !ds.allowAdvancedCriteria()) {
                throw new Exception("DSRequest for DataSource '" + ds.getName() +
                    "' contained AdvancedCriteria, which the DataSource does not support");
            }

        }

        // check summaries
        if (DataSource.isFetch(dsRequest.getOperationType()) && !ds.allowAggregation() && dsRequest.involvesSummaryFunctions()) {
            // Only fetches are checked. A fetch involving summary functions on a DataSource with
            // allowAggregation false is rejected before any binding is resolved.
            throw new Exception("DSRequest for DataSource '" + ds.getName() +
                "' with operation type '" + operationType + "' and operationId '" +
                operationId + "' involves Summary Functions at DSRequest, OperationBinding " +
                "or dataSource field level, but the  DataSOurce is marked allowAggregation: false");
        }


        // Get the operationBinding to use
        Map operationBinding = validateOperationBinding();
        // validateOperationBinding recomputes the operationId and applies its own fallback rules.
        // A null here hands the request back to the built-in operations without registering this
        // object as the free-resources handler.
        if (operationBinding == null) {
            // default to builtin operations
            return null;
        }
        
        // operationBinding.serverObject overrides ds.serverObject if found, not combined
        String operationBindingString = "operationBinding for DataSource: " +
            ds.getName() + " with operationType: " + operationType
            + (!operationIdIsAuto && (operationId != null) ? ", operationId: " : "") + operationId;


        // The DataSource-level serverObject config is kept on its own because it is both the
        // fallback when no op-level serverObject exists and the retry config when creating the
        // op-level object fails.
        Map defaultServerObjectConfig = ds.getServerObjectConfig();

        // Validate the incoming DSRequest - for example, make sure custom validators block
        // execution
        DSResponse validationFailure = ds.validateDSRequest(dsRequest);
        // Validation runs before the implementation is chosen, so a failing request never reaches
        // the process, script or server method. The handler is registered only when none is set
        // yet, so a handler registered earlier on this request is kept.
        if (validationFailure != null) {
            // register to free resources
            if (dsRequest.freeResourcesHandler == null)
                dsRequest.registerFreeResourcesHandler(this);

            return validationFailure;
        }

        // An op-level serverObject replaces the DataSource-level one entirely; the two are not
        // merged. opLevelServerObject later decides whether serverObject.methodName or
        // operationBinding.serverMethod wins.
        Map serverObjectConfig = (Map)operationBinding.get("serverObject");
        boolean opLevelServerObject = false;
        if (serverObjectConfig == null) {
            serverObjectConfig = defaultServerObjectConfig;
        } else {
            opLevelServerObject = true;
        }

        // Check if the developer prefers that we drop extra fields from the DSResponse
        // default is true for standard operationTypes, false for "custom"
        // (if specified in any of the following, it wins)
        boolean dropExtraFields = config.getBoolean("DMI.dropExtraFields", true);
        // dropExtraFields is resolved from weakest to strongest: the DMI.dropExtraFields config
        // (default true), then the DataSource, then the chosen serverObject config, then the
        // operationBinding. Only the string "true", in any letter case, counts as true. When the
        // binding sets no value, a custom operation is forced to false, overriding the DataSource
        // and serverObject values too. For example, a DataSource saying true with operationType
        // custom ends up false.
        if (ds.dropExtraFieldsDefined()) {
            dropExtraFields = ds.dropExtraFields();
        }
        if (serverObjectConfig != null &&
            serverObjectConfig.get("dropExtraFields") != null) {
            dropExtraFields = "true".equals(serverObjectConfig.get("dropExtraFields").toString().toLowerCase());
        }
        if (operationBinding.get("dropExtraFields") != null) {
            dropExtraFields = "true".equals(operationBinding.get("dropExtraFields").toString().toLowerCase());
        } else {
            if ("custom".equals(operationType)) {
                dropExtraFields = false;
            }
        }

        Object returnValue = null;
        Class returnValueClass = null;

        // The operation may be implemented by a process or a script
        if (operationBinding.get("process") != null) {
            // process takes precedence over script. The next branch covers a binding-level script,
            // or a DataSource-level script when the operation is a CRUD type. evalInlineScript
            // reads the binding's script first and falls back to the DataSource's when the binding
            // has none.
            returnValue = evalProcess(operationBinding);
            returnValueClass = returnValue == null ? null : returnValue.getClass();

        } else if (operationBinding.get("script") != null ||
                   (ds.getConfig().get("script") != null && DataSource.isCrud(operationType))) {
            // script on the operationBinding, or a DS-level script for CRUD operations
            returnValue = evalInlineScript(operationBinding);
            returnValueClass = returnValue == null ? null : returnValue.getClass();

        } else {
            // optional arguments available to the serverObject factory
            ReflectionArgument[] factoryOptionalArgs =
                new ReflectionArgument[]{
                    new ReflectionArgument(RPCManager.class, rpc, false, false),
                    new ReflectionArgument(DSRequest.class, dsRequest, false, false),
                    new ReflectionArgument(DataSource.class, ds, false, false)
            };

            // The three factory arguments let a serverObject factory receive the RPCManager, the
            // request and the DataSource. If building from serverObjectConfig throws anything and
            // a DataSource-level config exists, construction is retried with that config after a
            // warning; otherwise the error propagates. The outer catch turns an Error or other
            // non-Exception Throwable into an Exception to fit this method's throws clause, while
            // Exceptions pass through unchanged.
            ServerObject serverObject = null;
            try {
                try {
                    serverObject = new ServerObject(serverObjectConfig, context, factoryOptionalArgs,
                        operationBindingString);
                } catch (Throwable t) {
                    if (defaultServerObjectConfig != null) {
                        // couldn't load SO using op-level config, but have a default.
                        log.warn("Failed to create serverObject using operation level config. " +
                            "Will try to use DataSource level config instead. Actual error: " + 
                            t.getMessage());
                        serverObject = new ServerObject(defaultServerObjectConfig, context, factoryOptionalArgs,
                            "Default serverObject" +
                            " for DataSource " + ds.getName());
                    } else {
                        throw t;
                    }
                }
            } catch (Throwable t) {
                throw t instanceof Exception ? (Exception)t : new Exception(t);
            }

            // The method name precedence depends on where the serverObject came from. For an
            // op-level serverObject it is serverObject.methodName, then
            // operationBinding.serverMethod, with a warning when both are set. For a
            // DataSource-level serverObject it is operationBinding.serverMethod, then
            // serverObject.methodName. explicitMethodName stays null when none is set, which later
            // allows a silent fallback to the built-in operations.
            String explicitMethodName = null;
            if (opLevelServerObject) {
                // pick up methodName on the operation-level serverObject, or serverMethod
                // if attached to the operationBinding
                explicitMethodName = (String) serverObjectConfig.get("methodName");
                if (explicitMethodName != null) {
                    if (operationBinding.get("serverMethod") != null) {
                        // both are set - log a warning
                        log.warn("DataSource " + ds.getName() +
                            ", operationId " + operationId +
                            ": Found a 'methodName' (" + explicitMethodName + ") on the serverObject " +
                            "AND a 'serverMethod' (" + operationBinding.get("serverMethod") +
                            ") on the operationBinding. serverObject.methodName takes precedence: calling "
                            + explicitMethodName);
                    }
                } else {
                    explicitMethodName = (String) operationBinding.get("serverMethod");
                }
            } else {
                // serverMethod is explicit if exists, and if we're using a DS-level serverObject,
                // may have serverObject.methodName to more specifically label the target method
                explicitMethodName = (String) operationBinding.get("serverMethod");
                if (explicitMethodName == null && serverObjectConfig != null) {
                    explicitMethodName = (String) serverObjectConfig.get("methodName");
                }
            }

            String methodName = explicitMethodName;

            if (methodName == null) {
                // no overriding methodName - fall back on operationId/operationType mappings
                String opId = (String) operationBinding.get("operationId");
                // The methodName_ prefix marks the synthetic operationId that
                // validateOperationBinding builds when no binding is declared but the DataSource
                // serverObject has a methodName; methodName_fetchOrders yields fetchOrders.
                // Otherwise the operation type itself is the method name, so a fetch calls a
                // public method named fetch.
                if (opId != null && opId.indexOf("methodName_") == 0) {
                    // implicit methodName
                    methodName = opId.substring("methodName_".length());
                } else {
                    methodName = operationType;
                }
            }

            Class serverObjectClass = serverObject._getClass();
            // A null from getMethod is treated as "no such public method". The class is read first
            // only to name it in the messages below.
            Method method = serverObject.getMethod(methodName);

            // if we didn't find the method, fall back to builtin operations - unless the
            // method name was given explicitly
            if (method == null) {
                // An implicit name, taken from the operationId or operationType, that does not
                // exist falls back to the built-in operations with only a debug log. An explicitly
                // configured name that does not exist is a configuration error and throws.
                if (explicitMethodName == null) {
                    log.debug("DataSourceDMI: no public method name: " + methodName + 
                        " available on class: " + serverObjectClass.getName() + 
                        " - defaulting to builtin operations.");
                    return null;
                }

                throw new Exception("DataSourceDMI: operationBinding specifies methodName=\""
                    + explicitMethodName + "\", but no such public method is available on class: "
                    + serverObjectClass.getName());
            }

            // The target instance is fetched with the resolved method as its argument, and only
            // after the missing-method cases above have returned or thrown.
            Object serverObjectInstance = serverObject.getInstance(method);

            // When methodArguments is set, only requiredArgs is filled and optionalArgs stays
            // null; otherwise it is the reverse. Both arrays are passed to adaptArgsAndInvoke
            // together.
            String methodArguments = (String)operationBinding.get("methodArguments");

            ReflectionArgument[] requiredArgs = null;
            ReflectionArgument[] optionalArgs = null;

            // The map offered to the method as criteria or values: the first of the request's
            // value sets if there are any, else the values, else the working criteria. evalProcess
            // and evalInlineScript choose differently, based on whether criteria are set.
            Map criteriaOrValues =
                    dsRequest.getValueSets().size() > 0 ? (Map) dsRequest.getValueSets().get(0) :
                    dsRequest.getValues() != null ? dsRequest.getValues() :
                    dsRequest.getWorkingCriteriaMap();

            // sqlConnection is filled only in the branch without methodArguments, and only when
            // the method declares a Connection parameter. connectionIsTransactional starts true,
            // so the cleanup in the finally block does nothing unless a non-transactional
            // connection was taken.
            Connection sqlConnection = null;
            boolean connectionIsTransactional = true;
            if (methodArguments != null) {
                // explicit method arguments are Velocity expressions
                List methodArgList = DataTools.simpleSplit(methodArguments, ",");
                // methodArguments is split on commas into one Velocity expression per positional
                // argument. For "$dsRequest, $criteriaOrValues", two required arguments are built:
                // the request and the criteria map.
                requiredArgs = new ReflectionArgument[methodArgList.size()];

                VelocityEngine vEngine = Velocity.getEngine();
                // One Velocity context is shared by all argument expressions, and later puts win.
                // dataSource and rpcManager are first taken from the request, then overwritten
                // with ds and, when it is not null, rpc.
                Context vContext = Velocity.getContext(Velocity.getStandardContextMap(dsRequest));
                vContext.put("dataSource", dsRequest.getDataSource());
                vContext.put("rpcManager", dsRequest.getRPCManager());
                if (context != null) {
                    vContext.put("context", context);
                    vContext.put("request", context.request);
                    vContext.put("response", context.response);
                    vContext.put("servletContext", context.servletContext);
                }
                if (rpc != null) {
                    vContext.put("rpc", rpc);
                    vContext.put("rpcManager", rpc);
                }
                vContext.put("ds", ds);
                vContext.put("dataSource", ds);
                vContext.put("criteriaOrValues", criteriaOrValues);

                // The writer only receives whatever the #set directive renders; its content is
                // never read.
                StringWriter out = new StringWriter();

                for (int i = 0; i < requiredArgs.length; i++) {
                    String methodArg = (String) methodArgList.get(i);
                    // Each expression is wrapped as "#set($iscResult = expr)" so that Velocity
                    // evaluates it as a value rather than as template text. The result is then
                    // read back from the context under iscResult.
                    vEngine.evaluate(vContext, out, "DataSourceDMI", "#set($iscResult = " + methodArg + ")\n");

                    // The value is read back immediately, before the next expression reuses the
                    // same context key.
                    Object value = vContext.get("iscResult");
                    log.debug("assigning: " + methodArg + " type: " +
                            (value == null ? "null" : value.getClass().getName()));

                    // if value is null, we don't have a pattern for reliably getting type info, assume
                    // null can be used with any object type
                    requiredArgs[i] = new ReflectionArgument(value != null ? value.getClass() : null, value);

                }

            } else {
                // A session is created with getSession(true) only when the target method declares
                // an HttpSession parameter and a request context exists; otherwise the optional
                // session argument is null.
                HttpSession session = null;
                if (Reflection.methodTakesArgType(method, HttpSession.class)) {
                    if (context != null) {
                        session = context.request.getSession(true);
                    }
                }

                // are they asking for Connection? If we're a SQLDataSource, assign and save a connection
                if (Reflection.methodTakesArgType(method, Connection.class)) {
                    // Only SQL DataSources supply a Connection. The transaction's connection is
                    // preferred so the method's work joins that transaction. Without one, a fresh
                    // connection is taken and flagged non-transactional so that it is freed after
                    // the call. For other DataSources, a Connection parameter receives null.
                    if (ds instanceof ISQLDataSource) {
                        sqlConnection = ((ISQLDataSource) ds).getTransactionalConnection(dsRequest);
                        if (sqlConnection == null) {
                            connectionIsTransactional = false;
                            sqlConnection = ((ISQLDataSource) ds).getConnection();
                        }
                    }
                }

                // Optional arguments are offered by type alongside the method to
                // adaptArgsAndInvoke. Those whose context part is absent carry null.
                List<ReflectionArgument> optionalArgsList = new ArrayList<ReflectionArgument>();
                optionalArgsList.add(new ReflectionArgument(RequestContext.class, context, false, false));
                optionalArgsList.add(new ReflectionArgument(HttpServletRequest.class,
                    context != null ? context.request : null, false, false));
                optionalArgsList.add(new ReflectionArgument(HttpServletResponse.class,
                    context != null ? context.response : null, false, false));
                optionalArgsList.add(new ReflectionArgument(ServletContext.class,
                    context != null ? context.servletContext : null, false, false));
                
                // Spring types are named by string, so no Spring class is referenced here.
                // BeanFactory and ApplicationContext are both offered the same object from
                // getBeanFactory. Any failure during the lookup is swallowed and leaves these two
                // arguments out, and they are also left out when context is null.
                if (InterfaceProvider.exists("ISpringBeanFactory",false)) { 
                	try { 
                		ISpringBeanFactory beanFactoryIndirect = 
                			(ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
                		if(beanFactoryIndirect != null && context != null){
                			optionalArgsList.add(new ReflectionArgument("org.springframework.beans.factory.BeanFactory",
                					beanFactoryIndirect.getBeanFactory(context.servletContext), false, false));
                			optionalArgsList.add(new ReflectionArgument("org.springframework.context.ApplicationContext",
                        			            beanFactoryIndirect.getBeanFactory(context.servletContext), false, false));
                		}
                	}catch(Throwable e){ } 
                }
                                
                optionalArgsList.add(new ReflectionArgument(HttpSession.class, session, false, false));
                optionalArgsList.add(new ReflectionArgument(RPCManager.class, rpc, false, false));
                optionalArgsList.add(new ReflectionArgument(DSRequest.class, dsRequest, false, false));
                optionalArgsList.add(new ReflectionArgument(DataSource.class, ds, false, false));
                optionalArgsList.add(new ReflectionArgument(Connection.class, sqlConnection, false, false));
                optionalArgsList.add(new ReflectionArgument(Logger.class, log, false, false));
                optionalArgsList.add(new ReflectionArgument(Map.class, criteriaOrValues, true, true));

                // The list is copied into the array form that adaptArgsAndInvoke takes.
                optionalArgs = new ReflectionArgument[optionalArgsList.size()];
                for (int i = 0; i < optionalArgs.length; i++) {
                    optionalArgs[i] = optionalArgsList.get(i);
                }
            }

            // mark the request as started before invoking the method on the user's behalf
            dsRequest.setRequestStarted(true);      
            
            // setRequestStarted(true) is called just before this, so the request counts as started
            // even if the method throws. adaptArgsAndInvoke also receives ds and dsRequest.
            // Exceptions it raises other than InvocationTargetException propagate unchanged.
            try {
                returnValue = Reflection.adaptArgsAndInvoke(serverObjectInstance, method, requiredArgs,
                    optionalArgs, ds, dsRequest);
            } catch (InvocationTargetException e) {
                // The exception thrown inside the invoked method is unwrapped, so callers see the
                // method's own Exception or Error rather than the reflection wrapper. Any other
                // Throwable is logged and wrapped in an Exception carrying its class name and
                // message.
                Throwable t = Reflection.getRealTargetException(e);
                // exceptions and errors thrown by the invoked method are rethrown as is
                log.debug("Invocation threw exception", t);

                if (t instanceof Exception) {
                    throw (Exception)t;
                }  else if (t instanceof Error) {
                    throw (Error)t;
                } else {
                    log.error("Invocation threw exception", t);
                    throw new Exception("RPCDMI invocation threw a: " +
                        t.getClass().getName() + " with error: " + t.getMessage());
                }
            } finally {
                // Runs whether or not the invocation succeeded. Only a connection taken outside a
                // transaction is freed here; a transactional one is left open for the transaction.
                if (sqlConnection != null) {
                    // have preallocated sqlConnection: need to
                    // guarantee clean up if not participating in a transaction
                    if (!connectionIsTransactional) {
                        ((ISQLDataSource) ds).freeConnection(sqlConnection);
                    }
                }
            }
            returnValueClass = returnValue == null ? null : returnValue.getClass();
        }

        // If whoever called us didn't return a DSResponse, make one for them.
        // Our returned data will go here
        DSResponse dsResponse;
        // A DSResponse returned by the implementation is used as it is. Any other value, including
        // null, becomes the data of a new response with status 0.
        if (returnValueClass != null && DSResponse.class.isAssignableFrom(returnValueClass)) {
            dsResponse = (DSResponse) returnValue;
        } else {
            dsResponse = new DSResponse(ds);
            dsResponse.setData(returnValue);
            dsResponse.setStatus(0);
        }

        // handle JS-returned JS arrays -- convert to java.util.List
        Object _data = dsResponse.getData();
        // A Nashorn ScriptObjectMirror is recognized by its class name, so there is no
        // compile-time dependency on Nashorn. When its isArray() returns true, its values() result
        // replaces it as the data. Non-array script objects are left as they are.
        if (_data != null && "jdk.nashorn.api.scripting.ScriptObjectMirror".equals(_data.getClass().getName())
                && (Boolean)Reflection.invokeMethod(_data, "isArray")) {
            dsResponse.setData(Reflection.invokeMethod(_data, "values"));
        }

        // apply the dropExtraFields setting unless the response already has one
        if (dsResponse.getDropExtraFields() == null) {
            // A dropExtraFields value already set on the response, such as one on a DSResponse
            // returned by a server method, wins over the value resolved above.
            dsResponse.setDropExtraFields(dropExtraFields);
        }
        // with dropExtraFields the records handed out keep only the DataSource's fields
        Object data = dsResponse.getData();
        // Filtering applies only to Map or Collection data. Each Map record is copied into a
        // LinkedHashMap that keeps only the DataSource's field names, so the implementation's own
        // maps stay unchanged and key order is preserved. Non-Map records pass through. With
        // fields id and name, {id=1, name=a, tmp=x} becomes {id=1, name=a}. Data that was a single
        // Map is put back as the first filtered record, and a Collection as the whole list.
        if (dsResponse.getDropExtraFields() && (data instanceof Map || data instanceof Collection)) {
            List records = new ArrayList();
            for (Object record : dsResponse.getRecords()) {
                if (record instanceof Map) {
                    record = new LinkedHashMap((Map) record);
                    ((Map) record).keySet().retainAll(ds.getFieldNames());
                }
                records.add(record);
            }
            dsResponse.setData(data instanceof Map ? records.get(0) : records);
        }

        // Registering this object makes freeResources and freeQueueResources run for the request
        // later. A handler that is already set is kept.
        if (dsResponse != null && dsRequest.freeResourcesHandler == null) {
            dsRequest.registerFreeResourcesHandler(this);
        }

        return dsResponse;

    }

    /**
     * Decides whether the request has a usable custom binding. It returns that binding as
     * validated by the DataSource, or null so that the built-in operation runs, and it may
     * synthesize a binding when none is declared. It throws when there is no declared binding, the
     * DataSource serverObject has no methodName, and the type is not listed as allowed without a
     * binding.
     */
    public Map validateOperationBinding() throws Exception {
        // Requests without a DataSource name or a resolvable DataSource are invalid and go to the
        // built-in path.
        String dsName = dsRequest.getDataSourceName();
        if (dsName == null) {
            // no dataSourceName - invalid DSRequest
            return null;
        }

        DataSource ds = dsRequest.getDataSource();
        if (ds == null) {
            // no dataSource - DSRequest not valid. Move along..
            return null;
        }

        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();
        if (operationId == null) operationId = ds.getAutoOperationId(operationType);
        boolean operationIdIsAuto = operationId != null && operationId.equals(ds.getAutoOperationId(operationType));

        String operationBindingString = "operationBinding for DataSource: " +
            ds.getName() + " with operationType: " + operationType
            + (!operationIdIsAuto && (operationId != null) ? ", operationId: " : "") + operationId;

        // Looked up by type and by the possibly defaulted operationId, unlike the request-based
        // lookup that execute uses for its advanced-criteria check.
        Map operationBinding = ds.getOperationBinding(operationType, operationId);
        boolean haveExplicitBinding = operationBinding != null;
        // A DataSource-level script counts as a binding only for CRUD operation types.
        boolean haveScriptCrudOperationBinding = ds.getConfig().get("script") != null && DataSource.isCrud(operationType);

        // warn if we couldn't find the operation they asked for!
        // built-in file datasources use non standard operationIds, so we just hard code them
        if (!haveExplicitBinding && 
            !operationIdIsAuto && 
            !((ds instanceof FilesystemDataSource) && "loadFile".equals(operationId)) &&            
            !DataSource.isFileSource(operationType) &&
            !DataSource.isFileSourceSubrequest(operationType, operationId)) {
            // Only an explicitly named, non-auto operationId that is not found triggers this
            // warning. The file-source types and subrequests, and FilesystemDataSource's loadFile,
            // are excluded. Processing continues with the default behavior for the type.
            log.warn("DataSource " + ds.getName() + ": received a request to execute an operation of type '" +
                operationType + "' named '" + operationId + "', but this operation is not defined on the dataSource.  " +
                "Falling back to default behavior for operationType '" + operationType + "'");
        }

        // bail if we have no operation bindings whatsoever
        Map defaultServerObjectConfig = ds.getServerObjectConfig();
        // With no declared binding, no DataSource serverObject and no DataSource-level CRUD
        // script, there is nothing custom to run.
        if (!haveExplicitBinding && defaultServerObjectConfig == null && !haveScriptCrudOperationBinding) {
            // just default to builtin operations
            return null;
        }

        // default to binding a specified methodName on the class
        if (!haveExplicitBinding && defaultServerObjectConfig != null &&
            defaultServerObjectConfig.get("methodName") != null) {
            // The synthetic binding carries the methodName inside its operationId, for example
            // methodName_fetchOrders, which execute decodes back into the method name.
            operationBinding = DataTools.buildMap("operationType", operationType);
            operationBinding.put("operationId", "methodName_" +
                defaultServerObjectConfig.get("methodName"));
        }

        // Otherwise make a synthetic operationBinding for operation types that don't require an
        // explicit binding; any other operation type without a binding is an error
        else if (!haveExplicitBinding) {
            // Types listed in DMI.operationTypesNotRequiringExplicitBindings get a synthetic
            // binding with the type and any operationId. Any other type reaching here, meaning a
            // DataSource serverObject without a methodName or a DataSource-level CRUD script,
            // throws. With the key unset the list is empty, so every such type throws.
            if (explicitBindingNotRequired(operationType)) {
                operationBinding = DataTools.buildMap("operationType", operationType);
                if (operationId!=null){
                	operationBinding.put("operationId", operationId);
                }
            } else {
                throw new Exception("Attempt to call unknown operationType: " +
                        operationType);
            }
        }

        // The same op-level-over-DataSource-level resolution as in execute, recomputed here
        // because this public method does its own checks.
        Map serverObjectConfig = (Map)operationBinding.get("serverObject");
        boolean opLevelServerObject = false;
        if (serverObjectConfig == null) {
            serverObjectConfig = defaultServerObjectConfig;
        } else {
            opLevelServerObject = true;
        }

        // If there is a process or script binding, we move on to executing,
        // regardless of anything else
        if (operationBinding.get("process") == null &&
            operationBinding.get("script") == null &&
            !(ds.getConfig().get("script") != null && DataSource.isCrud(operationType))) {
            // These checks apply only when neither a process nor an applicable script is bound. An
            // explicit binding with no serverObject anywhere returns null to the built-in path if
            // it sets any property from the operationBinding.properties.modifying.builtin config
            // list, is a custom or clientExport operation, or the DataSource declares a
            // serverConstructor.
            if (haveExplicitBinding && serverObjectConfig == null) {

                // an explicit binding without a serverObject falls back to builtin operations
                // if it sets any property that modifies builtin behavior
                boolean allow = false;
                // The list defaults to empty when the key is unset; then only the operation-type
                // and serverConstructor checks can allow the fallback here.
                List props = config.getList("operationBinding.properties.modifying.builtin", new ArrayList());
                Iterator i = props.iterator();
                while (i.hasNext()) {
                    String prop = (String) i.next();
                    if (operationBinding.containsKey(prop)) {
                        allow = true;
                        break;
                    }
                }

                // even if the explicit operation binding had no properties, we can tolerate
                // a custom operation or clientExport with an explicit binding
                if ("custom".equals(operationType) || "clientExport".equals(operationType)) {
                    allow = true;
                }

                if (ds.getConfig().get("serverConstructor") != null) {
                    allow = true;
                }

                // When allow stays false, control reaches the serverObjectConfig == null block
                // below, which also returns null.
                if (allow) {
                    return null;
                }
            }

            // operationBinding required unless a serverObject is attached to the DS.
            if (serverObjectConfig == null) {
                // summary requests fall back to builtin operations
                if (dsRequest.isSummary()) {
                    // Every branch of this block returns null; the individual checks only decide
                    // whether the informational message at the end is logged. Summary requests and
                    // bindings with ownerIdField, transform scripts, HTTP request settings or
                    // cache sync settings all take the built-in path silently.
                    return null;
                }

                // tolerate an operationBinding that only sets ownerIdField
                if (operationBinding.get("ownerIdField") != null) {
                    return null;
                }

                // transform scripts and data binding settings have no effect in the DMI path;
                // fall back to builtin operations
                if (operationBinding.get("transformRequestScript") != null ||
                    operationBinding.get("transformResponseScript") != null) {
                    return null;
                }
                if (operationBinding.get("dataURL") != null ||
                    operationBinding.get("requestFormat") != null ||
                    operationBinding.get("responseFormat") != null ||
                    operationBinding.get("requestTemplate") != null ||
                    operationBinding.get("responseTemplate") != null ||
                    operationBinding.get("headers") != null ||
                    operationBinding.get("params") != null ||
                    operationBinding.get("auth") != null ||
                    operationBinding.get("httpMethod") != null) {
                    return null;
                }

                if (operationBinding.get("cacheSyncStrategy") != null ||
                    operationBinding.get("cacheSyncTiming") != null) {
                    return null;
                }

                log.info(operationBindingString +
                    " does not have a <serverObject> in force and does not specify any operationBinding " +
                    "settings that could affect its behavior. This operation will almost certainly give " +
                    "the same result as a default operation, and so is almost certainly unnecessary");
                return null;
            } else if (!opLevelServerObject && operationBinding.get("serverMethod") == null) {
                // ensure DS level serverObject flagged as crudOnly:false
                Object crudOnlyObj = serverObjectConfig.get("crudOnly");
                // With a DataSource-level serverObject and no serverMethod, the serverObject is
                // CRUD-only unless the string form of crudOnly is exactly "false". "False" or a
                // missing value leave it CRUD-only, and then any non-CRUD operation is refused
                // with a warning and a null return.
                boolean crudOnly = true;
                if (crudOnlyObj != null && crudOnlyObj.toString().equals("false"))
                    crudOnly = false;
                if (crudOnly && !DataSource.isCrud(operationType)) {
                    log.warn(operationBindingString + ": " +
                        "Cannot execute a 'custom' operation with a DS-level serverObject definition " +
                        "and no op-level serverObject definition, unless the DS-level serverObject definition is " + 
                        "marked crudOnly:false");
                    return null;
                }
            }
        }

        // All remaining cases, including process and script bindings, are passed to the DataSource
        // for its own validation, and its result is returned.
        return ds.validateOperationBinding(dsRequest, operationBinding);
    }

    // operation types that may be executed without an explicit operationBinding
    private List operationTypesNotRequiringExplicitBindings =
               config.getList("DMI.operationTypesNotRequiringExplicitBindings", new ArrayList());

    /**
     * Tests membership in the list read from DMI.operationTypesNotRequiringExplicitBindings when
     * this instance was created. Matches are exact and case-sensitive, and the method is protected
     * so a subclass can override it.
     */
    protected boolean explicitBindingNotRequired(String operationType) {
        return operationTypesNotRequiringExplicitBindings.contains(operationType);
    }

    // IScriptSource methods
    @Override
    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception {
        // Returns how many complete lines of the DataSource's config file precede the script text,
        // or -1 when the script or the operation type cannot be found. Any failure reading the
        // file is swallowed and treated like a missing file, which throws.
        String source = null;
        DataSource ds = dsRequest.getDataSource();
        try {
            String dsConfigFile = ds.getConfigFilename();
            if (dsConfigFile != null)
                source = ISCFile.newInstance(dsConfigFile).getAsString();
        } catch (Exception e) {}

        if (source == null) {
            throw new Exception("DataSource " + ds.getName() + " does not have source - " +
                "unable to obtain line offset for script code");
        }

        String script = (String)scriptSourceContext.get("script");
        int scriptFirstIndex = source.indexOf(script);

        // For Windows XML DS definition files, source line separators are "\r\n".
        // This replacement is to allow knowing the correct line number in that case.
        if (scriptFirstIndex == -1) {
            scriptFirstIndex = source.indexOf(script.replace("\n", "\r\n"));
            if (scriptFirstIndex == -1) {
                return -1;
            }
        }

        // For Windows XML DS definition files, line separators are "\r\n".  This replacement
        // is to allow knowing the correct line number in that case.
        int scriptLastIndex = source.lastIndexOf(script);
        // The first and last positions are compared to detect the same script text appearing more
        // than once. The last lookup uses the same fallback from LF to CRLF line endings as the
        // first.
        if (scriptLastIndex == -1) {
            scriptLastIndex = source.lastIndexOf(script.replace("\n", "\r\n"));
        }
        int scriptIndex = scriptFirstIndex;

        // if more than one instance of the same script text, try and identify the operation:
        // search for the script after the operationType / operationId.
        if (scriptFirstIndex != scriptLastIndex) {
            // When the text is duplicated, the search restarts from the later of the first
            // occurrence of the operationType and the first occurrence of the operationId. For
            // example, with fetch first found at 120 and byName at 340, the script is searched
            // from 340. If it is not found there in either line-ending form, the first occurrence
            // is used. A missing operationType yields -1.
            String operationType = dsRequest.getOperationType();
            String operationId = dsRequest.getOperationId();
            int operationTypeIndex = source.indexOf(operationType);
            if (operationTypeIndex == -1) {
                return -1;
            }
            // operationId may be null, in which case only the operationType position counts.
            int operationIdIndex = (operationId == null ? -1 : source.indexOf(operationId));

            int offset = Math.max(operationIdIndex, operationTypeIndex);
            scriptIndex = source.indexOf(script, offset);
            if (scriptIndex == -1) {
                // For Windows XML DS definition files, line separators are "\r\n".  This replacement
                // is to allow knowing the correct line number in that case.
                scriptIndex = source.indexOf(script.replace("\n", "\r\n"), offset);
                if (scriptIndex == -1) {
                    scriptIndex = scriptFirstIndex;
                }
            }
        }

        // The text before the match is passed to DataTools.countCompleteLines, and that count is
        // the offset returned.
        return DataTools.countCompleteLines(source.substring(0, scriptIndex));
    }

    /**
     * Readable label naming the DataSource, the operation type and the operationId; the id may
     * print as null.
     */
    @Override
    public String getScriptSourceName(Map scriptSourceContext) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        return "DataSource " + ds.getName() + ", operation: " + dsRequest.getOperationType()
                + ", operationId: " + dsRequest.getOperationId();
    }

    /**
     * The same config filename that getScriptSourceOffset reads.
     */
    @Override
    public String getScriptSourceFilename(Map scriptSourceContext) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        return ds.getConfigFilename();
    }

    /**
     * Execute an operationBinding that uses the {@code process} attribute.
     *
     * <p>Builds a script that creates an {@code isc.Process}, populates its
     * {@code state} from the incoming {@link DSRequest}, starts it and returns
     * {@code state.dsResponse}, or else the last {@code DSRequestTask} output,
     * or else a success response. The script runs in a pooled Graal context.
     *
     * <p>The {@code operationBinding.process} value can be either:
     * <ul>
     *   <li>A String — treated as a Process ID and loaded via
     *       {@code isc.Process.loadProcess(id)}.</li>
     *   <li>A Map — an inline Process definition, translated to JS.</li>
     * </ul>
     *
     * @param operationBinding the operationBinding; must contain {@code "process"}
     * @return the result of the script
     * @throws Exception if the process value is of an unsupported type or evaluation fails
     */
    public Object evalProcess(Map operationBinding) throws Exception {
        // The script is built in this order: data source variables, Process creation, state setup,
        // relational references, start and result selection. The later parts refer to __proc, so
        // both Process branches define it.
        Object processValue = operationBinding.get("process");
        DataSource ds = dsRequest.getDataSource();

        JSTranslater jsTrans = new JSTranslater();
        StringBuilder script = new StringBuilder();

        // Create and register GraalDS instances for the data source IDs listed
        // on the operationBinding
        String graalDSList = (String) operationBinding.get("dataSources");
        // dataSources wins over graalDS. Each comma-separated id becomes a JS variable and a
        // registry entry, so "orders, items" emits var orders = isc.GraalDS.get('orders'); plus
        // the matching isc.DataSource._dataSources line, and the same for items. Ids are inserted
        // unescaped as variable names, so they must be valid JS identifiers.
        if (graalDSList == null) {
            graalDSList = (String) operationBinding.get("graalDS");
        }
        if (graalDSList != null) {
            String[] dsIds = graalDSList.split(",");
            for (String dsId : dsIds) {
                dsId = dsId.trim();
                if (dsId.length() > 0) {
                    script.append("var ").append(dsId).append(" = isc.GraalDS.get('").append(dsId).append("');\n");
                    script.append("isc.DataSource._dataSources['").append(dsId).append("'] = ").append(dsId).append(";\n");
                }
            }
        }

        if (processValue instanceof String) {
            // Process ID
            String processId = (String) processValue;
            // Only single quotes are escaped in the Process id, unlike the state strings further
            // down, which go through escapeForJSString.
            script.append("var __proc = isc.Process.loadProcess('")
                  .append(processId.replace("'", "\\'"))
                  .append("');\n");
        } else if (processValue instanceof Map) {
            // Inline Process definition - turn __autoConstruct markers into _constructor
            Map plainProcess = stripAutoConstruct((Map) processValue);
            // The inline definition has its __autoConstruct markers turned into _constructor and
            // is serialized by JSTranslater into a JS object literal. It is then unwrapped if it
            // is nested under a Process key.
            String configJS = jsTrans.toJS(plainProcess);

            script.append("var __procConfig = ").append(configJS).append(";\n");

            // unwrap a definition nested under a "Process" key
            script.append("if (__procConfig.Process) __procConfig = __procConfig.Process;\n");

            // Helper that turns raw element configs into component instances
            // via isc.ClassFactory, as isc.Process.create() expects instances.
            script.append("function __fixupElement(el) {\n");
            // __fixupElement runs over each top-level element and, through nested process configs,
            // over their elements too. An element that already has getClassName is an instance and
            // is returned untouched. Otherwise the first key that names a class known to
            // isc.ClassFactory and holds an object is taken as the element, so {ScriptTask: {...}}
            // becomes the inner config with _constructor ScriptTask.
            script.append("  if (el.getClassName) return el;\n");
            // A key naming a known class holds the element's config
            script.append("  var keys = isc.getKeys(el);\n");
            script.append("  for (var i = 0; i < keys.length; i++) {\n");
            script.append("    var k = keys[i];\n");
            script.append("    var cls = isc.ClassFactory.getClass(k);\n");
            script.append("    if (cls && isc.isAn.Object(el[k])) {\n");
            script.append("      var cfg = el[k];\n");
            script.append("      cfg._constructor = k;\n");
            script.append("      el = cfg;\n");
            script.append("      break;\n");
            script.append("    }\n");
            script.append("  }\n");
            // Inline script of a ScriptTask becomes an execute function
            script.append("  var scriptBody = el.script || el.execute;\n");
            // A string script or execute body becomes a function only for ScriptTask elements or
            // elements with no _constructor. The language comes from the element, then from the
            // process config.
            script.append("  if (scriptBody && typeof scriptBody === 'string' &&\n");
            script.append("      (el._constructor === 'ScriptTask' || !el._constructor)) {\n");
            script.append("    delete el.script;\n");
            // Resolve scripting language from element, then process
            script.append("    var lang = el.language;\n");
            script.append("    if (!lang && __procConfig.language)\n");
            script.append("      lang = __procConfig.language;\n");
            // No language, or graal.js, js or javascript, means the body is compiled as a JS
            // function of input, inputRecord and process. It is then wrapped so the task's own
            // process is passed as the third argument.
            script.append("    var isGraal = !lang || lang === 'graal.js' ||\n");
            script.append("        lang === 'js' || lang === 'javascript';\n");
            script.append("    if (isGraal) {\n");
            // JavaScript: compile the script and pass the process as an extra argument
            script.append("      el.execute = isc.Func.expressionToFunction(\n");
            script.append("        'input,inputRecord,process', scriptBody);\n");
            script.append("      var __origExec = el.execute;\n");
            script.append("      el.execute = function(input, inputRecord) {\n");
            script.append("        return __origExec.call(this,\n");
            script.append("          input, inputRecord, this.getProcess());\n");
            script.append("      };\n");
            script.append("    } else {\n");
            // Other languages: evaluate through a JSR-223 ScriptEngine
            script.append("      var __sb = scriptBody, __lang = lang;\n");
            // Any other language runs through a JSR-223 engine looked up by name on each
            // execution. If no engine is found, a warning is logged and the task returns
            // undefined. The engine receives the request, criteria, values and oldValues from the
            // Graal bindings set up below, plus the task's input, inputRecord and the process
            // state.
            script.append("      el.execute = function(input, inputRecord) {\n");
            script.append("        var proc = this.getProcess();\n");
            // Load the data sources named on the task
            script.append("        if (this.dataSources) {\n");
            script.append("          var dsIds = this.dataSources.split(',');\n");
            script.append("          for (var d = 0; d < dsIds.length; d++) {\n");
            script.append("            var did = dsIds[d].trim();\n");
            script.append("            if (did) isc.GraalDS.get(did);\n");
            script.append("          }\n");
            script.append("        }\n");
            script.append("        var SEM = Java.type(\n");
            script.append("          'javax.script.ScriptEngineManager');\n");
            script.append("        var mgr = new SEM();\n");
            script.append("        var eng = mgr.getEngineByName(__lang);\n");
            script.append("        if (eng == null) {\n");
            script.append("          isc.logWarn('ScriptTask: no JSR-223 engine for: ' + __lang);\n");
            script.append("          return;\n");
            script.append("        }\n");
            // Expose the request, task and process data to the script engine
            script.append("        eng.put('dsRequest', dsRequest);\n");
            script.append("        eng.put('criteria', criteria);\n");
            script.append("        eng.put('values', values);\n");
            script.append("        eng.put('oldValues', oldValues);\n");
            script.append("        eng.put('input', input);\n");
            script.append("        eng.put('inputRecord', inputRecord);\n");
            script.append("        eng.put('processState',\n");
            script.append("          proc.state);\n");
            // Optional bindings, if defined
            script.append("        if (typeof session !== 'undefined')\n");
            // session, config, log and ds are passed only when they exist in the Graal scope.
            // evalProcess binds session only when a request context exists, so the typeof checks
            // avoid a reference error.
            script.append("          eng.put('session', session);\n");
            script.append("        if (typeof config !== 'undefined')\n");
            script.append("          eng.put('config', config);\n");
            script.append("        if (typeof log !== 'undefined')\n");
            script.append("          eng.put('log', log);\n");
            script.append("        if (typeof ds !== 'undefined')\n");
            script.append("          eng.put('ds', ds);\n");
            script.append("        return eng.eval(__sb);\n");
            script.append("      };\n");
            script.append("    }\n");
            script.append("  }\n");
            // Criteria given as strings: parse them, and coerce boolean/numeric
            // criteria values from strings
            script.append("  if (typeof el.criteria === 'string') {\n");
            // A string criteria is evaluated as a JS expression inside parentheses so that object
            // literals parse; a parse failure is logged and the string is kept. A string criteria
            // value is then coerced: "true" and "false" become booleans, numeric text such as "42"
            // becomes 42, and the empty string or other text stays a string.
            script.append("    try { el.criteria = isc.eval('(' + el.criteria + ')'); }\n");
            script.append("    catch(e) { isc.logWarn('Failed to parse criteria: ' + e); }\n");
            script.append("  }\n");
            script.append("  if (el.criteria && typeof el.criteria.value === 'string') {\n");
            script.append("    var __cv = el.criteria.value;\n");
            script.append("    if (__cv === 'true') el.criteria.value = true;\n");
            script.append("    else if (__cv === 'false') el.criteria.value = false;\n");
            script.append("    else if (__cv !== '' && !isNaN(Number(__cv)))\n");
            script.append("      el.criteria.value = Number(__cv);\n");
            script.append("  }\n");
            // Each decisionList entry gets the same value coercion, but its criteria are not
            // parsed from a string first.
            script.append("  if (el.decisionList) {\n");
            script.append("    for (var __di = 0; __di < el.decisionList.length;");
            script.append(" __di++) {\n");
            script.append("      var __dc = el.decisionList[__di];\n");
            script.append("      if (__dc.criteria && typeof __dc.criteria.value === 'string') {\n");
            script.append("        var __dv = __dc.criteria.value;\n");
            script.append("        if (__dv === 'true') __dc.criteria.value = true;\n");
            script.append("        else if (__dv === 'false') __dc.criteria.value = false;\n");
            script.append("        else if (__dv !== '' && !isNaN(Number(__dv)))\n");
            script.append("          __dc.criteria.value = Number(__dv);\n");
            script.append("      }\n");
            script.append("    }\n");
            script.append("  }\n");
            // inputs given as an XML string like "<key>value</key>" become an object
            script.append("  if (typeof el.inputs === 'string' &&\n");
            // Inputs given as XML text become an object with one string property per simple
            // element, so "<a>1</a><b>x</b>" becomes {a: '1', b: 'x'}. Only elements whose content
            // contains no "<" match, so nested tags are not captured.
            script.append("      el.inputs.indexOf('<') >= 0) {\n");
            script.append("    var __inp = {};\n");
            script.append("    var __re = /<(\\w+)>([^<]*)<\\/\\1>/g;\n");
            script.append("    var __m;\n");
            script.append("    while ((__m = __re.exec(el.inputs))");
            script.append(" != null)\n");
            script.append("      __inp[__m[1]] = __m[2];\n");
            script.append("    el.inputs = __inp;\n");
            script.append("  }\n");
            // A nested sub-process config becomes a Process instance
            script.append("  if (el.process && typeof el.process === 'object') {\n");
            // A nested process object is unwrapped like the top-level one. Its elements are fixed
            // up with this same helper, and it is replaced by an isc.Process instance.
            script.append("    var ip = el.process;\n");
            script.append("    if (ip.Process) ip = ip.Process;\n");
            script.append("    if (ip.elements) {\n");
            script.append("      ip.elements = ip.elements.map(\n");
            script.append("        __fixupElement);\n");
            script.append("    }\n");
            script.append("    el.process = isc.Process.create(ip);\n");
            script.append("  }\n");
            // Elements whose _constructor names a class that isc.ClassFactory knows are
            // instantiated. An unknown class name leaves the raw config, which is returned as it
            // is.
            script.append("  if (el._constructor) {\n");
            script.append("    var cls = isc.ClassFactory.getClass(el._constructor);\n");
            script.append("    if (cls) {\n");
            script.append("      var inst = cls.create(el);\n");
            // DefaultOperationTask copies the process state values into the
            // Java values map before executing
            script.append("      if (el._constructor === 'DefaultOperationTask') {\n");
            // The DefaultOperationTask wrapper copies the JS state values into the Java values map
            // before the original executeElement runs. __javaValues is assigned later in the
            // script than this wrapper is defined, but the wrapper reads it only when called, and
            // that assignment comes before __proc.start().
            script.append("        var __dotOrig = inst.executeElement;\n");
            script.append("        inst.executeElement = function(proc) {\n");
            script.append("          var jsV = proc.state.values;\n");
            script.append("          if (jsV && __javaValues) {\n");
            script.append("            var ks = isc.getKeys(jsV);\n");
            script.append("            for (var ki=0; ki<ks.length; ki++)\n");
            script.append("              __javaValues.put(ks[ki], jsV[ks[ki]]);\n");
            script.append("          }\n");
            script.append("          return __dotOrig.call(this, proc);\n");
            script.append("        };\n");
            script.append("      }\n");
            script.append("      return inst;\n");
            script.append("    }\n");
            script.append("  }\n");
            script.append("  return el;\n");
            script.append("}\n");
            // Elements are fixed up in place before the Process is created. The Process-level
            // dataSources list is then loaded with isc.GraalDS.get, after creation and before
            // start.
            script.append("if (__procConfig.elements) {\n");
            script.append("  __procConfig.elements = __procConfig.elements.map(__fixupElement);\n");
            script.append("}\n");
            // Create the Process and load the data sources listed on its config
            script.append("var __proc = isc.Process.create(__procConfig);\n");
            script.append("if (__procConfig.dataSources) {\n");
            script.append("  var __pdsList = __procConfig.dataSources.split(',');\n");
            script.append("  for (var __pi = 0; __pi < __pdsList.length; __pi++) {\n");
            script.append("    var __pdsId = __pdsList[__pi].trim();\n");
            script.append("    if (__pdsId) isc.GraalDS.get(__pdsId);\n");
            script.append("  }\n");
            script.append("}\n");
        } else {
            // A null process value, or one of any other type, throws before any script runs or any
            // connection is taken.
            throw new Exception("operationBinding.process must be a String (Process ID) or an inline Process definition (XML), got: "
                    + (processValue == null ? "null" : processValue.getClass().getName()));
        }

        // Populate state from the incoming DSRequest so Process tasks can
        // reference criteria, values, oldValues, etc.
        script.append("if (!__proc.state) __proc.state = {};\n");
        // Java values map, used by the DefaultOperationTask wrapper above
        script.append("var __javaValues = values;\n");
        // The Java maps are converted with isc.fromJavaMap, and a missing map becomes null.
        // __javaValues keeps the Java map bound as values, so the DefaultOperationTask wrapper's
        // puts go to that map.
        script.append("__proc.state.criteria = criteria != null ? isc.fromJavaMap(criteria) : null;\n");
        script.append("__proc.state.values = values != null ? isc.fromJavaMap(values) : null;\n");
        script.append("__proc.state.oldValues = oldValues != null ? isc.fromJavaMap(oldValues) : null;\n");
        String operationType = dsRequest.getOperationType();
        String dsName = dsRequest.getDataSourceName();
        String opId = dsRequest.getOperationId();
        // Names are embedded as single-quoted JS strings escaped by escapeForJSString. A null
        // becomes the empty string, so state.operationId is '' rather than null when the request
        // has no id.
        script.append("__proc.state.operationType = '").append(operationType != null ? escapeForJSString(operationType) : "").append("';\n");
        script.append("__proc.state.dsName = '").append(dsName != null ? escapeForJSString(dsName) : "").append("';\n");
        script.append("__proc.state.operationId = '").append(opId != null ? escapeForJSString(opId) : "").append("';\n");

        // Expose auth (userId, roles) and context (operationType, operationId)
        // in the Process state
        script.append("var __uid = dsRequest.getUserId();\n");
        // userId is stored as a string and roles as a JS array of strings, read from the Java list
        // through size() and get(); each is left unset when null. state.context repeats the
        // operation type and id, defaulting to ''.
        script.append("var __roles = dsRequest.getUserRoles();\n");
        script.append("__proc.state.auth = {};\n");
        script.append("if (__uid != null)\n");
        script.append("  __proc.state.auth.userId = String(__uid);\n");
        script.append("if (__roles != null) {\n");
        script.append("  __proc.state.auth.roles = [];\n");
        script.append("  for (var __ri = 0; __ri < __roles.size();\n");
        script.append("       __ri++)\n");
        script.append("    __proc.state.auth.roles.push(\n");
        script.append("      String(__roles.get(__ri)));\n");
        script.append("}\n");
        script.append("__proc.state.context = {\n");
        script.append("  operationType: __proc.state.operationType\n");
        script.append("    || '',\n");
        script.append("  operationId: __proc.state.operationId\n");
        script.append("    || ''\n");
        script.append("};\n");

        // Scan element criteria for dotted field names (other than auth.* and
        // context.*) and resolve them from the request's values or criteria
        // into the Process state under the same path.
        script.append("function __resolveRelRef(fn) {\n");
        // __resolveRelRef looks up a dotted field name such as customer.name with
        // getRelatedFieldValue, against the request values or, when there are none, the working
        // criteria. It stores the result at the same path in the state, creating intermediate
        // objects, giving state.customer.name. Object values are stored through toString(). A null
        // source or value stores nothing, and any error is only logged at info level.
        script.append("  try {\n");
        script.append("    var src = dsRequest.getValues();\n");
        script.append("    if (src == null)\n");
        script.append("      src = dsRequest.getWorkingCriteriaMap();\n");
        script.append("    if (src == null) return;\n");
        script.append("    var val = dsRequest\n");
        script.append("      .getRelatedFieldValue(fn, src);\n");
        script.append("    if (val == null) return;\n");
        script.append("    var parts = fn.split('.');\n");
        script.append("    var tgt = __proc.state;\n");
        script.append("    for (var p = 0;\n");
        script.append("         p < parts.length - 1; p++) {\n");
        script.append("      if (!tgt[parts[p]])\n");
        script.append("        tgt[parts[p]] = {};\n");
        script.append("      tgt = tgt[parts[p]];\n");
        script.append("    }\n");
        script.append("    var jsVal = val;\n");
        script.append("    if (typeof val === 'object' &&\n");
        script.append("        val !== null &&\n");
        script.append("        typeof val.toString === 'function')\n");
        script.append("      jsVal = val.toString();\n");
        script.append("    tgt[parts[parts.length - 1]] = jsVal;\n");
        script.append("  } catch (e) {\n");
        script.append("    isc.logInfo('Relational ref \"'\n");
        script.append("      + fn + '\": ' + e);\n");
        script.append("  }\n");
        script.append("}\n");
        // __scanCrit walks a criteria tree, following criteria arrays and single nested objects.
        // It resolves each fieldName that contains a dot after its first character, skipping names
        // that start with auth. or context., whose state is filled above.
        script.append("function __scanCrit(c) {\n");
        script.append("  if (!c) return;\n");
        script.append("  var fn = c.fieldName;\n");
        script.append("  if (fn && typeof fn === 'string' &&\n");
        script.append("      fn.indexOf('.') > 0 &&\n");
        script.append("      fn.indexOf('auth.') !== 0 &&\n");
        script.append("      fn.indexOf('context.') !== 0)\n");
        script.append("    __resolveRelRef(fn);\n");
        script.append("  var sub = c.criteria;\n");
        script.append("  if (isc.isAn.Array(sub))\n");
        script.append("    for (var i = 0; i < sub.length; i++)\n");
        script.append("      __scanCrit(sub[i]);\n");
        script.append("  else if (sub && typeof sub === 'object')\n");
        script.append("    __scanCrit(sub);\n");
        script.append("}\n");
        // Only the top-level elements of the created Process and their decisionList criteria are
        // scanned, and this happens before start() is called.
        script.append("var __elems = __proc.elements || [];\n");
        script.append("for (var __ei = 0;\n");
        script.append("     __ei < __elems.length; __ei++) {\n");
        script.append("  var __el = __elems[__ei];\n");
        script.append("  if (__el.criteria) __scanCrit(__el.criteria);\n");
        script.append("  if (__el.decisionList) {\n");
        script.append("    for (var __di = 0;\n");
        script.append("         __di < __el.decisionList.length;\n");
        script.append("         __di++)\n");
        script.append("      if (__el.decisionList[__di].criteria)\n");
        script.append("        __scanCrit(\n");
        script.append("          __el.decisionList[__di].criteria);\n");
        script.append("  }\n");
        script.append("}\n");

        // Run the Process. After start() state.dsResponse may have been set.
        script.append("__proc.start();\n");

        // Result: state.dsResponse, else the last DSRequestTask output,
        // else a success response
        script.append("var __result;\n");
        // The result is state.dsResponse when a task set it; else the last DSRequestTask output,
        // when getLastTaskOutput exists and returns one; else { status: 0 }. It is passed to
        // isc.dsResponse as the final statement of the script.
        script.append("if (__proc.state.dsResponse != null) {\n");
        script.append("    __result = __proc.state.dsResponse;\n");
        script.append("} else {\n");
        script.append("    var __lastDS = __proc.getLastTaskOutput ? __proc.getLastTaskOutput('DSRequestTask') : null;\n");
        script.append("    if (__lastDS != null) {\n");
        script.append("        __result = __lastDS;\n");
        script.append("    } else {\n");
        script.append("        __result = { status: 0 };\n");
        script.append("    }\n");
        script.append("}\n");
        script.append("isc.dsResponse(__result);\n");

        // Determine which contextFiles the Graal context pool must preload.
        // Defaults to "databinding" if the operationBinding doesn't say otherwise.
        String contextFiles = (String) operationBinding.get("contextFiles");
        // contextFiles is a comma-separated list; without one, the pool preloads databinding only.
        if (contextFiles == null) {
            contextFiles = "databinding";
        }

        // Configure the Graal context pool
        GraalContextPoolManager.PoolConfig poolConfig =
                new GraalContextPoolManager.PoolConfig();
        poolConfig.addContextFiles(contextFiles.split(","));
        // Optional: allow operationBinding to set the pool size.
        Object poolSize = operationBinding.get("contextPoolSize");
        if (poolSize != null) {
            // contextPoolSize is parsed from its string form with Integer.parseInt, so a
            // non-numeric value such as "ten" throws NumberFormatException before the script runs.
            poolConfig.setMaxPoolSize(Integer.parseInt(poolSize.toString()));
        }

        // ---- Build bindings for the script ----
        Map criteriaOrValues = dsRequest.getCriteria(false) != null ?
            dsRequest.getWorkingCriteriaMap() : dsRequest.getValues();

        // These bindings are the globals the generated script relies on: dsRequest, criteria,
        // values and oldValues, plus session, config, log and ds for the JSR-223 path.
        // criteriaOrValues is the working criteria when the request has criteria, else its values.
        Map<String, Object> bindings = new HashMap<String, Object>();

        // HTTP context
        if (context != null) {
            bindings.put("requestContext", context);
            bindings.put("request", context.request);
            bindings.put("servletRequest", context.request);
            bindings.put("response", context.response);
            bindings.put("servletResponse", context.response);
            // getSession(false) does not create a session, so session is null for requests that
            // have none. Without a context, no HTTP names are bound at all.
            bindings.put("session", context.request != null ? context.request.getSession(false) : null);
        }

        // DS/RPC context
        bindings.put("rpc", rpc);
        bindings.put("rpcManager", rpc);
        bindings.put("ds", ds);
        bindings.put("dataSource", ds);
        bindings.put("dsRequest", dsRequest);
        bindings.put("criteria", dsRequest.getWorkingCriteriaMap());
        bindings.put("values", dsRequest.getValues());
        bindings.put("oldValues", dsRequest.getOldValues());
        bindings.put("criteriaOrValues", criteriaOrValues);
        bindings.put("log", log);
        bindings.put("config", Config.getGlobal());

        // Optional SQL connection — use the transactional one if present, otherwise free it afterwards.
        Connection sqlConnection = null;
        boolean connectionIsTransactional = true;
        // For a SQL DataSource, the transaction's connection is bound when one exists. Otherwise a
        // new connection is taken and marked for release in the finally block. Other DataSources
        // bind no sqlConnection.
        if (ds instanceof ISQLDataSource) {
            sqlConnection = ((ISQLDataSource) ds).getTransactionalConnection(dsRequest);
            if (sqlConnection == null) {
                connectionIsTransactional = false;
                sqlConnection = ((ISQLDataSource) ds).getConnection();
            }
            bindings.put("sqlConnection", sqlConnection);
        }

        try {
            GraalContextPoolManager poolMgr = GraalContextPoolManager.getInstance();
            return poolMgr.executeScript(poolConfig, script.toString(), bindings);
        } finally {
            // Runs after the script whether it succeeded or threw. A non-transactional connection
            // is freed, and this object is registered as the request's free-resources handler even
            // if another one was set.
            if (!connectionIsTransactional && sqlConnection != null) {
                ((ISQLDataSource) ds).freeConnection(sqlConnection);
            }
            dsRequest.registerFreeResourcesHandler(this);
        }
    }

    /** Escapes a value for use inside a single-quoted JS string literal. */
    private static String escapeForJSString(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled: O'Brien becomes O\'Brien, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Returns a copy of the config map in which {@code __autoConstruct} markers are
     * replaced by {@code _constructor}, recursing into nested maps and lists.
     */
    private static Map stripAutoConstruct(Map original) {
        // Works on copies, so the operationBinding's own maps and lists are not modified. A
        // non-null __autoConstruct is removed and its string form stored under _constructor, so
        // {__autoConstruct=ScriptTask, id=t1} becomes {id=t1, _constructor=ScriptTask}; a null one
        // is simply removed.
        Map copy = new LinkedHashMap(original);
        Object ac = copy.remove("__autoConstruct");
        if (ac != null) copy.put("_constructor", ac.toString());
        // Recursively strip from nested maps and lists, iterating over a copy of the keys
        for (Object key : new ArrayList(copy.keySet())) {
            // Values are replaced while walking a snapshot of the keys. Nested maps and lists are
            // copied recursively, and other values are shared with the original.
            Object val = copy.get(key);
            if (val instanceof Map) {
                copy.put(key, stripAutoConstruct((Map) val));
            } else if (val instanceof List) {
                copy.put(key, stripAutoConstructList((List) val));
            }
        }
        return copy;
    }

    /** Helper to recurse into List values within stripAutoConstruct. */
    private static List stripAutoConstructList(List original) {
        // Lists keep their order and size. Maps and nested lists inside them are processed
        // recursively, and other items are kept as they are.
        List copy = new ArrayList(original.size());
        for (Object item : original) {
            if (item instanceof Map) {
                copy.add(stripAutoConstruct((Map) item));
            } else if (item instanceof List) {
                copy.add(stripAutoConstructList((List) item));
            } else {
                copy.add(item);
            }
        }
        return copy;
    }

    /**
     * Static entry point for callers whose script is stored under an attribute other than script;
     * it uses a fresh instance.
     */
    public static Object evalInlineScript(DSRequest dsRequest, RPCManager rpc,
            RequestContext context, Map operationBinding, String scriptAttributeName) throws Exception {
        return new DataSourceDMI(dsRequest, rpc, context)
                .evalInlineScript(operationBinding, scriptAttributeName);
    }

    /**
     * Reads the script from the script attribute, which is what execute's script branch needs.
     */
    public Object evalInlineScript(Map operationBinding) throws Exception {
    	return this.evalInlineScript(operationBinding, "script");
    }
    
    /**
     * Runs a binding-level or DataSource-level script through BuiltinRPC.evalServerScript and
     * returns its evalResult. The binding is used when it holds scriptAttributeName; otherwise the
     * DataSource config supplies the script, and operationBinding may then be null.
     */
    public Object evalInlineScript(Map operationBinding, String scriptAttributeName) throws Exception {
        Object returnValue = null;
        DataSource ds = dsRequest.getDataSource();
        Object scriptObject = operationBinding == null ? null : operationBinding.get(scriptAttributeName);
        String script = null;
        String scriptLanguage = null;
        String scriptArgs = null;
        Object imports = null;
        if (scriptObject != null) {
            imports = operationBinding.get("scriptImport");
            // A string script takes its language and args from the binding. The XML element form
            // holds the body under #text and may carry its own language and args, falling back to
            // the binding's. In this branch, scriptImport always comes from the binding.
            if (scriptObject instanceof String) {
                // Simple script in operation binding
                script = (String) scriptObject;
                scriptLanguage = (String) operationBinding.get("language");
                scriptArgs = (String) operationBinding.get("args");
            } else {
                // XML embedded script in operation binding
                Map map = (Map) scriptObject;
                script = (String) map.get("#text");
                scriptLanguage = (String) map.get("language");
                if (scriptLanguage == null) scriptLanguage = (String) operationBinding.get("language");
                scriptArgs = (String) map.get("args");
                if (scriptArgs == null) scriptArgs = (String) operationBinding.get("args");
            }
        } else {
            // check datasource level
            imports = ds.getConfig().get("scriptImport");
            scriptObject = ds.getConfig().get(scriptAttributeName);
            // At DataSource level, a string script leaves language and args null, so the default
            // language applies. The element form reads them only from the element.
            if (scriptObject instanceof String) {
                // Simple script in datasource
                script = (String) scriptObject;
            } else {
                // XML embedded script in datasource
                Map map = (Map) scriptObject;
                script = (String) map.get("#text");
                scriptLanguage = (String) map.get("language");
                scriptArgs = (String) map.get("args");
            }
        }        

        // script.defaultLanguage supplies the language when none was given, and it must then be
        // set because the language is lower-cased next. The language also selects the
        // scripting.<language>.supportsFullJavaReflection setting, true by default, for example
        // scripting.groovy.supportsFullJavaReflection.
        if (scriptLanguage == null) scriptLanguage = (String) Config.getProperty("script.defaultLanguage");

        // is full Java reflection enabled for this language? Based on individual config settings
        boolean supportsFullJavaReflection =  
            config.getBoolean("scripting."+scriptLanguage.toLowerCase()+".supportsFullJavaReflection",true);
        
        // The working criteria when the request has criteria, else the values. This differs from
        // execute, which prefers the first value set.
        Map criteriaOrValues = dsRequest.getCriteria(false) != null ?
            dsRequest.getWorkingCriteriaMap() : dsRequest.getValues();

        // Declares the class name of each binding for the evaluator, including names that may end
        // up unbound. beanFactory and applicationContext are declared as Object so that no Spring
        // type is referenced here. scriptContext entries add their own names further down.
        Map<String, String> bindingsClassName = new HashMap();
        bindingsClassName.put("requestContext", RequestContext.class.getName());
        bindingsClassName.put("request", ISCHttpServletRequest.class.getName());
        bindingsClassName.put("servletRequest", ISCHttpServletRequest.class.getName());
        bindingsClassName.put("response", HttpServletResponse.class.getName());
        bindingsClassName.put("servletResponse", HttpServletResponse.class.getName());
        bindingsClassName.put("session", HttpSession.class.getName());
        bindingsClassName.put("servletContext", ServletContext.class.getName());
        bindingsClassName.put("beanFactory", Object.class.getName());
        bindingsClassName.put("applicationContext", Object.class.getName());
        bindingsClassName.put("rpc", RPCManager.class.getName());
        bindingsClassName.put("ds", DataSource.class.getName());
        bindingsClassName.put("dataSource", DataSource.class.getName());
        bindingsClassName.put("dsRequest", DSRequest.class.getName());
        bindingsClassName.put("criteria", Map.class.getName());
        bindingsClassName.put("values", Map.class.getName());
        bindingsClassName.put("oldValues", Map.class.getName());
        bindingsClassName.put("criteriaOrValues", Map.class.getName());
        bindingsClassName.put("log", Logger.class.getName());
        bindingsClassName.put("config", Config.class.getName());
        bindingsClassName.put("sqlConnection", Connection.class.getName());
        Map<String, Object> bindings = new HashMap();
        // add extra objects to bindings unless we're using a reflectionless scripting language
        if (supportsFullJavaReflection) {
        	// With full reflection, HTTP objects are bound only when a context exists. session
        	// uses getSession(false) and is bound only when the request is present. Spring lookups
        	// that fail are ignored and leave beanFactory and applicationContext unbound; when
        	// they succeed, both names hold the same object.
        	if (context != null) {
                bindings.put("requestContext", context);
                bindings.put("request", context.request);
                bindings.put("servletRequest", context.request);
                bindings.put("response", context.response);
                bindings.put("servletResponse", context.response);
                if (context.request != null)
                	bindings.put("session", context.request.getSession(false));
                bindings.put("servletContext", context.servletContext);            
                if (InterfaceProvider.exists("ISpringBeanFactory", false)) {	            
             	   	try {
                    	ISpringBeanFactory beanFactory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
                        if (beanFactory != null) {
                        	bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
                        	bindings.put("applicationContext", beanFactory.getBeanFactory(context.servletContext));
                        }
             	    } catch (Throwable e) {}
		        }
        	}

            // A CDI BeanManager is bound as cdiBeanManager whenever the interface is available,
            // whether or not a context exists, and failures are ignored. cdiBeanManager has no
            // declared class name.
            if (InterfaceProvider.exists("ICDIBeanManager", false)) {
                try {
                    ICDIBeanManager beanManager = (ICDIBeanManager) InterfaceProvider.load("ICDIBeanManager");
                
                    if (beanManager != null) {
                        bindings.put("cdiBeanManager", beanManager.getBeanManager());
                    }
                } catch (Throwable e) {}
            }
        	
        	// rpc and rpcManager both name the same RPCManager and are bound only when it is not
        	// null.
        	if (rpc != null) {
                bindings.put("rpc", rpc);
                bindings.put("rpcManager", rpc);
        	}
            bindings.put("ds", ds);
            bindings.put("dataSource", ds);
            bindings.put("dsRequest", dsRequest);
            bindings.put("log", log);
            bindings.put("config", config);
        }
        // The four criteria and value maps are bound for every language. A language without full
        // reflection gets only these, the scriptContext entries and sqlConnection.
        bindings.put("criteria", dsRequest.getWorkingCriteriaMap());
        bindings.put("values", dsRequest.getValues());
        bindings.put("oldValues", dsRequest.getOldValues());
        bindings.put("criteriaOrValues", criteriaOrValues);

        // Custom scriptContext entries are added unless their name is already bound above; in that
        // case a warning with a stack trace is logged and the entry is dropped. Without full
        // reflection fewer names are bound, so a name like ds would be accepted. A null value is
        // declared as Object, and any other by its runtime class.
        Iterator<String> scriptContextIter = dsRequest.getScriptContext().keySet().iterator();
        while (scriptContextIter.hasNext()) {
        	String varName = scriptContextIter.next();
        	if (bindings.containsKey(varName)) {
               	log.warn("scriptContext contained a reference with name '" + varName + 
               	"'. This collides with a built-in context variable of the same name." +
               	" Ignoring this custom scriptContext variable - please choose a different name for it",
               	new Exception());
        	} else {       		
        		Object obj = dsRequest.getScriptContext().get(varName);
        		if (obj == null) {
        			bindingsClassName.put(varName, Object.class.getName());
        		} else {        			
        			bindingsClassName.put(varName, obj.getClass().getName());
        		}
        		bindings.put(varName, obj);
        	}
        }
        
        // params forms the request to evalServerScript: the engine name, the script text, the
        // bindings, their declared class names and the imports.
        DataTypeMap params = new DataTypeMap();
        params.put("engineName", scriptLanguage);
        params.put("script", script);
        params.put("bindings", bindings);
        params.put("bindingsClassName", bindingsClassName);
        params.put("imports", imports);
        // Context and pooling options are copied from the binding only when present, so otherwise
        // none are passed. With no binding, none of them are passed.
        if (operationBinding != null) {
            Object useContextFiles = operationBinding.get("useContextFiles");
            if (useContextFiles != null) {
                params.put("useContextFiles", useContextFiles);
            }
            Object contextFiles = operationBinding.get("contextFiles");
            if (contextFiles != null) {
                params.put("contextFiles", contextFiles);
            }
            Object operationFiles = operationBinding.get("operationFiles");
            if (operationFiles != null) {
                params.put("operationFiles", operationFiles);
            }
            Object poolJSContext = operationBinding.get("poolJSContext");
            if (poolJSContext != null) {
                params.put("poolJSContext", poolJSContext);
            }
            Object contextPoolSize = operationBinding.get("contextPoolSize");
            if (contextPoolSize != null) {
                params.put("contextPoolSize", contextPoolSize);
            }
        }
        // This object is passed as the script source, with a context map carrying the operation
        // type and id. getScriptSourceOffset reads a script key from whatever context map it
        // receives.
        Map scriptSourceContext = new HashMap();
        scriptSourceContext.put("operationType", dsRequest.getOperationType());
        scriptSourceContext.put("operationId", dsRequest.getOperationId());
        params.put("scriptSource", this);
        params.put("scriptSourceContext", scriptSourceContext);
        Connection sqlConnection = null;
        boolean connectionIsTransactional = true;
        // For a non-SQL DataSource, connectionIsTransactional stays true, and that is what keeps
        // the finally block from casting ds to ISQLDataSource.
        if (ds instanceof ISQLDataSource) {
        	sqlConnection = ((ISQLDataSource) ds).getTransactionalConnection(dsRequest);
            if (sqlConnection == null) {
                // no transactional connection - get an individual connection
                connectionIsTransactional = false;
                sqlConnection = ((ISQLDataSource) ds).getConnection();
            }
            
            bindings.put("sqlConnection", sqlConnection);
        }

        try {
        	// The response data is read as a map, and the script's value is taken from its
        	// evalResult entry.
        	RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);
            Map<String, Object> result = (Map<String, Object>) rpcResponse.getData();
            returnValue = result.get("evalResult");
        } finally {
        	// Always runs: a connection taken outside a transaction is freed, and this object
        	// becomes the request's free-resources handler.
        	if (!connectionIsTransactional) ((ISQLDataSource) ds).freeConnection(sqlConnection);
            dsRequest.registerFreeResourcesHandler(this);
        }

        return returnValue;

    }

    /**
     * Called through the request's free-resources handler. When the request has an RPCManager and
     * is not flagged freeOnExecute, an open transaction connection found through
     * SQLTransaction.getConnection is ended with endTransaction. Both are static methods invoked
     * by class name, and any exception is logged as a warning rather than thrown.
     */
    @Override
    public void freeResources(DSRequest req) {
        // SQLTransaction is called reflectively to avoid a link dependency on it
        log.debug("Freeing resources in DataSourceDMI...");
        try {
            // end a transaction left open via the RPCManager transaction API,
            // to avoid leaking connections
            if (req != null && req.getRPCManager() != null) {

                if (!req.getFreeOnExecute()) {
                    String sqlTrx = "com.belvenix.sql.SQLTransaction";
                    if (Reflection.invokeStaticMethod(sqlTrx, "getConnection", new Object[] {req.getRPCManager()}) != null) {
                        Reflection.invokeStaticMethod(sqlTrx, "endTransaction", new Object[] {req.getRPCManager()});
                    }
                }
            }
        } catch (Exception e) {
        	log.warn("Exception while ending transaction connection form DataSourceDMI", e);
        }
    }
    
    /**
     * Drops the request's reference to its DataSource.
     */
    @Override
    public void freeQueueResources(DSRequest req){
    	log.debug("Freeing QueueResources in DataSourceDMI");
    	// Writes the request's ds field directly, skipping the write when isDataSourceNull reports
    	// it is already unset.
    	if(!req.isDataSourceNull()) req.ds = null;
    }
}
