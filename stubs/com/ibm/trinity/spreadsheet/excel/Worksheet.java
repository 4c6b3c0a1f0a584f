/*
 * Stand-in for the host application's Excel worksheet, which no registry serves. It holds only the
 * members the engine calls, and hands the formula work to Apache POI.
 */
package com.ibm.trinity.spreadsheet.excel;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;

/**
 * One sheet of a POI workbook.
 */
public class Worksheet {

    final HSSFWorkbook workbook = new HSSFWorkbook();
    private final Sheet sheet = workbook.createSheet();

    /**
     * The cell at the given row and column, both counted from 1 as in Excel.
     */
    public Range getCells(int row, int column) {
        return new Range(this, CellUtil.getCell(CellUtil.getRow(row - 1, sheet), column - 1));
    }

    /**
     * A cell whose formula depends on itself through other cells, or null when there is none.
     */
    public Range getCircularReference() {
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (dependsOn(cell, cell, new HashSet<>())) {
                    return new Range(this, cell);
                }
            }
        }
        return null;
    }

    /**
     * Whether the formula of cell refers to target, directly or through the cells it refers to.
     */
    private boolean dependsOn(Cell cell, Cell target, Set<Cell> seen) {
        if (cell == null || cell.getCellType() != CellType.FORMULA || !seen.add(cell)) {
            return false;
        }
        for (Ptg ptg : HSSFFormulaParser.parse(cell.getCellFormula(), workbook)) {
            int firstRow, lastRow, firstColumn, lastColumn;
            if (ptg instanceof RefPtgBase) {
                RefPtgBase ref = (RefPtgBase) ptg;
                firstRow = lastRow = ref.getRow();
                firstColumn = lastColumn = ref.getColumn();
            } else if (ptg instanceof AreaPtgBase) {
                AreaPtgBase area = (AreaPtgBase) ptg;
                firstRow = area.getFirstRow();
                lastRow = area.getLastRow();
                firstColumn = area.getFirstColumn();
                lastColumn = area.getLastColumn();
            } else {
                continue;
            }
            for (int r = firstRow; r <= lastRow; r++) {
                Row row = sheet.getRow(r);
                for (int c = firstColumn; row != null && c <= lastColumn; c++) {
                    Cell precedent = row.getCell(c);
                    if (precedent == target || dependsOn(precedent, target, seen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
