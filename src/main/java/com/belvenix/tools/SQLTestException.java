package com.belvenix.tools;

/**
 * A failed database test: error is the short status shown to the user, originalException the
 * driver's error.
 */
public class SQLTestException extends Exception {

    public String error;
    public Exception originalException;

    public SQLTestException(String error, Exception originalException) {
        super(error, originalException);
        this.error = error;
        this.originalException = originalException;
    }
}
