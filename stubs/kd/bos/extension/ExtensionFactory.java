/*
 * Stand-in for the host platform: finds the extensions registered for a type by name. Every
 * classpath resource META-INF/extensions/<type name>.properties holds lines name=implementation
 * class; getExtension(name) gives one shared instance of the class registered under that name.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties registry = new Properties();
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                    .getResources("META-INF/extensions/" + type.getName() + ".properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    registry.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    public T getExtension(String name) {
        String className = name == null ? null : registry.getProperty(name);
        if (className == null) {
            throw new IllegalArgumentException("No " + type.getName() + " extension registered as " + name);
        }
        return instances.computeIfAbsent(name, n -> {
            try {
                return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create extension " + className, e);
            }
        });
    }
}
