/* Stand-in for the host platform (HR base): calls the extension plugins registered for an
   extension point (java.util.ServiceLoader, META-INF/services/<interface name>), or the default
   implementation when none is registered. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;
    private final Class<T> type;

    HRPluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type, Thread.currentThread().getContextClassLoader())) {
            results.add(call.apply(plugin));
        }
        if (results.isEmpty() && defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
