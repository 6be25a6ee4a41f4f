/* Stand-in for the host platform: permission lookups of org views (bos_org_viewschema) and applications (bos_devportal_bizapp, whose id is the app id). */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCommonUtil {

    /** The id of the org view with the number, or null. */
    public static Object getViewIdByNumber(String number) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[] {new QFilter("number", "=", number)});
        return view == null ? null : view.getLong("id");
    }

    /** The app id for a text that is an app id or an app number; null when it is neither. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        if (appIdOrNumber == null || appIdOrNumber.trim().isEmpty()) {
            return null;
        }
        if (appIdOrNumber.matches("\\d+") && QueryServiceHelper.exists("bos_devportal_bizapp", Long.valueOf(appIdOrNumber))) {
            return appIdOrNumber;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", appIdOrNumber)});
        return app == null ? null : app.getString("id");
    }
}
