/*
 * Runs the shared-service task calls against ssc_task rows saved in place. taskQueryByBillId
 * returns a map whose "data" list holds one map per task of the bill, with taskId and state.
 * taskApproveByTerminate sets the state to terminated and reports success. taskDeleteByTaskId
 * removes the task. A second task on another bill shows that the query and the delete touch only
 * the given bill or task.
 */
package kd.swc.hsbp.business.ssc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SSCServiceHelperTest {

    private static long task(long billId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("ssc_task");
        task.set("billid", billId);
        task.set("state", "pending");
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The primary key is filled in by the save, so the task is stored by the time its id is
        // read.
        return (Long) task.getPkValue();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tasksOf(long billId) {
        return (List<Map<String, Object>>) SSCServiceHelper.taskQueryByBillId(Collections.singletonMap("billId", billId)).get("data");
    }

    @Test
    void storedTaskIsFoundTerminatedAndDeleted() {
        long taskId = task(9001L);
        task(9002L);
        List<Map<String, Object>> tasks = tasksOf(9001L);
        assertEquals(1, tasks.size());
        assertEquals(taskId, tasks.get(0).get("taskId"));

        assertEquals(Boolean.TRUE, SSCServiceHelper.taskApproveByTerminate(Collections.singletonMap("taskId", taskId)).get("success"));
        assertEquals("terminated", tasksOf(9001L).get(0).get("state"));

        SSCServiceHelper.taskDeleteByTaskId(Collections.singletonMap("taskId", taskId));
        assertEquals(0, tasksOf(9001L).size());
        // The task on bill 9002 survives the delete of the 9001 task.
        assertEquals(1, tasksOf(9002L).size());
    }

    @Test
    void serviceFailuresAreRethrown() {
        // A negative task id, an empty parameter map and a null map each come back as
        // KDBizException rather than as a result map.
        assertThrows(KDBizException.class, () -> SSCServiceHelper.taskApproveByTerminate(Collections.singletonMap("taskId", -5L)));
        assertThrows(KDBizException.class, () -> SSCServiceHelper.taskDeleteByTaskId(Collections.emptyMap()));
        assertThrows(KDBizException.class, () -> SSCServiceHelper.taskQueryByBillId(null));
    }
}
