/*
 * Stand-in for the HR import/export application's task service: an import task is a stored
 * hsbs_taskrecord row (type import), created in progress with its parameters, then given its
 * result counts, times and report URLs, and finished.
 */
package kd.hr.hies.api;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class HRImExptTaskServiceHelper {

    private static final String ENTITY = "hsbs_taskrecord";

    private HRImExptTaskServiceHelper() {
    }

    public static long createTask(Map<String, Object> params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        task.set("tasktype", "2");
        task.set("taskstatus", "2");
        task.set("taskparams", JSON.toJSONString(params));
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return (Long) task.getPkValue();
    }

    public static void dealTaskResult(Long taskId, Map<String, Object> params, boolean isTerminator) {
        DynamicObject task = load(taskId);
        task.set("totalamount", params.get("totalAmount"));
        task.set("sucamount", params.get("sucAmount"));
        task.set("starttime", toDate(params.get("startTime")));
        task.set("endtime", toDate(params.get("endTime")));
        task.set("systemerrlog", params.get("systemErrLog"));
        task.set("taskstatus", isTerminator ? "3" : "1");
        task.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    public static void updateFileUrl(Long taskId, String allDataUrl, String errDataUrl, String logFileUrl) {
        DynamicObject task = load(taskId);
        task.set("alldataurl", allDataUrl);
        task.set("errdataurl", errDataUrl);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private static DynamicObject load(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (task == null) {
            throw new IllegalArgumentException("No import task " + taskId);
        }
        return task;
    }

    private static Date toDate(Object millis) {
        return millis == null ? null : new Date(((Number) millis).longValue());
    }
}
