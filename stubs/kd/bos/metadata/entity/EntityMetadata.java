/* Stand-in for the host platform: an entity's design-time metadata, built from its schema file. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {

    private final MainEntity rootEntity;

    public EntityMetadata(JSONObject schema) {
        this.rootEntity = new MainEntity(schema);
    }

    public MainEntity getRootEntity() { return rootEntity; }

    /** The field with the key, in the header or in any entry; null when there is none. */
    public kd.bos.metadata.entity.commonfield.Field<?> getFieldByKey(String key) {
        return findField(rootEntity, key);
    }

    private static kd.bos.metadata.entity.commonfield.Field<?> findField(Entity entity, String key) {
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof kd.bos.metadata.entity.commonfield.Field && key.equals(item.getKey())) {
                return (kd.bos.metadata.entity.commonfield.Field<?>) item;
            }
            if (item instanceof Entity) {
                kd.bos.metadata.entity.commonfield.Field<?> found = findField((Entity) item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
