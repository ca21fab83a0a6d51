package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface Type {
    AnnotationTypeDoc asAnnotationTypeDoc();
    ClassDoc asClassDoc();
    ParameterizedType asParameterizedType();
    TypeVariable asTypeVariable();
    WildcardType asWildcardType();
    String dimension();
    boolean isPrimitive();
    String qualifiedTypeName();
    String simpleTypeName();
    String typeName();
}
