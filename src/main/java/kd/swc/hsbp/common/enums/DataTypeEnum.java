/*
 * Data types of salary items; each one is a preset row of the data type base data, identified by
 * its id.
 */
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    NUMBERIC(1010L),
    AMOUNT(1020L),
    STRING(1030L),
    DATE(1040L),
    INTEGER(1050L),
    LONG(1060L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
