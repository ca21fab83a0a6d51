/*
 * Parses an uploaded delimited file into rows keyed by DataSource field names, validates each row
 * against that DataSource, and returns the rows together with per-row errors. batchUpload builds a
 * column-name-to-field map from the field definitions, hands it with the upload stream to
 * DataImport, then passes the resulting rows to validateRows. The response data holds "gridRows"
 * and, only when some row failed, "errors".
 */
package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatchUpload extends Base {

    private static Logger log = new Logger(BatchUpload.class.getName());

    public DSResponse batchUpload (DSRequest dsRequest)
            throws Exception {
        String dsName = (String) dsRequest.getValues().get("dsName");
        DataSource ds = DataSource.forName(dsName,dsRequest);

        // Maps header names to field names: uploadFieldName if set, otherwise the field name
        // itself, with the title added as an extra alias. For example, field "price" with
        // uploadFieldName "Cost" and title "Price" yields "Cost"->price and "Price"->price, but no
        // "price" key. A later field's column name is put unconditionally, so it overwrites an
        // earlier field's title alias.
        Map columnMap = new HashMap();
        Iterator i = ds.getFieldNames().iterator();
        while (i.hasNext()) {
            String fieldName = (String)i.next();
            DSField field = ds.getField(fieldName);
            if (field.get("uploadFieldName") != null)
                columnMap.put(field.get("uploadFieldName"),fieldName);
            else
                columnMap.put(fieldName,fieldName);
            String title = (String) field.get("title");
            if (title != null) {
                // A title equal to a column name that is already mapped is skipped so it cannot
                // redirect that column. Only fields processed earlier are checked.
                if (!columnMap.containsKey(title)) {
                    columnMap.put(title,fieldName);
                }
            }
        }

        Map data = new HashMap();
        dsRequest.getUploadedFile("file");
        InputStream inputStream = dsRequest.getUploadedFileStream("file");
        String delimiter = (String) dsRequest.getValues().get("delimiter");
        String quoteString = (String) dsRequest.getValues().get("quoteString");
        // Only the quote has a default (a double quote); the delimiter is passed as given,
        // including null.
        if (quoteString == null)
            quoteString = "\"";
        DataImport dataImport = new DataImport(DataImport.DELIMITED,delimiter, quoteString);
        List rows = dataImport.importToRows(new InputStreamReader(inputStream),columnMap);
        log.debug("Rows: " + DataTools.prettyPrint(rows));

        List errors = validateRows(rows,ds);

        data.put("gridRows",rows);
        // The "errors" key is present only when at least one row failed, so its absence means
        // every row validated.
        if (errors.size() != 0) {
            data.put("errors",errors);
        }

        DSResponse dsResponse = new DSResponse(ds);
        dsResponse.setData(data);
        return dsResponse;
    }

    private List validateRows(List rows, DataSource ds)
            throws Exception {
        List fieldNames = ds.getFieldNames();

        List errors = new ArrayList();
        // Zero-based and incremented for valid rows too, so rowNum matches the row's position in
        // gridRows.
        int rowNum = 0;
        Iterator i = rows.iterator();
        while (i.hasNext()) {
            Map row = (Map) i.next();
            ErrorReport er = ds.validate(row,true);
            // A null report is treated as a valid row and produces no entry.
            if (er != null) {
                Map rowError = new HashMap();
                errors.add(rowError);
                Map errorObj = new HashMap();
                rowError.put("errors",errorObj);
                rowError.put("rowNum",new Integer(rowNum));
                // Only the DataSource's declared fields are checked, so errors under other keys
                // are dropped; fields with a null or empty error list are left out of errorObj,
                // which keeps just each error map's "errorMessage".
                Iterator j = fieldNames.iterator();
                while (j.hasNext()) {
                    String fieldName = (String) j.next();
                    List error = er.getErrors(fieldName);
                    if (error != null && error.size() > 0) {
                        List errorStrings = new ArrayList();
                        Iterator k = error.iterator();
                        while (k.hasNext()) {
                            Map m = (Map) k.next();
                            errorStrings.add(m.get("errorMessage"));
                        }
                        errorObj.put(fieldName, errorStrings);
                    }
                }
            }
            rowNum++;
        }
        return errors;
    }
}
