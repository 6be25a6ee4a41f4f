/*
 * Kinds of background task that the salary applications hand to the shared executor.
 */
package kd.swc.hsbp.common.enums;

public enum SWCUnifiedTaskTypeEnum {

    /**
     * Re-signing the licence details of a licence group.
     */
    SWC_HSBP_CERTUPDATETASK
}
