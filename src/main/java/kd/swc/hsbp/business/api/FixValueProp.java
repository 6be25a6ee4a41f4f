/*
 * Exposes a single value-property name through getValueProp.
 */
package kd.swc.hsbp.business.api;

public interface FixValueProp {

	public String getValueProp();

}
