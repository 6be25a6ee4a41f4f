/* Stand-in for the HR person-information application's generic query service: reads person attachment rows from the store. */
package kd.sdk.hr.hrpi.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class HRPIPersonGenericServiceHelper {

    private HRPIPersonGenericServiceHelper() {
    }

    public static DynamicObject[] queryAttachInfo(String entityNumber, String selectFields, QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[]{filter}, orderBy);
    }
}
