package com.belvenix.naming;

/**
 * One object found by {@link JNDI#searchTreeForClass}: its path from the initial context and the
 * bound object itself.
 */
public class JNDISearchResult {

    private final String path;
    private final Object object;

    public JNDISearchResult(String path, Object object) {
        this.path = path;
        this.object = object;
    }

    public String getPath() {
        return path;
    }

    public Object getObject() {
        return object;
    }

    public String toString() {
        return path;
    }
}
