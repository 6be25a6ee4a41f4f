/* Stand-in for the host platform: the type of an entity or entry; its alias is its table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** The entity's own fields by name: its properties but the primary key, entries and an entry's seq. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            if (property != getPrimaryKey() && !(property instanceof kd.bos.entity.property.EntryProp)
                    && !(this instanceof EntryType && "seq".equals(property.getName()))) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
