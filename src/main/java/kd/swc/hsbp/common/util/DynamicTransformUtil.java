/*
 * Turns entity metadata and data objects into plain strings and maps.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class DynamicTransformUtil {

    private DynamicTransformUtil() {
    }

    /**
     * The names of the entity's header properties joined by commas, as a select list for a
     * query. Entries are left out.
     */
    public static String getDynamicPropString(String entityNumber) {
        StringJoiner joiner = new StringJoiner(",");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!(property instanceof EntryProp)) {
                joiner.add(property.getName());
            }
        }
        return joiner.toString();
    }

    /**
     * Copies the values of the needed keys (all of the object's properties when needKeys is
     * null) into a map in key order, skipping the excluded keys. Keys are trimmed.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dynamicObject, Collection<String> excludeKeys,
                                                         List<String> needKeys) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        if (dynamicObject == null) {
            return map;
        }
        if (needKeys == null) {
            for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
                putValue(map, dynamicObject, property.getName(), excludeKeys);
            }
        } else {
            for (String key : needKeys) {
                putValue(map, dynamicObject, key.trim(), excludeKeys);
            }
        }
        return map;
    }

    private static void putValue(Map<String, Object> map, DynamicObject dynamicObject, String key,
                                 Collection<String> excludeKeys) {
        if (excludeKeys == null || !excludeKeys.contains(key)) {
            map.put(key, dynamicObject.get(key));
        }
    }
}
