/*
 * Locks keys by inserting one row per key, with release through the "deletedata" deal ploy. A key
 * that already has a row succeeds only when that row carries the same operateUuid.
 */
package kd.swc.hsbp.business.svcdaemon.lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public abstract class SwcSvcDaemonLockInsert extends BaseSvcDaemonLock {

    protected SwcSvcDaemonLockInsert(String daemonEntity, String bizKeyPropName) {
        super(daemonEntity, bizKeyPropName, "deletedata");
    }

    protected SwcSvcDaemonLockInsert(String daemonEntity) {
        // Uses "bizkey" as the key field.
        this(daemonEntity, "bizkey");
    }

    @Override
    protected DynamicObject generateLockInstance(SWCDataServiceHelper serviceHelper, DynamicObject newObject, Object bizKey) {
        // The loaded row is ignored because lockType returns 0 only when no row exists. The new
        // row gets just the key, and the base class fills the lock fields.
        DynamicObject object = serviceHelper.generateEmptyDynamicObject();
        object.set(bizKeyPropName, bizKey);
        return object;
    }

    /**
     * 返回枷锁类型，-1不允许锁定，0可以被枷锁，1为重入枷锁
     *
     * @param lockObj    已有对象
     */
    @Override
    protected int lockType(DynamicObject lockObj, String operateUuid) {
        if (lockObj == null) {
            return 0;
        }
        if (StringUtils.equals(operateUuid, lockObj.getString(batchKeyPropName))) {
            return 1;
        }
        return -1;
    }
}
