/*
 * Styles ordinary header cells: after the BodyColumnCellStyleGenerator link it adds a solid light
 * grey fill, centering both ways, a bold font and wrapped text.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <任意普通表头列的样式>生成器
 */
public class HeadColumnCellStyleGenerator extends BaseCellStyleGenerator {

    /**
     * Each instance links its own BodyColumnCellStyleGenerator, so header cells also get the thin
     * black borders and the vertical centering.
     */
    public HeadColumnCellStyleGenerator() {
        ofGenerator(new BodyColumnCellStyleGenerator());
    }

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        // A new bold font is created in the given workbook on each call, because a font belongs to
        // the workbook it is used in.
        Font font = wb.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        // Wrapping lets a long caption break into lines within the column width.
        cellStyle.setWrapText(true);
    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        /**
         * A single shared instance is handed out by supply().
         */
        private static final HeadColumnCellStyleGenerator INST = new HeadColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }
}
