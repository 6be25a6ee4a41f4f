/*
 * Styles header cells of an import template. After the BodyColumnCellStyleGenerator link runs, it
 * adds a solid light grey fill, left alignment, a bold font and the hidden flag.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <导入模板任意普通表头列的样式>生成器
 */
public class ImportHeadColumnCellStyleGenerator extends BaseCellStyleGenerator {

    public ImportHeadColumnCellStyleGenerator() {
        ofGenerator(new BodyColumnCellStyleGenerator());
    }

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        // 背景灰色
        cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 左对齐
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        // 字体
        Font font = wb.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        // 隐藏
        cellStyle.setHidden(true);
    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        /**
         * One instance, together with its chain, is shared by every caller.
         */
        private static final ImportHeadColumnCellStyleGenerator INST = new ImportHeadColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }

}
