package com.belvenix.servlet;

import com.belvenix.rpc.RPCManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The RPC endpoint: each POST carries one JSON operation (a DataSource operation or a builtin
 * RPC), which an RPCManager made for the request reads, runs and answers as JSON.
 */
public class IDACall extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        new RPCManager(request, response, getServletContext()).processRequest();
    }
}
