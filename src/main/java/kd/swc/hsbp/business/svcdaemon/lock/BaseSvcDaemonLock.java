/*
 * Implements a lock on business keys by writing marker rows in daemonEntity. A locked row holds
 * the caller's operateUuid in the batch-key field and the daemon service's flag in the relate
 * field. lock() gathers the property names used in the params and takes a distributed lock on the
 * entity. It then loads the existing rows and asks the subclass, through lockType and
 * generateLockInstance, which keys may be locked and which row to mark. Finally it fills and saves
 * those rows and returns only the keys that failed. unlock() hands release to the deal ploy named
 * by the subclass, and isLockedBy() reads rows whose relate field is set.
 */
package kd.swc.hsbp.business.svcdaemon.lock;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.api.ISvcDaemonDealPloy;
import kd.swc.hsbp.common.api.SvcDaemonLock;
import kd.swc.hsbp.common.api.SvcDaemonService;
import kd.swc.hsbp.common.util.SwcBizServiceFactory;

import org.jetbrains.annotations.NotNull;

public abstract class BaseSvcDaemonLock implements SvcDaemonLock {

    protected final SvcDaemonService svcDaemonService = SwcBizServiceFactory.lookupV2(SvcDaemonService.class, "SwcSvcDaemonService");

    protected final String daemonEntity;

    protected final String bizKeyPropName;

    protected final String dealPloy;

    protected BaseSvcDaemonLock(String daemonEntity, String bizKeyPropName, String dealPloy) {
        this.daemonEntity = daemonEntity;
        this.bizKeyPropName = bizKeyPropName;
        this.dealPloy = dealPloy;
        // ready() runs after this class's field initializers, so relatePropName and
        // batchKeyPropName already hold their defaults. It runs before any subclass field
        // initializer or constructor body, so an override must not rely on subclass state.
        ready();
    }

    /**
     * Field marking a row as locked; isLockedBy treats null or 0 here as unlocked.
     */
    protected String relatePropName = "svcdaemoninst";

    /**
     * Field storing the holder's operateUuid; lockType compares it to detect re-entry.
     */
    protected String batchKeyPropName = "lockuuid";

    /**
     * Set once in ready() and used by both isLockedBy queries.
     */
    protected String baseQueryProps;

    /**
     * Returns only the keys that could not be locked, each mapped to "lock fail", so an empty map
     * means every key is now held by operateUuid. synchronized serializes calls on this instance;
     * the DLock serializes callers per daemonEntity. Example with the insert variant: for keys A,
     * B and C, A has no row, B's row holds the same operateUuid and C's holds another. The result
     * is a new row for A, B skipped, and {C: lock fail}.
     */
    @Override
    public synchronized Map<Object, String> lock(Collection<Object> bizKeys,
                                                 String operateUuid,
                                                 Map<String, Object> commonParams,
                                                 Map<Object, Map<String, Object>> divParams) {
        //1、收集需要查询的属性
        Map<Object, String> result = Maps.newHashMapWithExpectedSize(bizKeys.size());
        // Every param key is queried along with the key fields, so loaded rows carry each field
        // that initNewObject later sets. divParams keys from all business keys are merged into one
        // set.
        Set<String> props = Sets.newHashSetWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(commonParams)) {
            props.addAll(commonParams.keySet());
        }
        if (!CollectionUtils.isEmpty(divParams)) {
            for (Map<String, Object> divParam : divParams.values()) {
                if (!CollectionUtils.isEmpty(divParam)) {
                    props.addAll(divParam.keySet());
                }
            }
        }
        //2、使用分布式锁锁住daemonEntity
        try (DLock lock = DLock.create("BaseSvcDaemonLock_" + daemonEntity)) {
            //3、查询已存在的对象
            if (lock.tryLock(120L)) {
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(daemonEntity);
                // A key with no row gets null here, which lockType must accept.
                Map<Object, DynamicObject> existsObjects = queryExistsObject(serviceHelper, bizKeys, props);
                //4、对可加锁对象执行加锁，对已被加锁的不作处理
                List<DynamicObject> newObjects = Lists.newArrayListWithExpectedSize(bizKeys.size());
                for (Object bizKey : bizKeys) {
                    DynamicObject object = existsObjects.get(bizKey);
                    // 0 takes a row and marks it; 1 is re-entry by the same operateUuid and leaves
                    // the existing row untouched; any other value is a failure.
                    int type = lockType(object, operateUuid);
                    if (type == 0) {
                        // Depending on the subclass this is a fresh row or the loaded row itself,
                        // so the save below either inserts or updates.
                        object = generateLockInstance(serviceHelper, object, bizKey);
                        newObjects.add(object);
                        initNewObject(object, operateUuid, commonParams, divParams);
                    } else if (type == 1) {
                        continue;
                    } else {
                        result.put(bizKey, "lock fail");
                    }
                }
                // All marked rows are saved in one call while the distributed lock is still held,
                // so the check and the write cannot interleave with another caller on this entity.
                if (!newObjects.isEmpty()) {
                    serviceHelper.save(newObjects.toArray(new DynamicObject[0]));
                }
            } else {
                // If tryLock does not succeed, no rows are read or written and every requested key
                // is reported as failed.
                for (Object bizKey : bizKeys) {
                    result.put(bizKey, "lock fail");
                }
            }
        }
        return result;
    }

    @NotNull
    protected abstract DynamicObject generateLockInstance(SWCDataServiceHelper serviceHelper, DynamicObject object, Object bizKey);

    /**
     * 返回枷锁类型，-1不允许锁定，0可以被枷锁，1为重入枷锁
     *
     * @param lockObj    已有对象
     */
    protected abstract int lockType(DynamicObject lockObj, String operateUuid);

    @Override
    public synchronized void unlock(Collection<Object> bizKeys,
                                    String operateUuid,
                                    Map<String, Object> commonParams,
                                    Map<Object, Map<String, Object>> divParams) {
        // The strategy is built from the dealPloy name fixed by the subclass constructor. It
        // receives the entity, the batch-key field, operateUuid, the key field and the keys.
        ISvcDaemonDealPloy dealPloy = ISvcDaemonDealPloy.genSvcDaemonDealPloy(this.dealPloy);
        dealPloy.unlock(daemonEntity, batchKeyPropName, operateUuid, bizKeyPropName, bizKeys);
    }

    /**
     * Adds the key fields and id to the caller's set in place, then joins it with commas in
     * hash-set order.
     */
    protected String queryExistsPropNames(Set<String> props) {
        props.add(bizKeyPropName);
        props.add(batchKeyPropName);
        props.add("id");
        return Joiner.on(",").join(props);
    }

    protected Map<Object, DynamicObject> queryExistsObject(SWCDataServiceHelper serviceHelper, Collection<Object> bizKeys, Set<String> props) {
        QFilter filter = new QFilter(bizKeyPropName, "in", bizKeys);
        DynamicObject[] exists = serviceHelper.load(queryExistsPropNames(props), filter.toArray());
        // If two rows share a business key, the first one read is kept.
        return Arrays.stream(exists).collect(Collectors.toMap(ele -> ele.get(bizKeyPropName), Function.identity(), (k1, k2) -> k1));
    }

    @Override
    public LockInfo isLockedBy(Object bizKey) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(daemonEntity);
        QFilter filter = new QFilter(bizKeyPropName, "=", bizKey);
        // Only rows whose relate field is non-null and non-zero count as locked.
        filter = filter.and(new QFilter(relatePropName, "is not null", null)
                .and(new QFilter(relatePropName, "!=", 0L)));
        // toLockInfo turns "no matching row" into a null result.
        DynamicObject object = serviceHelper.queryOriginalOne(baseQueryProps, filter.toArray());
        return toLockInfo(object);
    }

    @Override
    public Map<Object, LockInfo> isLockedBy(Collection<Object> bizKeys) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(daemonEntity);
        QFilter filter = new QFilter(bizKeyPropName, "in", bizKeys);
        filter = filter.and(new QFilter(relatePropName, "is not null", null)
                .and(new QFilter(relatePropName, "!=", 0L)));
        DynamicObject[] exists = serviceHelper.queryOriginalArray(baseQueryProps, filter.toArray());
        if (ArrayUtils.isEmpty(exists)) {
            return new HashMap<>(0);
        }
        Map<Object, LockInfo> result = new HashMap<>(exists.length);
        for (DynamicObject exist : exists) {
            // Keys without a locked row are absent from the map; a later row with the same key
            // replaces an earlier one.
            result.put(exist.get(bizKeyPropName), new LockInfo(exist.getLong(relatePropName), exist.getString(batchKeyPropName)));
        }
        return result;
    }

    protected LockInfo toLockInfo(DynamicObject object) {
        if (object == null) {
            return null;
        }
        return new LockInfo(object.getLong(relatePropName), object.getString(batchKeyPropName));
    }

    protected void initNewObject(DynamicObject newObj, String operateUuid,
                                 Map<String, Object> commonParams,
                                 Map<Object, Map<String, Object>> divParams) {
        // These two fields are what isLockedBy and lockType later read.
        newObj.set(relatePropName, svcDaemonService.flag());
        newObj.set(batchKeyPropName, operateUuid);
        if (!CollectionUtils.isEmpty(commonParams)) {
            for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
                newObj.set(entry.getKey(), entry.getValue());
            }
        }
        // divParams is applied after commonParams, so a per-key value overrides a common one for
        // the same field. The lookup uses the key as stored on the row, which generateLockInstance
        // must already have set.
        if (!CollectionUtils.isEmpty(divParams)) {
            Map<String, Object> divParam = divParams.get(newObj.get(bizKeyPropName));
            if (!CollectionUtils.isEmpty(divParam)) {
                for (Map.Entry<String, Object> entry : divParam.entrySet()) {
                    newObj.set(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    protected void ready() {
        svcDaemonService.registerDaemonObject(daemonEntity, relatePropName, dealPloy);
        // Built from the final key-field names.
        baseQueryProps = "id," + bizKeyPropName + "," + batchKeyPropName + "," + relatePropName;
    }

}
