/*
 * Change type of a monthly tax person record against the previous month's record.
 */
package kd.swc.hsbp.common.enums;

public enum TaxPersonRecordChangeEnums {

    NEW("1"),
    CHANGE("2"),
    REDUCE("3"),
    UNCHANGE("4");

    private final String code;

    TaxPersonRecordChangeEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
