/*
 * Stand-in for the HR base platform's background-task service: the progress fed back for a
 * floating task is kept as a stored hbp_bgtask row (found by the task id as its number).
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBackgroundTaskHelper {

    private static final String ENTITY = "hbp_bgtask";

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        if (taskId == null) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY, "number,progress,description,data",
                new QFilter[]{new QFilter("number", "=", taskId)});
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            task.set("number", taskId);
        }
        task.set("progress", progress);
        task.set("description", desc);
        task.set("data", data == null ? null : JSON.toJSONString(data));
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
