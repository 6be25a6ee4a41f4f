/*
 * Exposes a typed code that ResourceLoader.load uses as a map key.
 */
package kd.swc.hsbp.business.api;

public interface CodeEntity<T>{
	/**
	 * 获取编码
	 * @return
	 */
	T getCode();
	

}
