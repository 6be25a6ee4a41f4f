/*
 * Chains cell style generators: each keeps a link to a previous generator whose styling is applied
 * first, then adds its own through doDecorate. generate builds a fresh CellStyle from the start of
 * the chain, while decorate runs the same steps on an existing style. Later links therefore
 * override earlier ones on shared attributes.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <单元格样式生成器>定义
 */
public abstract class BaseCellStyleGenerator {

    /**
     * 上一个生成器
     */
    protected BaseCellStyleGenerator generator;

    /**
     * 设置上一个生成器
     */
    public BaseCellStyleGenerator ofGenerator(BaseCellStyleGenerator generator) {
        this.generator = generator;
        return this;
    }

    /**
     * 根据上一个生成器生成 CellStyle, 若无前置生成器则新建 CellStyle
     */
    public CellStyle generate(Workbook wb) {
        CellStyle cellStyle;
        if (this.generator == null) {
            cellStyle = wb.createCellStyle();
        } else {
            cellStyle = this.generator.generate(wb);
        }
        doDecorate(cellStyle, wb);
        return cellStyle;
    }

    /**
     * 根据上一个生成器装饰 CellStyle
     *
     * @param cellStyle 单元格样式
     * @param wb 工作簿
     */
    public void decorate(CellStyle cellStyle, Workbook wb) {
        // Both this method and generate recurse along the chain without a guard, so the chain must
        // not loop back on itself.
        if (this.generator != null) {
            this.generator.decorate(cellStyle, wb);
        }
        doDecorate(cellStyle, wb);
    }

    /**
     * 装饰 CellStyle
     *
     * @param wb        工作簿
     */
    protected abstract void doDecorate(CellStyle cellStyle, Workbook wb);

}
