/* Stand-in for the host platform: an application cache region; values are kept as JSON text, so a reader gets a copy as from a distributed cache. */
package kd.bos.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
