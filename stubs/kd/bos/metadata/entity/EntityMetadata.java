/* Stand-in for the host platform: an entity's design-time metadata, built from its schema file. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {

    private final MainEntity rootEntity;

    public EntityMetadata(JSONObject schema) {
        this.rootEntity = new MainEntity(schema);
    }

    public MainEntity getRootEntity() { return rootEntity; }
}
