/*
 * Maintains rows of the "hsbs_taskrecord" entity and drives the background-task progress dialog
 * for a form view. The two status updaters change only rows that are still in progress (status
 * "2"), so rows already finished ("1") or cancelled ("3") keep their status. queryTaskRecords
 * builds a query whose filters are all optional. showTask re-attaches a running scheduler task to
 * a view and starts a monitor thread. delTask and delTaskRecord remove the dialog and the stored
 * record.
 */
package kd.swc.hsbp.business.record;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaskRecordHelper {

    private static final Log LOGGER = LogFactory.getLog(TaskRecordHelper.class);

    private static final String HSBS_TASKRECORD = "hsbs_taskrecord";

    /**
     * 任务状态：已完成
     */
    public static final String TASK_STATUS_FINISH = "1";
    /**
     * 任务状态：进行中
     */
    public static final String TASK_STATUS_IN_PROGRESS = "2";
    /**
     * 任务状态：已取消
     */
    public final static String TASK_STATUS_CANCEL     = "3";
    /**
     * 任务类型
     */
    public final static String TASK_TYPE_CAL = "1";
    public final static String TASK_TYPE_IMPORT = "2";
    public final static String TASK_TYPE_EXPORT = "3";
    public final static String TASK_TYPE_ADDPER = "4";
    public final static String TASK_TYPE_PRORATION = "5";
    public final static String TASK_TYPE_COSTALLOCATION = "6";
    public final static String TASK_TYPE_BANKOFFER = "7";
    public final static String TASK_TYPE_CALTABLE = "8";
    public final static String TASK_TYPE_PAYSETTINGUPDATE = "9";

    /**
     * 自定义页面ID前缀
     */
    public static final String PARENT_PAGE_KEY             = "parent_page_{0}";

    public static void updateTaskRecordStatus(String operator, Long taskId, String taskStatus) {
        if (taskId == null || StringUtils.isEmpty(taskStatus)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_TASKRECORD);
        DynamicObject task = helper.queryOne(taskId);
        if (task == null) {
            return;
        }
        // Only in-progress rows move to a new status, so calling this again after a task has
        // finished or been cancelled changes nothing.
        if (!TASK_STATUS_IN_PROGRESS.equals(task.get("taskstatus"))) {
            return;
        }
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        // modifytime is always refreshed, but the stored modifier is replaced only when an
        // operator is supplied.
        if (!StringUtils.isEmpty(operator)) {
            task.set("modifier", operator);
        }

        helper.updateOne(task);
    }

    public static void batchUpdateTaskRecordStatus(Long operator, Long[] taskIds, String taskStatus) {
        if (taskIds == null || taskIds.length <= 0 || StringUtils.isEmpty(taskStatus)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_TASKRECORD);
        DynamicObject[] tasks = helper.query(taskIds);
        if (tasks == null || tasks.length <= 0) {
            return;
        }

        List<DynamicObject> list = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            // Rows that are not in progress are skipped silently; only the changed rows are
            // collected for writing.
            if (TASK_STATUS_IN_PROGRESS.equals(task.get("taskstatus"))) {
                task.set("taskstatus", taskStatus);
                task.set("modifytime", new Date());
                if (operator != null) {
                    task.set("modifier", operator);
                }
                list.add(task);
            }
        }
        // Returns early when no row was in progress, so no update call is made.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        DynamicObject[] array = new DynamicObject[list.size()];
        array = list.toArray(array);
        helper.update(array);
    }

    public static DynamicObjectCollection queryTaskRecords(Long creator, String status, String taskType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_TASKRECORD);
        // The always-true "1 = 1" seed lets each optional condition be joined with and, whichever
        // ones are present; with creator, status and type all empty, every record is returned.
        QFilter filter = new QFilter("1", "=", 1);
        if (!SWCObjectUtils.isEmpty(creator)) {
            filter.and(new QFilter("creator", "=", creator));
        }
        if (!SWCStringUtils.isEmpty(status)) {
            filter.and(new QFilter("taskstatus", "=", status));
        }
        if (!SWCStringUtils.isEmpty(taskType)) {
            filter.and(new QFilter("tasktype", "=", taskType));
        }
        // Returns only these four fields, with the oldest records first.
        return helper.queryOriginalCollection("id,businesstaskid,platformtaskid,platforminfo", new QFilter[]{filter}, "createtime asc");
    }

    /**
     * 显示任务弹框
     *
     * @param view
     * @param jobFormInfo
     * @param taskId
     */
    public static boolean showTask(IFormView view, JobFormInfo jobFormInfo, String taskId,String rootPageId) {
        // Returns true only when the dialog was attached and the monitor thread started; null form
        // info, an empty id, or an ended or unknown task give false.
        if (jobFormInfo == null || SWCStringUtils.isEmpty(taskId)) {
            return false;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null && !taskInfo.isTaskEnd()) {
            if(TaskClientProxy.isExistTask(taskId)) {
            	// TaskClientProxy.delTask reads the root page id from jobFormInfo, so the id is
            	// swapped in for the removal and then restored, which keeps the caller's original
            	// page for addTask below.
            	String openPageId = jobFormInfo.getRootPageId();
            	jobFormInfo.setRootPageId(rootPageId);
                TaskClientProxy.delTask(jobFormInfo, taskId, null);
                jobFormInfo.setRootPageId(openPageId);
            }
            try {
                // Waits one second between removing and re-adding the task; an interrupt is logged
                // and rethrown as an unchecked exception.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
                throw new RuntimeException(e);
            }

            if (SWCStringUtils.isEmpty(taskInfo.getId())) {
                return false;
            }
            TaskClientProxy.addTask(view, jobFormInfo, taskInfo);
            // The subscriber takes the current RequestContext because it runs on a pool thread,
            // not the request thread.
            BackgroundTaskSubscriber taskSubscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", taskSubscriber);
            return true;
        }
        return false;
    }

    /**
     * 删除任务弹框
     * @param taskId
     * @param jobFormInfo
     */
    public static void delTask(String taskId, JobFormInfo jobFormInfo, String rootPageId){
    	// Unlike showTask, this leaves rootPageId set on the caller's jobFormInfo after the call.
    	jobFormInfo.setRootPageId(rootPageId);
        TaskClientProxy.delTask(jobFormInfo, taskId, null);
    }

    /**
     * 删除任务记录
     *
     * @param operator       操作人
     * @param businessTaskId 任务ID
     * @param type 任务类型
     */
    public static void delTaskRecord(String operator, Long businessTaskId, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_TASKRECORD);
        // operator must be a numeric string, because Long.valueOf throws NumberFormatException
        // otherwise.
        QFilter filter1 = new QFilter("creator", "=", Long.valueOf(operator));
        QFilter filter2 = new QFilter("businesstaskid", "=", businessTaskId);
        QFilter filter3 = new QFilter("tasktype", "=", type);
        // A row is deleted only when creator, business task id and task type all match.
        helper.deleteByFilter(new QFilter[]{filter1, filter2, filter3});
    }

}
