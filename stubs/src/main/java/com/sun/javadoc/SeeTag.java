package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface SeeTag extends Tag {
}
