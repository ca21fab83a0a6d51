/*
 * Holds the attributes of one round trip and an optional HTTP context, and processes one JSON
 * operation per HTTP request. processRequest reads the operation text, and execute routes it
 * either to a DataSource operation or to a builtin RPC method. The result becomes a status and
 * data map, which is written back as JSON. Each DSRequest made along the way is kept in
 * dsRequests, so its queue resources are freed after the answer is written, even when something
 * failed. Failures become a failure-status answer, not an HTTP error.
 */
package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.SQLTransaction;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the requests of one round trip: attributes, and the HTTP request, response and servlet
 * context when there is one.
 */
public class RPCManager {
    /**
     * A HashMap: a null value stored here reads back the same as an absent name.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Null for a manager built without an HTTP request; the three getters below then return null.
     */
    private final RequestContext context;

    /** An RPCManager with no HTTP request. */
    public RPCManager() {
        this.context = null;
    }

    public RPCManager(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.context = new RequestContext(request, response, servletContext);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** The HTTP context, or null without an HTTP request. */
    public RequestContext getContext() {
        return context;
    }

    public HttpServletRequest getHttpServletRequest() {
        return context == null ? null : context.request;
    }

    public HttpServletResponse getHttpServletResponse() {
        return context == null ? null : context.response;
    }

    public ServletContext getServletContext() {
        return context == null ? null : context.servletContext;
    }

    // ---- HTTP processing: one JSON operation per request

    private static final Logger log = new Logger(RPCManager.class);
    /**
     * Used when an operation names no className; the class still has to pass the BuiltinRPC
     * subclass check in executeBuiltinRPC.
     */
    private static final String DEFAULT_BUILTIN_RPC_CLASS = "com.belvenix.tools.BuiltinRPC";
    /** Parameter types a builtin RPC method is handed from the HTTP request instead of its arguments. */
    private static final Class[] CONTEXT_TYPES = {HttpServletRequest.class, HttpServletResponse.class,
            HttpSession.class, ServletContext.class, RequestContext.class};

    /**
     * Each DSRequest made by executeDSRequest is added here before it runs, so the finally block
     * of processRequest can free it even when execution throws.
     */
    private final List<DSRequest> dsRequests = new ArrayList<>();

    /**
     * Reads the one operation of the HTTP request (the body, or the form field "request" of a
     * multipart body), runs it and writes the JSON answer; then frees the queue resources of the
     * DSRequests it ran.
     */
    public void processRequest() throws IOException {
        // The outer finally frees the DSRequests even if writing the answer throws an IOException.
        try {
            Map<String, Object> answer;
            try {
                answer = execute(readOperation());
            } catch (Throwable e) {
                log.warn("Request failed: " + e);
                log.debug("Request failed", e);
                answer = errorAnswer(e);
            }
            String json;
            try {
                // A fresh translater, so the answer is never pretty-printed.
                json = JSTranslater.get().toJS(answer);
            } catch (Exception e) {
                log.warn("Answer could not be written as JSON", e);
                // A fixed text needing no serializer, so the client still gets parseable JSON with
                // status -1.
                json = "{\"status\":-1,\"data\":\"The answer could not be written as JSON\"}";
            }
            HttpServletResponse response = getHttpServletResponse();
            // Precondition: the manager was built with an HTTP response; without one
            // getHttpServletResponse is null and this line throws a NullPointerException.
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(json);
        } finally {
            for (DSRequest req : dsRequests) req.freeQueueResources();
            // Cleared so that a later call on the same manager does not free the same requests
            // twice.
            dsRequests.clear();
        }
    }

    private Map readOperation() throws Exception {
        HttpServletRequest request = getHttpServletRequest();
        String text;
        // A multipart body carries the operation in the part "request", always decoded as UTF-8; a
        // missing part gives null text, fromJS returns null and the Map check below rejects it.
        if (isMultipart()) {
            Part part = request.getPart("request");
            text = part == null ? null : new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } else {
            String encoding = request.getCharacterEncoding();
            // The declared request encoding is used, or UTF-8 when none is declared.
            text = new String(request.getInputStream().readAllBytes(),
                    encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
        }
        Object operation;
        try {
            operation = JSTranslater.get().fromJS(text);
        } catch (Exception e) {
            // Only the first line of the parser message is kept; String.valueOf covers a null
            // message.
            throw new Exception("Malformed request: " + String.valueOf(e.getMessage()).split("\n")[0]);
        }
        // Rejects arrays, scalars and an empty body alike.
        if (!(operation instanceof Map)) throw new Exception("Malformed request: one JSON object expected");
        return (Map) operation;
    }

    private Map<String, Object> execute(Map op) throws Exception {
        // DataSource operations take precedence: an operation holding dataSource, operationType
        // and methodName runs as a DataSource operation.
        if (op.get("dataSource") != null && op.get("operationType") != null) return executeDSRequest(op);
        if (op.get("methodName") != null) return executeBuiltinRPC(op);
        throw new Exception("Malformed request: neither a DataSource operation (dataSource, operationType)"
                + " nor a builtin RPC (methodName)");
    }

    private Map<String, Object> executeDSRequest(Map op) throws Exception {
        DSRequest req = new DSRequest(op.get("dataSource").toString(), op.get("operationType").toString());
        // Registered before any setter or execute can fail, so processRequest frees its queue
        // resources whatever happens.
        dsRequests.add(req);
        req.setRPCManager(this);
        req.setContext(context);
        req.setOperationId((String) op.get("operationId"));
        req.setCriteria(op.get("criteria"));
        req.setValues((Map) op.get("values"));
        req.setOldValues((Map) op.get("oldValues"));
        req.setSortBy(op.get("sortBy"));
        req.setTextMatchStyle((String) op.get("textMatchStyle"));
        // Only numeric row bounds are applied; a bound sent as a string is ignored.
        if (op.get("startRow") instanceof Number) req.setStartRow(((Number) op.get("startRow")).longValue());
        if (op.get("endRow") instanceof Number) req.setEndRow(((Number) op.get("endRow")).longValue());
        DSResponse resp;
        try {
            resp = req.execute();
        } catch (Exception e) {
            // On failure the rollback runs first and the finally block then ends the transaction;
            // on success only endTransaction runs.
            SQLTransaction.rollbackTransaction(this);
            throw e;
        } finally {
            // the one operation of the round trip is over: its SQL transaction, if any, ends
            SQLTransaction.endTransaction(this);
        }
        // answer builds a LinkedHashMap, so status and data come first and the paging fields
        // follow in this order.
        Map<String, Object> answer = answer(resp.getStatus(), resp.getData());
        answer.put("totalRows", resp.getTotalRows());
        answer.put("startRow", resp.getStartRow());
        answer.put("endRow", resp.getEndRow());
        if (resp.getErrors() != null) answer.put("errors", resp.getErrors());
        return answer;
    }

    /**
     * Runs the public method of that name of a class extending BuiltinRPC (methods of BuiltinRPC
     * itself and of Object are not offered), giving it the request's arguments and the HTTP
     * request, response, session, servlet context and RequestContext where it takes them.
     */
    private Map<String, Object> executeBuiltinRPC(Map op) throws Exception {
        String className = op.get("className") != null ? op.get("className").toString() : DEFAULT_BUILTIN_RPC_CLASS;
        Class cls;
        try {
            cls = Reflection.classForName(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("Class not found: " + className);
        }
        // BuiltinRPC itself is refused, as is any class outside its hierarchy, so only its
        // subclasses can be called.
        if (cls == BuiltinRPC.class || !BuiltinRPC.class.isAssignableFrom(cls)) {
            throw new Exception("Class " + className + " does not extend " + BuiltinRPC.class.getName());
        }
        String methodName = op.get("methodName").toString();
        List arguments = op.get("arguments") != null ? (List) op.get("arguments") : new ArrayList();
        Method method = null;
        for (Method m : cls.getMethods()) {
            // Skips methods declared by BuiltinRPC or its supertypes, such as Object's toString;
            // an override in a subclass has the subclass as its declaring class and is offered.
            if (!m.getName().equals(methodName) || m.getDeclaringClass().isAssignableFrom(BuiltinRPC.class)) continue;
            // The first overload found is kept until one whose count of non-context parameters
            // equals the argument count appears, and the last such match wins: with foo(String)
            // and foo(String, HttpSession) and one argument both count 1, so whichever getMethods
            // lists later is used.
            if (method == null || valueParameterCount(m) == arguments.size()) method = m;
        }
        if (method == null) throw new Exception("No public method " + methodName + " on " + className);

        HttpServletRequest request = getHttpServletRequest();
        // A session is created only for a method that takes one; any other method gets null and
        // starts no session.
        HttpSession session = Reflection.methodTakesArgType(method, HttpSession.class) ? request.getSession(true) : null;
        Object[] contextValues = {request, getHttpServletResponse(), session, getServletContext(), context};
        // Each context type is paired with the value at the same index, so contextValues must keep
        // the order of CONTEXT_TYPES.
        ReflectionArgument[] optionalArgs = new ReflectionArgument[CONTEXT_TYPES.length];
        for (int i = 0; i < optionalArgs.length; i++) {
            optionalArgs[i] = new ReflectionArgument(CONTEXT_TYPES[i], contextValues[i]);
        }
        ReflectionArgument[] requiredArgs = new ReflectionArgument[arguments.size()];
        for (int i = 0; i < requiredArgs.length; i++) {
            Object value = arguments.get(i);
            // A null argument carries no type.
            requiredArgs[i] = new ReflectionArgument(value == null ? null : value.getClass(), value);
        }
        // Instance methods need a no-argument constructor, and each call gets a new instance.
        Object instance = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
        Object result;
        try {
            result = Reflection.adaptArgsAndInvoke(instance, method, requiredArgs, optionalArgs, null, null);
        } catch (InvocationTargetException e) {
            // Unwraps the method's own exception, so its message reaches the answer instead of the
            // reflection wrapper's; a cause that is not an Exception stays wrapped.
            Throwable t = Reflection.getRealTargetException(e);
            throw t instanceof Exception ? (Exception) t : e;
        }
        // An RPCResponse supplies its own status and data; any other result, null included,
        // becomes the data of a success answer.
        if (result instanceof RPCResponse) {
            return answer(((RPCResponse) result).getStatus(), ((RPCResponse) result).getData());
        }
        return answer(RPCResponse.STATUS_SUCCESS, result);
    }

    /**
     * Counts the parameters that must come from the request's arguments: (String,
     * HttpServletRequest, int) gives 2. Only exact type matches count as context types, so a
     * parameter typed as a supertype such as Object counts as a value.
     */
    private static int valueParameterCount(Method method) {
        int count = 0;
        for (Class type : method.getParameterTypes()) {
            boolean contextType = false;
            for (Class c : CONTEXT_TYPES) contextType |= c == type;
            if (!contextType) count++;
        }
        return count;
    }

    private static Map<String, Object> answer(int status, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> errorAnswer(Throwable e) {
        // The message when there is one, else toString: a NullPointerException without a message
        // gives "java.lang.NullPointerException".
        return answer(RPCResponse.STATUS_FAILURE, e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /** The uploaded file part of that name in a multipart HTTP request, or null. */
    public Part getUploadedFile(String name) throws Exception {
        if (!isMultipart()) return null;
        Part part = getHttpServletRequest().getPart(name);
        // A part with no submitted filename is a plain form field, not a file.
        return part != null && part.getSubmittedFileName() != null ? part : null;
    }

    /** The content of the uploaded file of that name, or null. */
    public InputStream getUploadedFileStream(String name) throws Exception {
        Part part = getUploadedFile(name);
        return part == null ? null : part.getInputStream();
    }

    private boolean isMultipart() {
        HttpServletRequest request = getHttpServletRequest();
        String type = request == null ? null : request.getContentType();
        // The prefix check ignores case, so "multipart/form-data" and "Multipart/Mixed" both
        // count; a manager with no request is never multipart.
        return type != null && type.toLowerCase().startsWith("multipart/");
    }
}
