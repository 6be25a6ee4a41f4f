/*
 * Reads system parameters of the salary application by key.
 */
package kd.swc.hsbp.business.service.sys;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.sys.impl.SysParamServiceImpl;

/**
 * 系统参数服务
 */
public interface ISysParamService {

    static ISysParamService getInstance() {
        return (ISysParamService) InstanceGenUtil.getSingletonInstance(SysParamServiceImpl.class);
    }

    /**
     * @param key          参数标识
     * @param defaultValue 参数未设置时的值
     * @return 参数值
     */
    String getParamValue(String key, String defaultValue);
}
