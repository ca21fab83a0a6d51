/*
 * Carries the request, response and servlet context of one operation as public fields set at
 * construction.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The HTTP request, response and servlet context an operation runs in.
 */
public class RequestContext {
    /**
     * Shared by all instances: the global configuration, taken once when the class initialises.
     */
    public static Config config = Config.getGlobal();

    public HttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;

    public RequestContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }
}
