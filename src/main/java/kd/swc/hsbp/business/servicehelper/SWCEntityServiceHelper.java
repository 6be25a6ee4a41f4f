/*
 * Reads the field keys of an entity from its runtime metadata.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class SWCEntityServiceHelper {

    private SWCEntityServiceHelper() {
    }

    /**
     * The keys of the entity's header properties, entries included, in metadata order.
     */
    public static List<String> getFields(MainEntityType entityType) {
        List<String> fields = new ArrayList<>(entityType.getProperties().size());
        for (IDataEntityProperty property : entityType.getProperties()) {
            fields.add(property.getName());
        }
        return fields;
    }

    /**
     * The entity's field keys joined by commas, as the select list that loads a whole record.
     */
    public static String getSelectProperties(String entityNumber) {
        return String.join(",", getFields(EntityMetadataCache.getDataEntityType(entityNumber)));
    }
}
