/*
 * Wraps the java.util.logging logger for a category name and forwards each message, with or
 * without a throwable, at one fixed level per method. isDebugEnabled lets callers skip building
 * debug text when FINE is off.
 */
package com.belvenix.log;

import java.util.logging.Level;

/**
 * Category logger on java.util.logging: debug is FINE, info is INFO, warn is WARNING and error
 * is SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String category) {
        // getLogger returns the same underlying logger for the same category, so instances made
        // for one name share its level and handlers.
        log = java.util.logging.Logger.getLogger(category);
    }

    public Logger(Class cls) {
        this(cls.getName());
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        log.log(Level.FINE, message);
    }

    public void debug(String message, Throwable t) {
        log.log(Level.FINE, message, t);
    }

    public void info(String message) {
        log.log(Level.INFO, message);
    }

    public void warn(String message) {
        log.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
