/*
 * Keeps two calculation tasks from generating withholding declaration data for the same employee,
 * tax unit and period at the same time, using rows in hsas_taxmutexlock as per-person markers.
 * addTaxWithholdMutexData holds one global distributed lock while it checks for existing markers,
 * moves clashing cal persons from calPersonMap into errorDataMap, and writes markers for the rest.
 * releaseTaxWithholdMutexData deletes the markers by the same unique code. Both maps belong to the
 * caller and are changed in place.
 */
package kd.swc.hsbp.business.cntax.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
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

public class TaxWithholdDclMutexUtils {
    private static final Log LOGGER = LogFactory.getLog(TaxWithholdDclMutexUtils.class);
    /**
     * This operation type filters the marker query, is stored with new markers and ends every
     * unique code.
     */
    private static final String OPTYPE_WITHHOLD = "2";

    public static void checkTaxWithholdIsDeclaring(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap,
                                                   String queryMonth){
        if (calPersonMap.isEmpty()){return;}
        Set<Long> employeeIdSet = new HashSet<>(calPersonMap.size());
        Set<Long> taxUnitIdSet = new HashSet<>(calPersonMap.size());
        // Keyed by employeeId_taxUnitId; if two cal persons share both ids, the later one replaces
        // the earlier, and only the later one can be flagged.
        Map<String,Long> employeeAndTaxUnitToCalPersonMap = new HashMap<>(calPersonMap.size());
        calPersonMap.values().forEach(calPerson ->{
            Long employeeId = calPerson.getLong("employee.id");
            Long taxUnitId = calPerson.getLong("employeetaxcnsndet.taxunit.id");
            employeeIdSet.add(employeeId);
            taxUnitIdSet.add(taxUnitId);
            employeeAndTaxUnitToCalPersonMap.put(employeeId + "_" + taxUnitId, calPerson.getLong("id"));
        });

        // The in-filters pair any employee with any tax unit, so persons (1,A) and (2,B) can also
        // return a marker for (1,B); that marker maps to no cal person in the exact-pair lookup
        // below and is ignored.
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIdSet);
        filter.and("taxunit.id", QCP.in, taxUnitIdSet);
        filter.and("belongperiod", QCP.equals, queryMonth);
        filter.and("optype", QCP.equals, OPTYPE_WITHHOLD);
        DynamicObjectCollection calMutexDataList = getTaxWithholdMutexData(filter);
        // A localized message whose {0} is filled with the number of the calculation task that
        // holds the marker.
        String errorMsg = ResManager.loadKDString("该员工正在另一个核算任务“{0}”中生成个税扣缴申报数据，请稍后再生成。","TaxWithholdDclMutexUtils_0", "swc-hsbp-business");
        for (DynamicObject obj : calMutexDataList) {
            String employeeAndTaxUnitKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id");
            Long calPersonId = employeeAndTaxUnitToCalPersonMap.get(employeeAndTaxUnitKey);
            if (calPersonId != null){
                Map<String, Object> errorMap = new HashMap<>(3);
                errorMap.put("errorMsg", MessageFormat.format(errorMsg,obj.getString("caltask.number")));
                errorMap.put("calPersonId", calPersonId);
                errorMap.put("failType", TaxRecordFailTypeEnums.TAX_DECLARING.getCode());
                errorDataMap.put(calPersonId, errorMap);
                // Removing the person here keeps it out of the markers written next and out of the
                // caller's further processing.
                calPersonMap.remove(calPersonId);
            }
        }
    }

    public static void addTaxWithholdMutexData(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap,
                                                String queryMonth, DynamicObject calTask){
        LOGGER.info("TaxWithholdDclMutexUtils.addTaxWithholdMutexData start");
        if (calPersonMap.isEmpty()){return;}
        // All tasks use one lock name, so check-and-insert runs for one caller at a time; without
        // the lock, two tasks could both find no marker and both insert one.
        String lockKey = "_swc_hsas_taxwithholddcl";
        try (DLock lock = DLock.create(lockKey)){
            LOGGER.info("start try lock...");
            // Waits up to 30000 for the lock; on timeout no one in the batch is processed, and
            // every person is reported as a lock failure.
            boolean isLocked = lock.tryLock(30000);
            if (isLocked){
                LOGGER.info("get locked...");
                checkTaxWithholdIsDeclaring(calPersonMap, errorDataMap, queryMonth);
                if (!calPersonMap.isEmpty()){
                    addTaxWithholdMutexDataCore(calPersonMap, queryMonth,calTask);
                }
            }else{
                LOGGER.error("try lock fail,time out");
                handleExceptionData(calPersonMap, errorDataMap);
            }
        }catch (Exception ex){
            LOGGER.error("TaxWithholdDclMutexUtils.addTaxWithholdMutexData error.",ex);
            handleExceptionData(calPersonMap, errorDataMap);
        }
        LOGGER.info("TaxWithholdDclMutexUtils.addTaxWithholdMutexData end");
    }

    /**
     * Marks every person still in calPersonMap as a lock failure and empties the map, so the
     * caller goes on with no one.
     */
    private static void handleExceptionData(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap){
        for (Long calPersonId : calPersonMap.keySet()) {
            Map<String, Object> errorMap = new HashMap<>(3);
            errorMap.put("errorMsg", TaxRecordFailTypeEnums.AQUIRE_LOCK_FAIL.getI18nName().getLocaleString().toString());
            errorMap.put("calPersonId", calPersonId);
            errorMap.put("failType", TaxRecordFailTypeEnums.AQUIRE_LOCK_FAIL.getCode());
            errorDataMap.put(calPersonId, errorMap);
        }
        calPersonMap.clear();
    }
    
    /**
     * Builds one business key per cal person, shared properties (period and operation type) and
     * per-key properties (employee, tax unit, unique code, task), then passes them all to
     * TaxPersonRecordMutexLock under a fresh UUID. addTaxWithholdMutexData calls it only after the
     * check, while holding the distributed lock.
     */
    public static void addTaxWithholdMutexDataCore(Map<Long, DynamicObject> calPersonMap, String queryMonth, DynamicObject calTask) {
        LOGGER.info("TaxWithholdDclMutexUtils.addTaxWithholdMutexDataCore start,calPersonMap size = {}", calPersonMap.size());
        Collection<Object> bizKeys = new ArrayList<>(10);
        String operateUuid = UUID.randomUUID().toString();
        Map<String, Object> commPropMap = new HashMap<>(16);
        commPropMap.put("belongperiod", queryMonth);
        commPropMap.put("optype", OPTYPE_WITHHOLD);
        Map<Object, Map<String, Object>> divParams = new HashMap<>(16);
        for (Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            // The same key serves as the bizKey and as the stored uniquecode, and
            // releaseTaxWithholdMutexData later deletes by that code.
            String bizKey = getLockUniqueKey(entry.getValue(), queryMonth);
            bizKeys.add(bizKey);
            Map<String, Object> tempMap = new HashMap<>(3);
            tempMap.put("employee", entry.getValue().get("employee"));
            tempMap.put("taxunit", entry.getValue().get("employeetaxcnsndet.taxunit"));
            tempMap.put("uniquecode", bizKey);
            tempMap.put("caltask", calTask);
            divParams.put(bizKey, tempMap);
        }
        TaxPersonRecordMutexLock taxPersonLock = TaxPersonRecordMutexLock.getInstance();
        taxPersonLock.lock(bizKeys, operateUuid, commPropMap, divParams);
        LOGGER.info("TaxWithholdDclMutexUtils.addTaxWithholdMutexDataCore is end");
    }

    private static DynamicObjectCollection getTaxWithholdMutexData(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxmutexlock");
        return helper.queryOriginalCollection("employee.id,taxunit.id,belongperiod,caltask.number", new QFilter[]{filter});
    }

    public static void releaseTaxWithholdMutexData(Map<Long, DynamicObject> calPersonMap, String queryMonth) {
        LOGGER.info("TaxWithholdDclMutexUtils.releaseTaxWithholdMutexData start");
        // Null or empty input releases nothing.
        if (calPersonMap == null || calPersonMap.size() == 0) {
            LOGGER.info("pesonTaxInfoMap is empty");
            return;
        }

        // Codes are recomputed with getLockUniqueKey, so the release must get the same queryMonth
        // used when locking, or the delete matches no rows.
        Set<String> uniqueCodeSet = calPersonMap.values().stream()
                .map(dy -> getLockUniqueKey(dy, queryMonth))
                .collect(Collectors.toSet());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxmutexlock");
        QFilter filter = new QFilter("uniquecode", QCP.in, uniqueCodeSet);
        helper.deleteByFilter(new QFilter[]{filter});
        LOGGER.info("TaxWithholdDclMutexUtils.releaseTaxWithholdMutexData end");
    }

    /**
     * The format is employeeId_taxUnitId_queryMonth_2, so employee 101 with tax unit 7 gives
     * 101_7_<queryMonth>_2; markers already stored use this format too.
     */
    private static String getLockUniqueKey(DynamicObject calPerson, String queryMonth){
        return new StringBuilder().append(calPerson.getLong("employee.id")).append("_")
                .append(calPerson.getLong("employeetaxcnsndet.taxunit.id")).append("_")
                .append(queryMonth).append("_").append(OPTYPE_WITHHOLD).toString();
    }
}
