/*
 * Calculation states of a person in a payroll calculation, stored as their code.
 */
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {

    UNCAL("0"),
    CALING("1"),
    PRECAL_CALED("2"),
    PRECAL_ERROR("3"),
    PUSHTAX_ERROR("4"),
    TAXCAL_ERROR("5"),
    PULLTAX_ERROR("6"),
    TAX_CALED("7"),
    AFTERCAL_ERROR("8"),
    ALL_CALED("9"),
    PARTIAL_CALED("10"),
    CANCELCALING("11"),
    CANCELCAL_ERROR("12");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
