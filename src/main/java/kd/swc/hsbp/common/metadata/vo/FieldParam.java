/*
 * A field handed to a field converter: its key and whether it is newly added.
 */
package kd.swc.hsbp.common.metadata.vo;

public class FieldParam {

    private String fieldKey;

    private boolean add;

    public FieldParam(String fieldKey, boolean add) {
        this.fieldKey = fieldKey;
        this.add = add;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isAdd() {
        return add;
    }
}
