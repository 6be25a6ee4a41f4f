/*
 * Stand-in for the shared-service application (ssc): its task service keeps tasks as rows of
 * ssc_task (bill id, state). Parameter maps carry "billId" or "taskId"; every answer is a map with
 * "success" and "data". A missing parameter or task is an error.
 */
package kd.ssc.task.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ITaskServiceImpl {

    public static final String STATE_TERMINATED = "terminated";

    public Map<String, Object> taskQueryByBillId(Map<String, Object> param) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject task : BusinessDataServiceHelper.load("ssc_task", "billid,state",
                new QFilter[]{new QFilter("billid", "=", required(param, "billId"))})) {
            Map<String, Object> row = new HashMap<>();
            row.put("taskId", task.getLong("id"));
            row.put("billId", task.getLong("billid"));
            row.put("state", task.getString("state"));
            tasks.add(row);
        }
        return result(tasks);
    }

    public Map<String, Object> taskApproveByTerminate(Map<String, Object> param) {
        DynamicObject task = load(param);
        task.set("state", STATE_TERMINATED);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return result(task.getLong("id"));
    }

    public Map<String, Object> taskDeleteByTaskId(Map<String, Object> param) {
        DynamicObject task = load(param);
        DeleteServiceHelper.delete("ssc_task", new QFilter[]{new QFilter("id", "=", task.getLong("id"))});
        return result(task.getLong("id"));
    }

    private static DynamicObject load(Map<String, Object> param) {
        Object taskId = required(param, "taskId");
        DynamicObject task = BusinessDataServiceHelper.loadSingle("ssc_task", "billid,state",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (task == null) {
            throw new KDBizException("No task " + taskId + ".");
        }
        return task;
    }

    private static Object required(Map<String, Object> param, String key) {
        Object value = param == null ? null : param.get(key);
        if (value == null) {
            throw new KDBizException("The parameter " + key + " is missing.");
        }
        return value;
    }

    private static Map<String, Object> result(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
