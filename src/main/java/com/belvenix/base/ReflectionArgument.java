package com.belvenix.base;

/**
 * An argument offered to a method invoked by {@link Reflection#adaptArgsAndInvoke}: its type, its
 * value, whether a Map value may be converted into a bean parameter, and whether it is an error
 * for the argument (when required) to match no parameter.
 */
public class ReflectionArgument {

    final Class type;
    final Object value;
    final boolean convertible;
    final boolean errorIfUnmatched;
    /** false when the type was named by a class that is not on the class path */
    final boolean resolved;

    /** @param type the argument's type, or null when the value is null (fits any object parameter) */
    public ReflectionArgument(Class type, Object value) {
        this(type, value, false, false);
    }

    public ReflectionArgument(Class type, Object value, boolean convertible, boolean errorIfUnmatched) {
        this.type = type;
        this.value = value;
        this.convertible = convertible;
        this.errorIfUnmatched = errorIfUnmatched;
        this.resolved = true;
    }

    /** The type is named; when that class is not on the class path the argument never matches. */
    public ReflectionArgument(String className, Object value, boolean convertible, boolean errorIfUnmatched) {
        Class found = null;
        try {
            found = Reflection.classForName(className);
        } catch (Throwable e) {
            // not on the class path
        }
        this.type = found;
        this.value = value;
        this.convertible = convertible;
        this.errorIfUnmatched = errorIfUnmatched;
        this.resolved = found != null;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
