/*
 * Stand-in for the host platform's scheduler: creates a task of a schedule in the sch_task entity
 * and runs it the way the scheduler does (new job instance, task id set, execute with the
 * parameters), recording the running, completed or failed status.
 */
package kd.bos.stub;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskScheduler {

    public static String createTask(String scheduleId, Class<? extends AbstractTask> taskClass) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_task");
        row.set("scheduleid", scheduleId);
        row.set("taskclassname", taskClass.getName());
        row.set("status", TaskInfo.STATUS_SCHEDULED);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return String.valueOf(row.getPkValue());
    }

    public static void run(String taskId, Map<String, Object> params) throws Exception {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "sch_task");
        setStatus(row, TaskInfo.STATUS_RUNNING);
        try {
            AbstractTask task = (AbstractTask) Class.forName(row.getString("taskclassname")).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), params);
        } catch (Exception | Error e) {
            setStatus(row, TaskInfo.STATUS_FAILED);
            throw e;
        }
        setStatus(row, TaskInfo.STATUS_COMPLETED);
    }

    private static void setStatus(DynamicObject row, String status) {
        row.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
