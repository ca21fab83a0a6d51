/*
 * Holds the result of one RPC as an integer status and any data object, both settable after
 * construction.
 */
package com.belvenix.rpc;

/**
 * The answer to an RPC: a status and data.
 */
public class RPCResponse {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    /**
     * Starts as success, so a response only fails once setStatus is called.
     */
    private int status = STATUS_SUCCESS;
    private Object data;

    public RPCResponse() {
    }

    public RPCResponse(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
