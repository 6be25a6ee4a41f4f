/*
 * Implements the salary parameter service interface by delegating each lookup straight to
 * SWCSalaryParameterServiceHelper, either for a whole parameter configuration or for one key in
 * it.
 */
package kd.swc.hsbp.business.sdkservice;

import java.util.Map;

import kd.sdk.swc.hsbp.business.internal.spi.ISalaryParameterService;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/**
 * 薪酬福利获取核算参数
 *
 */
public class SWCSalaryParameterServiceImpl implements ISalaryParameterService {

    @Override
    public Map<String, Object> getSalaryParam(String paramCfgNmber) {
        // Returns the parameters of the configuration with this number as a map from the helper.
        return SWCSalaryParameterServiceHelper.getSalaryParam(paramCfgNmber);
    }

    @Override
    public Object getSalaryParam(String paramCfgNmber, String paramKey) {
        // Returns the single value stored under paramKey in that configuration, as given by the
        // helper.
        return SWCSalaryParameterServiceHelper.getSalaryParam(paramCfgNmber, paramKey);
    }
}
