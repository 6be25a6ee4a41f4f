/*
 * Stand-in for the host platform: the background-task dialogs, kept as which task is shown on which
 * root page. addTask shows a task on the root page of the job form info, delTask removes it from
 * that page only.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    private static final Map<String, String> TASK_PAGES = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return TASK_PAGES.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASK_PAGES.put(taskInfo.getId(), jobFormInfo.getRootPageId());
    }

    public static void delTask(JobFormInfo jobFormInfo, String taskId, IFormView view) {
        TASK_PAGES.remove(taskId, jobFormInfo.getRootPageId());
    }
}
