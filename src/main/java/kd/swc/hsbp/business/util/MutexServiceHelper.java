/*
 * Wraps the platform data mutex in BaseResult outcomes for acquiring, releasing and inspecting a
 * lock on one record under one operation. Each method maps the entity and operation key to a mutex
 * group id through MutexHelper. The current holder is read through a DataMutex that is closed when
 * the call ends, and its details are converted to MutexLockInfo. release frees a lock only when
 * the current global session holds it, while releaseForce frees it whoever holds it.
 */
package kd.swc.hsbp.business.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.common.enums.ResultStatusEnum;
import kd.swc.hsbp.common.model.MutexLockInfo;
import kd.swc.hsbp.common.util.BaseResult;

public class MutexServiceHelper {


    /**
     * 获取锁
     * @param entityName 实体
     * @param pkId 数据ID
     * @param opKey 操作标识
     * @return
     */
    public static BaseResult<MutexLockInfo> require(String entityName, String pkId, String opKey) {
        // Acquires in strict mode by default.
        return require(entityName, pkId, opKey, true);
    }

    /**
     * 获取锁
     * @param entityName 实体
     * @param pkId 数据ID
     * @param opKey 操作标识
     * @param isStrict 是否严格模式
     * @return
     */
    public static BaseResult<MutexLockInfo> require(String entityName, String pkId, String opKey, boolean isStrict) {
        StringBuilder msg = new StringBuilder();
        // MutexHelper writes its explanation into msg; on success that text becomes the result
        // message.
        boolean require = MutexHelper.require(entityName, pkId, opKey, isStrict, msg);
        if (require) {
            BaseResult<MutexLockInfo> result = BaseResult.success(null);
            result = result.ofMessage(msg.toString());
            return result;
        } else {
            //获取锁的用户信息
            String groupId = MutexHelper.getMutexGroupId(entityName, opKey);
            try (DataMutex mutex = DataMutex.create()) {
                Map<String, String> lockInfo = mutex.getLockInfo(pkId, groupId, entityName);

                BaseResult<MutexLockInfo> result = BaseResult.fail(msg.toString());
                return result.ofData(new MutexLockInfo().initByMap(lockInfo));
            } catch (IOException e) {
                // An IOException from the mutex is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 释放锁，不强制释放
     * @param entityName 实体
     * @param pkId 数据ID
     * @param opKey 操作标识
     * @return
     */
    public static BaseResult<MutexLockInfo> release(String entityName, String pkId, String opKey) {
        String groupId = MutexHelper.getMutexGroupId(entityName, opKey);
        try (DataMutex mutex = DataMutex.create()) {
            Map<String, String> lockInfo = mutex.getLockInfo(pkId, groupId, entityName);
            // A missing or empty lock entry means nothing is held. This is reported as success
            // with WARN status and the message "not locked", not as a failure.
            if (null == lockInfo || lockInfo.isEmpty()) {
                BaseResult<MutexLockInfo> result = BaseResult.success(null);
                return result.ofMessage("not locked").ofStatus(ResultStatusEnum.WARN.getCode());
            } else {
                String oldGlobalId = lockInfo.get("GLOBALSESSION");
                String globalId = RequestContext.get().getGlobalSessionId();
                // Ownership is decided by comparing the stored GLOBALSESSION with the current
                // request's global session id, and two nulls count as equal. A different session
                // gets a failure and the lock stays in place.
                if (!ObjectUtils.nullSafeEquals(oldGlobalId, globalId)) {
                    return BaseResult.fail("lock owner is not current user");
                }
                boolean release = MutexHelper.release(entityName, opKey, pkId);
                // The success flag is MutexHelper's release result, and the data holds the holder
                // details read before the release.
                return new BaseResult(release, new MutexLockInfo().initByMap(lockInfo), "");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 强制释放锁
     * @param entityName 实体
     * @param pkId 数据ID
     * @param opKey 操作标识
     * @return
     */
    public static BaseResult<MutexLockInfo> releaseForce(String entityName, String pkId, String opKey) {
        String groupId = MutexHelper.getMutexGroupId(entityName, opKey);
        try (DataMutex mutex = DataMutex.create()) {
            Map<String, String> lockInfo = mutex.getLockInfo(pkId, groupId, entityName);
            if (null == lockInfo || lockInfo.isEmpty()) {
                BaseResult<MutexLockInfo> result = BaseResult.success(null);
                return result.ofMessage("not locked").ofStatus(ResultStatusEnum.WARN.getCode());
            } else {
                // Releases without checking which session holds the lock.
                boolean release = MutexHelper.release(entityName, opKey, pkId);
                return new BaseResult(release, new MutexLockInfo().initByMap(lockInfo), "");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取锁信息
     * @param entityName 实体
     * @param pkId 数据ID
     * @param opKey 操作标识
     * @return 结果
     */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityName, String pkId, String opKey) {
        try (DataMutex mutex = DataMutex.create()) {
            String groupId = MutexHelper.getMutexGroupId(entityName, opKey);
            Map<String, String> lockInfo = mutex.getLockInfo(pkId, groupId, entityName);
            BaseResult<MutexLockInfo> result;
            // Only null counts as no lock; an empty map yields success, unlike release, which
            // treats an empty map as not locked.
            if (lockInfo == null) {
                result = BaseResult.fail("");
            } else {
                result = BaseResult.success(null);
            }
            return result.ofData(new MutexLockInfo().initByMap(lockInfo));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
