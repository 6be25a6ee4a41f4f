/*
 * Stand-in for the host platform's base data service. Whether a base data entity is under
 * organization control is read from its schema file ("baseDataCtrl": true).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.stub.Schemas;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        com.alibaba.fastjson.JSONObject schema = Schemas.raw(entityNumber);
        return schema != null && schema.getBooleanValue("baseDataCtrl");
    }
}
