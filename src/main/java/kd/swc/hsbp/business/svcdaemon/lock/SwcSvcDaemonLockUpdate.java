/*
 * Locks existing rows in place by writing the lock fields onto them, with release through the
 * "clearfield" deal ploy. The constructor registers the fields for that ploy: the batch-key and
 * relate fields always, plus any clearFields given. A row is lockable while its batch key is
 * empty.
 */
package kd.swc.hsbp.business.svcdaemon.lock;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.svcdaemon.dealploy.ClearFieldDealPloy;

public abstract class SwcSvcDaemonLockUpdate extends BaseSvcDaemonLock {

    protected SwcSvcDaemonLockUpdate(String daemonEntity, String bizKeyPropName, String... clearFields) {
        super(daemonEntity, bizKeyPropName, "clearfield");
        if (ArrayUtils.isEmpty(clearFields)) {
            ClearFieldDealPloy.registerClearField(daemonEntity, Sets.newHashSet(batchKeyPropName, relatePropName));
        } else {
            // Duplicates among clearFields and the two lock fields collapse in the set.
            Set<String> set = Sets.newHashSetWithExpectedSize(clearFields.length + 2);
            set.addAll(Arrays.asList(clearFields));
            set.add(batchKeyPropName);
            set.add(relatePropName);
            ClearFieldDealPloy.registerClearField(daemonEntity, set);
        }
    }

    protected SwcSvcDaemonLockUpdate(String daemonEntity) {
        // Keys are row ids by default.
        this(daemonEntity, "id");
    }

    @Override
    protected DynamicObject generateLockInstance(SWCDataServiceHelper serviceHelper, DynamicObject newObject, Object bizKey) {
        // Returns the loaded row, so the base class's save updates it rather than inserting.
        return newObject;
    }

    /**
     * 返回枷锁类型，-1不允许锁定，0可以被枷锁，1为重入枷锁
     *
     * @param lockObj    已有对象
     */
    @Override
    protected int lockType(DynamicObject lockObj, String operateUuid) {
        // Every requested key must already have a row here, because lockObj is read directly.
        String batchKey = lockObj.getString(batchKeyPropName);
        if (StringUtils.isEmpty(batchKey)) {
            return 0;
        }
        if (StringUtils.equals(operateUuid, batchKey)) {
            return 1;
        }
        return -1;
    }
}
