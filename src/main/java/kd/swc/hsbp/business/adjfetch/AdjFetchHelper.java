/*
 * Reads the metadata of the decision-adjustment record entity and flattens every field of its
 * header and entries into path-keyed maps. Those maps give a type tag, a display name and, for
 * basedata fields, the referenced base entity. doGetPropertyClassMap walks one entity's properties
 * and recurses into each basedata property's child properties, so nested fields get dotted paths
 * such as entry.currency.name. Enum fields are also collected into the caller-supplied
 * fieldPropMap.
 */
package kd.swc.hsbp.business.adjfetch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;

public class AdjFetchHelper {

    /**
     * Returns a map with three entries: "codeMap" holds type tags, "nameMap" holds display names,
     * and "sourceMap" maps basedata "path.id" keys to base entity ids. All three are keyed by
     * field path.
     */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, IDataEntityProperty> fieldPropMap) {
        Map<String, EntityType> propertieCollection = EntityMetadataCache.getDataEntityType("hcdm_decadjrecord").getAllEntities();
        Map<String, Map<String, String>> dataMap = new HashMap<>(3);
        Map<String, String> propertyClassMap = dataMap.computeIfAbsent("codeMap", (key) -> new HashMap<>(16));
        Map<String, String> propertyNameMap = dataMap.computeIfAbsent("nameMap", (key) -> new HashMap<>(16));
        Map<String, String> sourceMap = dataMap.computeIfAbsent("sourceMap", (key) -> new HashMap<>(16));
        for (Map.Entry<String, EntityType> entry : propertieCollection.entrySet()) {
            String key = entry.getKey();
            EntityType entityType = entry.getValue();
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            // Entry fields are keyed as entryKey.field; header fields have no prefix.
            String prix = entityType instanceof EntryType ? key + "." : "";
            // Put on every iteration, so the top-level "id" key is always present with tag and
            // name "id", even when no entity declares it.
            propertyClassMap.put("id", "id");
            propertyNameMap.put("id", "id");
            List<IDataEntityProperty> propertyList = fields.values().stream().collect(Collectors.toList());
            doGetPropertyClassMap(propertyClassMap, propertyNameMap, prix, propertyList, "", sourceMap, fieldPropMap);
        }
        return dataMap;
    }

    /**
     * 获取字段类型
     */
    public static Map<String, Map<String, String>> getPropertyClassMap() {
        // Passes a throwaway map, so the enum properties gathered during the walk are discarded.
        return getPropertyClassMap(new HashMap<>(16));
    }

    /**
     * The if-chain order matters because the first matching instanceof decides the tag. Properties
     * of any type not listed here get no entry at all.
     */
    public static void doGetPropertyClassMap(Map<String, String> propertyClassMap, Map<String, String> propertyNameMap, String prix, List<IDataEntityProperty> properties,
                                             String namePrix, Map<String, String> sourceMap, Map<String, IDataEntityProperty> fieldPropMap) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof TextProp) {
                propertyClassMap.put(prix + property.getName(), "text");
                propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
            } else if (property instanceof ComboProp) {
                propertyClassMap.put(prix + property.getName(), "enum");
                propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
                fieldPropMap.put(prix + property.getName(), property);
            } else if (property instanceof BooleanProp) {
                propertyClassMap.put(prix + property.getName(), "boolean");
                propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
            } else if (property instanceof DateTimeProp) {
                propertyClassMap.put(prix + property.getName(), "date");
                propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
            } else if (property instanceof IntegerProp) {
                // BigIntProp fields are matched by the IntegerProp test and then skipped, so they
                // are never tagged "int".
                if (property instanceof BigIntProp) {
                    continue;
                }
                propertyClassMap.put(prix + property.getName(), "int");
                propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
            } else if (property instanceof DecimalProp) {
                // 金额属性
                if (property instanceof AmountProp) {
                    propertyClassMap.put(prix + property.getName(), "amount");
                    propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
                } else {
                    propertyClassMap.put(prix + property.getName(), "num");
                    propertyNameMap.put(prix + property.getName(), namePrix + property.getDisplayName());
                }
            } else if (property instanceof BasedataProp) {
                // For a header basedata field "currency", this records codeMap "currency" = "id"
                // and sourceMap "currency.id" = its base entity id. The recursion then adds
                // children such as "currency.name" = "text", whose display name is the parent's
                // display name, a dot and the child's display name.
                DataEntityPropertyCollection childProperties = ((BasedataProp)property).getDynamicComplexPropertyType().getProperties();
                List<IDataEntityProperty> childPropertieList = childProperties.stream().collect(Collectors.toList());
                String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                propertyClassMap.put(prix + property.getName(), "id");
                propertyNameMap.put(prix + property.getName(), "id");
                sourceMap.put(prix + property.getName() + ".id", baseEntityId);
                doGetPropertyClassMap(propertyClassMap, propertyNameMap, prix + property.getName() + ".", childPropertieList, namePrix + property.getDisplayName() + ".", sourceMap,
                    fieldPropMap);
            }
        }
    }

}
