package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface ExecutableMemberDoc extends MemberDoc {
    String flatSignature();
    boolean isNative();
    boolean isSynchronized();
    boolean isVarArgs();
    ParamTag[] paramTags();
    Parameter[] parameters();
    String signature();
    ClassDoc[] thrownExceptions();
    Type[] thrownExceptionTypes();
    ThrowsTag[] throwsTags();
    ParamTag[] typeParamTags();
    TypeVariable[] typeParameters();
}
