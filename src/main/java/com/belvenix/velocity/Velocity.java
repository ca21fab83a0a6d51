package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * The one Velocity engine, and the contexts expressions such as DMI methodArguments are evaluated in.
 */
public class Velocity {
    private static VelocityEngine engine;

    public static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.init();
            engine = e;
        }
        return engine;
    }

    public static Context getContext(Map map) {
        return new VelocityContext(map);
    }

    /** The request's criteria, values, oldValues and dataSource, by those names. */
    public static Map getStandardContextMap(DSRequest dsRequest) {
        Map map = new HashMap();
        map.put("criteria", dsRequest.getCriteria());
        map.put("values", dsRequest.getValues());
        map.put("oldValues", dsRequest.getOldValues());
        map.put("dataSource", dsRequest.getDataSource());
        return map;
    }
}
