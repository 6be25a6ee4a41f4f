/*
 * Reports whether the bos_app_blacklist entity holds a row whose appnum is itc, returning true
 * only when such a row is found.
 */
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxCalHelper {

    //判断应用黑名单中是否存在 itc 应用
    public static boolean isGrayTaxApp() {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bos_app_blacklist",
                new QFilter[] { new QFilter("appnum", "=", "itc") });
        return (dyn != null);
    }
}
