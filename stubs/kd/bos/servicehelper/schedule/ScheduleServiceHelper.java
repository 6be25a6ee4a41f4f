/* Stand-in for the host platform: the schedule service; reads tasks from the stand-in's sch_task entity;
 * a task it doesn't hold answers null. */
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "sch_task");
        return row == null ? null : new TaskInfo(taskId, row.getString("scheduleid"), row.getString("status"));
    }
}
