/* Stand-in for the host platform: the network mutex table, who holds which record for which operation group (process-wide). */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> HOLDERS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    static String key(Object dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** The holder of the record in the group (userid, opkey, GLOBALSESSION, ...), or null when nobody holds it. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = HOLDERS.get(key(dataObjId, groupId, entityKey));
        return info == null ? null : new HashMap<>(info);
    }

    /** Puts the holder in place when the record is free in the group; returns the holder now in place. */
    public static Map<String, String> acquire(Object dataObjId, String groupId, String entityKey, Map<String, String> holder) {
        return HOLDERS.putIfAbsent(key(dataObjId, groupId, entityKey), holder);
    }

    public static void replace(Object dataObjId, String groupId, String entityKey, Map<String, String> holder) {
        HOLDERS.put(key(dataObjId, groupId, entityKey), holder);
    }

    public static boolean remove(Object dataObjId, String groupId, String entityKey) {
        return HOLDERS.remove(key(dataObjId, groupId, entityKey)) != null;
    }

    @Override
    public void close() throws IOException {
    }
}
