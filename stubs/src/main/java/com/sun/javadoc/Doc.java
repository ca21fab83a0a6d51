package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface Doc {
    String commentText();
    int compareTo(Object other);
    Tag[] firstSentenceTags();
    String getRawCommentText();
    Tag[] inlineTags();
    boolean isAnnotationType();
    boolean isAnnotationTypeElement();
    boolean isClass();
    boolean isConstructor();
    boolean isEnum();
    boolean isEnumConstant();
    boolean isError();
    boolean isException();
    boolean isField();
    boolean isIncluded();
    boolean isInterface();
    boolean isMethod();
    boolean isOrdinaryClass();
    String name();
    SourcePosition position();
    SeeTag[] seeTags();
    void setRawCommentText(String rawDocumentation);
    Tag[] tags();
    Tag[] tags(String tagname);
}
