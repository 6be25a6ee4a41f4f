/*
 * Lists the built-in style names, each constant returning its string through getStyleName; for
 * example DATE_TIME gives "dateTime".
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

/**
 * <默认的单元格样式名称>定义
 */
public enum DefaultCellStyleNameEnum implements CellStyleName {

    BODY("body"),
    HEAD("head"),
    TIPS("tips"),
    DATE("date"),
    DATE_TIME("dateTime"),
    CUSTOM_PARAM("customParam");

    private String styleName;

    private DefaultCellStyleNameEnum(String styleName) {
        this.styleName = styleName;
    }

    @Override
    public String getStyleName() {
        return this.styleName;
    }
}
