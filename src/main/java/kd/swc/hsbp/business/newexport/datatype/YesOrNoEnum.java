/*
 * Holds the yes, no and other codes with their localized labels, and maps loose boolean spellings
 * to Boolean through a fixed lookup table.
 */
package kd.swc.hsbp.business.newexport.datatype;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.swc.hsbp.common.entity.SWCI18NParam;

public enum YesOrNoEnum {
	
	YES("1", new SWCI18NParam("是", "YesOrNo_1", "sit-sitbp-common")),
	NO("0", new SWCI18NParam("否", "YesOrNo_0", "sit-sitbp-common")),
	OTHER("x", new SWCI18NParam("", "YesOrNo_x", "sit-sitbp-common"));
	
    /**
     * Lookups are exact matches on the listed strings and the Integers 0 and 1. So "TRUE", "yes"
     * or the Long 1L are not found, which makes isBoolean false and toBoolean null.
     */
    private static final Map<Object, Boolean> BOOLEAN_MAP = ImmutableMap.<Object, Boolean>builder()
            .put("false", Boolean.FALSE)
            .put("N", Boolean.FALSE)
            .put("0", Boolean.FALSE)
            .put(0, Boolean.FALSE)
            .put("true", Boolean.TRUE)
            .put("Y", Boolean.TRUE)
            .put("1", Boolean.TRUE)
            .put(1, Boolean.TRUE)
            .build();
    
    private final String code;
    private final SWCI18NParam i18nParam;

    YesOrNoEnum(String code, SWCI18NParam i18nParam){
    	this.code = code;
    	this.i18nParam = i18nParam;
   }

    public static boolean isBoolean(Object obj) {
        if (obj instanceof Boolean) {
            return true;
        }
        return BOOLEAN_MAP.containsKey(obj);
    }

    public static Boolean toBoolean(Object obj) {
        return BOOLEAN_MAP.get(obj);
    }

	public String getCode() {
		return code;
	}
	
	public SWCI18NParam getI18nParam() {
		return i18nParam;
	}
	
	/**
	 * Any code other than "1" or "0", null included, falls through to OTHER's label.
	 */
	public static String getI18nNameByCode(String code) {
		if (YES.code.equals(code)) {
			return YES.i18nParam.loadKDString();
		} else if (NO.code.equals(code)) {
			return NO.i18nParam.loadKDString();
		}
		return OTHER.i18nParam.loadKDString();
	}

    /**
     * Delegates to BaseDataConverter.convert with false passed as the third argument.
     */
    public static boolean isYes(String code) {
        return BaseDataConverter.convert(code, Boolean.class, false);
    }
	
}
