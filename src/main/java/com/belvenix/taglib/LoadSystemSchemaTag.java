package com.belvenix.taglib;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;

import java.io.Writer;

/**
 * Writes the definitions of the framework's own DataSources (framework/ds/ on the class path)
 * as JavaScript.
 */
public class LoadSystemSchemaTag {

    /** The DataSources the framework's DMIs are bound to. */
    public static final String[] FRAMEWORK_DATASOURCES = {"BatchUpload", "ReportDelivery"};

    public static void loadFrameworkDataSources(Writer out) throws Exception {
        JSTranslater jst = JSTranslater.get();
        for (String dsName : FRAMEWORK_DATASOURCES) {
            DataSource ds = DataSourceManager.get(dsName);
            if (ds == null) throw new Exception("Framework DataSource " + dsName + " not found");
            try {
                out.write("DataSource.create(");
                ds.toJSON(out, jst);
                out.write(");\n");
            } finally {
                DataSourceManager.free(ds);
            }
        }
    }
}
