/*
 * Describes one sheet of the export: its name, the row where the header starts, the row where
 * content starts, the HeadCellBar with the header layout, the key of its data, and the POI Sheet
 * and body cell styles bound to it. ready() must be called once the header bar is set, because it
 * lays out the header and moves the content start below it.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * description: sheet 页结构信息
 */
public class SheetInfo implements Serializable {
    private static final long serialVersionUID = -3982296767711986713L;
    /**
     * sheet 页名称
     */
    private String name;

    /**
     * 表头起始位置
     */
    private int headRow;

    /**
     * 内容起始位置
     */
    private int bodyRow = 1;

    /**
     * 滑动窗口内存储行数
     */
    private int randomAccessWindowSize = -1;

    public boolean ready() {
        // Requires a HeadCellBar. If its layout fails, this sheet stays not ready and bodyRow is
        // unchanged.
        if (!this.headCellBar.ready()) {
            return false;
        }
        int newBodyRow = this.headRow + this.headCellBar.getHeadRowNum();
        // bodyRow is only ever raised here. With headRow 2 and a three-row header, content starts
        // at row 5, while a configured bodyRow of 8 stays 8.
        if (this.bodyRow < newBodyRow) {
            this.bodyRow = newBodyRow;
        }
        this.ready = true;
        return true;
    }

    /**
     * 表头单元格信息
     */
    private HeadCellBar headCellBar;

    /**
     * 获取数据的位置
     */
    private String dataKey = "defaultData";

    /**
     * 是否已经就绪
     */
    private boolean ready;

    /**
     * 是否需要填充表头
     */
    private boolean needFillHead = true;

    private Sheet sheet;

    private Map<String, CellStyle> bodyCellStyleMap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHeadRow() {
        return headRow;
    }

    public void setHeadRow(int headRow) {
        this.headRow = headRow;
    }

    public int getBodyRow() {
        return bodyRow;
    }

    public void setBodyRow(int bodyRow) {
        this.bodyRow = bodyRow;
    }

    public int getRandomAccessWindowSize() {
        return randomAccessWindowSize;
    }

    public void setRandomAccessWindowSize(int randomAccessWindowSize) {
        this.randomAccessWindowSize = randomAccessWindowSize;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public boolean isNeedFillHead() {
        return needFillHead;
    }

    public void setNeedFillHead(boolean needFillHead) {
        this.needFillHead = needFillHead;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public Map<String, CellStyle> getBodyCellStyleMap() {
        // When no map was set, every call returns a new empty map that is not stored, so styles
        // put into it are lost. Set the map first to keep its entries.
        return this.bodyCellStyleMap == null ? new HashMap<>(16) : bodyCellStyleMap;
    }

    public void setBodyCellStyleMap(Map<String, CellStyle> bodyCellStyleMap) {
        this.bodyCellStyleMap = bodyCellStyleMap;
    }
}
