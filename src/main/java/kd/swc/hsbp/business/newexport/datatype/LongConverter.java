/*
 * Converts cell values to Long for export and renders them as plain text or through a
 * DecimalFormat pattern. styleMatch delegates the type check to NumberUtil.isLong.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.swc.hsbp.business.util.NumberUtil;

/**
 * <长整型>型数据转换器
 */
public class LongConverter extends BaseDataConverter<Long> {
    @Override
    public Long convert(Object obj) {
        if (obj instanceof String) {
            obj = ((String) obj).trim();
        }
        // Null, empty and whitespace-only strings give null, even though defaultValue is 0.
        if (obj == null || "".equals(obj)) {
            return null;
        }
        return (Long) ObjectConverter.convert(obj, Long.class, true);
    }

    @Override
    public String toStr(Long data) {
        if (data == null) {
            return null;
        }
        return data.toString();
    }

    @Override
    public BaseDataTypeEnum applyFor() {
        return BaseDataTypeEnum.LONG;
    }

    @Override
    public Long defaultValue() {
        return 0L;
    }

    @Override
    public String format(Long data, String format) {
        if (data == null) {
            return null;
        }
        // The format argument is a DecimalFormat pattern; for example "#,##0" renders 1234567 as
        // "1,234,567".
        DecimalFormat df = new DecimalFormat(format);
        return df.format(data.longValue());
    }

    @Override
    public boolean styleMatch(Object value) {
        return NumberUtil.isLong(value);
    }
}
