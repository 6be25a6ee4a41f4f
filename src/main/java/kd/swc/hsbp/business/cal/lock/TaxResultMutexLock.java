/*
 * Takes and releases tax mutexes for batches of tax result records, one per employee, tax unit,
 * tax category, belonging period and operation type. addTaxResultMutexData turns each record into
 * a composite key and passes the keys, with per-key field values, to the TaxPersonRecordMutexLock
 * singleton. It then maps every key the lock call returns back to its record with a conflict
 * message. releaseTaxResultMutexData rebuilds the same keys and deletes the matching
 * hsas_taxmutexlock rows, so both calls need the same records and opType for a release to match a
 * lock.
 */
package kd.swc.hsbp.business.cal.lock;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.svcdaemon.lock.SwcSvcDaemonLockInsert;

/**
 * 个税数据互斥
 *
 */
public class TaxResultMutexLock extends SwcSvcDaemonLockInsert {

    private static final Log LOGGER = LogFactory.getLog(TaxResultMutexLock.class);

    protected TaxResultMutexLock(String bizKeyPropName) {
        super("hsas_taxmutexlock", bizKeyPropName);
    }

    private final static TaxResultMutexLock INSTANCE = new TaxResultMutexLock("uniquecode");

    /**
     * 获取当前类的单例
     *
     * @return 单例
     */
    public static TaxResultMutexLock getInstance() {
        return INSTANCE;
    }

    /**
     * 计税结果互斥
     *
     * @param taxResultList
     * @return
     */
    public static Map<DynamicObject, String> addTaxResultMutexData(List<DynamicObject> taxResultList) {
        // Both overloads without opType pass "4", so a lock taken here is released by
        // releaseTaxResultMutexData with the same records or by an explicit "4".
        return addTaxResultMutexData(taxResultList, "4");
    }

    /**
     * 释放互斥
     *
     * @param taxResultList
     */
    public static void releaseTaxResultMutexData(List<DynamicObject> taxResultList) {
        releaseTaxResultMutexData(taxResultList, "4");
    }

    /**
     * Returns a map from each record whose key came back in the lock result to a conflict message.
     * An empty map means no record was reported, and an empty or null input returns an empty map
     * without calling the lock.
     */
    public static Map<DynamicObject, String> addTaxResultMutexData(List<DynamicObject> taxResultList, String opType) {
        if (CollectionUtils.isEmpty(taxResultList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        LOGGER.info("addTaxResultMutexData is taxResultList size:{}",taxResultList.size());
        // 个税业务数据互斥主键
        Collection<Object> bizKeys = new ArrayList<>(10);
        // One UUID per call is passed to the lock as the operation id shared by every key of this
        // batch.
        String operateUuid = UUID.randomUUID().toString();
        Map<String, Object> commPropMap = new HashMap<>(16);
        commPropMap.put("optype", opType);
        Map<Object, Map<String, Object>> divParams = new HashMap<>(16);
        Map<String, DynamicObject> bizKeyToTaxResultDynMap = Maps.newHashMapWithExpectedSize(taxResultList.size());
        for (DynamicObject taxResultDyn : taxResultList) {
            String bizKey = buildBusinessKey(taxResultDyn, opType);
            bizKeys.add(bizKey);
            Map<String, Object> tempMap = new HashMap<>(2);
            tempMap.put("employee", taxResultDyn.get("employee"));
            tempMap.put("taxunit", taxResultDyn.get("taxunit"));
            tempMap.put("taxcategory", taxResultDyn.get("taxcategory"));
            tempMap.put("belongperiod", taxResultDyn.getString("belongperiod"));
            tempMap.put("uniquecode", bizKey);
            // Records sharing a key overwrite each other here and in bizKeyToTaxResultDynMap, so
            // only the last such record can receive a message.
            divParams.put(bizKey, tempMap);
            bizKeyToTaxResultDynMap.put(bizKey, taxResultDyn);
        }

        Map<DynamicObject, String> lockMsg = Maps.newHashMapWithExpectedSize(taxResultList.size());
        TaxPersonRecordMutexLock taxPersonLock = TaxPersonRecordMutexLock.getInstance();
        Map<Object, String> lockResult = taxPersonLock.lock(bizKeys, operateUuid, commPropMap, divParams);
        // Every key in the lock result is reported as a conflict, and all of them get the same
        // localized message.
        if (!CollectionUtils.isEmpty(lockResult)) {
            String msg = ResManager.loadKDString("相同的人员+纳税单位+个税种类+期间存在互斥操作，请稍后再试。", "TaxResultMutexLock_0", "swc-hsbp-business", new Object[0]);
            lockResult.entrySet().forEach(ob -> {
                String s = lockMsg.put(bizKeyToTaxResultDynMap.get(ob.getKey()), msg);
            });
        }
        LOGGER.info("addTaxResultMutexData is end");
        return lockMsg;
    }

    public static void releaseTaxResultMutexData(List<DynamicObject> taxResultList, String opType) {

        LOGGER.info("releaseTaxResultMutexData start");
        if (CollectionUtils.isEmpty(taxResultList)) {
            LOGGER.info("pesonTaxInfoMap is empty");
            return;
        }
        // 按互斥主键删除互斥数据
        Set<String> uniqueCodeSet = taxResultList.stream().map(ob -> buildBusinessKey(ob, opType)).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxmutexlock");
        QFilter filter = new QFilter("uniquecode", "in", uniqueCodeSet);
        helper.deleteByFilter(new QFilter[]{filter});
        LOGGER.info("releaseTaxResultMutexData end");
    }

    /**
     * Joins employee id, tax unit id, tax category id, belongperiod and opType with underscores.
     * For example, ids 1001, 2002 and 3003 with opType "4" give "1001_2002_3003_<belongperiod>_4",
     * and the same text is stored as uniquecode.
     */
    private static String buildBusinessKey(DynamicObject taxResult, String opType) {
        return taxResult.getString("employee.id") + "_"
                + taxResult.getString("taxunit.id") + "_"
                + taxResult.getString("taxcategory.id") + "_"
                + taxResult.getString("belongperiod") + "_"
                + opType;
    }

}
