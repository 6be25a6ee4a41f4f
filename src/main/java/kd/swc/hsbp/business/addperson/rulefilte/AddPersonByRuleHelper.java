/*
 * Picks out, from a list of file version ids, those that match a payroll scene's list rule. The
 * entry point loads the rule, taken from the task or else from the latest valid rule version. From
 * the rule's conditions it derives the entity fields they read and the expanded admin-org id sets
 * they test against, and it gathers the task and previous-period dates into one parameter map. It
 * then splits the ids into batches and runs one AnalysisRuleService per batch on a shared thread
 * pool, waiting on a latch. All workers receive the same inputs and one shared result list.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.common.vo.SceneGroupVO;

/**
 * 按照规则添加
 */
public class AddPersonByRuleHelper {

    private static final Log log = LogFactory.getLog(AddPersonByRuleHelper.class);

    // 默认1000条分批处理
    public static int BATCH_SIZE = 1000;

    /**
     * 过滤出匹配到的filevid
     *
     * @param task      算薪任务
     * @param group     算薪场景
     */
    public static List<Long> filterPersonWithRule(List<Long> filevIds, CalPayRollTaskVO task, Date startDate, Date endDate, SceneGroupVO group) {
        // A Vector because this one list is handed to every batch worker, and its synchronized
        // methods keep concurrent writes consistent. Its capacity is the input size, the most ids
        // that could match.
        List<Long> filterList = new Vector<>(filevIds.size());
        // 解析规则，过滤数据
        try {
            long t1 = System.currentTimeMillis();
            RuleConditionInfo ruleConditionInfo = queryRuleInfo(startDate, endDate, task, group);
            // Maps each lower-cased entity name to the field names the conditions reference, and
            // each "is / is-sub" condition value to its expanded admin-org id set. Both are
            // computed once here rather than once per batch.
            Map<String, Set<String>> entityFiledMap = getUsedsEntityAndFileds(ruleConditionInfo);
            Map<String, Set<String>> subAdminOrgMap = getSubAdminOrgMap(ruleConditionInfo, endDate);
            // Consecutive sublists of at most BATCH_SIZE ids; for example, 2500 ids give batches
            // of 1000, 1000 and 500, and a latch count of 3.
            List<List<Long>> subList = Lists.partition(filevIds, BATCH_SIZE);

            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("startdate", startDate);
            taskMap.put("enddate", endDate);
            taskMap.put("taxstartdate", task.getTaxStartDate());
            taskMap.put("taxenddate", task.getTaxEndDate());
            // Runs after the two puts above, so "startdate" and "enddate" end up holding the
            // task's own dates rather than this method's arguments. Reversing the order would
            // change which dates the rules see.
            getTaskMap(task, taskMap);
            getLastPeriodDate(task, startDate, taskMap);
            // Captured on the calling thread; each pool thread copies it in before building its
            // AnalysisRuleService.
            RequestContext ctx = RequestContext.get();
            // One count per batch. An empty id list gives zero batches and a zero count, so await
            // returns at once and the empty list is returned.
            CountDownLatch countDownLatch = new CountDownLatch(subList.size());
            List<Exception> batchErrors = new Vector<>();
            for (List<Long> filevIdsBatch : subList) {
                SWCThreadPoolFactory.getCalpersonMatchThreadPool().execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    try {
                        AnalysisRuleService analysisRuleService =
                                new AnalysisRuleService(taskMap, filevIdsBatch, entityFiledMap, ruleConditionInfo, filterList, subAdminOrgMap);
                        analysisRuleService.filterFilev();
                    } catch (Exception e) {
                        log.error("分批解析规则报错", e);
                        batchErrors.add(e);
                    } finally {
                        // In finally so that a failing batch still releases the latch; otherwise
                        // await would wait the full timeout.
                        countDownLatch.countDown();
                    }
                });
            }
            // After 30 minutes the method stops waiting, logs, and returns the list as it stands,
            // without the matches of batches that had not finished.
            boolean await = countDownLatch.await(30, TimeUnit.MINUTES);
            if (!await) {
                log.error("解析规则超时");
            }
            if (!batchErrors.isEmpty()) {
                Exception batchError = batchErrors.get(0);
                throw new KDBizException(batchError, new ErrorCode("", batchError.getMessage()));
            }
            long t2 = System.currentTimeMillis();
            log.info("all analysis rule cost: {}ms", (t2 - t1));
        } catch (KDBizException e) {
            log.error("解析规则报错", e);
            throw e;
        } catch (Exception e) {
            log.error("解析规则报错", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        return filterList;
    }

    /**
     * Finds the period of the same period type whose start is the latest one before startDate,
     * ordering by start date descending and taking the first row. If there is none, the lastPeriod
     * keys are left out of the map.
     */
    private static void getLastPeriodDate(CalPayRollTaskVO task, Date startDate, Map<String, Object> taskMap) {
        Long periodTypeId = task.getPeriodTypeId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter qFilter = new QFilter("periodtypeid", "=", periodTypeId);
        qFilter.and("startdate", "<", startDate);
        DynamicObject lastPeriod = helper.queryOne("startdate,enddate", qFilter.toArray(), "startdate desc");
        if (lastPeriod != null) {
            taskMap.put("lastPeriodStartDate", lastPeriod.getDate("startdate"));
            taskMap.put("lastPeriodEndDate", lastPeriod.getDate("enddate"));
        }
    }

    /**
     * Overwrites the "startdate" and "enddate" entries already in the map with the task's own
     * dates.
     */
    private static void getTaskMap(CalPayRollTaskVO task, Map<String, Object> taskMap) {
        taskMap.put("enddate", task.getEnddate());
        taskMap.put("startdate", task.getStartdate());
        taskMap.put("exratedate", task.getExratedate());
        taskMap.put("paydate", task.getPaydate());
        taskMap.put("country", task.getCountryId());
        taskMap.put("payrollmonth", task.getPayrollmonth());
        taskMap.put("payrollyear", task.getPayrollyear());
    }

    /**
     * Each condition param has the form entity.field, so "Emp.Name" records field "name" under
     * entity "emp". The param must contain a dot, or splitArr[1] throws; segments after the second
     * are ignored.
     */
    private static Map<String, Set<String>> getUsedsEntityAndFileds(RuleConditionInfo ruleConditionInfo) {
        Map<String, Set<String>> entityFiledMap = new HashMap<>(16);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        for (ConditionInfo conditionInfo : conditionList) {
            String param = conditionInfo.getParam();
            param = param.toLowerCase();
            String[] splitArr = param.split("\\.");
            String entity = splitArr[0];
            String filed = splitArr[1];
            Set<String> fileds = entityFiledMap.computeIfAbsent(entity, (val) -> new HashSet<>(10));
            fileds.add(filed);
            // Value type "1" marks a value that is itself an entity.field reference, so that field
            // must be loaded too.
            if (SWCStringUtils.equals(conditionInfo.getValueType(), "1")) {
                param = conditionInfo.getValue();
                param = param.toLowerCase();
                splitArr = param.split("\\.");
                entity = splitArr[0];
                filed = splitArr[1];
                fileds = entityFiledMap.computeIfAbsent(entity, (val) -> new HashSet<>(10));
                fileds.add(filed);
            }
        }
        return entityFiledMap;
    }

    /**
     * Only the two sub-organization operators are expanded. Each map key is the condition's raw
     * comma-separated value, for example "10,20", and its set holds those ids plus every sub-org
     * id as of enddate, all as strings.
     */
    private static Map<String, Set<String>> getSubAdminOrgMap(RuleConditionInfo ruleConditionInfo, Date enddate) {
        Map<String, Set<String>> resultMap = new HashMap<>(16);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        for (ConditionInfo conditionInfo : conditionList) {
            String operators = conditionInfo.getOperators();
            if (SWCStringUtils.equals(operators, RuleOperatorEnum.IS_OR_IS_SUB.getValue())
                    || SWCStringUtils.equals(operators, RuleOperatorEnum.NOT_AND_NOTSUB.getValue())) {
                String value = conditionInfo.getValue();
                Set<String> allAdminOrgIds = resultMap.computeIfAbsent(value, (key) -> new HashSet<>(10));
                // A non-empty set means an earlier condition had the identical value string, so
                // the expansion is reused rather than queried again.
                if (allAdminOrgIds.size() > 0) {
                    continue;
                }
                String[] adminOrgIdstrs = value.split(",");
                List<Long> adminOrgIds = new ArrayList<>(10);
                for (String adminOrgIdstr : adminOrgIdstrs) {
                    // Each piece must parse as a long; a space or a non-numeric piece throws
                    // NumberFormatException.
                    adminOrgIds.add(Long.valueOf(adminOrgIdstr));
                    allAdminOrgIds.add(adminOrgIdstr);
                }
                List<Map<String, Object>> allSubAdminOrg = AdminOrgHelper.getAllSubAdminOrg(adminOrgIds, enddate);
                for (Map<String, Object> map : allSubAdminOrg) {
                    allAdminOrgIds.add(map.get("orgId").toString());
                }
            }
        }
        return resultMap;
    }

    /**
     * 查询规则信息
     */
    private static RuleConditionInfo queryRuleInfo(Date startDate, Date endDate, CalPayRollTaskVO task, SceneGroupVO group) {
        // Rule content stored on the task takes precedence; the rule table is queried only when it
        // is empty.
        String ruleContent = task.getRuleContent();
        if (SWCStringUtils.isEmpty(ruleContent)) {
            SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_callistrule");
            QFilter qFilter = new QFilter("boid", "=", group.getCalListRuleId());
            // Among versions whose effective range overlaps the period, ordering by bsed
            // descending selects the one that took effect last. A missing version raises a
            // business error, which the entry point passes on to its caller.
            qFilter.and(getDateFilter(startDate, endDate));
            qFilter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
            BaseDataHisHelper.addHisVerFilter(qFilter);
            DynamicObject rule = ruleHelper.queryOne("rulecontent", new QFilter[]{qFilter}, "bsed desc");
            if (rule == null) {
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("该薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。", "AddPersonByRuleHelper_0", "swc-hsbp-business", new Object[0])));
            }
            ruleContent = rule.getString("rulecontent");
        }
        return JSON.parseObject(ruleContent, RuleConditionInfo.class);
    }

    /**
     * Matches versions effective on or before endDate and ending after startDate, or never ending.
     * For a January period, a version running from December 1 to January 15 matches, but one
     * starting February 1 does not.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter brledFilter = new QFilter("bsled", ">", startDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }
}
