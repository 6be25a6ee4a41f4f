/*
 * Appends a marker to a string: "Name" becomes "Name *", and null becomes a lone "*".
 */
package kd.swc.hsbp.business.newexport.valuewrapper;

/**
 * 后面*
 */
public class PostStarValueWrapper implements ValueWrapper<String, String> {

    @Override
    public Class srcClass() {
        return String.class;
    }

    @Override
    public String wrap(String value) {
        if (value == null) {
            return "*";
        }
        return value + " *";
    }
}
