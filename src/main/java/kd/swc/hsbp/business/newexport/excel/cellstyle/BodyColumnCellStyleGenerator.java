/*
 * Styles ordinary content cells: thin black borders on all four sides and vertical centering. The
 * head, import-head and tips generators chain onto it, so their cells share these borders.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <任意普通数据内容单元格的样式>生成器
 */
public class BodyColumnCellStyleGenerator extends BaseCellStyleGenerator {

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        // 边框
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        short black = IndexedColors.BLACK.getIndex();
        cellStyle.setBottomBorderColor(black);
        cellStyle.setTopBorderColor(black);
        cellStyle.setLeftBorderColor(black);
        cellStyle.setRightBorderColor(black);
        // 上下居中
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        private static final BodyColumnCellStyleGenerator INST = new BodyColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }
}
