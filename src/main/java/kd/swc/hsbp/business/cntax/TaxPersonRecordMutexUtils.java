/*
 * Stops two calculation tasks from generating tax person report data at the same time for the same
 * employee and tax unit in the same period and operation type. It does this by treating rows in
 * hsas_taxmutexlock as leases. The locking overload takes a global distributed lock and queries
 * existing leases. Conflicting people move from the caller's pesonTaxInfoMap into errorDataMap,
 * and leases are registered for the rest through TaxPersonRecordMutexLock. Both maps are changed
 * in place, so afterwards pesonTaxInfoMap holds only the people this task may process.
 * releaseTaxPersonRecordMutexData rebuilds the same employee_taxunit_period_optype codes, so it
 * needs the same queryMonth and opType that were used when locking.
 */
package kd.swc.hsbp.business.cntax;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.lock.TaxPersonRecordMutexLock;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

public class TaxPersonRecordMutexUtils {
    private final static Log LOGGER = LogFactory.getLog(TaxPersonRecordMutexUtils.class);

    /**
     * @description: 粗锁，判断是否人员互斥
     **/
    public static void checkTaxPersonRecordIsCaling(Map<Long, DynamicObject> pesonTaxInfoMap, Map<Long, Map<String, Object>> errorDataMap,
                                                    Map<String, Long> employeeAndTaxUnitToCalPersonMap, String queryMonth, String opType) {
        // An empty map returns at once, so no query is sent with an empty IN set.
        if (pesonTaxInfoMap.isEmpty()) {
            return;
        }

        // Employee ids and tax unit ids are filtered as two separate IN sets. This can match cross
        // pairs: with persons (1001, unit 2001) and (1002, unit 2002), a lease for (1001, 2002) is
        // also returned. The lookup in employeeAndTaxUnitToCalPersonMap below discards such rows.
        Set<Long> employeeIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employee.id")).collect(Collectors.toSet());
        Set<Long> taxUnitIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employeetaxcnsndet.taxunit.id")).collect(Collectors.toSet());

        QFilter filter = new QFilter("employee.id", QCP.in, employeeIdSet);
        filter.and("taxunit.id", QCP.in, taxUnitIdSet);
        filter.and("belongperiod", QCP.equals, queryMonth);
        filter.and("optype", QCP.equals, opType);

        String errorMsg = ResManager.loadKDString("该员工正在另一个核算任务“{0}”中生成个税人员报送数据，请稍后再生成。", "TaxPersonRecordMutexUtils_0", "swc-hsbp-business", new Object[0]);

        DynamicObjectCollection calMutexDataList = getTaxPersonRecordMutexData(filter);

        for (DynamicObject obj : calMutexDataList) {
            // The key is "employeeId_taxUnitId", for example "1001_2001". It must match the format
            // the caller used for employeeAndTaxUnitToCalPersonMap. Lease rows with no matching
            // key are ignored.
            String employeeAndTaxUnitKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id");
            Long calPersonId = employeeAndTaxUnitToCalPersonMap.get(employeeAndTaxUnitKey);
            if (calPersonId != null) {
                Map<String, Object> errorMap = new HashMap<>(3);
                // Fills {0} with the number of the calculation task that holds the lease.
                errorMap.put("errorMsg", MessageFormat.format(errorMsg, obj.getString("caltask.number")));
                errorMap.put("calPersonId", calPersonId);
                errorMap.put("employeeId", obj.getLong("employee.id"));
                errorMap.put("failType", TaxRecordFailTypeEnums.TAX_SENDING.getCode());
                // The error entry is keyed by calPersonId, so duplicate lease rows for one person
                // overwrite the same entry.
                errorDataMap.put(calPersonId, errorMap);
                // 互斥人员已加入错误列表，从待处理人员中移除
                pesonTaxInfoMap.remove(calPersonId);
            }
        }
    }

    /**
     * @description: 加锁校验互斥后，添加互斥锁数据到表 hsas_taxmutexlock
     **/
    public static void addTaxPersonRecordMutexData(Map<Long, DynamicObject> pesonTaxInfoMap, Map<Long, Map<String, Object>> errorDataMap,
                                                   Map<String, Long> employeeAndTaxUnitToCalPersonMap, String queryMonth, String opType,
                                                   DynamicObject calTakObj) {
        LOGGER.info("addTaxPersonRecordMutexData start");
        if (pesonTaxInfoMap.isEmpty()) {
            return;
        }

        // The key is fixed, so every caller is serialized, whatever the period, operation type or
        // people involved.
        String lockKey = "_swc_hsas_taxpersonrecord";
        // try-with-resources closes the DLock on every exit path, including exceptions.
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            // 等待时间30s
            if (lock.tryLock(30000L)) {
                LOGGER.info("get locked...");
                // 粗锁，过滤已经存在的数据
                checkTaxPersonRecordIsCaling(pesonTaxInfoMap, errorDataMap, employeeAndTaxUnitToCalPersonMap, queryMonth, opType);
                // The lease query and the insert both run while the lock is held. No other caller
                // can add a lease between the check and the insert.
                if (!pesonTaxInfoMap.isEmpty()) {
                    // 将过滤后剩余的数据加入租约表
                    addTaxPersonRecordMutexData(pesonTaxInfoMap, queryMonth, opType, calTakObj);
                }
            } else {
                // Reached when the lock is not acquired within 30 seconds.
                LOGGER.error("try lock fail,time out");
                // 上锁超时，将全部人员都加入错误列表
                handleExceptionData(pesonTaxInfoMap, errorDataMap);
            }
        } catch (Exception ex) {
            // Any exception from locking, querying or inserting marks every person still pending
            // as failed and empties the map.
            LOGGER.error("addTaxPersonRecordMutexData error.", ex);
            // 锁异常，全部视为互斥  加入错误列表
            handleExceptionData(pesonTaxInfoMap, errorDataMap);
        }

        LOGGER.info("addTaxPersonRecordMutexData end");
    }

    /**
     * Writes an AQUIRE_LOCK_FAIL entry, with its localized name as the message, for each remaining
     * person. It overwrites any existing entry with the same calPersonId, then clears the map so
     * the caller processes nobody.
     */
    private static void handleExceptionData(Map<Long, DynamicObject> pesonTaxInfoMap, Map<Long, Map<String, Object>> errorDataMap) {
        for (Map.Entry<Long, DynamicObject> entry : pesonTaxInfoMap.entrySet()) {
            Long calPersonId = entry.getKey();
            Map<String, Object> errorMap = new HashMap<>(3);
            errorMap.put("errorMsg", TaxRecordFailTypeEnums.AQUIRE_LOCK_FAIL.getI18nName().getLocaleString().toString());
            errorMap.put("calPersonId", calPersonId);
            errorMap.put("employeeId", entry.getValue().getLong("employee.id"));
            errorMap.put("failType", TaxRecordFailTypeEnums.AQUIRE_LOCK_FAIL.getCode());
            // 将当前人员记录添加到错误列表中
            errorDataMap.put(calPersonId, errorMap);
        }
        // 全部视为互斥
        pesonTaxInfoMap.clear();
    }

    /**
     * @description: 添加互斥锁数据到表 hsas_taxmutexlock
     **/
    public static void addTaxPersonRecordMutexData(Map<Long, DynamicObject> pesonTaxInfoMap, String queryMonth, String opType, DynamicObject calTakObj) {
        LOGGER.info("addTaxPersonRecordMutexData start,personIndexMap size = {}", pesonTaxInfoMap.size());

        Collection<Object> bizKeys = new ArrayList<>(10);
        // A new operation UUID is generated on each call and passed with the batch to the lock.
        String operateUuid = UUID.randomUUID().toString();
        Map<String, Object> commPropMap = new HashMap<>(16);
        // 所有人员共用的属性数据包
        commPropMap.put("belongperiod", queryMonth);
        commPropMap.put("optype", opType);
        // Holds per-person properties keyed by bizKey. If two persons share the same employee and
        // tax unit, divParams keeps one entry but bizKeys lists the key twice.
        Map<Object, Map<String, Object>> divParams = new HashMap<>(16);

        //待注册或者审核的编码唯一性校验对象的数据包
        Map<String, Object> tempMap = null;
        for (Map.Entry<Long, DynamicObject> entry : pesonTaxInfoMap.entrySet()) {
            // The unique code is employee_taxunit_period_optype, for example
            // "1001_2001_<queryMonth>_<opType>". Release rebuilds the same string to delete these
            // rows.
            String bizKey = entry.getValue().getLong("employee.id") + "_" + entry.getValue().getLong("employeetaxcnsndet.taxunit.id") + "_" + queryMonth + "_" + opType;
            bizKeys.add(bizKey);

            tempMap = new HashMap<>(2);
            tempMap.put("employee", entry.getValue().get("employee"));
            tempMap.put("caltask", calTakObj);
            tempMap.put("taxunit", entry.getValue().get("employeetaxcnsndet.taxunit"));
            tempMap.put("uniquecode", bizKey);
            divParams.put(bizKey, tempMap);
        }

        TaxPersonRecordMutexLock taxPersonLock = TaxPersonRecordMutexLock.getInstance();
        // Common properties apply to every key, and divParams supplies the employee, task, tax
        // unit and unique code for each key.
        taxPersonLock.lock(bizKeys, operateUuid, commPropMap, divParams);

        LOGGER.info("addTaxPersonRecordMutexData is end");
    }

    /**
     * @description: 查询互斥锁数据从表 hsas_taxmutexlock
     **/
    private static DynamicObjectCollection getTaxPersonRecordMutexData(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxmutexlock");
        // Selects only the fields the conflict check reads; caltask.number feeds the error
        // message.
        return helper.queryOriginalCollection("employee.id,taxunit.id,belongperiod,caltask.number", new QFilter[]{filter});
    }

    /**
     * @description: 释放所有加锁单据
     **/
    public static void releaseTaxPersonRecordMutexData(Map<Long, DynamicObject> pesonTaxInfoMap, String queryMonth, String opType) {
        LOGGER.info("releaseTaxPersonRecordMutexData start");

        // A null or empty map returns without touching the table.
        if (pesonTaxInfoMap == null || pesonTaxInfoMap.size() == 0) {
            LOGGER.info("pesonTaxInfoMap is empty");
            return;
        }

        // Collecting into a set removes duplicate codes before the IN filter.
        Set<String> uniqueCodeSet = pesonTaxInfoMap.values().stream().map(dynamicObject -> {
            return dynamicObject.getLong("employee.id") + "_" + dynamicObject.getLong("employeetaxcnsndet.taxunit.id") + "_" + queryMonth + "_" + opType;
        }).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxmutexlock");
        QFilter filter = new QFilter("uniquecode", QCP.in, uniqueCodeSet);
        // Rows are deleted by unique code alone, whichever calculation task created them.
        helper.deleteByFilter(new QFilter[]{filter});

        LOGGER.info("releaseTaxPersonRecordMutexData end");

    }
}
