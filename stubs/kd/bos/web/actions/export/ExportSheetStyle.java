/* Stand-in for the host platform: the cell styles and fonts that the list exporter shares on one workbook (title, text by alignment, red font), each made once per workbook. */
package kd.bos.web.actions.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final Workbook wb;
    private CellStyle titleStyle;
    private Font redFont;
    private final Map<String, CellStyle> textStyles = new HashMap<>();

    public ExportSheetStyle(Workbook wb) {
        this.wb = wb;
    }

    public CellStyle getTitleStyle() {
        if (titleStyle == null) {
            titleStyle = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            titleStyle.setFont(font);
            titleStyle.setAlignment(HorizontalAlignment.CENTER);
            titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            titleStyle.setWrapText(true);
        }
        return titleStyle;
    }

    public Font getRedFont() {
        if (redFont == null) {
            redFont = wb.createFont();
            redFont.setColor(IndexedColors.RED.getIndex());
            redFont.setBold(true);
        }
        return redFont;
    }

    /** align: "left", "right", "center"; anything else keeps the general alignment. */
    public CellStyle getTextStyle(String align) {
        return textStyles.computeIfAbsent(align, a -> {
            CellStyle style = wb.createCellStyle();
            if ("left".equals(a)) {
                style.setAlignment(HorizontalAlignment.LEFT);
            } else if ("right".equals(a)) {
                style.setAlignment(HorizontalAlignment.RIGHT);
            } else if ("center".equals(a)) {
                style.setAlignment(HorizontalAlignment.CENTER);
            }
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            style.setDataFormat(wb.createDataFormat().getFormat("@"));
            return style;
        });
    }
}
