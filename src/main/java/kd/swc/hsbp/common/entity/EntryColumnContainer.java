/*
 * One column of an exported list or entry grid. A column with children is a group header over
 * them; a column without children is a field column. The tree of containers gives the multi-level
 * header layout of an import template, and the leaves in order give its field columns.
 */
package kd.swc.hsbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntryColumnContainer implements Serializable {

    private static final long serialVersionUID = 2950136187740268513L;

    /**
     * 字段标识
     */
    private final String key;

    /**
     * 列标题，为空的列（如行号列 rk）不导出
     */
    private final String caption;

    /**
     * 对齐方式：left、right、其他为居中
     */
    private String textAlign;

    /**
     * 下级列
     */
    private final List<EntryColumnContainer> children = new ArrayList<>(4);

    public EntryColumnContainer(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public EntryColumnContainer setTextAlign(String textAlign) {
        this.textAlign = textAlign;
        return this;
    }

    public List<EntryColumnContainer> getChildren() {
        return children;
    }

    public EntryColumnContainer addChild(EntryColumnContainer child) {
        this.children.add(child);
        return this;
    }

    public boolean isField() {
        return children.isEmpty();
    }
}
