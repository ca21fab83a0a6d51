/*
 * Loads classes and calls methods by reflection, with no state shared between calls. invokeMethod
 * and invokeStaticMethod pick the first public method whose name, argument count and argument
 * types fit, then run it through invoke. adaptArgsAndInvoke matches a method to loosely typed
 * ReflectionArgument arrays instead. It relies on fits to test an argument and on convert to
 * narrow numbers. It uses toBean to build a bean parameter from a Map, and defaultValue for a
 * parameter left unmatched. getBeanFields and methodTakesArgType only inspect, and invoke nothing.
 */
package com.belvenix.base;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection utilities: class loading, method invocation and argument matching.
 */
public class Reflection {

    /**
     * Tries the thread's context class loader first, then Class.forName with this class's own
     * loader, so a ClassNotFoundException only escapes when both fail.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // Passing true runs the class's static initializers when it is loaded.
                return Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                // try our own loader
            }
        }
        return Class.forName(className);
    }

    /**
     * Needs a no-argument constructor that this class can reach, or the reflective call throws.
     */
    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).getDeclaredConstructor().newInstance();
    }

    /** Invokes the public method of that name whose parameters accept the arguments. */
    public static Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        // Uses the target's runtime class, so subclass methods are found. Because the target is
        // non-null, both static and instance methods qualify. A null target throws
        // NullPointerException here.
        return invoke(target.getClass(), target, methodName, args);
    }

    /**
     * Passing a null target limits the search in invoke to static methods.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object... args) throws Exception {
        return invoke(classForName(className), null, methodName, args);
    }

    private static Object invoke(Class cls, Object target, String methodName, Object[] args) throws Exception {
        // A null argument array, as from a varargs call given (Object[]) null, is treated as no
        // arguments.
        if (args == null) args = new Object[0];
        // getMethods includes inherited public methods in no particular order, so when two
        // overloads both accept the arguments, either may be the one invoked.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) continue;
            if (target == null && !Modifier.isStatic(m.getModifiers())) continue;
            Class[] params = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                // Null fits any reference parameter but never a primitive. Otherwise the value
                // must be an instance of the wrapped parameter type, with no widening: an Integer
                // 5 fits int or Integer but not long.
                fits = args[i] == null ? !params[i].isPrimitive() : wrap(params[i]).isInstance(args[i]);
            }
            if (fits) {
                try {
                    // Lets a public method declared in a non-public class be invoked. A refusal
                    // from the runtime is ignored and the call is tried anyway.
                    m.setAccessible(true);
                } catch (RuntimeException e) {
                    // public method of a public type: invoke as is
                }
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // the method's own exception, as a direct call would throw it
                    Throwable t = getRealTargetException(e);
                    // An Error or other non-Exception cause is rethrown still wrapped, because
                    // this method only declares Exception.
                    throw t instanceof Exception ? (Exception) t : e;
                }
            }
        }
        // Reached only when no method passes both the name and count filters and the type check.
        throw new NoSuchMethodException((target == null ? "static " : "") + cls.getName() + "." + methodName
                + " taking " + args.length + " argument(s) of the given types");
    }

    /** The exception that caused an invocation to fail, unwrapping nested wrappers. */
    public static Throwable getRealTargetException(InvocationTargetException e) {
        // Peels wrappers until one has no cause. For example, InvocationTargetException around
        // UndeclaredThrowableException around IOException gives the IOException. A wrapper with a
        // null cause is itself returned.
        Throwable t = e;
        while (true) {
            Throwable next = t instanceof InvocationTargetException ? ((InvocationTargetException) t).getTargetException()
                    : t instanceof UndeclaredThrowableException ? ((UndeclaredThrowableException) t).getUndeclaredThrowable()
                    : null;
            if (next == null) return t;
            t = next;
        }
    }

    /** True when the method has a parameter of the given type (or one of its subtypes). */
    public static boolean methodTakesArgType(Method method, Class type) {
        // True when a parameter is the given type or a subtype. For type Map, a HashMap parameter
        // counts, but an Object parameter does not.
        for (Class p : method.getParameterTypes()) {
            if (type.isAssignableFrom(p)) return true;
        }
        return false;
    }

    /**
     * The readable properties of a bean class: Maps {name, type} where type is the simple name of
     * the property's Java type.
     */
    public static List getBeanFields(String className) throws Exception {
        // Using Object.class as the stop class leaves out the "class" property that getClass would
        // add.
        BeanInfo info = Introspector.getBeanInfo(classForName(className), Object.class);
        List result = new ArrayList();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            // Skips write-only properties, and any descriptor without a plain property type.
            if (pd.getReadMethod() == null || pd.getPropertyType() == null) continue;
            Map field = new LinkedHashMap();
            field.put("name", pd.getName());
            // getSimpleName drops the package and any generic arguments, so a List<String>
            // property reads as "List".
            field.put("type", pd.getPropertyType().getSimpleName());
            result.add(field);
        }
        return result;
    }

    /**
     * Invokes the method, giving each parameter the first unused required argument whose type
     * fits, else the first optional argument whose type fits, else (for a bean parameter) a
     * convertible Map argument turned into a bean, else null (or a primitive's default value).
     * A required argument that matches no parameter is an error when the argument says so.
     */
    public static Object adaptArgsAndInvoke(Object instance, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs, DataSource ds, DSRequest dsRequest)
            throws Exception {
        Class[] params = method.getParameterTypes();
        Object[] args = new Object[params.length];
        // Only required arguments are tracked as used, so each fills at most one parameter. An
        // optional argument may fill several parameters.
        boolean[] used = new boolean[requiredArgs == null ? 0 : requiredArgs.length];
        for (int i = 0; i < params.length; i++) {
            Class param = params[i];
            boolean assigned = false;
            for (int r = 0; r < used.length && !assigned; r++) {
                // Required arguments are scanned in array order, and the first unused one that
                // fits wins over any optional argument.
                if (!used[r] && fits(param, requiredArgs[r])) {
                    used[r] = true;
                    // Narrows numbers to the parameter type. A required Long 7 offered to an int
                    // parameter fits through the Number rule in fits and arrives as Integer 7.
                    args[i] = convert(param, requiredArgs[r].value);
                    assigned = true;
                }
            }
            if (optionalArgs != null) {
                for (int o = 0; o < optionalArgs.length && !assigned; o++) {
                    if (fits(param, optionalArgs[o])) {
                        args[i] = convert(param, optionalArgs[o].value);
                        assigned = true;
                    }
                }
                for (int o = 0; o < optionalArgs.length && !assigned; o++) {
                    ReflectionArgument a = optionalArgs[o];
                    // Tried only when no optional argument fits by type. The argument must be
                    // marked convertible, hold a Map, and the parameter must pass isBeanClass.
                    if (a.convertible && a.value instanceof Map && isBeanClass(param)) {
                        args[i] = toBean(param, (Map) a.value);
                        assigned = true;
                    }
                }
            }
            // An unmatched primitive gets its zero or false, and any other parameter gets null.
            if (!assigned) args[i] = defaultValue(param);
        }
        // Checked only after every parameter is filled. A leftover required argument without
        // errorIfUnmatched is silently dropped.
        for (int r = 0; r < used.length; r++) {
            if (!used[r] && requiredArgs[r].errorIfUnmatched) {
                throw new Exception("Required argument of type " + (requiredArgs[r].type == null ? "null"
                        : requiredArgs[r].type.getName()) + " matches no parameter of " + method
                        + (ds != null ? " (DataSource " + ds.getName() + ")" : ""));
            }
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException e) {
            // invoke as is
        }
        // A static method gets a null receiver, so the instance is ignored. Unlike invoke, an
        // InvocationTargetException from the method is passed on without unwrapping.
        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance, args);
    }

    private static boolean fits(Class param, ReflectionArgument a) {
        // An argument whose named class could not be loaded never fits any parameter.
        if (a == null || !a.resolved) return false;
        // A null type stands for a null value. It fits any reference parameter, but never a
        // primitive.
        if (a.type == null) return !param.isPrimitive();
        Class target = wrap(param);
        // Checks both the declared type and the runtime value. An argument declared as Object but
        // holding a String therefore fits a String parameter.
        if (target.isAssignableFrom(a.type) || target.isInstance(a.value)) return true;
        // Any Number value fits any concrete numeric parameter. A Double 2.5 offered to an int
        // parameter fits, and convert's intValue turns it into 2.
        return isNumber(target) && a.value instanceof Number;
    }

    private static Object convert(Class param, Object value) {
        Class target = wrap(param);
        // Non-numbers, and values that already have the target type, are returned unchanged.
        if (!(value instanceof Number) || target.isInstance(value)) return value;
        Number n = (Number) value;
        if (target == Integer.class) return n.intValue();
        if (target == Long.class) return n.longValue();
        if (target == Double.class) return n.doubleValue();
        if (target == Float.class) return n.floatValue();
        if (target == Short.class) return n.shortValue();
        if (target == Byte.class) return n.byteValue();
        // Going through toString keeps a Double 0.1 as 0.1 rather than its exact binary expansion.
        if (target == java.math.BigDecimal.class) return new java.math.BigDecimal(n.toString());
        if (target == java.math.BigInteger.class) return java.math.BigInteger.valueOf(n.longValue());
        return value;
    }

    private static boolean isNumber(Class c) {
        // Excludes Number itself, so only concrete numeric types trigger the any-Number rule in
        // fits.
        return Number.class.isAssignableFrom(c) && c != Number.class;
    }

    private static boolean isBeanClass(Class c) {
        // A bean here is a concrete, non-JDK class with a declared no-argument constructor.
        if (c.isPrimitive() || c.isArray() || c.isInterface() || Modifier.isAbstract(c.getModifiers())) return false;
        String name = c.getName();
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jakarta.")) return false;
        try {
            c.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Object toBean(Class c, Map values) throws Exception {
        Object bean = c.getDeclaredConstructor().newInstance();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) {
            Method setter = pd.getWriteMethod();
            // Only properties that have a setter and a key present in the map are set; the others
            // keep the values the constructor gave them.
            if (setter == null || !values.containsKey(pd.getName())) continue;
            Object value = values.get(pd.getName());
            Class type = pd.getPropertyType();
            // Mismatched values are converted where possible. A Number goes to a numeric property
            // and anything goes to a String via toString. Boolean is true only for "true",
            // ignoring case. A numeric string is parsed through BigDecimal, so "42" sets an int
            // 42. Any other mismatch is skipped.
            if (value != null && !wrap(type).isInstance(value)) {
                if (value instanceof Number && isNumber(wrap(type))) value = convert(type, value);
                else if (type == String.class) value = value.toString();
                else if (wrap(type) == Boolean.class) value = "true".equalsIgnoreCase(value.toString());
                else if (isNumber(wrap(type))) value = convert(type, new java.math.BigDecimal(value.toString()));
                else continue;
            }
            // A null is never passed to a primitive setter, which would fail; the default value
            // stays.
            if (value == null && type.isPrimitive()) continue;
            setter.invoke(bean, value);
        }
        return bean;
    }

    private static Object defaultValue(Class c) {
        if (!c.isPrimitive()) return null;
        if (c == boolean.class) return false;
        if (c == char.class) return '\0';
        // Converts Integer 0 to the wrapped type, so long gives 0L and double gives 0.0. An int
        // keeps Integer 0 as it is.
        return convert(c, 0);
    }

    /**
     * Maps primitives to their wrappers so that isInstance and isAssignableFrom work on boxed
     * values; void maps to Void.
     */
    private static Class wrap(Class c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }
}
