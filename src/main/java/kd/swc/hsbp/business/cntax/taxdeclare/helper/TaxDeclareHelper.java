/*
 * Gathers the shared lookups and bookkeeping behind tax declaration generation and sending. It
 * builds progress cache keys, writes the generation operation log, loads calculation persons,
 * last-month send records, highest-education ids and bank-card ids, and tracks progress in the
 * hsas app cache. Every progress method builds its key through getTaxDeclareProgresKey, so a
 * writer and a reader only share an entry when they pass the same pattern, task id and uuId.
 * setProgressToCache and updateTaxPersonSendProgress merge batch counts into the cached
 * TaxDeclareGenProgressInfo, and addTaxDeclareLog later reads an entry to log its totals.
 * updateTaxPersonRecordForFail marks a task's records as send failures and feeds their count into
 * the send progress.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.TaxDeclareTypeEnum;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申报记录工具
 */
public class TaxDeclareHelper {

    private final static Log LOGGER = LogFactory.getLog(TaxDeclareHelper.class);

    /**
     * 算薪人员默认需要查询的字段
     */
    public static final String CALPERSON_PROPERTIES = "id,employee.id,employeev.id,employeetaxcnsnapid,employeetaxcnsndet.id,employeetaxcnsndet.taxstatus,taxstatus,taxunit.id,employeetaxcnsndet.taxunit.id,employeetaxcnsndet.adminorg.id,employeetaxcnsndet.assignment.id,employeetaxcnsndet.startdate,employeetaxcnsndet.enddate,calstatus";

    /**
     * 报送记录默认需要查询的字段
     */
    public static final String TAXPERSONRECORD_PROPERTIES = "id,employee.id,employee.sourcevid,employeev.id,employeetaxcnsnapid,employeetaxcnsndet.id,employeetaxcnsndet.taxstatus,taxstatus,taxunit.id,employeetaxcnsndet.taxunit.id,employeetaxcnsndet.adminorg.id,employeetaxcnsndet.assignment.id,employeetaxcnsndet.startdate,employeetaxcnsndet.enddate";

    /**
     * Field list for hsbs_employeetaxcnsnrel rows; unlike the two lists above, the snapshot detail
     * fields sit under the snapdet reference rather than employeetaxcnsndet.
     */
    public static final String EMPLOYEETAXCNSNREL_PROPERTIES = "id,snapid,snapdet,snapdet.id,snapdet.employee.id,snapdet.taxunit.id,snapdet.assignment.id,snapdet.startdate,snapdet.enddate,snapdet.taxstatus";

    /**
     * 获取个税申报生成进度条标识的KEY值
     *
     * @param calTaskId
     * @param taxDeclareType
     * @param uuId
     * @return
     */
    public static String getTaxDeclareProgresKey(Long calTaskId, String taxDeclareType, String uuId) {
        // taxDeclareType is used as the format pattern, and calTaskId fills its %s; e.g. pattern
        // taxPersonRecord_send_progress_%s, task 100 and uuId abc give
        // taxPersonRecord_send_progress_100_abc, while a pattern without %s ignores the task id.
        return String.format(Locale.ROOT, taxDeclareType, calTaskId) + "_" + uuId;
    }

    /**
     * 新增个税申报生成操作日志
     *
     * @param calTaskId
     * @param taxDeclareType
     */
    public static void addTaxDeclareLog(Long calTaskId, String taxDeclareType, String uuId) {
        // Reads the entry the generation run left under its progress key, which both kinds of run
        // build from the same pattern; it must exist, since its success and fail counts go
        // straight into the log message.
        TaxDeclareGenProgressInfo progressInfo = SWCAppCache.get("hsas").get(getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        // The defaults describe the tax person send-data log; only a type equal to the TAXWITHHOLD
        // code switches the operation key, message and form to the withholding declaration.
        String opKey = "donothing_gentaxdata";
        MultiLangEnumBridge bridge = new MultiLangEnumBridge("个税人员报送数据生成成功{0}人，失败{1}人。", "TaxDeclareHelper_0", "swc-hsbp-business");
        String billFormId = "hsas_taxpersonrecord";
        if (SWCStringUtils.equals(taxDeclareType, TaxDeclareTypeEnum.TAXWITHHOLD.getCode())) {
            opKey = "gentaxdata";
            bridge = new MultiLangEnumBridge("个税扣缴申报数据生成成功{0}人，失败{1}人。", "TaxDeclareHelper_1", "swc-hsbp-business");
            billFormId = "hsas_taxwithholddcl";
        }
        // The two counts fill {0} and {1} of the chosen message, success first.
        SWCOpLogServiceHelper.addOpLog("hsas", billFormId, opKey, "", bridge, String.valueOf(progressInfo.getSuccess()), String.valueOf(progressInfo.getFail()));
    }


    /**
     * 根据算薪任务查询区间内所有的算薪人员
     *
     * @param calTaskId
     * @return
     */
    public List<Long> queryCalPersonIdsByCalTaskId(Long calTaskId, IFormView view) {
        // Collects the calculation persons of the task, narrowed by any data rule filters that
        // apply to hsas_calperson for the resolved app.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", QCP.equals, calTaskId);
        // The app id comes from the view, with the fixed value as fallback; the second fixed
        // identifier is passed through unchanged.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X", view), "hsas_calperson", "47150e89000000ac");
        // A null filter list adds no restriction here, so every person of the task is returned.
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        DynamicObject[] calPersonColl = helper.queryOriginalArray("id", new QFilter[]{filter});
        return Arrays.stream(calPersonColl).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 根据归属区间查询扣缴申报上个月的报送人员记录
     *
     * @param taxStartDate
     * @param payrollDate
     * @return
     */
    public List<Long> queryLastMonthTaxPersonRecordIdByTaxPeriod(Date taxStartDate, Date payrollDate, IFormView view) {
        // Both dates are needed: taxStartDate picks the prior month and payrollDate the current
        // period; if either is null, the result is an empty list.
        if (taxStartDate == null || payrollDate == null) {
            LOGGER.info("queryLastMonthTaxPersonRecordByTaxPeriod taxStartDate == null || payrollDate == null。");
            return Lists.newArrayListWithCapacity(0);
        }
        // Gives the month before taxStartDate as yyyy-MM; a start in month M gives the string for
        // month M-1.
        String taxMonth = SWCDateTimeUtils.format(SWCDateTimeUtils.getBeforeMonth(taxStartDate), "yyyy-MM");
        // Finds records of that prior month with tax status 1 whose employee and tax unit have no
        // calculation person in the payrollDate period. The first parameter binds b.fbelongperiod
        // and the second binds a.fbelongperiod, so the array order must match.
        String querySql = "select a.fid from t_hsas_taxpersonrecord a  left join  t_hsas_calperson b on  a.femployeeid =b.femployeeid " +
                " and a.ftaxunitid =b.ftaxunitid  and b.fbelongperiod = ?  where a.ftaxstatus = '1' and  ( b.fid is null or b.fid = 0) and  a.fbelongperiod = ?;";

        // The SQL applies no data rules, so the ids are queried again below with the data rule
        // filters; the set also drops any id the join repeats.
        Set<Long> taxPersonRecordIds = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[]{payrollDate, taxMonth}, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> idSet = new HashSet<>(16);
                while (rs.next()) {
                    idSet.add(rs.getLong(1));
                }
                return idSet;
            }
        });
        if (CollectionUtils.isEmpty(taxPersonRecordIds)) {
            return Lists.newArrayListWithCapacity(0);
        }
        LOGGER.info("TaxDeclareHelper queryLastMonthTaxPersonRecordIdByTaxPeriod taxPersonRecordIds.size:{}", taxPersonRecordIds.size());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("id", QCP.in, taxPersonRecordIds);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X", view), "hsas_taxpersonrecord", "47150e89000000ac");
        // Unlike queryCalPersonIdsByCalTaskId, a null filter list here gives an empty result
        // rather than an unrestricted one.
        if (authorizedDataRuleQFilter == null) {
            return Lists.newArrayListWithCapacity(0);
        }
        for (QFilter qFilter : authorizedDataRuleQFilter) {
            filter.and(qFilter);
        }
        DynamicObject[] texPersonRecordDyns = helper.queryOriginalArray("id", new QFilter[]{filter});
        return Arrays.stream(texPersonRecordDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 查询算薪人员、个税报送人员记录台账、建档人员单位信息
     *
     * @param pkIds
     * @param entityName
     * @return
     */
    public static List<DynamicObject> getTargetDynamicObjects(List<Long> pkIds, String entityName) {
        // Null or empty ids return an empty list without running a query.
        if (CollectionUtils.isEmpty(pkIds)) {
            return Lists.newArrayListWithCapacity(0);
        }
        String selectFields;
        // The field list follows the entity name; any name other than the two checked ones gets
        // the tax person record fields, so an entity with other fields needs its own branch.
        if ("hsas_calperson".equals(entityName)) {
            selectFields = CALPERSON_PROPERTIES;
        } else if ("hsbs_employeetaxcnsnrel".equals(entityName)) {
            selectFields = EMPLOYEETAXCNSNREL_PROPERTIES;
        } else {
            selectFields = TAXPERSONRECORD_PROPERTIES;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", QCP.in, pkIds);
        // Uses load rather than the original-query calls above, returning entity objects with the
        // chosen fields.
        return Arrays.stream(helper.load(selectFields, new QFilter[]{filter})).collect(Collectors.toList());
    }

    /**
     * Resolves the app id used for permission checks from the view, falling back to defaultValue.
     */
    private String getCheckRightAppId(String defaultValue, IFormView view) {
        String sourceAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, defaultValue);
        return sourceAppId;
    }


    /**
     * 查询人员最高学历信息
     *
     * @param employeeIds
     * @return <employeeid, pereduexpid>
     */
    public static Map<Long, Long> getPereduexpMapByEmployee(Set<Long> employeeIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_pereduexp");
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIds);
        // Only rows flagged ishighestdegree are read.
        filter.and(new QFilter("ishighestdegree", QCP.equals, true));
        DynamicObjectCollection pereduexpColl = helper.queryOriginalCollection("id,employee.id", new QFilter[]{filter});
        if (pereduexpColl == null || pereduexpColl.size() == 0) {
            return new HashMap<>(0);
        }
        // The three-argument collect lets a later row for the same employee overwrite an earlier
        // one, where Collectors.toMap would throw on a duplicate key; which row wins then follows
        // the order the rows are read in.
        return pereduexpColl.stream().collect(HashMap::new, (m, v) -> m.put(v.getLong("employee.id"), v.getLong("id")), HashMap::putAll);
    }


    /**
     * 查询人员银行卡信息
     *
     * @param employeeIds
     * @return <employeeid, perbankcardid>
     */
    public static Map<Long, Long> getPerBankCardMapByEmployee(Set<Long> employeeIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIds);
        // Cards are limited to the current, undeleted version with the fixed card purpose id.
        filter.and("iscurrentversion", QCP.equals, true);
        filter.and("isdelete", QCP.equals, false);
        filter.and("cardpurpose.fbasedataid_id", QCP.equals, 1002000L);

        DynamicObjectCollection perBankCardColl = helper.queryOriginalCollection("id,employee.id", new QFilter[]{filter});
        if (perBankCardColl == null || perBankCardColl.size() == 0) {
            return new HashMap<>(0);
        }
        // Follows the same overwrite rule as the education map: each employee keeps one card id,
        // and the last row read wins.
        return perBankCardColl.stream().collect(HashMap::new, (m, v) -> m.put(v.getLong("employee.id"), v.getLong("id")), HashMap::putAll);
    }


    /**
     * 更新生成进度缓存
     *
     * @param taskId
     * @param result
     */
    public static void setProgressToCache(final long taskId, Map<String, SWCOperationResult> result, String uuId) {

        // Merges one genTaxPersonRecord batch into the generation progress. If no entry is cached,
        // nothing happens, so the entry must be created before the batches run.
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        if (progress != null) {
            //合并操作结果
            SWCOperationResult genTaxPersonRecordResult = result.get("genTaxPersonRecord");
            int finishCount = progress.getFinish() + genTaxPersonRecordResult.getTotal();
            int successCount = progress.getSuccess() + genTaxPersonRecordResult.getSuccess();
            // Fail is recounted from map sizes taken before the merge below; e.g. 3 cached
            // failures plus 2 new ones give 5.
            int failCount = progress.getFailMap().size() + genTaxPersonRecordResult.getFailMap().size();
            // E.g. total 100, cached finish 40 and a batch total of 60 give finish 100 and remain
            // 0, so status becomes 2; otherwise it stays 1.
            int remain = progress.getTotal() - finishCount;
            progress.getFailMap().putAll(genTaxPersonRecordResult.getFailMap());
            progress.setFinish(finishCount);
            progress.setSuccess(successCount);
            progress.setFail(failCount);
            progress.setStatus(1);
            if (remain == 0) {
                progress.setStatus(2);
            }
            // The updated object is put back under the same key so later batches and readers of
            // the entry see the merged counts.
            SWCAppCache.get("hsas").put(getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), progress);
        }
    }

    /**
     * 更新报送进度
     *
     * @param taskId
     * @param uuId
     * @param successCount
     * @param failCount
     */
    public static void updateTaxPersonSendProgress(long taskId, String uuId, int successCount, int failCount, int total) {
        LOGGER.info("updateTaxPersonSendProgress start,taskId = {},uuId = {}", taskId, uuId);
        // The lock is keyed on uuId alone, so concurrent updates for one run are serialized around
        // the read-modify-write of the cache entry.
        String lockKey = "_taxPersonSendProgress_" + uuId;
        DLock lock = DLock.create(lockKey);
        try {
            // Waits up to two minutes (2 * 60 * 1000 ms); on timeout the update is only logged,
            // and its counts are not applied.
            if (lock.tryLock(2 * 60 * 1000L)) {
                TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas")
                        .get(getTaxDeclareProgresKey(taskId, "taxPersonRecord_send_progress_%s", uuId), TaxDeclareGenProgressInfo.class);
                if (progress != null) {
                    // Counts accumulate and finish is recomputed as success plus fail; e.g. cached
                    // 6 and 3 plus one success against total 10 give finish 10 and status 2.
                    int success = progress.getSuccess() + successCount;
                    int fail = progress.getFail() + failCount;
                    int finish = success + fail;
                    int totalCount = progress.getTotal();
                    progress.setSuccess(success);
                    progress.setFail(fail);
                    progress.setFinish(finish);
                    progress.setTotal(totalCount);
                    if (finish >= totalCount) {
                        progress.setStatus(2);
                    }
                } else {
                    // The first call for a run only sets up the entry: total from the argument,
                    // status 2 at once when total is 0 and 1 otherwise, and the start date. Its
                    // success and fail counts are not added.
                    progress = new TaxDeclareGenProgressInfo();
                    progress.setTotal(total);
                    if (total == 0) {
                        progress.setStatus(2);
                    } else {
                        progress.setStatus(1);
                    }
                    progress.setStartDate(new Date());
                }
                SWCAppCache.get("hsas")
                        .put(getTaxDeclareProgresKey(taskId, "taxPersonRecord_send_progress_%s", uuId), progress);
            } else {
                LOGGER.error("updateTaxPersonSendProgress lock failed,taskId = {},uuId = {}", taskId, uuId);
            }
        } finally {
            lock.unlock();
        }
        LOGGER.info("updateTaxPersonSendProgress end,taskId = {},uuId = {}", taskId, uuId);
    }


    /**
     * 异常导致更新受影响的人员记录表为-报送失败
     *
     * @param taskId
     * @param errorMsg
     */
    public static void updateTaxPersonRecordForFail(long taskId, String errorMsg) {
        // Loads the API task, whose bizdataparams JSON holds the record ids, calTaskId, total and
        // personDataGenId; an unknown task id ends the method here.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject taxTask = helper.queryOriginalOne("id,bizdataparams", taskId);
        if (taxTask == null) {
            return;
        }
        String bizDataParamStr = taxTask.getString("bizdataparams");
        // Values are cast straight from the parsed map, so each key must hold the type it is cast
        // to.
        Map<String, Object> bizDataParamMap = JSON.parseObject(bizDataParamStr, Map.class);
        List<Long> personRecordIdList = (List<Long>) bizDataParamMap.get("taxPersonRecordIdList");
        DynamicObject[] taxPersonRecordArr = getTaxPersonRecordData(personRecordIdList);

        // 不为空循环修改申报状态为-报送失败
        if (taxPersonRecordArr != null && taxPersonRecordArr.length > 0) {
            for (DynamicObject taxPersonRecord : taxPersonRecordArr) {
                // Every listed record is set to SENDFAIL regardless of its current status.
                taxPersonRecord.set("sendstatus", TaxPersonSendStatusEnum.SENDFAIL.getCode());
            }
            helper.update(taxPersonRecordArr);
        }
        // 修改进度
        Long calTaskId = (Long) bizDataParamMap.get("calTaskId");
        Integer total = (Integer) bizDataParamMap.get("total");
        String personDataGenId = (String) bizDataParamMap.get("personDataGenId");
        // All listed records count as failures and none as successes; personDataGenId is passed as
        // the uuId, so the counts land in that run's send progress entry.
        updateTaxPersonSendProgress(calTaskId, personDataGenId, 0, personRecordIdList.size(), total);
    }


    /**
     * Loads only id and sendstatus, which is enough to set the status and save it.
     */
    private static DynamicObject[] getTaxPersonRecordData(List<Long> personRecordIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("id", QCP.in, personRecordIdList);
        String fields = "id,sendstatus";
        return helper.load(fields, new QFilter[]{filter});
    }
}
