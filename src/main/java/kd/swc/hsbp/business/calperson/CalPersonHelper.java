/*
 * Calculation person (hsas_calperson) lookups for a payroll task, and the progress of fetching a
 * task's updated file versions, kept in the "hsas" app cache under the task id.
 */
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonHelper {

    public static String getUpdateFileVidsProgressKey(Long taskId) {
        return "getupdatefilevids_progress_" + taskId;
    }

    public static void setGetUpdateFileVidsProgress(Long taskId, int progress) {
        SWCAppCache.get("hsas").put(getUpdateFileVidsProgressKey(taskId), progress);
    }

    /**
     * 获取任务中的薪资档案ID
     */
    public static List<Long> getFileIdsByTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.queryOriginalArray("salaryfilev.boid",
                new QFilter[]{new QFilter("caltask.id", "=", taskId)});
        List<Long> fileIds = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            fileIds.add(calPerson.getLong("salaryfilev.boid"));
        }
        return fileIds;
    }
}
