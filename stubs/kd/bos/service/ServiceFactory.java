/* Stand-in for the host platform: finds the service registered for an interface (META-INF/services/<interface name>, through java.util.ServiceLoader); one instance per interface. */
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, t -> {
            Iterator<?> it = ServiceLoader.load(t, Thread.currentThread().getContextClassLoader()).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("No service registered for " + t.getName());
            }
            return it.next();
        });
    }
}
