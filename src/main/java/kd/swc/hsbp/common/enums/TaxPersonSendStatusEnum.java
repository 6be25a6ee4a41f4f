/*
 * Send status of a tax person record towards the tax authority.
 */
package kd.swc.hsbp.common.enums;

public enum TaxPersonSendStatusEnum {

    UNSEND("unsend"),
    SENDED("sended"),
    SENDFAIL("sendfail");

    private final String code;

    TaxPersonSendStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
