/*
 * Node of a tree of list columns: each node holds a Control, the HeadCellInfo chosen for its
 * header, a parent link, its child nodes and a depth value.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * description: 表头内容元素，对应列表的字段
 */
public class ListItemElement {

    /**
     * 关联的列表对应字段控件
     */
    private Control control;

    /**
     * 指定的表头内容信息
     */
    private HeadCellInfo headCellInfo;

    /**
     * 父节点
     */
    private ListItemElement parentListItemElement;

    /**
     * 子节点
     */
    private List<ListItemElement> childListItemElements = new ArrayList<>(10);

    /**
     * 深度
     */
    private int deep;

    /**
     * The header info, parent and depth start unset, and the child list starts empty.
     */
    public ListItemElement(Control control) {
        this.control = control;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }

    public HeadCellInfo getHeadCellInfo() {
        return headCellInfo;
    }

    public void setHeadCellInfo(HeadCellInfo headCellInfo) {
        this.headCellInfo = headCellInfo;
    }

    public ListItemElement getParentListItemElement() {
        return parentListItemElement;
    }

    public void setParentListItemElement(ListItemElement parentListItemElement) {
        this.parentListItemElement = parentListItemElement;
    }

    public List<ListItemElement> getChildListItemElements() {
        return childListItemElements;
    }

    public void setChildListItemElements(List<ListItemElement> childListItemElements) {
        this.childListItemElements = childListItemElements;
    }

    /**
     * Adds to the child list only; the caller must set the child's parent link and depth. This
     * fails with NullPointerException if setChildListItemElements was given null.
     */
    public void addChildListItemElement(ListItemElement listItemElement) {
        this.childListItemElements.add(listItemElement);
    }

    public int getDeep() {
        return deep;
    }

    public void setDeep(int deep) {
        this.deep = deep;
    }

    @Override
    public String toString() {
        // headCellInfo must be set before this is called, since its position and spans are read
        // directly.
        return "[control: " + this.control + ", colNum: " +
                this.headCellInfo.getColNum() + ", rowNum: " +
                this.headCellInfo.getRowNum() + ", colSpan: " +
                this.headCellInfo.getColSpan() + ", rowSpan: " +
                this.headCellInfo.getRowSpan() + ", deep: " + this.getDeep() + "]";
    }
}
