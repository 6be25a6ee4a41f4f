package kd.swc.hsbp.business.newexport.valuewrapper;

/**
 * 值处理器名称
 *
 * @see DefaultValueWrapperNameEnum
 */
public interface ValueWrapperName {

    /**
     * 获取字符串值，与{@link ValueWrapper}关联
     * @return 值
     */
    String getWrapperName();

}
