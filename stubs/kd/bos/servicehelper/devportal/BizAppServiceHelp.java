/* Stand-in for the host platform: the application a form belongs to (bos_formmeta) and app ids by number (bos_devportal_bizapp). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[] {new QFilter("number", "=", formNumber)});
        return form == null ? null : form.getString("bizappid");
    }

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
