/*
 * Writes a business operation log through the platform's log service: the app, the bill form,
 * the operation and a description built from a localized message whose {0}, {1}, ... are filled
 * with the given values.
 */
package kd.swc.hsbp.business.log;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class SWCOpLogServiceHelper {

    public static void addOpLog(String appId, String billFormId, String opKey, String opName,
                                MultiLangEnumBridge description, Object... params) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(billFormId);
        logInfo.setOpName(opName == null || opName.isEmpty() ? opKey : opName);
        logInfo.setOpDescription(MessageFormat.format(description.loadKDString(), params));
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOpTime(new Date());
        LogServiceHelper.addLog(logInfo);
    }
}
