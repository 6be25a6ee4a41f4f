/*
 * Stand-in for the HR base platform: a concurrent map that can hold null values (kept as a marker
 * in a ConcurrentHashMap), so that a key stored with null counts as present.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {

    private static final Object NULL = new Object();

    private final ConcurrentHashMap<K, Object> map = new ConcurrentHashMap<>();

    private final boolean allowNullValue;

    public NullableConcurrentHashMap(boolean allowNullValue) {
        this.allowNullValue = allowNullValue;
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V get(Object key) {
        return unwrap(map.get(key));
    }

    @Override
    public V put(K key, V value) {
        return unwrap(map.put(key, wrap(value)));
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return unwrap(map.putIfAbsent(key, wrap(value)));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet().stream().map(e -> new SimpleEntry<>(e.getKey(), unwrap(e.getValue()))).collect(Collectors.toSet());
    }

    private Object wrap(V value) {
        if (value == null && !allowNullValue) {
            throw new NullPointerException();
        }
        return value == null ? NULL : value;
    }

    @SuppressWarnings("unchecked")
    private V unwrap(Object value) {
        return value == NULL ? null : (V) value;
    }
}
