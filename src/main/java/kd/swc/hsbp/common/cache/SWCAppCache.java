/*
 * The application cache region of the host platform for one name. Values are stored as copies,
 * so a change to an object read from the cache is seen by others only after it is put back.
 */
package kd.swc.hsbp.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;

public final class SWCAppCache implements ISWCAppCache {

    private final IAppCache appCache;

    private SWCAppCache(String region) {
        this.appCache = CacheFactory.getCommonCacheFactory().getOrCreateAppCache(region);
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(region);
    }

    @Override
    public void put(String key, Object value) {
        appCache.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return appCache.get(key, type);
    }

    @Override
    public void remove(String key) {
        appCache.remove(key);
    }
}
