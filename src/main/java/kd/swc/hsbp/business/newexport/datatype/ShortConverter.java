/*
 * Converts cell values to Short for export and renders them as plain text or through a
 * DecimalFormat pattern. styleMatch relies on NumberUtil.isShort to recognise short values.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.swc.hsbp.business.util.NumberUtil;

/**
 * <短整型>型数据转换器
 */
public class ShortConverter extends BaseDataConverter<Short> {
    @Override
    public Short convert(Object obj) {
        if (obj instanceof String) {
            obj = ((String) obj).trim();
        }
        // Null, empty and whitespace-only strings give null rather than the default of 0.
        if (obj == null || "".equals(obj)) {
            return null;
        }
        return (Short) ObjectConverter.convert(obj, Short.class, true);
    }

    @Override
    public String toStr(Short data) {
        if (data == null) {
            return null;
        }
        return data.toString();
    }

    @Override
    public BaseDataTypeEnum applyFor() {
        return BaseDataTypeEnum.SHORT;
    }

    @Override
    public Short defaultValue() {
        return (short) 0;
    }

    @Override
    public String format(Short data, String format) {
        if (data == null) {
            return null;
        }
        DecimalFormat df = new DecimalFormat(format);
        // The value is widened to int before formatting; with pattern "000" the value 7 renders as
        // "007".
        return df.format(data.intValue());
    }

    @Override
    public boolean styleMatch(Object value) {
        return NumberUtil.isShort(value);
    }
}
