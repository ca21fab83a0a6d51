package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface PackageDoc extends Doc {
    ClassDoc[] allClasses();
    ClassDoc[] allClasses(boolean filter);
    AnnotationTypeDoc[] annotationTypes();
    AnnotationDesc[] annotations();
    ClassDoc[] enums();
    ClassDoc[] errors();
    ClassDoc[] exceptions();
    ClassDoc findClass(String className);
    ClassDoc[] interfaces();
    ClassDoc[] ordinaryClasses();
}
