/* Stand-in for the host platform: configuration values, read from the JVM's system properties. */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static int getInteger(String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
