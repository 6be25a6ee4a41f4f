/*
 * Passes values through as text: convert uses toString, formatting returns the text unchanged, and
 * styleMatch accepts every value.
 */
package kd.swc.hsbp.business.newexport.datatype;

/**
 * <字符串>型数据转换器
 */
public class StringConverter extends BaseDataConverter<String> {
    @Override
    public String convert(Object obj) {
        if (obj == null) {
            return null;
        }
        // Any non-null object is accepted, so numbers and dates keep their own toString form.
        return obj.toString();
    }

    @Override
    public String toStr(String data) {
        return data;
    }

    @Override
    public BaseDataTypeEnum applyFor() {
        return BaseDataTypeEnum.STRING;
    }

    @Override
    public String defaultValue() {
        // The default is a single space, not an empty string.
        return " ";
    }

    @Override
    public String format(String data, String format) {
        if (data == null) {
            return null;
        }
        return data;
    }

    @Override
    public boolean styleMatch(Object value) {
        return true;
    }
}
