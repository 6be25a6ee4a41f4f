/*
 * Exercises TaskRecordHelper against stored hsbs_taskrecord rows and against scheduler tasks shown
 * in client dialogs. Status updates are expected to change only rows still in progress. Queries
 * drop filters that are null or empty, and deletes need creator, business task id and type to all
 * match. The dialog tests create a task through the scheduler stub and register it with
 * TaskClientProxy under a root page id. They then poll until the proxy drops the task once it has
 * ended or been deleted.
 */
package kd.swc.hsbp.business.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.TaskScheduler;

class TaskRecordHelperTest {

    /**
     * A task body that does nothing, so a task's lifetime is controlled only through the scheduler
     * stub.
     */
    public static class NoopJob extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) {
        }
    }

    /**
     * Saves one record and returns its generated key. createtime is new Date(businessTaskId): id
     * 10 gives a time 10 ms after the epoch, so rows saved later in a test also have later times.
     */
    private static long record(long creator, long businessTaskId, String status, String type) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsbs_taskrecord");
        row.set("creator", creator);
        row.set("businesstaskid", businessTaskId);
        row.set("taskstatus", status);
        row.set("tasktype", type);
        row.set("createtime", new Date(businessTaskId));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "hsbs_taskrecord");
    }

    @Test
    void statusChangesOnlyRowsInProgress() {
        long running = record(71L, 1L, TaskRecordHelper.TASK_STATUS_IN_PROGRESS, "1");
        long finished = record(71L, 2L, TaskRecordHelper.TASK_STATUS_FINISH, "1");
        // The operator id is passed as the string "9" and is expected to be stored as modifier 9L.
        // The asserts that follow pin the stored codes: cancel is "3" and finish is "1".
        TaskRecordHelper.updateTaskRecordStatus("9", running, TaskRecordHelper.TASK_STATUS_CANCEL);
        TaskRecordHelper.updateTaskRecordStatus("9", finished, TaskRecordHelper.TASK_STATUS_CANCEL);
        assertEquals("3", load(running).getString("taskstatus"));
        assertEquals(9L, load(running).getLong("modifier"));
        assertEquals("1", load(finished).getString("taskstatus"));

        long second = record(71L, 3L, TaskRecordHelper.TASK_STATUS_IN_PROGRESS, "1");
        // The batch also gets the cancelled and finished rows. Only the row still in progress
        // moves to finish, and the cancelled row keeps "3".
        TaskRecordHelper.batchUpdateTaskRecordStatus(8L, new Long[]{running, finished, second}, TaskRecordHelper.TASK_STATUS_FINISH);
        assertEquals("3", load(running).getString("taskstatus"));
        assertEquals("1", load(second).getString("taskstatus"));
        assertEquals(8L, load(second).getLong("modifier"));
    }

    @Test
    void queryLeavesOutMissingFiltersAndDeleteMatchesAllThree() {
        long a = record(81L, 10L, "2", "2");
        long b = record(81L, 11L, "1", "3");
        long c = record(82L, 12L, "2", "2");
        // A null or empty status or type is left out of the filter, so "" for type acts like null.
        // Creator 81 with status "2" therefore matches only a, and rows come back in save order.
        assertEquals(Arrays.asList(a, b), ids(TaskRecordHelper.queryTaskRecords(81L, null, null)));
        assertEquals(Arrays.asList(a), ids(TaskRecordHelper.queryTaskRecords(81L, "2", "")));
        assertEquals(Arrays.asList(b), ids(TaskRecordHelper.queryTaskRecords(81L, null, "3")));
        // With every filter null, rows of all creators come back. containsAll is used because rows
        // saved by other tests may also be present.
        assertTrue(ids(TaskRecordHelper.queryTaskRecords(null, null, null)).containsAll(Arrays.asList(a, b, c)));

        // The creator is passed as a string. Each of these two calls misses on one field (type
        // "3", then creator "82"), so a has to survive both.
        TaskRecordHelper.delTaskRecord("81", 10L, "3");
        TaskRecordHelper.delTaskRecord("82", 10L, "2");
        assertTrue(BusinessDataServiceHelper.load("hsbs_taskrecord", "id", new QFilter[]{new QFilter("id", "=", a)}).length == 1);
        TaskRecordHelper.delTaskRecord("81", 10L, "2");
        assertEquals(Arrays.asList(b), ids(TaskRecordHelper.queryTaskRecords(81L, null, null)));
    }

    /**
     * Keeps the query's row order, so list equality also checks ordering.
     */
    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Builds a JobFormInfo whose only field set is the root page id.
     */
    private static JobFormInfo form(String rootPageId) {
        JobFormInfo info = new JobFormInfo();
        info.setRootPageId(rootPageId);
        return info;
    }

    @Test
    void showTaskMovesARunningTaskToTheViewAndMonitorsIt() throws Exception {
        String taskId = TaskScheduler.createTask("sch-show", NoopJob.class);
        // Registers the task's dialog under the old page, so showTask has an existing dialog to
        // move.
        TaskClientProxy.addTask(null, form("old-page"), ScheduleServiceHelper.queryTask(taskId));
        JobFormInfo info = form("new-page");

        // showTask returns true for a live task, and the passed form keeps its own page id.
        assertTrue(TaskRecordHelper.showTask(null, info, taskId, "old-page"));
        assertEquals("new-page", info.getRootPageId());
        // Deleting the dialog under the old page leaves the task registered, which shows it now
        // belongs to the new page.
        TaskClientProxy.delTask(form("old-page"), taskId, null);
        assertTrue(TaskClientProxy.isExistTask(taskId));

        TaskScheduler.run(taskId, null);
        // Polls up to 50 times at 100 ms, about 5 seconds, for the proxy to drop the finished
        // task. The assert after the loop fails if it never does.
        for (int i = 0; i < 50 && TaskClientProxy.isExistTask(taskId); i++) {
            Thread.sleep(100L);
        }
        assertFalse(TaskClientProxy.isExistTask(taskId));
        // Once the task has ended, showTask returns false. It also returns false for a null form
        // and for an id with no task.
        assertFalse(TaskRecordHelper.showTask(null, info, taskId, "new-page"));
        assertFalse(TaskRecordHelper.showTask(null, null, taskId, "new-page"));
        assertFalse(TaskRecordHelper.showTask(null, info, "123456789", "new-page"));
    }

    @Test
    void theDialogClosesWhenItsTaskIsGone() throws Exception {
        String taskId = TaskScheduler.createTask("sch-gone", NoopJob.class);
        assertTrue(TaskRecordHelper.showTask(null, form("page-2"), taskId, "page-2"));
        // Deletes the sch_task row instead of running the task, to check that removing the task
        // alone is enough to drop it from the proxy.
        DeleteServiceHelper.delete("sch_task", new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        for (int i = 0; i < 50 && TaskClientProxy.isExistTask(taskId); i++) {
            Thread.sleep(100L);
        }
        assertFalse(TaskClientProxy.isExistTask(taskId));
    }

    @Test
    void delTaskRemovesTheDialogOfTheRootPage() {
        String taskId = TaskScheduler.createTask("sch-del", NoopJob.class);
        TaskClientProxy.addTask(null, form("page-1"), ScheduleServiceHelper.queryTask(taskId));
        JobFormInfo info = form("other");
        // The form starts on page "other". Afterwards it holds the given page id and the dialog
        // registered under that page is gone.
        TaskRecordHelper.delTask(taskId, info, "page-1");
        assertFalse(TaskClientProxy.isExistTask(taskId));
        assertEquals("page-1", info.getRootPageId());
    }
}
