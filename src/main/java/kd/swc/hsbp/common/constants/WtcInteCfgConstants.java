/*
 * Schemes of the time-and-attendance integration salary parameter (wtcinte): the integration is
 * on for schemes one and two; a parameter without a scheme counts as scheme three.
 */
package kd.swc.hsbp.common.constants;

public interface WtcInteCfgConstants {

    Integer FIELD_SCHEME_ONE = 1;

    Integer FIELD_SCHEME_TWO = 2;

    Integer FIELD_SCHEME_THREE = 3;
}
