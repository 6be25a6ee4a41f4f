/* Stand-in for the salary SDK: the salary-parameter service that other applications look up through ServiceFactory. */
package kd.sdk.swc.hsbp.business.internal.spi;

import java.util.Map;

public interface ISalaryParameterService {
    Map<String, Object> getSalaryParam(String paramCfgNumber);

    Object getSalaryParam(String paramCfgNumber, String paramKey);
}
