/*
 * Stand-in for the HR licence server. It holds no licence: every quota check answers "forbidden" and every request
 * to use quota is refused. Which licence group a form of an application belongs to is product data, kept as rows
 * (bizappid, bizobjid, groupid, groupname) of the stand-in's entity hbss_certgroupbizobj.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRCertCommonHelper {

    private static final String NO_LICENCE = "No licence is available for \"%s\".";

    public static Map<String, String> verifyCertCount(String appId, String formId) {
        return forbidden(getGroupName(getGroupIdByBizObjID(appId, formId)));
    }

    public static Map<String, String> verifyCertCount(String groupId, int count) {
        return forbidden(getGroupName(groupId));
    }

    public static Map<String, String> verifyCertCount(String groupId) {
        return forbidden(getGroupName(groupId));
    }

    /** Refused: there is no quota to use. */
    public static Map<String, String> updateUsedCertCount(String appId, String formId, int count) {
        throw new KDBizException(String.format(NO_LICENCE, getGroupName(getGroupIdByBizObjID(appId, formId))));
    }

    public static String getGroupIdByBizObjID(String appId, String formId) {
        DynamicObject group = group(new QFilter("bizappid", "=", appId), new QFilter("bizobjid", "=", formId));
        if (group == null) {
            throw new KDBizException("No licence group for form " + formId + " of application " + appId + '.');
        }
        return group.getString("groupid");
    }

    public static String getGroupName(String groupId) {
        DynamicObject group = group(new QFilter("groupid", "=", groupId));
        return group == null ? groupId : group.getString("groupname");
    }

    /** The notice form that tells the user about the licence state. */
    public static FormShowParameter getFormShowParameter(String noticeType, String appId, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_certnotice");
        parameter.setCustomParam("noticeType", noticeType);
        return parameter;
    }

    private static DynamicObject group(QFilter... filters) {
        return QueryServiceHelper.queryOne("hbss_certgroupbizobj", "groupid,groupname", filters);
    }

    private static Map<String, String> forbidden(String groupName) {
        Map<String, String> result = new HashMap<>(4);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("showMessage", "true");
        result.put("message", String.format(NO_LICENCE, groupName));
        return result;
    }
}
