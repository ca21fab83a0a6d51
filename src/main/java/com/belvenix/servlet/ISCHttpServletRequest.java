package com.belvenix.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The servlet request as handed to server-side scripts.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {
    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }
}
