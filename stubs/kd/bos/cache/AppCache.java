/* Stand-in for the host platform: the in-process app cache region behind IAppCache (JSON text per key, optional expiry). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

class AppCache implements IAppCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Object value) {
        put(key, value, 0);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        long expiry = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        values.put(key, new Object[]{JSON.toJSONString(value), expiry});
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return JSON.parseObject((String) entry[0], type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
