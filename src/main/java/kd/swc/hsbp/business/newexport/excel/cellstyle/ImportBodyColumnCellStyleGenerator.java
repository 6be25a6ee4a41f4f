/*
 * Sets only vertical centering on body cells of an import template, leaving other attributes as an
 * earlier link or the new style left them. Its supplier hands out one shared instance.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <导入模板任意普通数据内容单元格的样式>生成器
 */
public class ImportBodyColumnCellStyleGenerator extends BaseCellStyleGenerator {

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        // 上下居中
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        private static final ImportBodyColumnCellStyleGenerator INST = new ImportBodyColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }

}
