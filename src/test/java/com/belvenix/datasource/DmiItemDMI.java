/*
 * Server object used by the DMI tests. Its methods take request parts or request-related objects:
 * the DSRequest, RPCManager, criteria, values, a named value, the DataSource, servlet objects or a
 * JDBC connection. They return them in recognisable form so the tests can see what was passed in.
 */
package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/** Server object of the dmi test DataSources; made with the DataSource as factory argument. */
public class DmiItemDMI {
    /**
     * The DataSource passed to the constructor. fetch puts its ID in the returned name.
     */
    private final DataSource madeFor;

    public DmiItemDMI(DataSource madeFor) {
        this.madeFor = madeFor;
    }

    public List fetch(DSRequest req, RPCManager rpc, Map criteria) {
        // The name joins the DataSource ID, the operation type and whether an RPCManager arrived.
        // "crit" is the number of criteria entries.
        return List.of(Map.of("id", 1, "name", madeFor.getID() + ":" + req.getOperationType() + ":" + (rpc != null),
                "crit", criteria.size()));
    }

    public Map add(Map values) {
        return values;
    }

    public static String shout(DSRequest req) {
        // Requires an operationId, since toUpperCase is called on it.
        return req.getOperationId().toUpperCase();
    }

    public String echo(String name, DataSource ds) {
        return name + "@" + ds.getID();
    }

    public String http(HttpServletRequest request, HttpSession session) {
        return request.getRemoteUser() + "/" + session.getId();
    }

    public DSResponse conn(Connection connection) throws Exception {
        // The response data is the URL of the connection's database.
        DSResponse resp = new DSResponse(connection.getMetaData().getURL());
        resp.setDropExtraFields(true);
        return resp;
    }
}
