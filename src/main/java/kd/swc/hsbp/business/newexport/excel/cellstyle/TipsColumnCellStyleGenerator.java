/*
 * Builds the cell style for tips columns. The constructor chains a BodyColumnCellStyleGenerator
 * through ofGenerator, and doDecorate then gives the style a newly created workbook font with
 * colour index 10. The nested Supplier always returns one shared instance.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class TipsColumnCellStyleGenerator extends BaseCellStyleGenerator {

    public TipsColumnCellStyleGenerator() {
        ofGenerator(new BodyColumnCellStyleGenerator());
    }

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        Font font = wb.createFont();
        font.setColor((short) 10);
        cellStyle.setFont(font);
    }

    public static class Supplier implements CellStyleGeneratorSupplier {

        private static final TipsColumnCellStyleGenerator INST = new TipsColumnCellStyleGenerator();

        @Override
        public BaseCellStyleGenerator supply() {
            return INST;
        }
    }
}
