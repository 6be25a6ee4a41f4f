/* Stand-in for the host platform: a form's configuration, from the entity schema of the form (caption) and its
   bos_formmeta row (the application, whose number comes from bos_devportal_bizapp); getFormAppId gives that number. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.stub.Schemas;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        config.setCaption(Schemas.exists(formId) ? EntityMetadataCache.getDataEntityType(formId).getDisplayName()
                : new LocaleString(formId));
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        if (appId != null && appId.matches("\\d+")) {
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(appId))});
            config.setBizAppNumber(app == null ? null : app.getString("number"));
        }
        return config;
    }

    public static String getFormAppId(String formId) {
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        if (appId == null || !appId.matches("\\d+")) {
            return appId;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[] {new QFilter("id", "=", Long.valueOf(appId))});
        return app == null ? null : app.getString("number");
    }
}
