/*
 * Names of built-in value wrappers; each getWrapperName() value is a string that
 * ValueWrapper.wrapWith accepts to look up a wrapper through ExtensionFactory.
 */
package kd.swc.hsbp.business.newexport.valuewrapper;

/**
 * 默认值填写逻辑
 */
public enum  DefaultValueWrapperNameEnum implements ValueWrapperName {

    /**
     * 加上*
     */
    PRE_STAR("preStar"),
    /**
     * 男女性别
     */
    GENDER("gender"),
    /**
     * 是 或者 否
     */
    YES_OR_NO("yesOrNo");

    private String wrapperName;

    DefaultValueWrapperNameEnum(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    @Override
    public String getWrapperName() {
        return wrapperName;
    }
}
