/*
 * Base of the list and template exporters: holds the streaming workbook, the sheet being built,
 * the shared sheet styles, the entity type, the import settings and the field captions in column
 * order, plus the row, cell, border and column-width helpers the exporters use. The workbook keeps
 * every row in memory (no flush window), because exporters go back to rows written earlier.
 */
package kd.swc.hsbp.business.export;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ListExporter {

    /**
     * 列宽上下限（字符数）
     */
    private static final int MIN_COL_CHARS = 8;
    private static final int MAX_COL_CHARS = 60;

    protected SXSSFWorkbook wb = new SXSSFWorkbook(-1);

    protected SXSSFSheet sheet;

    protected ExportSheetStyle styles;

    protected EntityType entryType;

    protected ImportConfig importConfig;

    /**
     * 字段标题，顺序即列顺序
     */
    protected List<KeyValue> fieldCaptions;

    /**
     * Widest text per column over the rows from startRow down, counting each non-ASCII character
     * as two units so that a CJK character counts about twice a Latin one.
     */
    protected int[] getMaxColWidth(String[][] headArray, int startRow) {
        int colCount = headArray.length == 0 ? 0 : headArray[0].length;
        int[] colLenArray = new int[colCount];
        for (int row = startRow; row < headArray.length; row++) {
            for (int col = 0; col < colCount; col++) {
                String text = headArray[row][col];
                if (text != null) {
                    colLenArray[col] = Math.max(colLenArray[col], text.codePoints().map(c -> c > 0x7F ? 2 : 1).sum());
                }
            }
        }
        return colLenArray;
    }

    /**
     * Sets each field column's width from its text length, kept between 8 and 60 characters.
     */
    protected void setColumnWidth(int[] colLenArray, List<EntryColumnContainer> container) {
        for (int col = 0; col < colLenArray.length; col++) {
            int chars = Math.min(Math.max(colLenArray[col] + 2, MIN_COL_CHARS), MAX_COL_CHARS);
            sheet.setColumnWidth(col, chars * 256);
        }
    }

    protected void setBorderStyle(CellStyle cellStyle) {
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    protected SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int colIndex, CellStyle cellStyle) {
        SXSSFCell cell = row.createCell(colIndex);
        cell.setCellStyle(cellStyle);
        return cell;
    }
}
