/*
 * Reads query filters stored as JSON, for example a base data field's store rule. The text is an
 * array of conditions, all of which must hold:
 *   [{"property": "number", "cp": "like", "value": "A%"},
 *    {"property": "enable", "cp": "=", "value": "1", "or": [{"property": "status", "cp": "=", "value": "C"}]}]
 * A condition may carry "and" and "or" arrays of further conditions joined to it.
 */
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public final class QFilterJsonUtils {

    private QFilterJsonUtils() {
    }

    public static QFilter[] fromJsonArray(String json) {
        JSONArray array = JSON.parseArray(json);
        if (array == null) {
            return new QFilter[0];
        }
        QFilter[] filters = new QFilter[array.size()];
        for (int i = 0; i < array.size(); i++) {
            filters[i] = fromJson(array.getJSONObject(i));
        }
        return filters;
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("value");
        if (value instanceof JSONArray) {
            value = ((JSONArray) value).toArray();
        }
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), value);
        JSONArray ands = json.getJSONArray("and");
        if (ands != null) {
            for (int i = 0; i < ands.size(); i++) {
                filter.and(fromJson(ands.getJSONObject(i)));
            }
        }
        JSONArray ors = json.getJSONArray("or");
        if (ors != null) {
            for (int i = 0; i < ors.size(); i++) {
                filter.or(fromJson(ors.getJSONObject(i)));
            }
        }
        return filter;
    }
}
