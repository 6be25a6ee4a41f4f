/*
 * Converts values to Integer through ObjectConverter and formats them with DecimalFormat patterns,
 * with zero as the default.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.swc.hsbp.business.util.NumberUtil;

public class IntegerConverter extends BaseDataConverter<Integer> {

	/**
	 * Trimmed blank strings and null give null; every other value goes to ObjectConverter.
	 */
	@Override
	public Integer convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		} else {
			return (Integer) ObjectConverter.convert(obj, Integer.class, true);
		}
	}

	@Override
	public String toStr(Integer data) {
		if(data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.INTEGER;
	}

	@Override
	public Integer defaultValue() {
		return 0;
	}

	@Override
	public String format(Integer data, String format) {
		if (data == null) {
			return null;
		}
		// Builds a new DecimalFormat on each call; for example, pattern "#,##0" turns 12345 into
		// "12,345".
		return new DecimalFormat(format).format(data);
	}

	@Override
	public boolean styleMatch(Object value) {
		return NumberUtil.isInteger(value);
	}

}
