/*
 * Stand-in for the host application's Excel worksheet, which no registry serves. It holds only the
 * members the engine calls, and hands the formula work to Apache POI.
 */
package com.ibm.trinity.spreadsheet.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellReference;

/**
 * One cell of a {@link Worksheet}.
 */
public class Range {

    private final Worksheet worksheet;
    private final Cell cell;

    Range(Worksheet worksheet, Cell cell) {
        this.worksheet = worksheet;
        this.cell = cell;
    }

    /**
     * Sets a number, a boolean, text, or null (empty); text that starts with "=" is a formula in
     * Excel syntax, and one POI cannot parse is refused with its exception.
     */
    public void setValue(Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value.toString().startsWith("=")) {
            cell.setCellFormula(value.toString().substring(1));
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * The evaluated value: Double, Boolean, String, null when empty, and an error as its text,
     * e.g. "#N/A".
     */
    public Object getValue() {
        CellValue value = worksheet.workbook.getCreationHelper().createFormulaEvaluator().evaluate(cell);
        if (value == null) {
            return null;
        }
        switch (value.getCellType()) {
            case NUMERIC:
                return value.getNumberValue();
            case BOOLEAN:
                return value.getBooleanValue();
            case ERROR:
                return FormulaError.forInt(value.getErrorValue()).getString();
            case STRING:
                return value.getStringValue();
            default:
                return null;
        }
    }

    /**
     * The absolute A1 address, e.g. "$M$2".
     */
    public String getAddress() {
        return new CellReference(cell.getRowIndex(), cell.getColumnIndex(), true, true).formatAsString();
    }
}
