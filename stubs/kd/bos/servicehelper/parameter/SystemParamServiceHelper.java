/* Stand-in for the host platform: custom system parameters, kept as rows (number, value) of the stand-in's entity bos_customparam. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The values of the asked keys that are set; a key that is not set is left out. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        if (customParam.getSearchKeySet().isEmpty()) {
            return values;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_customparam", "number,value",
                new QFilter[] {new QFilter("number", "in", customParam.getSearchKeySet())})) {
            values.put(row.getString("number"), row.getString("value"));
        }
        return values;
    }
}
