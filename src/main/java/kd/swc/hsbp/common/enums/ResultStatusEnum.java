/*
 * Outcome status codes of a service result.
 */
package kd.swc.hsbp.common.enums;

public enum ResultStatusEnum {

    WARN("warn");

    private final String code;

    ResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
