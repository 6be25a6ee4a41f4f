/*
 * Generates tax withholding declaration records for the persons of a payroll calculation task and
 * reports which persons failed. The entry method copies the persons into a map keyed by
 * calculation person id, then runs a fixed chain of checks; each check removes rejected persons
 * from that map and adds an error entry under the same id. The survivors are locked with a mutex
 * while one record per tax category is built from the tax templates' salary items and the
 * calculation table values. Existing records with the same key are replaced, snapshots are used
 * for in-memory zero declarations, and failure rows are written at the end.
 */
package kd.swc.hsbp.business.cntax.taxwithhold;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.TaxTemplateSchemaHelper;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;
import kd.swc.hsbp.business.cntax.utils.TaxWithholdDclMutexUtils;
import kd.swc.hsbp.business.service.employee.impl.EmployeeTaxCNApplicationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.snapshot.SWCSnapshotHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Instances keep the isTaxDirectConnect flag between calls, so calling setTaxDirectConnect on a
 * shared instance changes the checks of every later run on it.
 */
public class GenTaxWithholdDclService {

    private static final Log LOGGER = LogFactory.getLog(GenTaxWithholdDclService.class);

    /**
     * checkItemCurrency compares each calculation-table entry's output currency id with this
     * value, and any amount item with a different id rejects the person.
     */
    private static final long CNY_CURRENCY_ID = 1L;

    /**
     * Bound to the "hsas_taxwithholddcl" entity; used to find declared records, load and delete
     * replaced records, create empty records and save new ones.
     */
    private SWCDataServiceHelper taxWithholdHelper = new SWCDataServiceHelper("hsas_taxwithholddcl");

    private EmployeeTaxCNApplicationServiceImpl employeeTaxCNService = new EmployeeTaxCNApplicationServiceImpl();

    /**
     * When true, checkCalStatus is skipped even for persons loaded from the database.
     */
    private boolean isTaxDirectConnect = false;

    public void setTaxDirectConnect(boolean taxDirectConnect) {
        isTaxDirectConnect = taxDirectConnect;
    }

    /**
     * Normal declaration; same as the overload below with isZeroDcl false.
     */
    public Map<String, SWCOperationResult> batchGenTaxWithholdData(List<DynamicObject> calPersonList, Set<Long> taxCategoryIds, DynamicObject calTask, Long detailId) {
        return batchGenTaxWithholdData(calPersonList, taxCategoryIds, calTask, detailId, false);
    }

    /**
     * Returns a map holding a single entry under "genTaxPersonRecord". totalCount is read before
     * the work starts because initGenTaxWithholdData can shrink calPersonList.
     */
    public Map<String, SWCOperationResult> batchGenTaxWithholdData(List<DynamicObject> calPersonList, Set<Long> taxCategoryIds, DynamicObject calTask, Long detailId, boolean isZeroDcl) {
        LOGGER.info("[taxgendata]GenTaxWithholdDclService.batchGenTaxWithholdData start,calPersonList.size={}, isZeroDcl={}", calPersonList.size(), isZeroDcl);
        int totalCount = calPersonList.size();
        Map<Long, String> failMap = new HashMap<>(calPersonList.size());
        genTaxWithholdData(calPersonList, taxCategoryIds, calTask, failMap, detailId, isZeroDcl);
        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);
        // Persons that produced no record were removed from the list, while persons that failed a
        // check were not. With 10 persons, 2 rejected by checks and 1 with nothing to declare, the
        // list holds 9; if failMap then holds 2 entries, success is 7 and total stays 10.
        int success = calPersonList.size() - failMap.size();
        SWCOperationResult result = new SWCOperationResult(totalCount, success, failMap);
        resultMap.put("genTaxPersonRecord", result);
        LOGGER.info("[taxgendata]GenTaxWithholdDclService.batchGenTaxWithholdData end");
        return resultMap;
    }

    private void genTaxWithholdData(List<DynamicObject> calPersonList, Set<Long> taxCategoryIds, DynamicObject calTask, Map<Long, String> failMap, Long detailId, boolean isZeroDcl) {
        // Calculation person id -> error info; filled by every check and read by
        // saveGenerateRocord.
        Map<Long, Map<String, Object>> errorDataMap = new HashMap<>(calPersonList.size());
        // calculation person id -> calculation person
        Map<Long, DynamicObject> calPersonMap = calPersonList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Date taxStartDate = calTask.getDate("taxstartdate");
        // Period key shared by the checks, the mutex and the saved records: the tax start date as
        // a six-digit year-month string.
        String belongPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyyMM");
        // Only the first person is inspected and taken to stand for the whole list; an empty list
        // counts as not from the database. Persons built in memory skip the calculation-status and
        // currency checks.
        boolean fromDatabase = !calPersonList.isEmpty() && calPersonList.get(0).getDataEntityState().getFromDatabase();
        // drop persons without tax information
        checkTaxDataExists(calPersonMap, errorDataMap);
        if(fromDatabase && !isTaxDirectConnect){
            checkCalStatus(calPersonMap, errorDataMap);
        }
        // drop persons already declared in this period
        checkDeclareStatus(calPersonMap, belongPeriod, errorDataMap);
        // drop persons currently being declared by another process
        TaxWithholdDclMutexUtils.checkTaxWithholdIsDeclaring(calPersonMap, errorDataMap, belongPeriod);
        // Loaded after the removal checks, so calculation tables are fetched only for the persons
        // still in the map.
        Map<Long, List<DynamicObject>> taxCtgAndItemMap = getTaxCtgAndSalaryItemMap(taxCategoryIds);
        Map<Long, DynamicObject> persAndCalTableMap = getCalTableData(calPersonMap.keySet(), calTask);
        // amount items must be in CNY
        if(fromDatabase){
            // Needs both the template items and the calculation tables, so it can only run after
            // they are loaded.
            checkItemCurrency(taxCtgAndItemMap, persAndCalTableMap, calPersonMap, errorDataMap);
        }
        LOGGER.info("[taxgendata]GenTaxWithholdDclService genTaxWithholdData calPersonMap.size():{}", calPersonMap.size());
        // If every person was rejected, nothing is locked or saved, but the failures are still
        // recorded below.
        if(calPersonMap.size() > 0){
            // The lock is taken before records are built so concurrent runs see these persons as
            // being declared. The finally block releases it whether the save succeeds or throws.
            TaxWithholdDclMutexUtils.addTaxWithholdMutexData(calPersonMap, errorDataMap, belongPeriod, calTask);
            try {
                List<DynamicObject> waitAddTaxWithholdRecords = new ArrayList<>(10);
                this.initGenTaxWithholdData(calPersonList, taxCtgAndItemMap, persAndCalTableMap, calPersonMap, calTask, waitAddTaxWithholdRecords, isZeroDcl);
                // Saved before doUseSnap, which reads the employeetaxcnsndet ids from the same
                // list to pick the snapshots to mark as used.
                saveTaxWithholdData(waitAddTaxWithholdRecords, belongPeriod);
                // Snapshots are used only for zero declarations of persons built in memory.
                if (isZeroDcl && ! fromDatabase) {
                    doUseSnap(calPersonMap, waitAddTaxWithholdRecords);
                }
            } catch (Exception exp) {
                LOGGER.error("GenTaxWithholdDclService.genTaxWithholdData error", exp);
                // Any exception, including the KDBizException thrown by doUseSnap, is logged and
                // rethrown with an empty error code and the original message.
                throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
            } finally {
                TaxWithholdDclMutexUtils.releaseTaxWithholdMutexData(calPersonMap, belongPeriod);
            }
        }
        // Runs even when all persons were rejected. Rejected persons are still in calPersonList,
        // so their employee ids can be looked up there.
        saveGenerateRocord(calPersonList, calTask, errorDataMap, failMap, detailId);
    }

    /**
     * Builds the withholding declaration records for the remaining calculation persons.
     * Persons for whom no record is generated are removed from calPersonList.
     */
    private void initGenTaxWithholdData(List<DynamicObject> calPersonList, Map<Long, List<DynamicObject>> taxCtgAndItemMap, Map<Long, DynamicObject> personAndCalTableMap,
                                        Map<Long, DynamicObject> calPersonMap, DynamicObject calTask, List<DynamicObject> waitAddTaxWithholdRecords, boolean isZeroDcl) {
        // Two parallel request lists with one entry per remaining person: one looks up employee
        // info, the other looks up the main admin org of the assignment, both bounded by the tax
        // period dates.
        List<Map<String, Object>> params = new ArrayList<>(calPersonMap.size());
        List<Map<String, Object>> assignmentParams = new ArrayList<>(calPersonMap.size());
        for (DynamicObject calPerson : calPersonMap.values()) {
            Map<String, Object> param = new HashMap<>(3);
            params.add(param);
            param.put("startdate", calTask.getDate("taxstartdate"));
            param.put("enddate", calTask.getDate("taxenddate"));
            param.put("employee", calPerson.getLong("employee.id"));
            Map<String, Object> assignParam = new HashMap<>(3);
            assignParam.put("assignment", calPerson.getLong("employeetaxcnsndet.assignment.id"));
            assignParam.put("startdate", calTask.getDate("taxstartdate"));
            assignParam.put("enddate", calTask.getDate("taxenddate"));
            assignmentParams.add(assignParam);
        }
        // Keyed by employee id, as assembleTaxWithholdData reads it.
        Map<Long, Map<String, Object>> employeeInfoMap = employeeTaxCNService.queryEmployeeInfoForTaxCN(params);
        // Keyed by assignment id.
        Map<Long, Map<String, Object>> assignmentToAdminOrgMap = employeeTaxCNService.queryMainEmpPosOrgRelMap(assignmentParams);
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            DynamicObject calTable = personAndCalTableMap.get(entry.getKey());
            // Stays empty when the person has no calculation table, so a normal declaration builds
            // nothing and the person is dropped from the list.
            Map<Long, DynamicObject> itemAndValueMap = new HashMap<>(1);
            if(!SWCObjectUtils.isEmpty(calTable)){
                DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_caltableentry");
                // Keeps only entries with proration index 0, keyed by salary item id; when one
                // item appears twice, the first entry wins.
                itemAndValueMap = entries.stream().filter(ent -> 0 == ent.getInt("slprorationindex"))
                        .collect(Collectors.toMap(ent -> ent.getLong("salaryitem.id"), ent -> ent, (k1, k2) -> k1));
            }
            DynamicObject calPersonDyn = entry.getValue();
            List<DynamicObject> newDataList = assembleTaxWithholdData(taxCtgAndItemMap, itemAndValueMap, employeeInfoMap, calPersonDyn, calTask, assignmentToAdminOrgMap, isZeroDcl);
            if (CollectionUtils.isEmpty(newDataList)) {
                // The map values are the same instances as the list elements, so remove finds this
                // person. The person counts neither as a success nor as a failure.
                calPersonList.remove(calPersonDyn);
            } else {
                waitAddTaxWithholdRecords.addAll(newDataList);
            }
        }
    }

    /**
     * Groups the tax detail ids by snapshot id, for persons that got at least one record, and asks
     * the snapshot helper to mark them as used. For example, persons with snapshot 5 and details
     * 11 and 12 give {5: [11, 12]}. Persons with a zero snapshot or detail id are skipped. A
     * missing or false "success" throws KDBizException with the returned "errorMsg".
     */
    private void doUseSnap(Map<Long, DynamicObject> calPersonMap, List<DynamicObject> waitAddTaxWithholdRecords) {
        if (calPersonMap.isEmpty() || CollectionUtils.isEmpty(waitAddTaxWithholdRecords)) {
            return;
        }
        Set<Long> generatedEmpSnDetIds = waitAddTaxWithholdRecords.stream()
                .map(record -> record.getLong("employeetaxcnsndet.id")).collect(Collectors.toSet());
        Map<Long, List<Long>> snapToDetailMap = new HashMap<>(16);
        for (DynamicObject calPerson : calPersonMap.values()) {
            long empSnDetId = calPerson.getLong("employeetaxcnsndet.id");
            if (!generatedEmpSnDetIds.contains(empSnDetId)) {
                continue;
            }
            long snapId = calPerson.getLong("employeetaxcnsnapid");
            long detailId = calPerson.getLong("employeetaxcnsndet.id");
            if (snapId == 0 || detailId == 0) {
                continue;
            }
            snapToDetailMap.computeIfAbsent(snapId, k -> new ArrayList<>())
                    .add(detailId);
        }
        if (!snapToDetailMap.isEmpty()) {
            LOGGER.info("GenTaxWithholdDclService doUseSnap snapToDetailMap:{}", snapToDetailMap);
            Map<String, Map<Long, List<Long>>> snapDataMap = new HashMap<>(16);
            snapDataMap.put("hsbs_employeetaxcnsndet", snapToDetailMap);
            final Map<String, Object> useSnapResult = SWCSnapshotHelper.getInstance().useSnap(snapDataMap);
            Boolean success = (Boolean) useSnapResult.get("success");
            if (success == null || !success) {
                throw new KDBizException((String)useSnapResult.get("errorMsg"));
            }
        }
    }

    /**
     * Replaces records rather than duplicating them. The query matches each field against its own
     * set, so it can return combinations that are not being written, such as employee A with unit
     * U2 when only A-U1 and B-U2 are new. The exact four-part key check below keeps such records.
     */
    private void saveTaxWithholdData(List<DynamicObject> waitAddTaxWithholdRecords, String belongPeriod) {
        Set<Long> employeeIdSet = new HashSet<>(waitAddTaxWithholdRecords.size());
        Set<Long> taxUnitIdSet = new HashSet<>(waitAddTaxWithholdRecords.size());
        Set<Long> taxCategoryIdSet = new HashSet<>(waitAddTaxWithholdRecords.size());
        waitAddTaxWithholdRecords.forEach(taxWithholdRecord -> {
            employeeIdSet.add(taxWithholdRecord.getLong("employee.id"));
            taxUnitIdSet.add(taxWithholdRecord.getLong("taxunit.id"));
            taxCategoryIdSet.add(taxWithholdRecord.getLong("taxcategory"));
        });
        // existing records of the same employee, tax unit, period and tax category are replaced
        QFilter taxWithholdFilter = new QFilter("employee.id", "in", employeeIdSet);
        taxWithholdFilter.and("taxunit.id", "in", taxUnitIdSet);
        taxWithholdFilter.and("belongperiod", "=", belongPeriod);
        taxWithholdFilter.and("taxcategory.id", "in", taxCategoryIdSet);
        DynamicObject[] existTaxWithHoldColl = taxWithholdHelper.load("id,employee.id,taxunit.id,belongperiod,taxcategory", new QFilter[] { taxWithholdFilter });
        if (existTaxWithHoldColl != null && existTaxWithHoldColl.length > 0) {
            // Key built from the new records, e.g. "101_7_<period>_3". taxcategory holds a plain
            // id on new records, so getLong is used here, while the loaded records are read
            // through "taxcategory.id".
            Set<String> checkDeleteSet = waitAddTaxWithholdRecords.stream().map(taxWithHoldRecord -> taxWithHoldRecord.getDynamicObject("employee").get("id") + "_"
                    + taxWithHoldRecord.getDynamicObject("taxunit").get("id") + "_"
                    + taxWithHoldRecord.getString("belongperiod") + "_"
                    + taxWithHoldRecord.getLong("taxcategory")).collect(Collectors.toSet());
            Set<Long> deleteIdSet = new HashSet<>(existTaxWithHoldColl.length);
            for (DynamicObject existTaxWithHold : existTaxWithHoldColl) {
                if (checkDeleteSet.contains(existTaxWithHold.getLong("employee.id") + "_"
                        + existTaxWithHold.getLong("taxunit.id") + "_"
                        + existTaxWithHold.getString("belongperiod") + "_"
                        + existTaxWithHold.getLong("taxcategory.id"))) {
                    deleteIdSet.add(existTaxWithHold.getLong("id"));
                }
            }
            if (deleteIdSet.size() > 0) {
                taxWithholdHelper.deleteByFilter(new QFilter[] { new QFilter("id", "in", deleteIdSet) });
            }
        }

        // All new records are saved, whether or not any old ones were deleted.
        taxWithholdHelper.save(waitAddTaxWithholdRecords.toArray(new DynamicObject[]{}));
    }

    /**
     * Only runs when some person was rejected. genTaxRecordFailData receives failMap and is what
     * fills it, which in turn sets the failure count in the result.
     */
    private void saveGenerateRocord(List<DynamicObject> calPersonList, DynamicObject calTask, Map<Long, Map<String, Object>> errorDataMap, Map<Long, String> failMap, Long detailId){
        Date currentDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        int fialCount = errorDataMap.size();
        if(fialCount > 0){
            // The error maps built by the checks lack the employee id, so it is added here by
            // walking the full person list.
            for (DynamicObject calPerson : calPersonList) {
                Long calPersonId = calPerson.getLong("id");
                Map<String, Object> errorMap = errorDataMap.get(calPersonId);
                if (errorMap != null) {
                    errorMap.put("employeeId", calPerson.getLong("employee.id"));
                }
            }
            TaxDeclareUtils.genTaxRecordFailData(detailId, errorDataMap,currentDate, userId, failMap);
        }
    }

    /**
     * Builds one withholding declaration record per tax category for the given calculation person.
     */
    private List<DynamicObject> assembleTaxWithholdData(Map<Long, List<DynamicObject>> taxCtgAndItemMap, Map<Long, DynamicObject> itemAndValueMap, Map<Long, Map<String, Object>> employeeInfoMap,
                                                        DynamicObject calPerson, DynamicObject calTask, Map<Long, Map<String, Object>> assignmentToAdminOrgMap, boolean isZeroDcl) {
        Date taxStartDate = calTask.getDate("taxstartdate");
        Date taxEndDate = calTask.getDate("taxenddate");
        String belongPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyyMM");
        Map<String, Object> employeeInfo = employeeInfoMap.get(calPerson.getLong("employee.id"));
        List<DynamicObject> results = new ArrayList<>(taxCtgAndItemMap.size());
        // Holds the categories of this person's calculated items that carry a value; decides which
        // categories get a record.
        Set<Long> hasValueTaxCatIds = getHasValueTaxCatIds(itemAndValueMap);
        // Read per person, unlike the caller's flag, which only looks at the first person.
        boolean fromDatabase = calPerson.getDataEntityState().getFromDatabase();
        for (Map.Entry<Long, List<DynamicObject>> ctgEntry : taxCtgAndItemMap.entrySet()) {
            boolean hasValue = hasValueTaxCatIds.contains(ctgEntry.getKey());
            // normal declaration skips categories without values
            if (!isZeroDcl && !hasValue
                    // zero declaration of persisted persons skips categories with values
                    || isZeroDcl && fromDatabase && hasValue) {
                continue;
            }
            DynamicObject taxWithholdRecord = taxWithholdHelper.generateEmptyDynamicObject();
            taxWithholdRecord.set("employee", calPerson.getDynamicObject("employee"));
            taxWithholdRecord.set("employeetaxcnsndet", calPerson.getDynamicObject("employeetaxcnsndet"));
            taxWithholdRecord.set("calperson", calPerson);
            taxWithholdRecord.set("payrolltask", calTask);
            taxWithholdRecord.set("taxunit", calPerson.getDynamicObject("employeetaxcnsndet.taxunit"));
            taxWithholdRecord.set("startdate", taxStartDate);
            taxWithholdRecord.set("enddate", taxEndDate);
            taxWithholdRecord.set("belongperiod", belongPeriod);
            taxWithholdRecord.set("taxcategory", ctgEntry.getKey());
            // New records start with status "0". getDeclaredCalPersonIds treats only "1" as
            // declared, so an undeclared record does not block a later run.
            taxWithholdRecord.set("dclstatus", "0");
            // declaration type: "0" for zero declaration, "1" otherwise
            taxWithholdRecord.set("declaretype", isZeroDcl ? "0" : "1");
            taxWithholdRecord.set("cardtype", employeeInfo.get("credentialstypename"));
            taxWithholdRecord.set("cardno", employeeInfo.get("percrenumber"));
            long assignmentId = calPerson.getLong("employeetaxcnsndet.assignment.id");
            Map<String, Object> adminOrgMap = assignmentToAdminOrgMap.get(assignmentId);
            // The admin org is set only when the assignment lookup returned a non-empty map;
            // otherwise the field keeps its default.
            if (adminOrgMap != null && adminOrgMap.size() > 0) {
                taxWithholdRecord.set("adminorg_id", adminOrgMap.get("adminorg"));
            }
            // The entry type comes from the new record's own collection, so the entries built
            // below match its schema.
            DynamicObjectType entryType = taxWithholdRecord.getDynamicObjectCollection("entryentity").getDynamicObjectType();
            DynamicObjectCollection entryDyColl = new DynamicObjectCollection();
            List<DynamicObject> salaryItems = taxCtgAndItemMap.get(ctgEntry.getKey());
            // One entry per template item of the category, even when the item has no calculated
            // result.
            for (DynamicObject salaryItem : salaryItems) {
                DynamicObject ent = new DynamicObject(entryType);
                ent.set("salaryitem", salaryItem);
                long dataTypeId = salaryItem.getLong("datatype.id");
                DynamicObject calItemResult = itemAndValueMap.get(salaryItem.getLong("id"));
                // The value field depends on the item's data type: amount reads calamountvalue,
                // string reads textvalue, date reads datevalue, and any other type reads numvalue.
                // Items without a result get null.
                if(SWCObjectUtils.isEmpty(calItemResult)){
                    ent.set("value", null);
                }else if(DataTypeEnum.AMOUNT.getDbId() == dataTypeId){
                    ent.set("value", calItemResult.get("calamountvalue"));
                }else if(DataTypeEnum.STRING.getDbId() == dataTypeId) {
                    ent.set("value", calItemResult.get("textvalue"));
                }else if(DataTypeEnum.DATE.getDbId() == dataTypeId) {
                    ent.set("value", calItemResult.get("datevalue"));
                }else{
                    ent.set("value", calItemResult.get("numvalue"));
                }
                entryDyColl.add(ent);
            }
            taxWithholdRecord.set("entryentity", entryDyColl);
            results.add(taxWithholdRecord);
        }
        return results;
    }

    /**
     * Collects the tax category ids that have at least one non-empty salary item value.
     *
     * @param itemAndValueMap
     * @return
     */
    private Set<Long> getHasValueTaxCatIds(Map<Long, DynamicObject> itemAndValueMap) {
        // Returns an empty set for an empty map, so no category counts as having a value.
        if (MapUtils.isEmpty(itemAndValueMap)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> hasValueTaxCatIds = Sets.newHashSetWithExpectedSize(itemAndValueMap.size());
        for (Map.Entry<Long, DynamicObject> entry : itemAndValueMap.entrySet()) {
            DynamicObject calItemResult = entry.getValue();
            // The category comes from the salary item itself, not from the template map. Entries
            // with category 0 or a calblock other than "0" never count.
            long catId = calItemResult.getLong("salaryitem.taxcategory.id");
            String calBlock = calItemResult.getString("salaryitem.calblock");
            if (catId != 0 && "0".equals(calBlock) && !isSalaryItemValueEmpty(calItemResult)) {
                hasValueTaxCatIds.add(catId);
            }
        }
        return hasValueTaxCatIds;
    }

    /**
     * Numeric values count as empty when null or when every digit is zero: the '0' and '.'
     * characters are stripped from the plain string. For example, 0.00 becomes "" and is empty,
     * 10.5 becomes "15", and -3 stays "-3", so neither is empty. Strings and dates are empty when
     * null or "".
     */
    private boolean isSalaryItemValueEmpty(DynamicObject calItemResult) {
        long dataTypeId = calItemResult.getLong("salaryitem.datatype.id");
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            BigDecimal value = calItemResult.getBigDecimal("calamountvalue");
            return value == null ? true : StringUtils.isEmpty(value.toPlainString().replaceAll("0", "").replaceAll("\\.", ""));
        } else if (DataTypeEnum.STRING.getDbId() == dataTypeId) {
            return StringUtils.isEmpty(calItemResult.getString("textvalue"));
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return StringUtils.isEmpty(calItemResult.getString("datevalue"));
        }else {
            BigDecimal value = calItemResult.getBigDecimal("numvalue");
            return value == null ? true : StringUtils.isEmpty(value.toPlainString().replaceAll("0", "").replaceAll("\\.", ""));
        }
    }

    /**
     * A zero employeetaxcnsndet id means the person has no tax detail. The iterator is used so
     * entries can be removed while the map is being walked.
     */
    private void checkTaxDataExists(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap){
        Iterator<Map.Entry<Long, DynamicObject>> iterator = calPersonMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            DynamicObject calPerson = entry.getValue();
            long employeeTaxCnSnapId = calPerson.getLong("employeetaxcnsndet.id");
            if(employeeTaxCnSnapId == 0){
                Long calPersonId = entry.getKey();
                errorDataMap.put(calPersonId, assembleErrorInfo(TaxRecordFailTypeEnums.TAX_INFO_NULL, calPerson));
                iterator.remove();
            }
        }
    }

    /**
     * Uncalculated persons fail with TAX_NOT_CALCULATED and every status matched by isCalculating
     * fails with TAX_CALCULATING; any other status passes.
     */
    private void checkCalStatus(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap) {
        if (calPersonMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, DynamicObject>> iterator = calPersonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            DynamicObject calPerson = entry.getValue();
            Long calPersonId = entry.getKey();
            String calStatus = calPerson.getString("calstatus");
            if (CalStateEnum.UNCAL.getCode().equals(calStatus)) {
                errorDataMap.put(calPersonId, assembleErrorInfo(TaxRecordFailTypeEnums.TAX_NOT_CALCULATED, calPerson));
                iterator.remove();
            } else if (isCalculating(calStatus)) {
                errorDataMap.put(calPersonId, assembleErrorInfo(TaxRecordFailTypeEnums.TAX_CALCULATING, calPerson));
                iterator.remove();
            }
        }
    }

    /**
     * Removes calculation persons that are already declared in the period and records them as failed.
     * @param calPersonMap
     * @param belongPeriod
     * @param errorDataMap
     */
    private void checkDeclareStatus(Map<Long, DynamicObject> calPersonMap, String belongPeriod, Map<Long, Map<String, Object>> errorDataMap) {
        if (calPersonMap.isEmpty()) {
            return;
        }
        // A null result, which means no declared records, is handled by the isNotEmpty check.
        Set<Long> declaredCalPersonIdSet = getDeclaredCalPersonIds(calPersonMap, belongPeriod);
        if (CollectionUtils.isNotEmpty(declaredCalPersonIdSet)) {
            for (Long calPersonId : declaredCalPersonIdSet) {
                DynamicObject calPerson = calPersonMap.remove(calPersonId);
                errorDataMap.put(calPersonId, assembleErrorInfo(TaxRecordFailTypeEnums.TAX_DECLARED, calPerson));
            }
        }
    }

    /**
     * Removes calculation persons having amount items of the tax templates in a currency other than CNY.
     * @param taxCtgAndItemMap
     * @param personAndCalTableMap
     * @param calPersonMap
     * @param errorDataMap
     */
    private void checkItemCurrency(Map<Long, List<DynamicObject>> taxCtgAndItemMap, Map<Long, DynamicObject> personAndCalTableMap,
                                   Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Object>> errorDataMap){
        // Returns at once when earlier checks left no persons, which skips building the item set.
        if (calPersonMap.isEmpty()) {
            return;
        }
        // Collects the ids of every template item, across all requested categories, whose data
        // type is amount.
        Set<Long> amountItemIds = taxCtgAndItemMap.values().stream().flatMap(list -> list.stream()
            .filter(item -> item.getLong("datatype.id") == DataTypeEnum.AMOUNT.getDbId()))
            .map(item -> item.getLong("id")).collect(Collectors.toSet());
        Iterator<Map.Entry<Long, DynamicObject>> iterator = calPersonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            Long calPersonId = entry.getKey();
            DynamicObject calTable = personAndCalTableMap.get(calPersonId);
            // Persons without a calculation table pass this check.
            if(SWCObjectUtils.isEmpty(calTable)) {
                continue;
            }
            // Checks every entry regardless of proration index; one amount entry in another
            // currency rejects the person.
            List<DynamicObject> nonCNYAmountItems = calTable.getDynamicObjectCollection("hsas_caltableentry").stream()
                .filter(item -> amountItemIds.contains(item.getLong("salaryitem.id")) && item.getLong("outputcurrency.id") != CNY_CURRENCY_ID)
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(nonCNYAmountItems)) {
                errorDataMap.put(calPersonId, assembleErrorInfo(TaxRecordFailTypeEnums.TAX_DIFF_CURRENCY, entry.getValue()));
                iterator.remove();
            }
        }
    }

    /**
     * @param calPersonMap
     * @param belongPeriod
     * @return ids of the calculation persons already declared, or null if there are none
     */
    private Set<Long> getDeclaredCalPersonIds(Map<Long, DynamicObject> calPersonMap, String belongPeriod) {
        // Finds declared records (status "1") for the period across all employees and tax units,
        // then keeps only exact employee/tax-unit pairs. Tax category is not part of the key, so a
        // declared record in any category blocks the person. For example, employee 101 declared in
        // unit 7 blocks a person with 101 and unit 7, but not one with 101 and unit 8.
        Set<Long> employeeIds = new HashSet<>(calPersonMap.size());
        Set<Long> taxUnitIds = new HashSet<>(16);
        calPersonMap.values().forEach(calPerson -> {
            employeeIds.add(calPerson.getLong("employee.id"));
            taxUnitIds.add(calPerson.getLong("employeetaxcnsndet.taxunit.id"));
        });
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("taxunit", "in", taxUnitIds);
        filter.and("belongperiod", "=", belongPeriod);
        filter.and("dclstatus", "=", "1");

        DynamicObject[] records = taxWithholdHelper.queryOriginalArray("employee.id,taxunit.id", new QFilter[] { filter });
        if (SWCArrayUtils.isEmpty(records)) {
            return null;
        }
        Set<String> existsUniqueKeys = Arrays.stream(records).map(record -> record.getLong("employee.id") + "_"
                + record.getLong("taxunit.id")).collect(Collectors.toSet());
        return calPersonMap.values().stream().filter(dy -> existsUniqueKeys.contains(
                dy.getLong("employee.id") + "_"
                        + dy.getLong("employeetaxcnsndet.taxunit.id")))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }
    /**
     * Whether the calculation status means the person is still being processed or failed.
     * @param calStatus
     * @return
     */
    private boolean isCalculating(String calStatus){
        return CalStateEnum.CALING.getCode().equals(calStatus) ||
                CalStateEnum.PRECAL_ERROR.getCode().equals(calStatus) || CalStateEnum.TAX_CALED.getCode().equals(calStatus)
                ||CalStateEnum.AFTERCAL_ERROR.getCode().equals(calStatus) ||CalStateEnum.CANCELCALING.getCode().equals(calStatus)
                ||CalStateEnum.CANCELCAL_ERROR.getCode().equals(calStatus);
    }

    /**
     * Holds the message, calculation person id and failure code; saveGenerateRocord later adds
     * "employeeId".
     */
    private Map<String,Object> assembleErrorInfo(TaxRecordFailTypeEnums failType, DynamicObject calPerson){
        Map<String, Object> errorMap = new HashMap<>(3);
        errorMap.put("errorMsg", failType.getI18nName().getLocaleString().toString());
        errorMap.put("calPersonId", calPerson.getLong("id"));
        errorMap.put("failType", failType.getCode());
        return errorMap;
    }

    /**
     * Loads the templates for scene type "2" and keeps only the requested categories. Categories
     * with no template are absent from the map, so no records are built for them. Entries without
     * a salary item are skipped.
     */
    private Map<Long, List<DynamicObject>> getTaxCtgAndSalaryItemMap(Set<Long> taxCategoryIds) {
        DynamicObject[] taxTemplateArray = TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene(
                "2", null, null, true,
                "taxcategory.id,entryentity.salaryitem");
        List<DynamicObject> taxTemplates = Arrays.stream(taxTemplateArray)
                .filter(dy -> taxCategoryIds.contains(dy.getLong("taxcategory.id"))).collect(Collectors.toList());
        // tax category id -> salary items of its template
        Map<Long, List<DynamicObject>> taxCtgAndItemMap = taxTemplates.stream().collect(Collectors.toMap(
            dy -> dy.getLong("taxcategory.id"), dy -> dy.getDynamicObjectCollection("entryentity").stream()
                .filter(ent -> !SWCObjectUtils.isEmpty(ent.get("salaryitem"))).map(ent -> ent.getDynamicObject("salaryitem"))
                .collect(Collectors.toList())));
        return taxCtgAndItemMap;
    }

    /**
     * An empty id set returns an empty map without running a query.
     */
    private Map<Long, DynamicObject> getCalTableData(Set<Long> calPersonIds, DynamicObject calTask) {
        if (CollectionUtils.isEmpty(calPersonIds)) {
            return Maps.newHashMap();
        }
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("caltask", "=", calTask.getLong("id"));
        filter.and("calpersonid", "in", calPersonIds);
        // initGenTaxWithholdData still applies the same proration-index filter in memory to the
        // loaded entries.
        filter.and("hsas_caltableentry.slprorationindex", "=", 0);
        DynamicObject[] calTableArray = calTableHelper.load("calpersonid,hsas_caltableentry.salaryitem,"
                + "hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.salaryitem.calblock,"
                + "hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.calamountvalue,"
                + "hsas_caltableentry.outputcurrency,"
                + "hsas_caltableentry.slprorationindex," + "hsas_caltableentry.salaryitem.taxcategory.id",
            new QFilter[] { filter });
        // One calculation table per person for this task; if several are loaded, the first is
        // kept.
        Map<Long, DynamicObject> personAndCalTableMap = Arrays.stream(calTableArray).collect(
            Collectors.toMap(dy -> dy.getLong("calpersonid"), dy -> dy, (k1, k2) -> k1));
        return personAndCalTableMap;
    }
}
