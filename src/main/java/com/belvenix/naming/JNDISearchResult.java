package com.belvenix.naming;

/**
 * One object found by {@link JNDI#searchTreeForClass}: its path from the initial context.
 */
public class JNDISearchResult {

    private final String path;

    public JNDISearchResult(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
