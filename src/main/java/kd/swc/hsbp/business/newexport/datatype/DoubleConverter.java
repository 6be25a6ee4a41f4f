/*
 * Converts values to Double through ObjectConverter and formats them with DecimalFormat patterns,
 * with zero as the default.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.swc.hsbp.business.util.NumberUtil;

public class DoubleConverter extends BaseDataConverter<Double> {

	/**
	 * Strings are trimmed, and blank text or null gives null instead of reaching ObjectConverter.
	 */
	@Override
	public Double convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		} else {
			return (Double) ObjectConverter.convert(obj, Double.class, true);
		}
	}

	@Override
	public String toStr(Double data) {
		if(data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.DOUBLE;
	}

	@Override
	public Double defaultValue() {
		return 0D;
	}

	@Override
	public String format(Double data, String format) {
		if (data == null) {
			return null;
		}
		// DecimalFormat rounds HALF_EVEN by default; for example, pattern "0.00" turns 3.14159
		// into "3.14".
		return new DecimalFormat(format).format(data);
	}

	@Override
	public boolean styleMatch(Object value) {
		return NumberUtil.isDouble(value);
	}

}
