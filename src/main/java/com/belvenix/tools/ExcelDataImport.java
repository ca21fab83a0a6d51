package com.belvenix.tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * Reads the rows of an Excel workbook (.xls or .xlsx) into records.
 */
public class ExcelDataImport {

    /**
     * Reads one sheet of an Excel workbook into a List of Maps.
     *
     * @param in          the workbook
     * @param sheet       the sheet name or zero-based index; null for the first sheet
     * @param columnRemap if not null, only the columns named by its keys are read
     * @param startRow    zero-based index of the first row read (the header row when headerRow is set)
     * @param startColumn zero-based index of the first column read
     * @param maxRows     the most data rows read
     * @param headerRow   whether the first row holds the column names; otherwise columns are named by
     *                    their letters (A, B, ..)
     * @return the records; empty cells are omitted
     */
    public static List importExcelStream(InputStream in, Object sheet, Map columnRemap,
                                         int startRow, int startColumn, int maxRows, boolean headerRow)
            throws Exception {
        List rows = new ArrayList();
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet s = sheet == null ? wb.getSheetAt(0)
                    : sheet instanceof Number ? wb.getSheetAt(((Number) sheet).intValue())
                    : wb.getSheet(sheet.toString());
            if (s == null) throw new Exception("No such sheet: " + sheet);

            List names = new ArrayList();
            int rowIndex = startRow;
            if (headerRow) {
                Row header = s.getRow(rowIndex++);
                if (header == null) return rows;
                for (int c = startColumn; c < header.getLastCellNum(); c++) {
                    Object name = cellValue(header.getCell(c));
                    names.add(name == null ? null : name.toString().trim());
                }
            }

            for (; rowIndex <= s.getLastRowNum() && rows.size() < maxRows; rowIndex++) {
                Row row = s.getRow(rowIndex);
                if (row == null) continue;
                Map record = new HashMap();
                for (int c = startColumn; c < row.getLastCellNum(); c++) {
                    int i = c - startColumn;
                    String name = headerRow ? (i < names.size() ? (String) names.get(i) : null)
                            : CellReference.convertNumToColString(c);
                    if (name == null || name.isEmpty()) continue;
                    if (columnRemap != null && !columnRemap.containsKey(name)) continue;
                    Object value = cellValue(row.getCell(c));
                    if (value != null && !"".equals(value)) record.put(name, value);
                }
                if (!record.isEmpty()) rows.add(record);
            }
        }
        return rows;
    }

    /**
     * The value of a cell: String, Boolean, Date (date-formatted numbers), Long (whole numbers) or
     * Double; formulas give their cached value.
     */
    private static Object cellValue(Cell cell) {
        if (cell == null) return null;
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) return cell.getDateCellValue();
                double d = cell.getNumericCellValue();
                if (d == Math.rint(d) && Math.abs(d) < 1e15) return (long) d;
                return d;
            default:
                return null;
        }
    }
}
