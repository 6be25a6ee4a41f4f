/*
 * Converts values to Byte by their type: a Byte is returned as it is, other Numbers are narrowed,
 * strings are parsed and anything else gives null.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DecimalFormat;

import kd.swc.hsbp.business.util.NumberUtil;

public class ByteConverter extends BaseDataConverter<Byte> {

	@Override
	public Byte convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		}
		if (obj instanceof Byte) {
			return (Byte) obj;
		}else if(obj instanceof Number ) {
			Number number = (Number) obj;
			// Narrowing keeps the low eight bits, so 300 becomes 44 and 128 becomes -128.
			return number.byteValue();
		}else if(obj instanceof String) {
			// Out-of-range or non-numeric text such as "300" throws NumberFormatException.
			return Byte.parseByte((String) obj);
		}else {
			return null;
		}
	}

	@Override
	public String toStr(Byte data) {
		if(data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.BYTE;
	}

	@Override
	public Byte defaultValue() {
		return 0;
	}

	@Override
	public String format(Byte data, String format) {
		if (data == null) {
			return null;
		}
		// Formats with a DecimalFormat pattern; for example, "000" turns 7 into "007".
		return new DecimalFormat(format).format(data);
	}

	@Override
	public boolean styleMatch(Object value) {
		return NumberUtil.isByte(value);
	}


}
