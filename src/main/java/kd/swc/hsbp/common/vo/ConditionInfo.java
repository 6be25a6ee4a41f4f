/*
 * One condition of a calculation list rule, as stored in the rule's JSON content: the
 * "entity.field" it reads (param), the operator, the value to compare with, whether that value is
 * a literal or another "entity.field" (valueType "1"), and the data type the comparison uses.
 */
package kd.swc.hsbp.common.vo;

public class ConditionInfo {
    private String name;
    private String param;
    private String operators;
    private String value;
    private String valueType;
    private String dataType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
