/*
 * Builds the workbook by first reading the row cap from global config. For each sheet model it
 * runs a fetch DSRequest limited to one row past the cap and rejects an oversized result. It then
 * works out column names and titles and writes a title row plus one row per record into a new XSSF
 * sheet. Any failure closes the workbook before the exception is rethrown. On success the caller
 * gets the open workbook and owns it.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds an .xlsx workbook from an export model: one sheet per entry of the model's
 * <code>sheets</code> list, each entry naming a <code>title</code>, a <code>dataSource</code> and
 * optionally the <code>criteria</code> and <code>fields</code> (names, or maps with name and title)
 * of the fetch that fills the sheet. A sheet may hold at most <code>export.maxRows</code> rows.
 */
public class MultiSheetDataExport {

    /** Row cap used when the export.maxRows setting is absent. */
    public static final long DEFAULT_MAX_ROWS = 10000;

    /** Thrown when a sheet's fetch finds more rows than the export.maxRows setting allows. */
    public static class ExportSizeExceededException extends Exception {
        public ExportSizeExceededException(String message) {
            super(message);
        }
    }

    /**
     * exportModel.sheets must be a non-empty list of maps; an entry that is not a Map fails with a
     * ClassCastException inside the try, so the workbook is still closed.
     */
    public Workbook buildWorkbook(Map<String, Object> exportModel, RPCManager rpc) throws Exception {
        String cap = Config.getGlobal().getString("export.maxRows");
        // An absent or blank setting gives 10000; a non-numeric value makes Long.parseLong throw
        // before any workbook exists.
        long maxRows = cap == null || cap.trim().isEmpty() ? DEFAULT_MAX_ROWS : Long.parseLong(cap.trim());
        List sheets = (List) exportModel.get("sheets");
        if (sheets == null || sheets.isEmpty()) throw new Exception("The export model has no sheets");

        Workbook wb = new XSSFWorkbook();
        try {
            // One date style, made once and reused for every date cell of every sheet.
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
            for (Object entry : sheets) {
                Map sheetModel = (Map) entry;
                String dsName = (String) sheetModel.get("dataSource");
                DSRequest req = new DSRequest(dsName, "fetch");
                // With a null rpc the fetch runs with no RPCManager attached.
                if (rpc != null) req.setRPCManager(rpc);
                if (sheetModel.get("criteria") != null) req.setCriteria(sheetModel.get("criteria"));
                req.setStartRow(0);
                // The fetch asks for one row beyond the cap, so an oversized result can show up in
                // records.size() even when totalRows does not report it.
                req.setEndRow(maxRows + 1);
                DSResponse resp = req.execute();
                // A negative status means failure; the response data goes into the message as it
                // is.
                if (resp.getStatus() < 0) throw new Exception("Fetch from " + dsName + " failed: " + resp.getData());
                List<Map> records = resp.getRecords();
                // Either count over the cap aborts the whole export, not only this sheet: with a
                // cap of 10000, 10001 records or a totalRows of 10001 both throw.
                if (records.size() > maxRows || resp.getTotalRows() > maxRows) {
                    throw new ExportSizeExceededException("The export of " + dsName + " has more than "
                            + maxRows + " rows");
                }

                // field names and titles: as given, or every key of the records
                List<String> names = new ArrayList<>(), titles = new ArrayList<>();
                List fields = (List) sheetModel.get("fields");
                if (fields != null) {
                    for (Object f : fields) {
                        // A plain entry is both name and title; a map entry's title falls back to
                        // its name when it has none.
                        String name = String.valueOf(f instanceof Map ? ((Map) f).get("name") : f);
                        Object title = f instanceof Map ? ((Map) f).get("title") : null;
                        names.add(name);
                        titles.add(title != null ? title.toString() : name);
                    }
                } else {
                    // Without a field list the columns are the union of all record keys in
                    // first-seen order, so a key found only in a later record still gets a column.
                    Set<String> keys = new LinkedHashSet<>();
                    for (Map record : records) for (Object key : record.keySet()) keys.add(String.valueOf(key));
                    names.addAll(keys);
                    titles.addAll(keys);
                }

                Object title = sheetModel.get("title");
                // createSafeSheetName replaces characters that sheet names may not hold and
                // shortens the name to 31 characters.
                String sheetName = WorkbookUtil.createSafeSheetName(title != null ? title.toString() : dsName);
                // A taken name gets the next sheet number appended: with one sheet already named
                // Orders, a second sheet titled Orders becomes "Orders 2".
                if (wb.getSheet(sheetName) != null) sheetName = WorkbookUtil.createSafeSheetName(sheetName + " " + (wb.getNumberOfSheets() + 1));
                Sheet sheet = wb.createSheet(sheetName);
                // Row 0 holds the titles, so records start at row 1.
                Row header = sheet.createRow(0);
                for (int c = 0; c < titles.size(); c++) header.createCell(c).setCellValue(titles.get(c));
                int r = 1;
                for (Map record : records) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < names.size(); c++) {
                        Object value = record.get(names.get(c));
                        // A null value leaves no cell at all rather than an empty one.
                        if (value == null) continue;
                        Cell cell = row.createCell(c);
                        if (value instanceof Number) {
                            // Every Number is stored as a double, so longs beyond 2^53 lose
                            // precision.
                            cell.setCellValue(((Number) value).doubleValue());
                        } else if (value instanceof Boolean) {
                            cell.setCellValue((Boolean) value);
                        } else if (value instanceof Date) {
                            cell.setCellValue((Date) value);
                            // Without a date format the cell would show the date's serial number.
                            cell.setCellStyle(dateStyle);
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Releases the partly built workbook; the original exception then propagates
            // unchanged.
            wb.close();
            throw e;
        }
        return wb;
    }

    /** A one-sheet workbook holding the message. */
    public Workbook buildErrorWorkbook(String message) {
        // Needs neither config nor a fetch, so it can be built even after buildWorkbook threw; the
        // caller owns and closes it.
        Workbook wb = new XSSFWorkbook();
        wb.createSheet("Error").createRow(0).createCell(0).setCellValue(message);
        return wb;
    }
}
