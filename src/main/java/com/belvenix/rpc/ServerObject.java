/*
 * Loads the class that a serverObject config names, finds its public methods by name and lazily
 * supplies one instance to call them on. The constructor checks the config and loads the class.
 * getMethod looks a method up by name. getInstance builds and caches the instance the first time a
 * non-static method needs one, using the public constructor with the most parameters that the
 * factory arguments can fill.
 */
package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The object a serverObject config names: its class, its public methods by name and, for an
 * instance method, an instance ({@code lookupStyle} "new", the default: made with the public
 * constructor whose parameters the factory arguments fill by type).
 */
public class ServerObject {
    private final Class serverClass;
    private final ReflectionArgument[] factoryArgs;
    private final String description;
    private Object instance;

    public ServerObject(Map config, RequestContext context, ReflectionArgument[] factoryArgs, String description)
            throws Exception {
        // A null factoryArgs becomes an empty array, so only a no-argument constructor can then be
        // chosen.
        this.factoryArgs = factoryArgs == null ? new ReflectionArgument[0] : factoryArgs;
        this.description = description;
        if (config == null) throw new Exception(description + ": no serverObject is configured");
        Object lookupStyle = config.get("lookupStyle");
        // A missing lookupStyle means "new". Any other value is rejected when the config is read,
        // not at call time.
        if (lookupStyle != null && !"new".equals(lookupStyle)) {
            throw new Exception(description + ": serverObject lookupStyle '" + lookupStyle + "' is not supported");
        }
        String className = (String) config.get("className");
        if (className == null) throw new Exception(description + ": serverObject has no className");
        serverClass = Reflection.classForName(className);
    }

    public Class _getClass() {
        return serverClass;
    }

    /** The public method of that name, or null. */
    public Method getMethod(String name) {
        for (Method m : serverClass.getMethods()) {
            // Methods declared by Object itself are excluded, so names such as wait or getClass
            // are not found. With overloads, the first match in getMethods order is returned.
            if (m.getName().equals(name) && m.getDeclaringClass() != Object.class) return m;
        }
        return null;
    }

    /** null for a static method, else the instance the method is called on. */
    public Object getInstance(Method method) throws Exception {
        if (Modifier.isStatic(method.getModifiers())) return null;
        if (instance == null) {
            Constructor best = null;
            for (Constructor c : serverClass.getConstructors()) {
                // Keeps the fillable constructor with the most parameters, and on a tie the first
                // found. Example: with constructors () and (RequestContext) and a RequestContext
                // argument, the one-argument constructor wins.
                if (argsFor(c) != null && (best == null || c.getParameterCount() > best.getParameterCount())) best = c;
            }
            if (best == null) {
                throw new Exception(description + ": class " + serverClass.getName()
                        + " has no public constructor that can be called");
            }
            // Created once, then reused for every later non-static call on this ServerObject.
            instance = best.newInstance(argsFor(best));
        }
        return instance;
    }

    private Object[] argsFor(Constructor c) {
        Class[] params = c.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            boolean found = false;
            for (ReflectionArgument a : factoryArgs) {
                // The first argument whose type fits is used, so one argument may fill several
                // parameters. Arguments with a null type never match.
                if (a.getType() != null && params[i].isAssignableFrom(a.getType())) {
                    args[i] = a.getValue();
                    found = true;
                    break;
                }
            }
            // A single parameter that cannot be filled rules out the whole constructor.
            if (!found) return null;
        }
        return args;
    }
}
