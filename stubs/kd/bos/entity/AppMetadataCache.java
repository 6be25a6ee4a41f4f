/* Stand-in for the host platform: application information, looked up by app id or app number in bos_devportal_bizapp. */
package kd.bos.entity;

import kd.bos.permission.cache.util.PermCommonUtil;

public class AppMetadataCache {

    /** The app, or null when no app has that id or number. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        String id = PermCommonUtil.getAppIdFromSuspectedAppNum(appIdOrNumber);
        return id == null ? null : new AppInfo(id);
    }
}
