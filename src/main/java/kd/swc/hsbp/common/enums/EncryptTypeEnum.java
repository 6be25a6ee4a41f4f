/*
 * Encryption scheme types. Every type but code "0" hashes its keys before use; the international
 * type cuts the shared key to 32 characters (AES-256).
 */
package kd.swc.hsbp.common.enums;

public enum EncryptTypeEnum {

    ENCRYPT_TYPE_INTERNATIONAL("1");

    private final String code;

    EncryptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
