/* Stand-in for the host platform: calls another application's service by cloud, application, service and method name.
   The stand-in of service S of application A in cloud C is the class kd.C.A.mservice.SImpl (a new instance per call);
   the method is the public one of that name taking as many arguments as given. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = "kd." + cloudId + '.' + appId + ".mservice." + serviceName + "Impl";
        Object[] callArgs = args == null ? new Object[0] : args;
        try {
            Class<?> clazz = Class.forName(className);
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == callArgs.length) {
                    return method.invoke(clazz.getDeclaredConstructor().newInstance(), callArgs);
                }
            }
            throw new IllegalStateException("No method " + methodName + " on service " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Service " + serviceName + " of " + cloudId + '/' + appId + " is not available", e);
        }
    }
}
