/*
 * JSON conversions shared by the salary applications.
 */
package kd.swc.hsbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /**
     * Parses a JSON object text into a map; an empty text gives null.
     */
    public static Map<String, Object> jsonToMap(String json) {
        if (SWCStringUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json);
    }
}
