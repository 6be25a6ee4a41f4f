/*
 * Calls the services of the HR applications by application, service and method name.
 */
package kd.swc.hsbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class SWCMServiceUtils {

    /**
     * The cloud that the HR applications belong to.
     */
    private static final String HRMP_CLOUD = "hrmp";

    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, args);
    }
}
