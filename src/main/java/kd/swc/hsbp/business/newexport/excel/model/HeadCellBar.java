/*
 * Holds the header layout of a sheet: the HeadCellInfo entries added through addHeadCellInfos, the
 * default head and body style names, and the row heights. ready() must run before the content list
 * or the header row count is read. It sorts the cells by column then row and lets each cell settle
 * its position against a shared map from row to next free column. It then keeps the cells bound to
 * a value, in column order, and sets the header row count from that map.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.newexport.excel.cellstyle.CellStyleName;
import kd.swc.hsbp.business.newexport.excel.cellstyle.DefaultCellStyleNameEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HeadCellBar implements Serializable {
    private static final long serialVersionUID = -7480512792175523860L;
    /**
     * 表头单元格默认风格
     */
    private String headCellStyleName;
    /**
     * 内容单元格默认风格
     */
    private String bodyCellStyleName;

    /**
     * 表头单元格信息
     */
    private List<HeadCellInfo> headCellInfoList;

    /**
     * 内容表头单元格信息
     */
    private List<HeadCellInfo> contentHeadCellInfoList;

    /**
     * Mirrors the last result of ready(), and is set true even when there are no header cells.
     */
    private boolean ready;

    /**
     * 表头行数
     */
    private int headRowNum = 1;

    private boolean horizontal = true;

    /**
     * 表头高度
     */
    private int headRowHeight;

    /**
     * 内容高度
     */
    private int contentRowHeight;

    /**
     * 是否写表头
     */
    private boolean headShouldWritten = true;

    /**
     * Counts only content cells, so it stays 0 until ready() has built that list.
     */
    public int size() {
        return contentHeadCellInfoList == null ? 0 : contentHeadCellInfoList.size();
    }

    public boolean ready() {
        // With no header cells, the content list and the header row count are left as they were,
        // so the row count keeps its default of 1.
        if (CollectionUtils.isEmpty(this.headCellInfoList)) {
            ready = true;
            return true;
        }
        // 对单元格进行排序
        Collections.sort(headCellInfoList, new HeadCellInfo.PosComparator());
        // 初始化映射对象
        Map<Integer, Integer> colNumOfRow = new HashMap<>(4);
        // The list is rebuilt on every call, so cells removed since a previous call drop out.
        contentHeadCellInfoList = new ArrayList<>(headCellInfoList.size());
        for (HeadCellInfo headCellInfo : headCellInfoList) {
            // Each cell may shift its own colNum right when an earlier cell in the same row
            // already covers that column. The map carries this state from cell to cell, which is
            // why the list is sorted first.
            if (!headCellInfo.ready(colNumOfRow)) {
                ready = false;
                return false;
            }
            if (headCellInfo.isContent()) {
                contentHeadCellInfoList.add(headCellInfo);
            }
        }
        // Counts distinct row keys, including rows covered by a rowSpan. Cells at rows 0 and 2
        // only give 2, not 3.
        this.headRowNum = colNumOfRow.size();
        // Sorting again by colNum alone orders the content cells left to right, whatever their
        // row.
        Collections.sort(contentHeadCellInfoList, Comparator.comparingInt(HeadCellInfo::getColNum));
        ready = true;
        return true;
    }

    /**
     * Indexes the full header list, which ready() sorts in place. After that call an index refers
     * to column-then-row order.
     */
    public HeadCellInfo get(int index){
        return headCellInfoList.get(index);
    }

    public HeadCellBar addHeadCellInfos (HeadCellInfo... headCellInfos) {
        if (headCellInfos == null) {
            return this;
        }
        if (this.headCellInfoList == null) {
            // One cell allocates room for 16; otherwise the capacity equals the array length. A
            // null array is ignored and null elements are skipped.
            this.headCellInfoList = new ArrayList<>(headCellInfos.length == 1 ? 16 : headCellInfos.length);
        }
        for (HeadCellInfo headCellInfo : headCellInfos) {
            if (headCellInfo != null) {
                this.headCellInfoList.add(headCellInfo);
            }
        }
        return this;
    }

    public HeadCellBar ofHeadCellStyle(CellStyleName cellStyleName) {
        if (cellStyleName != null) {
            this.setHeadCellStyleName(cellStyleName.getStyleName());
        }
        return this;
    }

    public HeadCellBar ofBodyCellStyle(CellStyleName cellStyleName) {
        if (cellStyleName != null) {
            this.setBodyCellStyleName(cellStyleName.getStyleName());
        }
        return this;
    }

    public String getHeadCellStyleName() {
        // A null or empty name falls back to the default head style name. getBodyCellStyleName
        // does the same with the body default.
        return StringUtils.isEmpty(headCellStyleName) ? DefaultCellStyleNameEnum.HEAD.getStyleName()
                : headCellStyleName;
    }

    public void setHeadCellStyleName(String headCellStyleName) {
        this.headCellStyleName = headCellStyleName;
    }

    public String getBodyCellStyleName() {
        return StringUtils.isEmpty(bodyCellStyleName) ? DefaultCellStyleNameEnum.BODY.getStyleName()
                : bodyCellStyleName;
    }

    public void setBodyCellStyleName(String bodyCellStyleName) {
        this.bodyCellStyleName = bodyCellStyleName;
    }

    public List<HeadCellInfo> getHeadCellInfoList() {
        return headCellInfoList;
    }

    public void setHeadCellInfoList(List<HeadCellInfo> headCellInfoList) {
        this.headCellInfoList = headCellInfoList;
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return contentHeadCellInfoList;
    }

    public void setContentHeadCellInfoList(List<HeadCellInfo> contentHeadCellInfoList) {
        this.contentHeadCellInfoList = contentHeadCellInfoList;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getHeadRowNum() {
        return headRowNum;
    }

    public void setHeadRowNum(int headRowNum) {
        this.headRowNum = headRowNum;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public int getHeadRowHeight() {
        return headRowHeight;
    }

    public void setHeadRowHeight(int headRowHeight) {
        this.headRowHeight = headRowHeight;
    }

    public int getContentRowHeight() {
        return contentRowHeight;
    }

    public void setContentRowHeight(int contentRowHeight) {
        this.contentRowHeight = contentRowHeight;
    }

    public boolean isHeadShouldWritten() {
        return headShouldWritten;
    }

    public void setHeadShouldWritten(boolean headShouldWritten) {
        this.headShouldWritten = headShouldWritten;
    }
}
