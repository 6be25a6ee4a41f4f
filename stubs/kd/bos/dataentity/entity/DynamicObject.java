/*
 * Stand-in for the host platform: a data object whose values follow its type's properties. Values are
 * read and written by property name or property; a dotted name ("employee.number") walks through
 * base data values, and "<basedata>_id" reads or writes the referenced id. A base data value that
 * holds only an id is loaded from the stand-in's store the first time it is read.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Object[] values;
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty property : type.getProperties()) {
            values[property.getOrdinal()] = Values.initialValue(property, this);
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        int index = property.getOrdinal();
        Object value = values[index];
        Object resolved = Values.resolve(property, value);
        if (resolved != value && resolved != null) {
            values[index] = resolved;
        }
        return resolved;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null) {
                return Values.refKey(ref, values[ref.getOrdinal()]);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        values[property.getOrdinal()] = Values.assign(property, value, this);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            set(property, value);
            return;
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null) {
                values[ref.getOrdinal()] = Values.refKey(ref, value);
                return;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return Values.toStr(get(property));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return Values.toLong(get(property));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return Values.toDate(get(property));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) type.getProperty(name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values[property.getOrdinal()];
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            text.append(property.getName()).append('=').append(value).append(", ");
        }
        return text.append('}').toString();
    }
}
