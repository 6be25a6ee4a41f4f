/*
 * Ids of the preset import fields (hsbs_bizdataimpfield rows) that employee matching reads:
 * the employee's name, number, system id and credential number.
 */
package kd.swc.hsbp.common.constants;

public final class CustomImportConstants {

    public static final long FIELD_ID_EMP_NAME = 2393645195339034625L;

    public static final long FIELD_ID_EMP_NUMBER = 2393645195339034626L;

    public static final long FIELD_ID_EMP_SYS_ID = 2393645195339034627L;

    public static final long FIELD_ID_CREDENTIAL_NO = 2393645195339034628L;

    private CustomImportConstants() {
    }
}
