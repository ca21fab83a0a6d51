package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface RootDoc extends Doc {
    ClassDoc classNamed(String qualifiedName);
    ClassDoc[] classes();
    String[][] options();
    PackageDoc packageNamed(String name);
    void printError(SourcePosition pos, String msg);
    void printError(String msg);
    void printNotice(SourcePosition pos, String msg);
    void printNotice(String msg);
    void printWarning(SourcePosition pos, String msg);
    void printWarning(String msg);
    ClassDoc[] specifiedClasses();
    PackageDoc[] specifiedPackages();
}
