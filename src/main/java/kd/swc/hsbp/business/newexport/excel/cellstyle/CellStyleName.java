/*
 * Lets any type, such as an enum constant, supply a style name.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

public interface CellStyleName {
    /**
     * 获取样式名
     */
    String getStyleName();
}
