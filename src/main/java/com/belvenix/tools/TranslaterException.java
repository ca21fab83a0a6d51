package com.belvenix.tools;

/**
 * Thrown by a {@link DataImport} translater when a raw column value cannot be converted.
 */
public class TranslaterException extends Exception {

    public TranslaterException(String message) {
        super(message);
    }
}
