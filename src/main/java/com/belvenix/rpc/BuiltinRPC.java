package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;

import com.oracle.truffle.js.scriptengine.GraalJSEngineFactory;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

/**
 * Base of the classes whose public methods are offered as builtin RPCs; also runs server scripts.
 */
public class BuiltinRPC {
    public static Logger log = new Logger(BuiltinRPC.class.getName());
    public static Config config = Config.getGlobal();

    /** The GraalJS engine scripts share, built on first use. */
    private static class Graal {
        static final Engine ENGINE = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
    }

    public BuiltinRPC() {
    }

    /**
     * Runs {@code script} in the JSR-223 engine named {@code engineName} with {@code bindings}
     * (JavaScript gets host access and each class named in {@code imports} under its simple
     * name). The answer's data is a Map holding {@code evalResult}. A script error names the
     * script through {@code scriptSource} (an IScriptSource) and {@code scriptSourceContext}.
     */
    public static RPCResponse evalServerScript(DataTypeMap params) throws Exception {
        String engineName = (String) params.get("engineName");
        String script = (String) params.get("script");
        Map<String, Object> bindings = (Map<String, Object>) params.get("bindings");
        ScriptEngineFactory factory = null;
        for (ScriptEngineFactory f : new ScriptEngineManager().getEngineFactories()) {
            if (f.getNames().contains(engineName)) factory = f;
        }
        if (factory == null) throw new Exception("No script engine named '" + engineName + "'");
        ScriptEngine engine;
        if (factory instanceof GraalJSEngineFactory) {
            engine = GraalJSScriptEngine.create(Graal.ENGINE, Context.newBuilder("js")
                    .allowHostAccess(HostAccess.ALL).allowHostClassLookup(name -> true));
            Object imports = params.get("imports");
            Collection<?> names = imports instanceof Collection ? (Collection<?>) imports
                    : imports == null ? null : Arrays.asList(imports.toString().split("[,\\s]+"));
            StringBuilder prefix = new StringBuilder();
            if (names != null) {
                for (Object name : names) {
                    String cls = name.toString().trim();
                    if (cls.isEmpty()) continue;
                    prefix.append("var ").append(cls.substring(cls.lastIndexOf('.') + 1))
                          .append(" = Java.type('").append(cls).append("'); ");
                }
            }
            // the prefix stays on the script's first line, so error line numbers hold
            script = prefix + script;
        } else {
            engine = factory.getScriptEngine();
        }
        if (bindings != null) engine.getBindings(ScriptContext.ENGINE_SCOPE).putAll(bindings);
        Object result;
        try {
            result = plain(engine.eval(script));
        } catch (ScriptException e) {
            throw new Exception(describeError(params, e), e);
        } finally {
            if (engine instanceof GraalJSScriptEngine) ((GraalJSScriptEngine) engine).close();
        }
        Map<String, Object> data = new HashMap<>();
        data.put("evalResult", result);
        return new RPCResponse(data);
    }

    /** A script's object or array copied into a plain Map or List, so it outlives the script's context. */
    private static Object plain(Object value) {
        if (value == null || !value.getClass().getName().startsWith("com.oracle.truffle.polyglot.")) return value;
        if (value instanceof List) {
            List list = new ArrayList();
            for (Object o : (List) value) list.add(plain(o));
            return list;
        }
        if (value instanceof Map) {
            Map map = new LinkedHashMap();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }

    private static String describeError(DataTypeMap params, ScriptException e) {
        IScriptSource source = (IScriptSource) params.get("scriptSource");
        StringBuilder msg = new StringBuilder("Error evaluating script");
        if (source != null) {
            Map context = params.get("scriptSourceContext") instanceof Map
                    ? new HashMap((Map) params.get("scriptSourceContext")) : new HashMap();
            context.put("script", params.get("script"));
            try {
                msg.append(" of ").append(source.getScriptSourceName(context));
                String file = source.getScriptSourceFilename(context);
                if (file != null) msg.append(" in ").append(file);
                int offset = source.getScriptSourceOffset(context);
                if (offset >= 0 && e.getLineNumber() > 0) msg.append(", line ").append(offset + e.getLineNumber());
            } catch (Exception ignored) {
                // the source has no more to tell
            }
        }
        return msg.append(": ").append(e.getMessage()).toString();
    }
}
