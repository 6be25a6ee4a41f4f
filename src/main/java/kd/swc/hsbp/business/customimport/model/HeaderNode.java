/*
 * Node of a multi-level import header tree. The three-argument constructor makes FIELD leaves
 * holding a column index, while the four-argument constructor makes GROUP nodes with a column span
 * and children. getMatchName builds the path-style name used to match a column by joining the
 * parent's path and this node's name with SEPARATOR.
 */
package kd.swc.hsbp.business.customimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表头节点（支持多级表头）
 */
public class HeaderNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    /**
     * 节点名称
     */
    private String name;

    /**
     * 节点类型
     */
    private NodeType type;

    /**
     * 列索引（字段节点专用）
     */
    private int colIndex;

    /**
     * 合并列数（分组节点专用，默认1）
     */
    private int colSpan;

    /**
     * 子节点（分组节点使用）
     */
    private List<HeaderNode> children = new ArrayList<>();

    public static final String SEPARATOR = "&$&";

    public enum NodeType {
        /**
         * 字段节点（叶子节点）
         */
        FIELD,
        /**
         * 分组节点（父节点）
         */
        GROUP
    }

    /**
     * Sets colSpan to 1 and leaves type null, so a node built only with this constructor reports
     * isGroup false until setType is called. Both other constructors call this one first.
     */
    public HeaderNode() {
        // 默认合并1列
        this.colSpan = 1;
    }

    public HeaderNode(String key, String name, int colIndex) {
        this();
        this.key = key;
        this.name = name;
        this.type = NodeType.FIELD;
        this.colIndex = colIndex;
    }

    public HeaderNode(String key, String name, int colIndex, int colSpan) {
        this();
        this.key = key;
        this.name = name;
        this.type = NodeType.GROUP;
        this.colIndex = colIndex;
        this.colSpan = colSpan;
    }

    public boolean isGroup() {
        return NodeType.GROUP == type;
    }

    /**
     * A null or empty parent returns the name alone. Parent "Pay" and name "Base" give
     * "Pay&$&Base", and passing that as the parent of a child named "Bonus" gives
     * "Pay&$&Base&$&Bonus". A null name is appended as null.
     */
    public String getMatchName(final String parentName) {
        if (parentName == null || parentName.isEmpty()) {
            return name;
        }
        return parentName + SEPARATOR + name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public List<HeaderNode> getChildren() {
        return children;
    }

    /**
     * The list may be replaced with null. toString then prints 0 children, but callers of
     * getChildren must check for null.
     */
    public void setChildren(List<HeaderNode> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return "HeaderNode{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", colIndex=" + colIndex +
                ", colSpan=" + colSpan +
                ", children=" + (children != null ? children.size() : 0) +
                '}';
    }
}
