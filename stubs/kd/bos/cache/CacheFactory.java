/* Stand-in for the host platform: hands out the in-process caches (app caches per region, the temp file cache). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheImpl;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, IAppCache> appCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCacheImpl();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public IAppCache getOrCreateAppCache(String region) {
        return appCaches.computeIfAbsent(region, r -> new AppCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
