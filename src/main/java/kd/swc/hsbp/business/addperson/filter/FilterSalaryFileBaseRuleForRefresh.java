/*
 * Works out which salary file ids a payroll task should hold when its people are refreshed, then
 * passes them to the inherited base-rule filter. The candidate set depends on the task type. An
 * empty type takes the whole payroll group. Type "0" takes the group minus the task's exception
 * files and the files it already has. Type "1" keeps the task's current files, unless adding is
 * not limited, in which case it takes the whole group.
 */
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

/**
 * 刷新任务人员时按基础规则过滤可用薪资档案
 */
public class FilterSalaryFileBaseRuleForRefresh extends FilterSalaryFileByBaseRule {

    /**
     * Query helper over hsas_calperson, used here only to read the task's exception entries.
     */
    private SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

    public static FilterSalaryFileBaseRuleForRefresh createInstance() {
        return new FilterSalaryFileBaseRuleForRefresh();
    }

    /**
     * 重新获取任务人员
     *
     * @param payRollTask 薪资核算任务
     * @param group 场景组
     * @return 可用人员
     */
    @Override
    public List<Long> getEnableSalaryFileIdList(CalPayRollTaskVO payRollTask, SceneGroupVO group) {
        Set<Long> lastSalaryFileIdSet;
        String taskType = payRollTask.getTaskType();
        if (SWCStringUtils.isEmpty(taskType)) {
            lastSalaryFileIdSet = queryAllSalaryFileIdSet(payRollTask.getPayrollgroupId());
        } else {
            lastSalaryFileIdSet = getSalaryFileInCalPersonIdSet(payRollTask);
            if (SWCStringUtils.equals(taskType, "0")) {
                // 薪资组所有的人员 - 例外人员 - 现有人员
                Set<Long> allSalaryFileIdSet = queryAllSalaryFileIdSet(payRollTask.getPayrollgroupId());
                allSalaryFileIdSet.removeAll(exceptionFileBoIdInTask(payRollTask));
                allSalaryFileIdSet.removeAll(lastSalaryFileIdSet);
                lastSalaryFileIdSet = allSalaryFileIdSet;
            } else if (SWCStringUtils.equals(taskType, "1")) {
                // 不限定人员时，取薪资组所有的人员
                boolean isLimitAdd = payRollTask.isIslimitadd();
                // When adding is limited, the files already in the task stay as the candidate set.
                if (!isLimitAdd) {
                    lastSalaryFileIdSet = queryAllSalaryFileIdSet(payRollTask.getPayrollgroupId());
                }
            }
        }
        // An empty candidate set returns at once, skipping both the progress update and the
        // base-rule filtering.
        if (lastSalaryFileIdSet.size() == 0) {
            return new ArrayList<>(0);
        }
        // Records progress value 10 against this task id before the base-rule filter runs.
        CalPersonHelper.setGetUpdateFileVidsProgress(payRollTask.getId(), 10);
        return filterSalaryFileIdList(payRollTask, lastSalaryFileIdSet, group);
    }

    /**
     * 获取薪资核算任务SQL
     *
     * @param calPayRollTask 薪资核算任务
     * @return SQL语句
     */
    @Override
    protected String getCalPayRollTaskSql(CalPayRollTaskVO calPayRollTask) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.FID id ");
        sql.append("FROM T_HSAS_CALPAYROLLTASK M INNER JOIN T_HSAS_CALPAYROLLTASK_A E ON M.FID = E.FID");
        // Matches other tasks with the same scene, payroll group and period, task type '0' and
        // FHIDE '0'; the last condition leaves out the current task itself.
        sql.append(" AND M.FPAYROLLSCENEID = ").append(calPayRollTask.getPayrollsceneId());
        sql.append(" AND M.FPAYROLLGROUPID = ").append(calPayRollTask.getPayrollgroupId());
        sql.append(" AND E.FPERIODID = ").append(calPayRollTask.getPeriodId());
        sql.append(" AND M.FTASKTYPE = '0'");
        sql.append(" AND M.FHIDE = '0'");
        sql.append(" AND M.FID != ").append(calPayRollTask.getId());
        return sql.toString();
    }

    /**
     * 获取任务中的例外人员
     *
     * @param calPayRollTaskVO 薪资核算任务
     * @return 例外人员
     */
    private Set<Long> exceptionFileBoIdInTask(CalPayRollTaskVO calPayRollTaskVO) {
        long calTaskId = calPayRollTaskVO.getId();
        // Only this task's person rows with addfiletype "1" count as exceptions; their
        // salary-file-version boids are collected, so duplicates collapse in the set.
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter exceptionFiler = new QFilter("addfiletype", "=", "1");
        DynamicObject[] exceptionCalPerson = calPersonHelper.query("salaryfilev.boid", new QFilter[]{calTaskFilter, exceptionFiler});
        Set<Long> exceptionFileBoIds = new HashSet<>(16);
        for (DynamicObject calPerson : exceptionCalPerson) {
            exceptionFileBoIds.add(calPerson.getLong("salaryfilev.boid"));
        }
        return exceptionFileBoIds;
    }

    /**
     * 获取任务中已有的薪资档案
     *
     * @param calPayRollTaskVO 薪资核算任务
     * @return 已有的薪资档案
     */
    public Set<Long> getExistFileIdForRefresh(CalPayRollTaskVO calPayRollTaskVO) {
        String taskType = calPayRollTaskVO.getTaskType();
        // Type "0" reads the files through getSalaryFileInCalPersonIdSet; any other type copies
        // CalPersonHelper.getFileIdsByTask into a new set.
        if (SWCStringUtils.equals(taskType, "0")) {
            return getSalaryFileInCalPersonIdSet(calPayRollTaskVO);
        } else {
            return new HashSet<>(CalPersonHelper.getFileIdsByTask(calPayRollTaskVO.getId()));
        }
    }
}
