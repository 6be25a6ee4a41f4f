/* Stand-in for the host platform: the operation log service; each entry is saved as a row of the
 * stand-in's bos_log_operation entity. */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        row.set("bizappid", logInfo.getBizAppID());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("userid", logInfo.getUserID());
        row.set("optime", logInfo.getOpTime());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
