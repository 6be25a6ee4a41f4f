/*
 * Reads system parameters from the platform's custom parameters; a key with no value gives the
 * caller's default.
 */
package kd.swc.hsbp.business.service.sys.impl;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.service.sys.ISysParamService;

public class SysParamServiceImpl implements ISysParamService {

    @Override
    public String getParamValue(String key, String defaultValue) {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String value = params == null ? null : params.get(key);
        return value == null ? defaultValue : value;
    }
}
