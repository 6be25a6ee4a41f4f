/*
 * Styles date-time cells: centered horizontally and vertically, with the data format yyyy-MM-dd
 * HH:mm:ss. Its supplier hands out a single stateless instance.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <日期时间类型单元格的样式>生成器
 */
public class DateTimeColumnCellStyleGenerator extends BaseCellStyleGenerator {

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        // 左右居中
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        // 上下居中
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置正常日期时间格式
        DataFormat format = wb.createDataFormat();
        String styleStr = "yyyy-MM-dd HH:mm:ss";
        // getFormat finds the matching format in wb or registers it, so decorating many styles
        // reuses one format entry.
        cellStyle.setDataFormat(format.getFormat(styleStr));

    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        private static final DateTimeColumnCellStyleGenerator INST = new DateTimeColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }

}
