/*
 * The base rule that decides which salary files a payroll task may take: files of the task's
 * payroll group, of the calculation styles of the task's payroll scene, with a version in the task
 * period (FilterSalaryFileService), narrowed by the scene's calculation list rule when there is one
 * (AddPersonByRuleHelper). A style without business items lets its files in outright; a style with
 * business items (hsas_salarycalcstyle bizitem, attbizitem) only when the file has unused business
 * data of those items in the period. For a normal task (type "0"), files already in a normal task
 * of the same scene, group and period are left out (found through the ORM, or through the SQL a
 * subclass gives in getCalPayRollTaskSql); for other task types the task's own files are the ones
 * already present.
 */
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.addperson.rulefilte.AddPersonByRuleHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.MatchedSalaryFileVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

/**
 * 按基础规则过滤可用薪资档案
 */
public class FilterSalaryFileByBaseRule {

    private static final String TASK_FIELDS = "id,tasktype,payrollscene.id,payrollgroup.id,period.id,period.periodtypeid,"
            + "startdate,enddate,isenableatt,attstartdate,attenddate,taxstartdate,taxenddate,islimitadd,country.id,"
            + "exratedate,paydate,payrollmonth,payrollyear,rulecontent";

    public static FilterSalaryFileByBaseRule createInstance() {
        return new FilterSalaryFileByBaseRule();
    }

    /**
     * 过滤出任务中基础规则下仅有业务数据的薪资档案
     *
     * @return 传入档案中通过基础规则且有业务数据的档案ID
     */
    public List<Long> filterSalaryFileBoIdsOnlyInBizData(Long taskId, Long currUserId, List<Long> salaryFileIdList) {
        if (salaryFileIdList == null || salaryFileIdList.isEmpty()) {
            return new ArrayList<>(0);
        }
        CalPayRollTaskVO task = getCalPayRollTaskVO(taskId);
        Map<Long, List<Long>> styleWithBizItemMap = new HashMap<>(16);
        querySalaryStyles(task.getPayrollsceneId(), styleWithBizItemMap, new HashSet<>(16));
        // the queries run as the calling user; the caller's context is restored afterwards
        RequestContext callerContext = RequestContext.get();
        RequestContext context = RequestContext.copyAndSet(callerContext);
        if (currUserId != null) {
            context.setCurrUserId(currUserId);
        }
        try {
            List<MatchedSalaryFileVO> matched = new FilterSalaryFileService(task, salaryFileIdList, styleWithBizItemMap,
                    new HashSet<>(0), new ArrayList<>(0), context).filterSalaryFileVoList();
            return matched.stream().map(MatchedSalaryFileVO::getFileId).distinct().collect(Collectors.toList());
        } finally {
            RequestContext.set(callerContext);
        }
    }

    /**
     * 获取任务可添加的人员: 薪资组所有的人员 - 已有人员
     *
     * @return 可用的薪资档案版本ID
     */
    public List<Long> getEnableSalaryFileIdList(CalPayRollTaskVO payRollTask, SceneGroupVO group) {
        Set<Long> salaryFileIdSet = queryAllSalaryFileIdSet(payRollTask.getPayrollgroupId());
        salaryFileIdSet.removeAll(getSalaryFileInCalPersonIdSet(payRollTask));
        if (salaryFileIdSet.isEmpty()) {
            return new ArrayList<>(0);
        }
        return filterSalaryFileIdList(payRollTask, salaryFileIdSet, group);
    }

    /**
     * 按基础规则(核算方式、业务数据)和场景的核算名单规则过滤薪资档案
     *
     * @return 匹配的薪资档案版本ID
     */
    public List<Long> filterSalaryFileIdList(CalPayRollTaskVO payRollTask, Set<Long> salaryFileIdSet, SceneGroupVO group) {
        Map<Long, List<Long>> styleWithBizItemMap = new HashMap<>(16);
        Set<Long> styleWithoutBizItemSet = new HashSet<>(16);
        querySalaryStyles(payRollTask.getPayrollsceneId(), styleWithBizItemMap, styleWithoutBizItemSet);
        List<Long> fileVIds = new FilterSalaryFileService(payRollTask, new ArrayList<>(salaryFileIdSet), styleWithBizItemMap,
                styleWithoutBizItemSet, new ArrayList<>(0), RequestContext.get()).filterSalaryFileVIdList();
        boolean hasListRule = SWCStringUtils.isNotEmpty(payRollTask.getRuleContent())
                || group != null && group.getCalListRuleId() != null && group.getCalListRuleId() != 0L;
        if (fileVIds.isEmpty() || !hasListRule) {
            return fileVIds;
        }
        return AddPersonByRuleHelper.filterPersonWithRule(fileVIds, payRollTask, payRollTask.getStartdate(),
                payRollTask.getEnddate(), group);
    }

    /**
     * 薪资组下所有当前有效的已审核薪资档案
     */
    public Set<Long> queryAllSalaryFileIdSet(Long payrollgroupId) {
        QFilter filter = new QFilter("payrollgroup.id", "=", payrollgroupId);
        filter.and("status", "=", "C");
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").queryOriginalArray("id", filter.toArray());
        Set<Long> fileIds = new HashSet<>(files.length);
        for (DynamicObject file : files) {
            fileIds.add(file.getLong("id"));
        }
        return fileIds;
    }

    /**
     * 已在核算任务中的薪资档案: 正常任务取 getCalPayRollTaskSql 找到的任务的人员, 其他任务取本任务的人员
     */
    public Set<Long> getSalaryFileInCalPersonIdSet(CalPayRollTaskVO calPayRollTask) {
        if (!SWCStringUtils.equals(calPayRollTask.getTaskType(), "0")) {
            return new HashSet<>(CalPersonHelper.getFileIdsByTask(calPayRollTask.getId()));
        }
        String sql = getCalPayRollTaskSql(calPayRollTask);
        List<Long> taskIds = sql == null ? queryNormalTaskIds(calPayRollTask) : DB.query(SWCConstants.SWC_ROUETE, sql, rs -> {
            List<Long> ids = new ArrayList<>(16);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        Set<Long> fileIds = new HashSet<>(16);
        if (taskIds.isEmpty()) {
            return fileIds;
        }
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("salaryfilev.boid",
                new QFilter[]{new QFilter("caltask.id", "in", taskIds)});
        for (DynamicObject calPerson : calPersons) {
            fileIds.add(calPerson.getLong("salaryfilev.boid"));
        }
        return fileIds;
    }

    /**
     * 获取薪资核算任务SQL. The base class has none (null): it reads the same tasks through the ORM
     * (queryNormalTaskIds); a subclass may give its own SQL.
     *
     * @param calPayRollTask 薪资核算任务
     * @return SQL语句, or null
     */
    protected String getCalPayRollTaskSql(CalPayRollTaskVO calPayRollTask) {
        return null;
    }

    /**
     * 同场景、同薪资组、同期间的正常任务(含本任务)
     */
    private static List<Long> queryNormalTaskIds(CalPayRollTaskVO calPayRollTask) {
        QFilter filter = new QFilter("payrollscene.id", "=", calPayRollTask.getPayrollsceneId());
        filter.and("payrollgroup.id", "=", calPayRollTask.getPayrollgroupId());
        filter.and("period.id", "=", calPayRollTask.getPeriodId());
        filter.and("tasktype", "=", "0");
        filter.and("hide", "=", "0");
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray("id", filter.toArray());
        List<Long> ids = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("id"));
        }
        return ids;
    }

    /**
     * 读取核算任务
     */
    public static CalPayRollTaskVO getCalPayRollTaskVO(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(TASK_FIELDS, taskId);
        CalPayRollTaskVO vo = new CalPayRollTaskVO();
        vo.setId(task.getLong("id"));
        vo.setTaskType(task.getString("tasktype"));
        vo.setPayrollsceneId(task.getLong("payrollscene.id"));
        vo.setPayrollgroupId(task.getLong("payrollgroup.id"));
        vo.setPeriodId(task.getLong("period.id"));
        vo.setPeriodTypeId(task.getLong("period.periodtypeid"));
        vo.setStartdate(task.getDate("startdate"));
        vo.setEnddate(task.getDate("enddate"));
        vo.setEnableAtt(task.getBoolean("isenableatt"));
        vo.setAttStartDate(task.getDate("attstartdate"));
        vo.setAttEndDate(task.getDate("attenddate"));
        vo.setTaxStartDate(task.getDate("taxstartdate"));
        vo.setTaxEndDate(task.getDate("taxenddate"));
        vo.setIslimitadd(task.getBoolean("islimitadd"));
        vo.setCountryId(task.getLong("country.id"));
        vo.setExratedate(task.getDate("exratedate"));
        vo.setPaydate(task.getDate("paydate"));
        vo.setPayrollmonth(task.getString("payrollmonth"));
        vo.setPayrollyear(task.getString("payrollyear"));
        vo.setRuleContent(task.getString("rulecontent"));
        return vo;
    }

    /**
     * 场景的核算方式: 有业务项目的进入 styleWithBizItemMap(核算方式 -> 业务项目和考勤业务项目), 其余进入 styleWithoutBizItemSet
     */
    private static void querySalaryStyles(Long payrollSceneId, Map<Long, List<Long>> styleWithBizItemMap,
                                          Set<Long> styleWithoutBizItemSet) {
        DynamicObject[] scenes = BusinessDataServiceHelper.load("hsas_payrollscene", "id,salarycalcstyle",
                new QFilter[]{new QFilter("id", "=", payrollSceneId)});
        if (scenes.length == 0) {
            return;
        }
        List<Long> styleIds = scenes[0].getDynamicObjectCollection("salarycalcstyle").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject[] styles = BusinessDataServiceHelper.load("hsas_salarycalcstyle", "id,bizitem,attbizitem",
                new QFilter[]{new QFilter("id", "in", styleIds)});
        for (DynamicObject style : styles) {
            List<Long> itemIds = new ArrayList<>(10);
            for (String items : new String[]{"bizitem", "attbizitem"}) {
                style.getDynamicObjectCollection(items).forEach(row -> itemIds.add(row.getLong("fbasedataid_id")));
            }
            if (itemIds.isEmpty()) {
                styleWithoutBizItemSet.add(style.getLong("id"));
            } else {
                styleWithBizItemMap.put(style.getLong("id"), itemIds);
            }
        }
    }
}
