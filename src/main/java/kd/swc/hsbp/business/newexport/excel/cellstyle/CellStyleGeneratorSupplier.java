package kd.swc.hsbp.business.newexport.excel.cellstyle;

/**
 * <单元格样式生成器提供者>定义
 */
public interface CellStyleGeneratorSupplier {

    /**
     * 提供生成器
     */
    BaseCellStyleGenerator supply();

}
