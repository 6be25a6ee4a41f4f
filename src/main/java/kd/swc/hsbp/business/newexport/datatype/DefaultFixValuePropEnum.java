/*
 * Reserved value-property tokens; BaseDataConverter.getValueByProp answers the NULL token with
 * null before reading any object.
 */
package kd.swc.hsbp.business.newexport.datatype;

import kd.swc.hsbp.business.api.FixValueProp;

public enum DefaultFixValuePropEnum implements FixValueProp {
	NULL("#NULL"),
	NOW("#NOW");

	private final String valueProp;

	private DefaultFixValuePropEnum(String valueProp) {
		this.valueProp = valueProp;
	}

	@Override
	public String getValueProp() {
		return valueProp;
	}
}
