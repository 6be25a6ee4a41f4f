/*
 * Converts values to Boolean, asking YesOrNoEnum first and then the generic ObjectConverter;
 * formatting always prints true or false.
 */
package kd.swc.hsbp.business.newexport.datatype;

import kd.bos.dataentity.entity.ObjectConverter;

public class BooleanConverter extends BaseDataConverter<Boolean> {

	@Override
	public Boolean convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		}
		
		// ObjectConverter runs only when YesOrNoEnum returns null for the trimmed value.
		Boolean res = YesOrNoEnum.toBoolean(obj);
		if(res != null) {
			return res;
		}
		
		return (Boolean) ObjectConverter.convert(obj, Boolean.class, true);
	}

	@Override
	public String toStr(Boolean data) {
		if(data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.BOOLEAN;
	}

	@Override
	public Boolean defaultValue() {
		return Boolean.FALSE;
	}

	/**
	 * Ignores the pattern; non-null input always gives "true" or "false".
	 */
	@Override
	public String format(Boolean data, String format) {
		if (data == null) {
			return null;
		}
		return data.toString();
	}

	@Override
	public boolean styleMatch(Object value) {
		// Returns false for every value.
		return false;
	}


}
