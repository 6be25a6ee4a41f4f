/*
 * Stand-in for the host platform: watches a task for its dialog on a pool thread, under the
 * caller's request context, and closes the dialog when the task ends or is gone.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        try {
            while (true) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (taskInfo == null || taskInfo.isTaskEnd()) {
                    TaskClientProxy.delTask(jobFormInfo, taskId, null);
                    return;
                }
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
