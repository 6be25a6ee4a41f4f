/*
 * Styles date cells: centered both ways, with the data format yyyy-MM-dd. Its supplier returns one
 * shared instance, which holds no per-call state.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <日期类型单元格的样式>生成器
 */
public class DateColumnCellStyleGenerator extends BaseCellStyleGenerator {

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        // 左右居中
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        // 上下居中
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置正常日期格式
        DataFormat format = wb.createDataFormat();
        String styleStr = "yyyy-MM-dd";
        // getFormat returns the index of an existing matching format or adds one to wb, so
        // repeated calls do not create duplicates.
        cellStyle.setDataFormat(format.getFormat(styleStr));

    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        private static final DateColumnCellStyleGenerator INST = new DateColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }

}
