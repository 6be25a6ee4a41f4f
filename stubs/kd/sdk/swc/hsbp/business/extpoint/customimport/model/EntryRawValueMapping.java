/* Stand-in for the salary application's SDK shared with import extension plugins: the raw and parsed value of one field of a saved entry row. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class EntryRawValueMapping {

    private int groupIndex;
    private String fieldKey;
    private String fieldId;
    private int colIndex;
    private int rowIndex;
    private Object value;
    private String bizValue;
    private Long presetBasedataId;
    private Long entryPkId;

    public int getGroupIndex() { return groupIndex; }
    public void setGroupIndex(int groupIndex) { this.groupIndex = groupIndex; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public int getColIndex() { return colIndex; }
    public void setColIndex(int colIndex) { this.colIndex = colIndex; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getBizValue() { return bizValue; }
    public void setBizValue(String bizValue) { this.bizValue = bizValue; }
    public Long getPresetBasedataId() { return presetBasedataId; }
    public void setPresetBasedataId(Long presetBasedataId) { this.presetBasedataId = presetBasedataId; }
    public Long getEntryPkId() { return entryPkId; }
    public void setEntryPkId(Long entryPkId) { this.entryPkId = entryPkId; }
}
