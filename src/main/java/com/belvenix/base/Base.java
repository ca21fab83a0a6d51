package com.belvenix.base;

/**
 * Common superclass that gives framework classes the global server settings.
 */
public class Base {

    /** the global server settings */
    public static Config config = Config.getGlobal();

    public Base() {
    }
}
