/*
 * Encryption levels: the normal level uses the platform scheme alone; the high level adds the
 * shared-key and per-caller-key layers.
 */
package kd.swc.hsbp.common.enums;

public enum EncryptLevelEnum {

    ENCRYPT_LEVEL_NORMAL,

    ENCRYPT_LEVEL_HIGH
}
