/*
 * Names the data types that converters register under. Each constant may carry extra classes, such
 * as primitive types or Timestamp, which BaseDataConverter maps to the same converter.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.sql.Timestamp;

public enum BaseDataTypeEnum {

	/**
	 * 字符串
	 */
	STRING,
	/**
	 * 布尔值
	 */
	BOOLEAN(Boolean.TYPE),
	/**
	 * 日期yyyy-MM-dd
	 */
	DATE,
	/**
	 * 日期yyyy-MM-dd HH:mm:ss
	 */
	DATE_TIME(Timestamp.class),
	
	/**
	 * 日期yyyy-MM-dd
	 */
	LOCAL_DATE,
	/**
	 * 日期yyyy-MM-dd HH:mm:ss
	 */
	LOCAL_DATE_TIME,
	/**
	 * 长整数
	 */
	LONG(Long.TYPE),
	/**
	 * 整数
	 */
	INTEGER(Integer.TYPE),
	/**
	 * 短整数
	 */
	SHORT(Short.TYPE),
	/**
	 * 字节
	 */
	BYTE(Byte.TYPE),
	/**
	 * 双精度
	 */
	DOUBLE(Double.TYPE),
	/**
	 * 高精度浮点型
	 */
	BIG_DECIMAL,
	/**
	 * 货币
	 */
	CURRENCY;
	/**
	 * Never null: a constant declared without arguments gets an empty varargs array, so the
	 * registration loop simply skips it.
	 */
	private final Class[] clazz;
	
	private BaseDataTypeEnum(Class... clazz) {
		this.clazz = clazz;
	}
	
	/**
	 * Both checks compare by name only; isNumber does not count BYTE, BOOLEAN or the date types.
	 */
	public static boolean isDecimal(String dataType) {
		return DOUBLE.name().equals(dataType) 
		|| BIG_DECIMAL.name().equals(dataType) 
		|| CURRENCY.name().equals(dataType);
	}
	
	public static boolean isNumber(String dataType) {
		return LONG.name().equals(dataType) 
		|| INTEGER.name().equals(dataType)
		|| SHORT.name().equals(dataType)
		|| isDecimal(dataType);
	}

	public Class[] getClazz() {
		return clazz;
	}

}
