/*
 * Maps a code string to whatever YesOrNoEnum.getI18nNameByCode returns for it, passing the value
 * on unchecked, including null.
 */
package kd.swc.hsbp.business.newexport.valuewrapper;

import kd.swc.hsbp.business.newexport.datatype.YesOrNoEnum;

public class YesOrNoValueWrapper implements ValueWrapper<String, String> {

    @Override
    public Class srcClass() {
        return String.class;
    }

    @Override
    public String wrap(String value) {
        return YesOrNoEnum.getI18nNameByCode(value);
    }
}
