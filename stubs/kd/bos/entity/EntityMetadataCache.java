/* Stand-in for the host platform: entity metadata, read from the schema files that ship with the code. */
package kd.bos.entity;

import kd.bos.stub.Schemas;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Schemas.get(entityName);
    }

    /** An operation of the entity from the "operations" part of its schema file (its "permission" item id, its
        "name" by language), or null when the entity has no such operation. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        com.alibaba.fastjson.JSONObject raw = Schemas.raw(entityName);
        com.alibaba.fastjson.JSONObject operations = raw == null ? null : raw.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operateKey);
    }
}
