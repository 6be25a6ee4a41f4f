/*
 * Kinds of tax declaration data; the code is the pattern of the run's progress key (the task id
 * fills %s).
 */
package kd.swc.hsbp.common.enums;

public enum TaxDeclareTypeEnum {

    TAXWITHHOLD("cache_gentaxwithholddcl_key_%s");

    private final String code;

    TaxDeclareTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
