/* Stand-in for the host platform (HR base): makes the proxy that calls an extension point's plugins. */
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object param) {
        return new HRPluginProxy<>(defaultPlugin, type);
    }
}
