/*
 * Builds monthly personal income tax submission records from the payroll calculation results of
 * one payroll task. batchGenTaxPersonRecord chooses a path by whether the results were loaded from
 * the database; in-memory results for missing people are first matched to a single employee tax
 * snapshot detail. Both paths meet in genTaxPersonDataByCalPerson, which filters results, holds a
 * mutex per employee and tax unit, builds records compared against the previous month, replaces
 * same-period records on save, occupies snapshots and writes failures. Errors gather in
 * errorDataMap keyed by result id, and saved ids accumulate in the instance list.
 */
package kd.swc.hsbp.business.cntax.taxpersonrecord;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cntax.EmployeeTaxCNHelper;
import kd.swc.hsbp.business.cntax.TaxPersonRecordMutexUtils;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;
import kd.swc.hsbp.business.service.employee.impl.EmployeeTaxCNApplicationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.snapshot.SWCSnapshotHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.TaxPersonRecordChangeEnums;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 生成个税报送记录
 *
 */
public class GenTaxPersonRecordService {

    private static final Log LOGGER = LogFactory.getLog(GenTaxPersonRecordService.class);

    /**
     * 记录批量生成的个税报送记录id列表，方便处理数据
     */
    private List<Long> taxPersonRecordIdList = new ArrayList<>(10);

    /**
     * Returns the live list rather than a copy, so callers see later additions and can modify the
     * list.
     */
    public List<Long> getTaxPersonRecordIdList() {
        return taxPersonRecordIdList;
    }

    /**
     * Empty or null input is ignored, so a call that saved nothing leaves the accumulated list
     * unchanged.
     */
    private void addTaxPersonRecord(List<Long> taxPersonRecordIdList) {
        if (!SWCListUtils.isEmpty(taxPersonRecordIdList)) {
            this.taxPersonRecordIdList.addAll(taxPersonRecordIdList);
        }
    }

    /**
     * 批量生成个税报送记录
     *
     * @param calPersonList 算薪结果列表
     * @param calTakObj     计薪任务对象
     * @param detailId      个税报送表单详情Id
     * @return 生成个税报送信息
     */
    public Map<String, SWCOperationResult> batchGenTaxPersonRecord(List<DynamicObject> calPersonList, DynamicObject calTakObj, Long detailId) {
        // Null input is treated as an empty list, so the result reports zero total and zero
        // success instead of throwing.
        LOGGER.info("batchGenTaxPersonRecord start");

        // The total is taken before the lack path runs, because that path can remove entries from
        // the caller's list with its iterator.
        int totalCount = calPersonList == null ? 0 : calPersonList.size();
        // 批量查询企业人员变动数据，生成个税报送记录
        calPersonList = calPersonList == null ? Lists.newArrayListWithCapacity(0) : calPersonList;
        // Both maps are filled further down the call chain and must be shared by every step, since
        // errors are only written to storage at the end of generation.
        Map<Long, String> failMap = new HashMap<>(calPersonList.size());
        Map<Long, Map<String, Object>> errorDataMap = new HashMap<>(calPersonList.size());
        if (calPersonList.size() > 0) {
            // 判断本月算薪结果是属于独立算薪的数据，还是缺失部分人员的数据
            boolean fromDatabase = calPersonList.get(0).getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                genTaxPersonDataByCurMonthCalPerson(calPersonList, calTakObj, failMap, detailId, errorDataMap);
            } else {
                genTaxPersonDataByCurMonthLackCalPerson(calPersonList, calTakObj, failMap, detailId, errorDataMap);
            }
        }

        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);
        // Success is the list size after any removals minus the failures recorded in failMap. For
        // example, 10 results with one removed as still declaring and 2 failures gives total 10
        // and success 7.
        resultMap.put("genTaxPersonRecord", new SWCOperationResult(totalCount, calPersonList.size() - failMap.size(), failMap));
        LOGGER.info("batchGenTaxPersonRecord end");
        return resultMap;
    }

    /**
     * 根据本月独立算薪算薪结果生成个税报送记录
     *
     * @param calPersonList 本月独立算薪算薪结果列表
     * @param calTakObj     计薪任务对象
     * @param failMap       失败信息
     * @param detailId      个税报送表单详情Id
     * @param errorDataMap  记录错误信息，用于后续生成错误记录
     */
    private void genTaxPersonDataByCurMonthCalPerson(List<DynamicObject> calPersonList, DynamicObject calTakObj, Map<Long, String> failMap,
                                                     Long detailId, Map<Long, Map<String, Object>> errorDataMap) {
        // Results with a null snapshot detail are kept here on purpose;
        // genTaxPersonDataByCalPerson rejects them with its own tax-info-null error.
        List<DynamicObject> successCalPersonList = Lists.newArrayListWithCapacity(calPersonList.size());
        for (DynamicObject calPersonObj : calPersonList) {
            DynamicObject employeeTaxCnSnapObj = calPersonObj.getDynamicObject("employeetaxcnsndet");
            long calPersonId = calPersonObj.getLong("id");
            if (employeeTaxCnSnapObj != null) {
                String taxStatus = employeeTaxCnSnapObj.getString("taxstatus");
                // 如果【本期任职信息】的【个税申报状态】是不预扣不缴税，不生成【个税报送记录】
                if (SWCStringUtils.equals(taxStatus, "0")) {
                    Map<String, Object> errorMap = new HashMap<>(3);
                    errorMap.put("errorMsg", TaxRecordFailTypeEnums.TAX_CUREMPTAXSTATUSSTOP.getI18nName().getLocaleString().toString());
                    errorMap.put("calPersonId", calPersonId);
                    errorMap.put("employeeId", calPersonObj.getLong("employee.id"));
                    errorMap.put("failType", TaxRecordFailTypeEnums.TAX_CUREMPTAXSTATUSSTOP.getCode());
                    errorDataMap.put(calPersonId, errorMap);
                    continue;
                }
            }
            successCalPersonList.add(calPersonObj);
        }
        // A null snapshot map is passed because these results need no snapshot occupation, so
        // doUseSnap returns at once.
        genTaxPersonDataByCalPerson(successCalPersonList, calTakObj, failMap, detailId, errorDataMap, null);
    }

    /**
     * 根据本月缺失部分人员的算薪结果生成个税报送记录
     *
     * @param curMonthLackCalPersonList 本月缺失部分人员的算薪结果列表
     * @param calTakObj                 计薪任务对象
     * @param failMap                   失败信息
     * @param detailId                  本月个税报送记录表单id
     * @param errorDataMap              记录错误信息，用于后续生成错误记录
     */
    private void genTaxPersonDataByCurMonthLackCalPerson(List<DynamicObject> curMonthLackCalPersonList, DynamicObject calTakObj, Map<Long, String> failMap,
                                                         Long detailId, Map<Long, Map<String, Object>> errorDataMap) {
        // A null task or missing tax dates fails the whole batch, because the snapshot lookup
        // below cannot be scoped without both dates.
        if (calTakObj == null) {
            throw new KDBizException(TaxRecordFailTypeEnums.TAX_TASKNULL.getI18nName().getLocaleString().toString());
        }
        Date taxStartDate = calTakObj.getDate("taxstartdate");
        Date taxEndDate = calTakObj.getDate("taxenddate");
        if (taxStartDate == null || taxEndDate == null) {
            throw new KDBizException(TaxRecordFailTypeEnums.TAX_TAXDATENULL.getI18nName().getLocaleString().toString());
        }

        // 批量查询员工个税信息，根据【员工id-申报单位id】进行分组
        List<Long> empIdSet = Lists.newArrayListWithCapacity(curMonthLackCalPersonList.size());
        // These two lists are parallel and may repeat ids; the lookup below returns entries keyed
        // as "employeeId_taxUnitId" within the task's tax period.
        List<Long> taxUnitIdSet = Lists.newArrayListWithCapacity(curMonthLackCalPersonList.size());
        curMonthLackCalPersonList.forEach(ob -> {
            empIdSet.add(ob.getLong("employeetaxcnsndet.employee.id"));
            taxUnitIdSet.add(ob.getLong("employeetaxcnsndet.taxunit.id"));
        });
        Map<String, List<DynamicObject>> empTaxUnitToEmpTaxCNMap = EmployeeTaxCNHelper.getEmpTaxCNMapByEmpTaxUnitIds(empIdSet, taxUnitIdSet, taxStartDate, taxEndDate);
        // A null lookup result becomes an empty map, so every result falls through with a null
        // detail and is later reported as having no tax info.
        empTaxUnitToEmpTaxCNMap = empTaxUnitToEmpTaxCNMap == null ? Maps.newHashMapWithExpectedSize(0) : empTaxUnitToEmpTaxCNMap;

        List<DynamicObject> successLackCalPersonList = Lists.newArrayListWithCapacity(curMonthLackCalPersonList.size());
        Map<Long, Long> empTaxSnapDetailToRelIdMap = Maps.newHashMapWithExpectedSize(curMonthLackCalPersonList.size());
        for (Iterator<DynamicObject> iterator = curMonthLackCalPersonList.iterator(); iterator.hasNext(); ) {
            DynamicObject lackCalPersonDyn = iterator.next();
            // This key has the same "employeeId_taxUnitId" form used by the lookup map, for
            // example employee 101 with tax unit 7 gives "101_7".
            String empTaxUnitId = lackCalPersonDyn.getLong("employeetaxcnsndet.employee.id") + "_"
                    + lackCalPersonDyn.getLong("employeetaxcnsndet.taxunit.id");
            List<DynamicObject> empTaxCNSnapRelDyns = empTaxUnitToEmpTaxCNMap.get(empTaxUnitId);
            lackCalPersonDyn.getLong("id");
            DynamicObject empTaxCNDetDyn = null;
            DynamicObject empTaxCNSnapRelDyn = null;
            LOGGER.info("[taxpersonrecord]genTaxPersonDataByCurMonthLackCalPerson empTaxUnitId:{}, empTaxCNSnapRelDyns.size:{}", empTaxUnitId,
                    empTaxCNSnapRelDyns == null ? 0 : empTaxCNSnapRelDyns.size());
            // Only exactly one match is used; zero or several matches leave the detail null, which
            // genTaxPersonDataByCalPerson then reports as missing tax information.
            if (!CollectionUtils.isEmpty(empTaxCNSnapRelDyns) && empTaxCNSnapRelDyns.size() == 1) {
                empTaxCNSnapRelDyn = empTaxCNSnapRelDyns.get(0);
                empTaxCNDetDyn = empTaxCNSnapRelDyn.getDynamicObject("snapdet");
            }
            if (empTaxCNDetDyn != null) {
                String taxStatus = empTaxCNDetDyn.getString("taxstatus");
                // 【个税申报状态】为“1”时，不作为缺失算薪结果处理
                if (SWCStringUtils.equals(taxStatus, "1")) {
                    // Removing through the iterator also shrinks the caller's list, which lowers
                    // the success count in batchGenTaxPersonRecord; such people are neither
                    // processed nor counted as failures.
                    iterator.remove();
                    continue;
                }
                // The detail id maps to the snapshot id so that doUseSnap can occupy the snapshot
                // for each detail that actually gets a record.
                empTaxSnapDetailToRelIdMap.put(empTaxCNDetDyn.getLong("id"), empTaxCNSnapRelDyn.getLong("snapid"));
            }
            // The result's detail is replaced with the matched one, or set to null when no single
            // match was found, because all later field reads go through this reference.
            lackCalPersonDyn.set("employeetaxcnsndet", empTaxCNDetDyn);
            successLackCalPersonList.add(lackCalPersonDyn);
        }

        genTaxPersonDataByCalPerson(successLackCalPersonList, calTakObj, failMap, detailId, errorDataMap, empTaxSnapDetailToRelIdMap);
    }

    /**
     * 根据算薪结果生成个税报送记录
     *
     * @param calPersonList   算薪结果列表
     * @param calTakObj       计薪任务对象
     * @param failMap         失败信息
     * @param detailId        本月个税报送记录表单id
     * @param errorDataMap    记录错误信息，用于后续生成错误记录
     * @param empTaxSnapRelId 员工个税快照明细id与快照id的映射，本期独立算薪的结果为空
     */
    private void genTaxPersonDataByCalPerson(List<DynamicObject> calPersonList, DynamicObject calTakObj, Map<Long, String> failMap,
                                             Long detailId, Map<Long, Map<String, Object>> errorDataMap, Map<Long, Long> empTaxSnapRelId) {
        // Keyed by calculation result id; this map is the working set that the sent-record check
        // and the mutex steps shrink before records are built.
        Map<Long, DynamicObject> pesonTaxInfoMap = new HashMap<>(calPersonList.size());
        for (DynamicObject calPersonObj : calPersonList) {
            DynamicObject employeeTaxCnSnapObj = calPersonObj.getDynamicObject("employeetaxcnsndet");
            long calPersonId = calPersonObj.getLong("id");
            // A result without a tax snapshot detail cannot be keyed by tax unit, so it is
            // recorded as a tax-info-null failure and skipped.
            if (SWCObjectUtils.isEmpty(employeeTaxCnSnapObj)) {
                Map<String, Object> errorMap = new HashMap<>(3);
                errorMap.put("errorMsg", TaxRecordFailTypeEnums.TAX_INFO_NULL.getI18nName().getLocaleString().toString());
                errorMap.put("calPersonId", calPersonId);
                errorMap.put("employeeId", calPersonObj.getLong("employee.id"));
                errorMap.put("failType", TaxRecordFailTypeEnums.TAX_INFO_NULL.getCode());
                errorDataMap.put(calPersonId, errorMap);
                continue;
            }
            pesonTaxInfoMap.put(calPersonId, calPersonObj);
        }
        // The task's tax start date fixes the period as "yyyy-MM"; it is used for the sent-record
        // check and as the mutex period.
        Date taxStartDate = calTakObj.getDate("taxstartdate");
        if (pesonTaxInfoMap.size() > 0) {
            // 如果本月报送记录已经报送成功、等待结果或已报送，则不允许再进行报送
            String taxStartDateStr = SWCDateTimeUtils.format(taxStartDate, "yyyy-MM");
            // The check matches on employee and tax unit for the same period, and it only looks at
            // records in the sended, sendsucc or waitresult states.
            List<Long> existTaxPersonRecordCalPersonIdList = checkTaxPersonRecordExistAndTaxStatus(pesonTaxInfoMap, taxStartDateStr);
            if (existTaxPersonRecordCalPersonIdList != null && existTaxPersonRecordCalPersonIdList.size() > 0) {
                for (Long calPersonId : existTaxPersonRecordCalPersonIdList) {
                    // The removed result is still needed for its employee id, which goes into the
                    // failure entry.
                    DynamicObject removeCalPerson = pesonTaxInfoMap.remove(calPersonId);

                    Map<String, Object> errorMap = new HashMap<>(3);
                    errorMap.put("errorMsg", TaxRecordFailTypeEnums.TAX_SENDED.getI18nName().getLocaleString().toString());
                    errorMap.put("calPersonId", calPersonId);
                    errorMap.put("employeeId", removeCalPerson.getLong("employee.id"));
                    errorMap.put("failType", TaxRecordFailTypeEnums.TAX_SENDED.getCode());
                    errorDataMap.put(calPersonId, errorMap);
                }
            }
        }

        List<DynamicObject> addTaxPersonRecordList = new ArrayList<>(10);
        // When every result was filtered out, no mutex is taken, but the collected failures are
        // still written so the detail form shows why nothing was generated.
        if (pesonTaxInfoMap.size() == 0) {
            if (errorDataMap.size() > 0) {
                // 如果有些失败的错误信息，则生成个税报送表单详情列表
                endGenTaxPersonRecordData(addTaxPersonRecordList, errorDataMap, failMap, detailId);
            }
            return;
        }

        // 【员工id-申报单位id】对应算薪结果Id的集合
        Map<String, Long> employeeAndTaxUnitToCalPersonMap = pesonTaxInfoMap.values().stream().collect(
                Collectors.toMap(calPerson -> calPerson.getLong("employee.id") + "_" + calPerson.getLong("employeetaxcnsndet.taxunit.id"),
                        calPerson -> calPerson.getLong("id")));

        // 校验与释放互斥
        // 所属期间
        String queryMonth = SWCDateTimeUtils.format(taxStartDate, "yyyy-MM");
        // 操作类型 1=生成报送记录
        String opType = "1";
        // The check and the lock both run before the try, so the finally release only covers
        // failures that happen after the lock is taken.
        TaxPersonRecordMutexUtils.checkTaxPersonRecordIsCaling(pesonTaxInfoMap, errorDataMap, employeeAndTaxUnitToCalPersonMap, queryMonth, opType);
        TaxPersonRecordMutexUtils.addTaxPersonRecordMutexData(pesonTaxInfoMap, errorDataMap, employeeAndTaxUnitToCalPersonMap, queryMonth, opType, calTakObj);
        // Order matters: records are built in memory, then saved along with the failures, then
        // snapshots are occupied, and only then are the ids collected.
        try {
            // 开始生成报送记录，根据【员工id-申报单位id】获取上个月报送记录，与算薪结果对比得到【变动状态】
            beginGenTaxPersonRecordData(pesonTaxInfoMap, calTakObj, addTaxPersonRecordList);

            // 结束生成报送记录
            endGenTaxPersonRecordData(addTaxPersonRecordList, errorDataMap, failMap, detailId);

            // 占用快照
            doUseSnap(empTaxSnapRelId, addTaxPersonRecordList);

            // Ids are read from the record objects after the save, so only records that reached
            // this point are added to the instance list.
            addTaxPersonRecord(addTaxPersonRecordList.stream().map(addTaxPersonRecord -> addTaxPersonRecord.getLong("id")).collect(Collectors.toList()));
        } catch (Exception e) {
            // Any failure, including a failed snapshot occupation, is rethrown as KDBizException
            // with the original message, and the finally block still releases the mutex.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // 释放互斥
            TaxPersonRecordMutexUtils.releaseTaxPersonRecordMutexData(pesonTaxInfoMap, queryMonth, opType);
        }
    }


    /**
     * Groups snapshot detail ids by snapshot id and occupies them in one call; it does nothing for
     * the database path, whose map is null, or when no record was built.
     */
    private void doUseSnap(Map<Long, Long> empTaxSnapRelId, List<DynamicObject> addTaxPersonRecordList) {
        if (MapUtils.isEmpty(empTaxSnapRelId) || CollectionUtils.isEmpty(addTaxPersonRecordList)) {
            return;
        }
        // Details whose result produced no record, for example skipped by the change-status rules,
        // are excluded so their snapshots are not occupied.
        Set<Long> validEmpTaxCnsnDetIds = addTaxPersonRecordList.stream().map(obj -> obj.getLong("employeetaxcnsndet_id")).collect(Collectors.toSet());
        Map<Long, List<Long>> empTaxSnapToDetailMap = new HashMap<>(16);
        empTaxSnapRelId.forEach((key, value) -> {
            if (validEmpTaxCnsnDetIds.contains(key)) {
                // For example, the entries {d1→s1, d2→s1, d3→s2} with all three built become
                // {s1→[d1,d2], s2→[d3]}.
                empTaxSnapToDetailMap.computeIfAbsent(value, k -> new ArrayList<>()).add(key);
            }
        });
        if (!MapUtils.isEmpty(empTaxSnapToDetailMap)) {
            Map<String, Map<Long, List<Long>>> snapDataMap = new HashMap<>(16);
            snapDataMap.put("hsbs_employeetaxcnsndet", empTaxSnapToDetailMap);
            Map<String, Object> useSnapResult = SWCSnapshotHelper.getInstance().useSnap(snapDataMap);
            Boolean success = (Boolean) useSnapResult.get("success");
            // A missing or false success flag throws, which undoes nothing already saved in
            // endGenTaxPersonRecordData but does abort the rest of the batch.
            if (success == null || !success) {
                throw new KDBizException((String) useSnapResult.get("errorMsg"));
            }
        }
    }

    /**
     * 完成生成个税报送记录，保存数据和记录失败信息
     *
     * @param addTaxPersonRecordList 个税报送记录对象数组
     * @param errorDataMap           记录错误信息，用于后续生成错误记录
     * @param failMap                个税报送表单详情，记录失败信息
     * @param detailId               个税报送明细id
     */
    private void endGenTaxPersonRecordData(List<DynamicObject> addTaxPersonRecordList, Map<Long, Map<String, Object>> errorDataMap, Map<Long, String> failMap, Long detailId) {
        // 保存个税报送记录，需要判断 员工Id，申报单位Id，所属期间 是否重复
        if (addTaxPersonRecordList.size() > 0) {
            // Existing records for the same employee, tax unit and period are deleted before the
            // new ones are saved, so running generation again replaces records rather than
            // duplicating them.
            SWCDataServiceHelper taxPersonRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
            Set<Long> employeeIdSet = addTaxPersonRecordList.stream().map(taxPersonRecord -> taxPersonRecord.getLong("employee_id")).collect(Collectors.toSet());
            Set<Long> taxUnitIdSet = addTaxPersonRecordList.stream().map(taxPersonRecord -> taxPersonRecord.getLong("taxunit_id")).collect(Collectors.toSet());
            Set<String> belongPeriodSet = addTaxPersonRecordList.stream().map(taxPersonRecord -> taxPersonRecord.getString("belongperiod")).collect(Collectors.toSet());
            QFilter taxPersonRecordFilter = new QFilter("employee.id", "in", employeeIdSet);
            taxPersonRecordFilter.and("taxunit.id", "in", taxUnitIdSet);
            taxPersonRecordFilter.and("belongperiod", "in", belongPeriodSet);
            // The three IN filters match every combination of the collected values, so this load
            // can return more rows than the records being added.
            DynamicObject[] existTaxPersonRecordColl = taxPersonRecordHelper.load("id,employee.id,taxunit.id,belongperiod", new QFilter[]{taxPersonRecordFilter});
            if (existTaxPersonRecordColl != null && existTaxPersonRecordColl.length > 0) {
                // The exact triple key removes the extra rows from the cross product. For example,
                // adding (E1,T1) and (E2,T2) also loads an existing (E1,T2) row, and that row is
                // kept.
                Set<String> checkDeleteSet = addTaxPersonRecordList.stream().map(taxPersonRecord ->
                        taxPersonRecord.getLong("employee_id") + "_" +
                                taxPersonRecord.getLong("taxunit_id") + "_" +
                                taxPersonRecord.getString("belongperiod")).collect(Collectors.toSet());
                Set<Long> deleteIdSet = new HashSet<>(existTaxPersonRecordColl.length);
                for (DynamicObject existTaxPersonRecord : existTaxPersonRecordColl) {
                    if (checkDeleteSet.contains(existTaxPersonRecord.getLong("employee.id") + "_" +
                            existTaxPersonRecord.getLong("taxunit.id") + "_" +
                            existTaxPersonRecord.getString("belongperiod"))) {
                        deleteIdSet.add(existTaxPersonRecord.getLong("id"));
                    }
                }
                if (deleteIdSet.size() > 0) {
                    taxPersonRecordHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", deleteIdSet)});
                }
            }
            // Saving happens only when records were built; failures are still written below even
            // when the list is empty.
            taxPersonRecordHelper.save(addTaxPersonRecordList.toArray(new DynamicObject[addTaxPersonRecordList.size()]));
        }
        Date currentDate = new Date();
        // Each failure row is stamped with the current time and the current request user.
        Long userId = RequestContext.get().getCurrUserId();
        // 记录错误信息
        int fialCount = errorDataMap.size();
        if (fialCount > 0) {
            // The detail id ties the failure rows to one submission form detail, and the helper
            // receives failMap, whose size batchGenTaxPersonRecord uses for the success count.
            TaxDeclareUtils.genTaxRecordFailData(detailId, errorDataMap, currentDate, userId, failMap, null);
        }
    }


    /**
     * 查询符合条件的报送记录状态
     *
     * @param pesonTaxInfoMap 员工个税信息
     * @param queryMonth      所属期间
     * @return
     */
    private List<Long> checkTaxPersonRecordExistAndTaxStatus(Map<Long, DynamicObject> pesonTaxInfoMap, String queryMonth) {
        // Only these three send states block regeneration; records in any other state are replaced
        // by endGenTaxPersonRecordData.
        QFilter queryFilter = new QFilter("sendstatus", "in", new String[]{"sended", "sendsucc", "waitresult"});
        // An empty period string would drop the period condition in getTaxPersonRecordData, but
        // here it is always the task's month.
        DynamicObject[] taxPersonRecordData = getTaxPersonRecordData(pesonTaxInfoMap, queryMonth, queryFilter);
        if (taxPersonRecordData == null || taxPersonRecordData.length == 0) {
            return new ArrayList<>(0);
        }

        // 【员工id-申报单位id】形成集合
        Set<String> existSet = Arrays.stream(taxPersonRecordData).map(taxPersonRecordObj -> {
                    long employeeId1 = taxPersonRecordObj.getLong("employee.id");
                    long taxUnitId1 = taxPersonRecordObj.getLong("taxunit.id");
                    return employeeId1 + "_" + taxUnitId1;
                }
        ).collect(Collectors.toSet());
        // The returned ids are calculation result ids, ready to be removed from the caller's map.
        List<Long> unPassedCalPersonIdList = new ArrayList<>(existSet.size());
        for (Map.Entry<Long, DynamicObject> entry : pesonTaxInfoMap.entrySet()) {
            long calPersonId = entry.getKey();
            DynamicObject calPersonObj = entry.getValue();
            long employeeId = calPersonObj.getLong("employee.id");
            long taxUnitId = calPersonObj.getLong("employeetaxcnsndet.taxunit.id");
            String key = employeeId + "_" + taxUnitId;
            if (existSet.contains(key)) {
                unPassedCalPersonIdList.add(calPersonId);
            }
        }
        return unPassedCalPersonIdList;
    }


    /**
     * 查询已存在的个税报送记录数据
     *
     * @param pesonTaxInfoMap 员工个税信息
     * @param queryMonth      所属期间
     * @param queryFilter     查询过滤条件
     * @return
     */
    public DynamicObject[] getTaxPersonRecordData(Map<Long, DynamicObject> pesonTaxInfoMap, String queryMonth, QFilter queryFilter) {
        // 员工id列表
        Set<Long> employeeIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employee.id")).collect(Collectors.toSet());
        // 申报单位列表
        Set<Long> taxUnitIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employeetaxcnsndet.taxunit.id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and("taxunit.id", "in", taxUnitIdSet);
        if (SWCStringUtils.isNotEmpty(queryMonth)) {
            filter.and("belongperiod", "=", queryMonth);
        }
        if (queryFilter != null) {
            filter.and(queryFilter);
        }
        // 查询符合条件的报送记录状态
        return helper.load("id,employee.id,taxunit.id,taxstatus,employeetaxcnsndet.id,cardtype,cardno,employeev.id,pereduexp.id,perbankcard.id",
                new QFilter[]{filter});

    }

    /**
     * 开始生成个税报送记录
     *
     * @param pesonTaxInfoMap        员工个税信息
     * @param calTakObj              计薪任务对象
     * @param addTaxPersonRecordList 个税报送记录列表
     */
    private void beginGenTaxPersonRecordData(Map<Long, DynamicObject> pesonTaxInfoMap, DynamicObject calTakObj,
                                             List<DynamicObject> addTaxPersonRecordList) {
        // The previous month is derived from the task's tax start date, and its "yyyy-MM" form
        // selects the records used to decide each change status.
        Date taxStartDate = calTakObj.getDate("taxstartdate");
        Date beforeTaxStartDate = SWCDateTimeUtils.getBeforeMonth(taxStartDate);

        // 员工列表查询个人信息id，员工个税附表主表id列表
        Set<Long> employeeIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employee.id")).collect(Collectors.toSet());
        Set<Long> assignmentIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employeetaxcnsndet.assignment.id"))
                .collect(Collectors.toSet());
        // Missing entries in these maps leave the matching record fields unset instead of failing
        // the record.
        Map<Long, Long> employeeToPereduexpMap = TaxDeclareHelper.getPereduexpMapByEmployee(employeeIdSet);
        Map<Long, Long> employeeToBankCardMap = TaxDeclareHelper.getPerBankCardMapByEmployee(employeeIdSet);

        // 批量查询员工证件号数据，通过员工id生成id-员工证件数据的Map
        EmployeeTaxCNApplicationServiceImpl employeeTaxCNApplicationServiceImpl = new EmployeeTaxCNApplicationServiceImpl();
        List<Map<String, Object>> employeeParams = new ArrayList<>(employeeIdSet.size());
        for(Long employeeId : employeeIdSet) {
            Map<String, Object> param = new HashMap<>(3);
            employeeParams.add(param);
            param.put("employee", employeeId);
        }
        Map<Long, Map<String, Object>> employeeToCardInfoMap = employeeTaxCNApplicationServiceImpl.queryEmployeeInfoForTaxCN(employeeParams);

        // 查询任职对应的管理组织，跳过任职或起止日期为空的数据
        List<Map<String, Object>> assignmentParams = new ArrayList<>(assignmentIdSet.size());
        // Each result with an assignment and both dates contributes one parameter; results without
        // them get no admin org on their record.
        for (Map.Entry<Long, DynamicObject> entry : pesonTaxInfoMap.entrySet()) {
            DynamicObject calPeronObj = entry.getValue();
            Map<String, Object> param = new HashMap<>(3);
            long assignmentId = calPeronObj.getLong("employeetaxcnsndet.assignment.id");
            Date startDate = calPeronObj.getDate("employeetaxcnsndet.startdate");
            Date endDate = calPeronObj.getDate("employeetaxcnsndet.enddate");
            if (assignmentId == 0 || startDate == null || endDate == null) {
                continue;
            }
            param.put("assignment", calPeronObj.getLong("employeetaxcnsndet.assignment.id"));
            param.put("startdate", calPeronObj.getDate("employeetaxcnsndet.startdate"));
            param.put("enddate", calPeronObj.getDate("employeetaxcnsndet.enddate"));
            assignmentParams.add(param);
        }
        // This stays an empty map when no assignment qualifies, so later lookups return null
        // rather than throwing.
        Map<Long, Map<String, Object>> assignmentToAdminOrgMap = new HashMap<>(16);
        if (assignmentParams.size() > 0) {
            LOGGER.info("beginGenTaxPersonRecordData assignmentParams is: {}", assignmentParams);
            assignmentToAdminOrgMap = employeeTaxCNApplicationServiceImpl.queryMainEmpPosOrgRelMap(assignmentParams);
            LOGGER.info("beginGenTaxPersonRecordData assignmentToAdminOrgMap is: {}", assignmentToAdminOrgMap);
        }

        // 查询符合条件的上月报送记录
        String queryMonth = SWCDateTimeUtils.format(beforeTaxStartDate, "yyyy-MM");
        // A null queryFilter means every previous-month record for these employees and tax units
        // counts, whatever its send state.
        DynamicObject[] taxPersonRecordData = getTaxPersonRecordData(pesonTaxInfoMap, queryMonth, null);

        // 【员工id-申报单位id】对应的上月报送记录
        Map<String, DynamicObject> beforeTaxPersonRecordMap = new HashMap<>(taxPersonRecordData.length);
        for (DynamicObject taxPersonRecordObj : taxPersonRecordData) {
            long employeeId = taxPersonRecordObj.getLong("employee.id");
            long taxUnitId = taxPersonRecordObj.getLong("taxunit.id");
            beforeTaxPersonRecordMap.put(employeeId + "_" + taxUnitId, taxPersonRecordObj);
        }

        SWCDataServiceHelper taxPersonRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // 查询配置的个税变动配置表
        String queryConfig = getTaxPersonChangeQueryConfig();
        // 查询上月报送记录及员工个税附表主表
        Set<Long> beforeEmpTaxDetIdSet = Arrays.stream(taxPersonRecordData).collect(Collectors.toList()).stream()
                .map(taxPersonRecordObj -> taxPersonRecordObj.getLong("employeetaxcnsndet.id"))
                .collect(Collectors.toSet());
        // 查询月度个税附表主表
        Set<Long> curEmpTaxDetIdSet = pesonTaxInfoMap.values().stream().map(calPersonObj -> calPersonObj.getLong("employeetaxcnsndet.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> beforeEmpTaxDetMap = new HashMap<>(taxPersonRecordData.length);
        Map<Long, DynamicObject> curEmpTaxDetMap = new HashMap<>(pesonTaxInfoMap.size());
        List<String> queryConfigFieldList = new ArrayList<>(taxPersonRecordData.length);
        // Both detail maps stay empty without a configuration, which is harmless because
        // checkTaxPersonRecordChange then never reads them.
        if (SWCStringUtils.isNotEmpty(queryConfig)) {
            // 获取到查询字段
            List<QuerySelectField> selectQueryFieldList = ((QueryEntityType) EntityMetadataCache.getDataEntityType(queryConfig)).getSelectFields();
            queryConfigFieldList = selectQueryFieldList.stream().map(QuerySelectField::getAlias).collect(Collectors.toList());
            queryTaxPersonChangeConfigData(beforeEmpTaxDetIdSet, queryConfig, beforeEmpTaxDetMap, queryConfigFieldList);
            queryTaxPersonChangeConfigData(curEmpTaxDetIdSet, queryConfig, curEmpTaxDetMap, queryConfigFieldList);
        }
        for (Map.Entry<Long, DynamicObject> entry : pesonTaxInfoMap.entrySet()) {
            DynamicObject calPersonObj = entry.getValue();
            long employeeId = calPersonObj.getLong("employee.id");
            long taxUnitId = calPersonObj.getLong("employeetaxcnsndet.taxunit.id");
            String checkKey = employeeId + "_" + taxUnitId;
            // Status is read from the detail attached to the result, which for the lack path is
            // the snapshot detail set earlier.
            String taxStatus = calPersonObj.getString("employeetaxcnsndet.taxstatus");
            // 是否是独立算薪的结果
            boolean fromDatabase = calPersonObj.getDataEntityState().getFromDatabase();
            LOGGER.info("[taxpersonrecord]beginGenTaxPersonRecordData checkKey:{},taxStatus:{},fromDatabase:{}", checkKey, taxStatus, fromDatabase);
            // Database results with status "1" compare against last month: no record gives NEW, a
            // previous status "1" gives UNCHANGE or CHANGE, and a previous "0" gives NEW. Any
            // other previous status builds nothing.
            if (fromDatabase && SWCStringUtils.equals(taxStatus, "1")) {
                // 非缺失算薪结果数据，则与上月数据比较，来判断 变动状态
                // 上一个月报送记录，如果没有数据，则是新增
                DynamicObject beforeTaxPersonRecordObj = beforeTaxPersonRecordMap.get(checkKey);
                if (SWCObjectUtils.isEmpty(beforeTaxPersonRecordObj)) {
                    buildTaxPersonRecordData(calPersonObj, calTakObj, addTaxPersonRecordList, taxPersonRecordHelper,
                            TaxPersonRecordChangeEnums.NEW.getCode(), employeeToPereduexpMap, employeeToBankCardMap, employeeToCardInfoMap, assignmentToAdminOrgMap);
                    continue;
                }
                // 有上一个月报送记录，需要比较关键字段变化，来判断变动状态
                String befordTaxStatus = beforeTaxPersonRecordObj.getString("taxstatus");
                if (SWCStringUtils.equals(befordTaxStatus, "1")) {
                    // 生成一条新的报送记录，和上月报送记录进行关键字段对比得出变动状态
                    List<DynamicObject> preTaxPersonRecordList = new ArrayList<>(1);
                    buildTaxPersonRecordData(calPersonObj, calTakObj, preTaxPersonRecordList, taxPersonRecordHelper,
                            TaxPersonRecordChangeEnums.UNCHANGE.getCode(), employeeToPereduexpMap, employeeToBankCardMap, employeeToCardInfoMap, assignmentToAdminOrgMap);
                    DynamicObject preTaxPersonRecordObj = preTaxPersonRecordList.get(0);
                    boolean isChanged = checkTaxPersonRecordChange(preTaxPersonRecordObj, beforeTaxPersonRecordObj, queryConfig,
                            beforeEmpTaxDetMap, curEmpTaxDetMap, queryConfigFieldList);
                    if (isChanged) {
                        // The send status is forced back to unsent because building with UNCHANGE
                        // may have set it to sent under calculation method "2".
                        preTaxPersonRecordObj.set("changetype", TaxPersonRecordChangeEnums.CHANGE.getCode());
                        preTaxPersonRecordObj.set("sendstatus", TaxPersonSendStatusEnum.UNSEND.getCode());
                    }
                    addTaxPersonRecordList.add(preTaxPersonRecordObj);
                } else if (SWCStringUtils.equals(befordTaxStatus, "0")) {
                    buildTaxPersonRecordData(calPersonObj, calTakObj, addTaxPersonRecordList, taxPersonRecordHelper,
                            TaxPersonRecordChangeEnums.NEW.getCode(), employeeToPereduexpMap, employeeToBankCardMap, employeeToCardInfoMap, assignmentToAdminOrgMap);
                }
            } else if (!fromDatabase && SWCStringUtils.equals(taxStatus, "0")) {
                // 缺失算薪结果数据，如果【个税申报状态】的值为不预扣不缴税，则先生成记录，再对变动状态赋值“减少”，否则不处理
                buildTaxPersonRecordData(calPersonObj, calTakObj, addTaxPersonRecordList, taxPersonRecordHelper, TaxPersonRecordChangeEnums.REDUCE.getCode(),
                        employeeToPereduexpMap, employeeToBankCardMap, employeeToCardInfoMap, assignmentToAdminOrgMap);
            }
        }
    }

    /**
     * 查询个税报送变动配置数据
     *
     * @param empTaxDetIdSet       员工个税主附表id
     * @param queryConfig          查询配置
     * @param empTaxDetMap         员工个税主附表map
     * @param queryConfigFieldList 查询配置表列表
     */
    private void queryTaxPersonChangeConfigData(Set<Long> empTaxDetIdSet, String queryConfig, Map<Long, DynamicObject> empTaxDetMap, List<String> queryConfigFieldList) {
        // The select list is "id" followed by the configured aliases, for example "id,a,b"; "id"
        // is needed to key the map.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        for (String queryConfigField : queryConfigFieldList) {
            sb.append(",").append(queryConfigField);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(queryConfig);
        QFilter filter = new QFilter("id", "in", empTaxDetIdSet);
        // Rows are loaded by detail id from the configured entity, so the ids must be valid keys
        // of that entity.
        DynamicObject[] taxPersonChangeConfigData = helper.load(sb.toString(), new QFilter[]{filter});
        // With no rows the map stays as it was, and later comparisons treat the missing details as
        // unchanged.
        if (taxPersonChangeConfigData == null || taxPersonChangeConfigData.length == 0) {
            return;
        }

        for (DynamicObject taxPersonChangeConfigObj : taxPersonChangeConfigData) {
            empTaxDetMap.put(taxPersonChangeConfigObj.getLong("id"), taxPersonChangeConfigObj);
        }
    }

    /**
     * 检查与上个月报送记录是否有变动
     *
     * @param taxPersonRecordObj       个税报送记录
     * @param beforeTaxPersonRecordObj 上个月个税报送记录
     * @param queryConfig              个税变动配置表
     * @param beforeEmpTaxDetMap       员工上个月个税附表主表map
     * @param curEmpTaxDetMap          员工本月个税附表主表map
     * @param queryConfigFieldList     配置表查询字段列表
     * @return
     */
    private boolean checkTaxPersonRecordChange(DynamicObject taxPersonRecordObj, DynamicObject beforeTaxPersonRecordObj, String queryConfig,
                                               Map<Long, DynamicObject> beforeEmpTaxDetMap, Map<Long, DynamicObject> curEmpTaxDetMap, List<String> queryConfigFieldList) {
        // The comparison mode depends only on whether a configuration name exists, not on whether
        // its query returned rows.
        if (SWCStringUtils.isEmpty(queryConfig)) {
            // 标准判断字段
            return standardCheckTaxPersonRecordChange(taxPersonRecordObj, beforeTaxPersonRecordObj);
        }
        // 按照配置表判断变化
        return checkTaxPersonRecordChangeByQueryConfig(taxPersonRecordObj, beforeTaxPersonRecordObj, beforeEmpTaxDetMap, curEmpTaxDetMap, queryConfigFieldList);

    }


    /**
     * 获取个税变动配置表
     *
     * @return
     */
    private String getTaxPersonChangeQueryConfig() {
        // Only the single parameter key is requested, and a missing parameter or map returns null.
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add("SWC_HSAS_TAXPERSONCHANGE_QUERYCONFIG");
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String queryConfig = MapUtils.getString(systemParam, "SWC_HSAS_TAXPERSONCHANGE_QUERYCONFIG", null);
        return queryConfig;
    }

    /**
     * 根据查询配置来进行个税报送记录变化的判定
     *
     * @param taxPersonRecordObj       变动记录
     * @param beforeTaxPersonRecordObj 上一个月的个税报送记录
     * @param beforeEmpTaxDetMap       上一个月员工个税附表主表map
     * @param curEmpTaxDetMap          本月员工个税附表主表map
     * @param queryConfigFieldList     配置表查询字段列表
     * @return
     */
    private boolean checkTaxPersonRecordChangeByQueryConfig(DynamicObject taxPersonRecordObj, DynamicObject beforeTaxPersonRecordObj,
                                                            Map<Long, DynamicObject> beforeEmpTaxDetMap, Map<Long, DynamicObject> curEmpTaxDetMap, List<String> queryConfigFieldList) {
        // The previous record stores its detail id under the "employeetaxcnsndet_id" property,
        // which keys the previous month's map.
        long beforeEmployeeTaxcnsndetId = beforeTaxPersonRecordObj.getLong("employeetaxcnsndet_id");
        DynamicObject beforeEmployeeTaxcnsndetObj = beforeEmpTaxDetMap.get(beforeEmployeeTaxcnsndetId);
        // A missing detail on either side returns false, so the record stays UNCHANGE and keeps
        // whatever send status it was built with.
        if (SWCObjectUtils.isEmpty(beforeEmployeeTaxcnsndetObj)) {
            // 配置表无信息，无法比较，则表明未发生变动
            return false;
        }
        long employeeTaxcnsndetId = taxPersonRecordObj.getLong("employeetaxcnsndet_id");
        DynamicObject employeeTaxcnsndetObj = curEmpTaxDetMap.get(employeeTaxcnsndetId);
        if (SWCObjectUtils.isEmpty(employeeTaxcnsndetObj)) {
            // 配置表无信息，无法比较，则表明未发生变动
            return false;
        }

        boolean isChanged = false;
        // The first alias whose values differ marks the record changed; the order of aliases only
        // affects how soon the loop stops.
        for (String queryConfigField : queryConfigFieldList) {
            if (!SWCObjectUtils.equals(beforeEmployeeTaxcnsndetObj.get(queryConfigField), employeeTaxcnsndetObj.get(queryConfigField))) {
                isChanged = true;
                break;
            }
        }

        return isChanged;
    }

    /**
     * 默认按照字段进行比较
     *
     * @param taxPersonRecordObj       变动记录
     * @param beforeTaxPersonRecordObj 上一个月的个税报送记录
     * @return
     */
    private boolean standardCheckTaxPersonRecordChange(DynamicObject taxPersonRecordObj, DynamicObject beforeTaxPersonRecordObj) {
        // 员工个税主表id
        long employeeTaxcnsndetId = taxPersonRecordObj.getLong("employeetaxcnsndet_id");
        // The new record holds plain id values under "_id" names, while the loaded previous record
        // is read through its reference paths; the first difference found returns true.
        long beforeEmployeeTaxcnsndetId = beforeTaxPersonRecordObj.getLong("employeetaxcnsndet.id");
        if (employeeTaxcnsndetId != beforeEmployeeTaxcnsndetId) {
            return true;
        }

        // 员工个税扩展表id
        long employeevId = taxPersonRecordObj.getLong("employeev_id");
        long beforeEmployeevId = beforeTaxPersonRecordObj.getLong("employeev.id");
        if (employeevId != beforeEmployeevId) {
            return true;
        }


        // 员工个税附属表id
        long pereduexpId = taxPersonRecordObj.getLong("pereduexp_id");
        long beforePereduexpId = beforeTaxPersonRecordObj.getLong("pereduexp.id");
        if (pereduexpId != beforePereduexpId) {
            return true;
        }

        // 银行信息
        long perbankcardId = taxPersonRecordObj.getLong("perbankcard_id");
        long beforePerbankcardId = beforeTaxPersonRecordObj.getLong("perbankcard.id");
        if (perbankcardId != beforePerbankcardId) {
            return true;
        }


        // 证件类型
        String cardType = taxPersonRecordObj.getString("cardtype");
        String beforeCardType = beforeTaxPersonRecordObj.getString("cardtype");
        // Card type and number are compared as strings, so a null against a non-null value counts
        // as a change.
        if (!SWCStringUtils.equals(cardType, beforeCardType)) {
            return true;
        }

        // 证件号码
        String cardNo = taxPersonRecordObj.getString("cardno");
        String beforeCardNo = beforeTaxPersonRecordObj.getString("cardno");
        if (!SWCStringUtils.equals(cardNo, beforeCardNo)) {
            return true;
        }
        return false;
    }

    /**
     * 构建个税报送记录数据
     *
     * @param calPersonObj                算薪结果对象
     * @param calTakObj                   计薪任务对象
     * @param addTaxPersonRecordList      需要新增的个税报送记录列表
     * @param taxPersonRecordHelper       个税报送记录帮助类
     * @param changeTypeVal               变化状态，例如 新增、减少、变化、不变
     * @param employeeToPereduexpMap      员工人员关系维度，个税附属表Id映射
     * @param employeeToBankCardMap       员工人员关系维度，个税银行卡Id映射
     * @param employeeToCardInfoMap       员工证件信息映射
     * @param assignmentToAdminOrgMap     任职管理组织映射
     */
    private void buildTaxPersonRecordData(DynamicObject calPersonObj, DynamicObject calTakObj,
                                          List<DynamicObject> addTaxPersonRecordList, SWCDataServiceHelper taxPersonRecordHelper, String changeTypeVal,
                                          Map<Long, Long> employeeToPereduexpMap, Map<Long, Long> employeeToBankCardMap, Map<Long, Map<String, Object>> employeeToCardInfoMap,
                                          Map<Long, Map<String, Object>> assignmentToAdminOrgMap) {
        // A new empty record is created for each call and appended to the given list; nothing is
        // saved here.
        DynamicObject taxPersonRecordObj = taxPersonRecordHelper.generateEmptyDynamicObject();

        long employeeId = calPersonObj.getLong("employee.id");
        // 员工Id
        taxPersonRecordObj.set("employee_id", employeeId);

        // 员工个税扩展ID
        taxPersonRecordObj.set("employeetaxcnsndet_id", calPersonObj.get("employeetaxcnsndet.id"));

        // 证件类型及证件号码
        Map<String, Object> cardInfoMap = employeeToCardInfoMap.get(employeeId);
        // Card type takes the credential type name and card number takes the number from the
        // employee's card info; both stay unset when no info exists.
        if (cardInfoMap != null && cardInfoMap.size() > 0) {
            taxPersonRecordObj.set("cardtype", cardInfoMap.get("credentialstypename"));
            taxPersonRecordObj.set("cardno", cardInfoMap.get("percrenumber"));
        }

        // 管理组织
        long assignmentId = calPersonObj.getLong("employeetaxcnsndet.assignment.id");
        Map<String, Object> adminOrgMap = assignmentToAdminOrgMap.get(assignmentId);
        // The admin org is set only when the assignment query returned an entry for this
        // assignment.
        if (adminOrgMap != null && adminOrgMap.size() > 0) {
            taxPersonRecordObj.set("adminorg_id", adminOrgMap.get("adminorg"));
        }

        // 个税开始时间
        Date taxStartDate = calTakObj.getDate("taxstartdate");
        taxPersonRecordObj.set("startdate", taxStartDate);

        // 个税结束时间
        taxPersonRecordObj.set("enddate", calTakObj.getDate("taxenddate"));

        // 所属期间，格式：年-月
        taxPersonRecordObj.set("belongperiod", SWCDateTimeUtils.format(taxStartDate, "yyyy-MM"));

        // 申报单位
        taxPersonRecordObj.set("taxunit_id", calPersonObj.get("employeetaxcnsndet.taxunit.id"));

        // 变动状态，例如 新增、减少、变化、不变
        taxPersonRecordObj.set("changetype", changeTypeVal);

        // 个税申报状态
        taxPersonRecordObj.set("taxstatus", calPersonObj.get("employeetaxcnsndet.taxstatus"));

        // 报送记录发送状态
        String calRuleTaxCalMethod = calTakObj.getString("calrulev.trdtaxcalmethod");
        // A record counts as already sent only when the task's rule uses method "2" and the change
        // type is UNCHANGE; NEW, CHANGE and REDUCE always start unsent.
        if (SWCStringUtils.isNotEmpty(calRuleTaxCalMethod)
                && "2".equals(calRuleTaxCalMethod)
                && TaxPersonRecordChangeEnums.UNCHANGE.getCode().equals(changeTypeVal)) {
            taxPersonRecordObj.set("sendstatus", TaxPersonSendStatusEnum.SENDED.getCode());
        } else {
            taxPersonRecordObj.set("sendstatus", TaxPersonSendStatusEnum.UNSEND.getCode());
        }
        // 计薪任务Id
        taxPersonRecordObj.set("caltask_id", calTakObj.getLong("id"));

        // 员工个税扩展表ID
        Object employeeVObj = calPersonObj.get("employeev");
        Long employeeVId;
        // The employee version field may hold a plain Long id or a referenced object, so both
        // shapes are accepted and reduced to an id.
        if (employeeVObj instanceof Long) {
            employeeVId = (Long) employeeVObj;
        } else {
            employeeVId = calPersonObj.getLong("employeev.id");
        }
        taxPersonRecordObj.set("employeev_id", employeeVId);


        // 附属信息ID
        Long pereduexpId = employeeToPereduexpMap.get(employeeId);
        // Zero ids are skipped so the reference stays empty; standardCheckTaxPersonRecordChange
        // reads both cases as 0.
        if (pereduexpId != null && pereduexpId != 0) {
            taxPersonRecordObj.set("pereduexp_id", pereduexpId);
        }

        // 银行卡信息ID
        Long bankCardId = employeeToBankCardMap.get(employeeId);
        if (bankCardId != null && bankCardId != 0) {
            taxPersonRecordObj.set("perbankcard_id", bankCardId);
        }

        addTaxPersonRecordList.add(taxPersonRecordObj);
    }

    /**
     * True for plan 1 or 2, that is, whenever getTaxCalSet does not return 0.
     */
    public static boolean checkTaxPersonRecord(Long calTaskId) {
        return getTaxCalSet(calTaskId) > 0;
    }

    /**
     * 返回个税计算方案
     *
     * @param calTaskId
     * @return
     */
    public static int getTaxCalSet(Long calTaskId) {
        DynamicObject calTaskObj = getTaskInfo(calTaskId);
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            return 0;
        }
        long countryId = calTaskObj.getLong("country.id");

        // 企业是否启用启用【HRBP个税计算】如果开启不生成报送记录
        Boolean enableTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        // The check is made before the rule fields, so an enabled country returns 0 even when the
        // rule itself opens tax declaration.
        if (enableTaxCal) {
            return 0;
        }
        // 算薪规则 是否 开启个税申报
        String openTaxCal = calTaskObj.getString("calrulev.opentaxcal");
        if (!SWCStringUtils.equals("2", openTaxCal)) {
            return 0;
        }

        // 算薪规则是否采用个税托管方式
        if (calTaskObj.getBoolean("calrulev.istrdtaxcal")) {
            return 2;
        }
        return 1;
    }


    private static DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The field list sets exactly which task properties are loaded, so any property read from
        // this object later must appear in it.
        String field = "name,number,country.id,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,payrollscene.name,tasktype,"
                + "payrollgroupv.currency.number,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.totalsalary.id,calrulev.netsalary.id,calrulev.bsled,calrulev.opentaxcal,calrulev.istrdtaxcal,"
                + "paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,payrolldate,calcount,aftercal,periodcategory,period.name,"
                + "payrollgroupv.currency.amtprecision,payrollgroupv.currency.name,payrollscenev.schemeaftercal.id";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }


    /**
     * 获取算薪规则中的个税计算方式
     *
     * @param calRuleVid 算薪规则Id
     * @return
     */
    public static String getTrdTaxCalModeByCalRuleVid(Long calRuleVid) {
        // A null rule id returns an empty string without querying.
        if (calRuleVid == null) {
            return "";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // The rule is loaded by its id with only the method field, and its value is returned as
        // stored.
        DynamicObject calRule = helper.queryOriginalOne("id,trdtaxcalmethod", calRuleVid);
        return calRule.getString("trdtaxcalmethod");
    }
}
