/*
 * Stand-in for the host platform: design-time metadata read from the schema files that ship with the
 * code. A metadata id is the entity number of a schema file.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Schemas;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of an entity or form, or null when no schema file ships for it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Schemas.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Entity) {
            throw new IllegalArgumentException("Only entity metadata is read here: " + id);
        }
        return new EntityMetadata(Schemas.raw(id));
    }
}
