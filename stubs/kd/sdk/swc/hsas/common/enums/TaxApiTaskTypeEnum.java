/* Stand-in for the salary accounting application (hsas): kinds of tax API tasks. */
package kd.sdk.swc.hsas.common.enums;

public enum TaxApiTaskTypeEnum {

    PERSON_REPORT("1");

    private final String code;

    TaxApiTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
