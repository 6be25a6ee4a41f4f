/*
 * Lays out the header of an import template from a tree of EntryColumnContainer columns. Field
 * columns are the leaves that carry a caption (a caption-less column such as the row key "rk" is
 * left out); a column with children is a group header spanning its fields. The head array holds
 * the three fixed information rows (template caption, warning, field keys) above the field header
 * rows: a group caption fills its row across the columns of its fields, and a field caption fills
 * its column from its own row down to the last header row. The same walk then merges those runs
 * on the sheet.
 */
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Every helper is static and writes by index, so callers size the head array as 3 fixed rows plus
 * calcSheetHeadHeight rows, with one column per captioned field, and fill and merge the field
 * headers from the same container list.
 */
public class SWCExportEntryHelper {

    private SWCExportEntryHelper() {
    }

    /**
     * 字段列标题：key -> (key, 标题)，按列顺序
     */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        // A LinkedHashMap keeps the columns in traversal order; a duplicate key keeps its first
        // position but takes the later caption.
        Map<String, KeyValue> captions = new LinkedHashMap<>(16);
        for (EntryColumnContainer field : getFieldContainer(containers)) {
            // Caption-less leaves are dropped here, as fieldCount drops them, so the map has
            // exactly as many entries as there are head-array columns.
            if (StringUtils.isNotEmpty(field.getCaption())) {
                captions.put(field.getKey(), new KeyValue(field.getKey(), field.getCaption()));
            }
        }
        return captions;
    }

    /**
     * 所有字段列（叶子列），含无标题的列，按列顺序
     */
    public static List<EntryColumnContainer> getFieldContainer(List<EntryColumnContainer> containers) {
        List<EntryColumnContainer> fields = new ArrayList<>(16);
        if (containers != null) {
            for (EntryColumnContainer container : containers) {
                if (container.isField()) {
                    fields.add(container);
                } else {
                    // Groups are flattened depth-first in list order, so a group's fields sit left
                    // to right where the group stands.
                    fields.addAll(getFieldContainer(container.getChildren()));
                }
            }
        }
        return fields;
    }

    /**
     * 字段标题的行数：标题列树的最大深度
     */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        int height = 0;
        if (containers != null) {
            for (EntryColumnContainer container : containers) {
                // Only columns with at least one captioned field add rows. Example: group A over
                // fields b and c, then field d: d gives 1, A gives 1 + 1 = 2, so the height is 2.
                if (fieldCount(container) > 0) {
                    height = Math.max(height, 1 + calcSheetHeadHeight(container.getChildren()));
                }
            }
        }
        return height;
    }

    /**
     * 固定行：第0行模板抬头，第1行警示信息，第2行字段标识
     */
    public static void fillTemplateFixedInfo(String[][] headArray, String caption, String warningInfo,
            List<KeyValue> fieldCaptions) {
        // Only the first fieldCaptions.size() columns get the fixed rows; row 2 takes the field
        // key, not the caption.
        for (int col = 0; col < fieldCaptions.size(); col++) {
            headArray[0][col] = caption;
            headArray[1][col] = warningInfo;
            headArray[2][col] = fieldCaptions.get(col).key;
        }
    }

    /**
     * 从 startRow 行、startCol 列起填充字段标题，返回下一个空闲列
     */
    public static int fillSheetHeadArray(List<EntryColumnContainer> containers, String[][] headArray, int startRow,
            int startCol) {
        // Example: with 5 rows, startRow 3, group A over b and c and then field d, row 3 gets A in
        // columns 0 and 1, row 4 gets b and c, column 2 gets d in rows 3 and 4, and 3 is returned.
        int col = startCol;
        for (EntryColumnContainer container : containers) {
            int span = fieldCount(container);
            // Zero-span columns neither write nor advance, so the columns stay aligned with
            // getEntryFieldCaptions and with mergeHeadCell.
            if (span == 0) {
                continue;
            }
            if (container.isField()) {
                // A field fills its column down to the last row, so a shallow field also covers
                // the rows where deeper groups show their sub-captions.
                for (int row = startRow; row < headArray.length; row++) {
                    headArray[row][col] = container.getCaption();
                }
            } else {
                for (int i = col; i < col + span; i++) {
                    headArray[startRow][i] = container.getCaption();
                }
                // The return value is not needed, because col += span below advances by the same
                // count the children use.
                fillSheetHeadArray(container.getChildren(), headArray, startRow + 1, col);
            }
            col += span;
        }
        return col;
    }

    /**
     * 写固定行；抬头与警示信息各自跨所有列合并
     */
    public static void setTemplateFixedInfoCell(SXSSFSheet sheet, String[][] headArray, ExportSheetStyle styles,
            SXSSFWorkbook wb) {
        // The column count comes from row 0, so every row of the array must be at least that wide.
        int colCount = headArray[0].length;
        CellStyle warningStyle = wb.createCellStyle();
        warningStyle.setFont(styles.getRedFont());
        warningStyle.setWrapText(true);
        CellStyle[] rowStyles = {styles.getTitleStyle(), warningStyle, styles.getTextStyle("default")};
        for (int row = 0; row < rowStyles.length; row++) {
            SXSSFRow sheetRow = sheet.createRow(row);
            for (int col = 0; col < colCount; col++) {
                SXSSFCell cell = sheetRow.createCell(col);
                cell.setCellStyle(rowStyles[row]);
                cell.setCellValue(headArray[row][col]);
            }
            // Rows 0 and 1 are merged across all columns; row 2 stays one key per cell, and with a
            // single column no region is added.
            if (row < 2 && colCount > 1) {
                sheet.addMergedRegion(new CellRangeAddress(row, row, 0, colCount - 1));
            }
        }
    }

    /**
     * 写字段标题行并合并：分组标题横向合并，字段标题向下合并到最后一个标题行
     */
    public static void setAndMergeHeadCell(SXSSFSheet sheet, String[][] headArray, ExportSheetStyle styles,
            int startRow, List<EntryColumnContainer> containers) {
        CellStyle titleStyle = styles.getTitleStyle();
        for (int row = startRow; row < headArray.length; row++) {
            SXSSFRow sheetRow = sheet.createRow(row);
            for (int col = 0; col < headArray[row].length; col++) {
                SXSSFCell cell = sheetRow.createCell(col);
                cell.setCellStyle(titleStyle);
                cell.setCellValue(headArray[row][col]);
            }
        }
        // Merging starts at column 0 and ends at the array's last row, so the fields must have
        // been filled from column 0.
        mergeHeadCell(sheet, containers, startRow, 0, headArray.length - 1);
    }

    /**
     * Walks the tree exactly as fillSheetHeadArray does, with the same skips and column advance,
     * so each region covers one run of repeated text.
     */
    private static void mergeHeadCell(SXSSFSheet sheet, List<EntryColumnContainer> containers, int row, int startCol,
            int lastRow) {
        int col = startCol;
        for (EntryColumnContainer container : containers) {
            int span = fieldCount(container);
            if (span == 0) {
                continue;
            }
            if (container.isField()) {
                // A field whose own row is the last row has nothing below it to merge. In the
                // example, b stays single, while d merges rows 3 to 4.
                if (row < lastRow) {
                    sheet.addMergedRegion(new CellRangeAddress(row, lastRow, col, col));
                }
            } else {
                // A group over a single field is not merged across columns, but its children are
                // still walked one row lower.
                if (span > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(row, row, col, col + span - 1));
                }
                mergeHeadCell(sheet, container.getChildren(), row + 1, col, lastRow);
            }
            col += span;
        }
    }

    /**
     * 带细边框、垂直居中的新样式
     */
    public static XSSFCellStyle createBorderStyle(XSSFWorkbook wb) {
        XSSFCellStyle style = wb.createCellStyle();
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }

    /**
     * 列下有标题的字段列数
     */
    private static int fieldCount(EntryColumnContainer container) {
        // Counts the captioned leaves under a column. For group A over b, an empty-caption rk and
        // c, the count is 2.
        if (container.isField()) {
            return StringUtils.isEmpty(container.getCaption()) ? 0 : 1;
        }
        int count = 0;
        for (EntryColumnContainer child : container.getChildren()) {
            count += fieldCount(child);
        }
        return count;
    }
}
