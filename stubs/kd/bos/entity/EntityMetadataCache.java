/* Stand-in for the host platform: entity metadata, read from the schema files that ship with the code. */
package kd.bos.entity;

import kd.bos.stub.Schemas;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Schemas.get(entityName);
    }
}
