/*
 * Status codes of a tax direct-task record (hsas_taxdirecttaskrecord.taskstatus).
 */
package kd.swc.hsbp.common.enums;

public enum TaxDirectTaskStatusEnum {
    UNPROCESSED("0"), COMPLETED("1"), FAILED("2");

    private final String code;

    TaxDirectTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
