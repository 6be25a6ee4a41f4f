/*
 * Converts values to BigDecimal through ObjectConverter, prints them with toString and formats
 * them with DecimalFormat patterns; styleMatch defers to NumberUtil.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.swc.hsbp.business.util.NumberUtil;

public class BigDecimalConverter extends BaseDataConverter<BigDecimal> {

	/**
	 * Strings are trimmed, so blank input such as "  " becomes null instead of reaching
	 * ObjectConverter.
	 */
	@Override
	public BigDecimal convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		} else {
			return (BigDecimal) ObjectConverter.convert(obj, BigDecimal.class, true);
		}
	}

	@Override
	public String toStr(BigDecimal data) {
		if(data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.BIG_DECIMAL;
	}

	@Override
	public BigDecimal defaultValue() {
		// Returns a new zero on each call.
		return new BigDecimal(0);
	}

	@Override
	public String format(BigDecimal data, String format) {
		if (data == null) {
			return null;
		}
		// Builds a new DecimalFormat per call; for example, pattern "#,##0.00" turns 1234.5 into
		// "1,234.50".
		return new DecimalFormat(format).format(data);
	}

	
	@Override
	public boolean styleMatch(Object value) {
		return NumberUtil.isBigDecimal(value);
	}

}
