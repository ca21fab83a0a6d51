package com.belvenix.datasource;

/**
 * Frees what a DSRequest held once it has run (see {@link DSRequest#registerFreeResourcesHandler}).
 */
public interface FreeResourcesHandler {
    /** Called after the request has executed. */
    void freeResources(DSRequest req);

    /** Called when the queue the request belonged to is done. */
    void freeQueueResources(DSRequest req);
}
