/* Stand-in for the host platform: application information, looked up by app id or app number in bos_devportal_bizapp. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    /** The app, or null when no app has that id or number. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        String id = PermCommonUtil.getAppIdFromSuspectedAppNum(appIdOrNumber);
        if (id == null) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[] {new QFilter("id", "=", Long.valueOf(id))});
        return new AppInfo(id, app.getString("number"));
    }
}
