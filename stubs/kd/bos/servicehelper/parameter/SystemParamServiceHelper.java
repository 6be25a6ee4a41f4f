/* Stand-in for the host platform: custom system parameters, kept as rows (number, value) of the
 * stand-in's bos_customparam entity. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> params = new HashMap<>(customParam.getSearchKeySet().size());
        QFilter filter = new QFilter("number", "in", customParam.getSearchKeySet());
        for (DynamicObject row : QueryServiceHelper.query("bos_customparam", "number,value", new QFilter[] {filter})) {
            params.put(row.getString("number"), row.getString("value"));
        }
        return params;
    }
}
