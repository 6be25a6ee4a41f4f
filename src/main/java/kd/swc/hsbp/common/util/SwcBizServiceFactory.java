/*
 * Finds the implementation of a business service interface by its class's simple name among the
 * implementations registered for the interface (META-INF/services), and keeps one instance per
 * interface and name.
 */
package kd.swc.hsbp.common.util;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class SwcBizServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>(16);

    private SwcBizServiceFactory() {
    }

    public static <T> T lookupV2(Class<T> serviceClass, String name) {
        Object service = SERVICES.computeIfAbsent(serviceClass.getName() + '#' + name, key -> {
            for (T impl : ServiceLoader.load(serviceClass)) {
                if (impl.getClass().getSimpleName().equals(name)) {
                    return impl;
                }
            }
            throw new IllegalStateException("No service " + name + " for " + serviceClass.getName());
        });
        return serviceClass.cast(service);
    }
}
