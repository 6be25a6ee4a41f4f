/* Stand-in for the host platform: the design-time fields of an entity (its entries included), built from its schema file. */
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final String key;
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    public EntityMetadata(JSONObject schema) {
        this.key = schema.getString("number");
        collect(schema.getJSONArray("fields"));
    }

    private void collect(JSONArray list) {
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject json = list.getJSONObject(i);
            if ("entry".equals(json.getString("type"))) {
                collect(json.getJSONArray("fields"));
            } else {
                fields.putIfAbsent(json.getString("key"), Field.of(json));
            }
        }
    }

    public String getKey() {
        return key;
    }

    /** The field with the key, in the header or in any entry; null when there is none. */
    public Field<?> getFieldByKey(String key) {
        return fields.get(key);
    }
}
