/*
 * Types of attendance business items (the attitemtype of hsbs_bizitem); getDesc gives the display
 * name of a type code, or null for an unknown code.
 */
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AttBizItemtypeEnum {

    ATTENDANCE("1", "出勤"), LEAVE("2", "休假"), OVERTIME("3", "加班"), BUSINESSTRIP("4", "出差");

    private final String code;

    private final String desc;

    AttBizItemtypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static String getDesc(String code) {
        for (AttBizItemtypeEnum type : values()) {
            if (type.code.equals(code)) {
                return ResManager.loadKDString(type.desc, "AttBizItemtypeEnum_" + type.code, "swc-hsbp-common");
            }
        }
        return null;
    }
}
