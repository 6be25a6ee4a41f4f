/* Stand-in for the salary application's SDK shared with import extension plugins: the parse result of one cell for one import field. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

import java.util.List;

public class FieldValueResult {

    private String fieldKey;
    private String fieldId;
    private int colIndex;
    private int rowIndex;
    private String rawValue;
    private String bizValue;
    private Object value;
    private String fieldType;
    private String prop;
    private String matchMode;
    private boolean matched;
    private boolean valid;
    private boolean storable = true;
    private boolean derived;
    private String errorType;
    private String errorMsg;
    private List<String> errParams;
    private int groupIndex;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public int getColIndex() { return colIndex; }
    public void setColIndex(int colIndex) { this.colIndex = colIndex; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public String getRawValue() { return rawValue; }
    public void setRawValue(String rawValue) { this.rawValue = rawValue; }
    public String getBizValue() { return bizValue; }
    public void setBizValue(String bizValue) { this.bizValue = bizValue; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getProp() { return prop; }
    public void setProp(String prop) { this.prop = prop; }
    public String getMatchMode() { return matchMode; }
    public void setMatchMode(String matchMode) { this.matchMode = matchMode; }
    public boolean isMatched() { return matched; }
    public void setMatched(boolean matched) { this.matched = matched; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    public boolean isStorable() { return storable; }
    public void setStorable(boolean storable) { this.storable = storable; }
    public boolean isDerived() { return derived; }
    public void setDerived(boolean derived) { this.derived = derived; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public List<String> getErrParams() { return errParams; }
    public void setErrParams(List<String> errParams) { this.errParams = errParams; }
    public int getGroupIndex() { return groupIndex; }
    public void setGroupIndex(int groupIndex) { this.groupIndex = groupIndex; }
}
