/*
 * Converts extracted field values to type T and back to text, and declares which data type it
 * handles and when it matches.
 */
package kd.swc.hsbp.business.api;

import kd.swc.hsbp.business.newexport.datatype.BaseDataTypeEnum;

/**
 * 字段数据转换器 转换 提取的数据
 *
 */
public interface DataConverter<T> {

	T convert(Object value);

	/**
	 * T转换为String
	 * 
	 * @param value
	 * @return String
	 */
	String toStr(T value);

	/**
	 * 适用的数据类型
	 */
	BaseDataTypeEnum applyFor();

	/**
	 * 默认值
	 */
	T defaultValue();

	/**
	 * 数据的格式化
	 * 
	 * @param value
	 * @return
	 */
	String format(T value, String type);

	/**
	 * 优先级
	 */
	default int priority() {
		// The priority is zero unless a converter overrides it.
		return 0;
	}

	/**
	 * 匹配，用于转换前
	 */
	boolean styleMatch(Object value);
}
