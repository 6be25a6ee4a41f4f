/*
 * Stand-in for the host platform: takes and frees a record's network mutex for an operation.
 * The operation key is its own mutex group. The holder is the current user and global session;
 * the same session takes it again, another session of the same user takes it over only when not
 * strict, anyone else is refused with the holder named in the message.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public class MutexHelper {

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }

    public static synchronized boolean require(String entityKey, Object dataObjId, String operationKey, boolean isStrict,
            StringBuilder errorMsg) {
        RequestContext ctx = RequestContext.get();
        String groupId = getMutexGroupId(entityKey, operationKey);
        Map<String, String> holder = new HashMap<>();
        holder.put("entitykey", entityKey);
        holder.put("dataobjid", String.valueOf(dataObjId));
        holder.put("groupid", groupId);
        holder.put("opkey", operationKey);
        holder.put("userid", String.valueOf(ctx.getCurrUserId()));
        holder.put("GLOBALSESSION", ctx.getGlobalSessionId());
        holder.put("requiretime", String.valueOf(System.currentTimeMillis()));
        Map<String, String> current = DataMutex.acquire(dataObjId, groupId, entityKey, holder);
        if (current == null || equal(current.get("GLOBALSESSION"), holder.get("GLOBALSESSION"))) {
            return true;
        }
        if (!isStrict && equal(current.get("userid"), holder.get("userid"))) {
            DataMutex.replace(dataObjId, groupId, entityKey, holder);
            return true;
        }
        errorMsg.append("The data is locked by user ").append(current.get("userid"))
                .append(" for operation ").append(current.get("opkey")).append('.');
        return false;
    }

    public static synchronized boolean release(String entityKey, String operationKey, Object dataObjId) {
        return DataMutex.remove(dataObjId, getMutexGroupId(entityKey, operationKey), entityKey);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
