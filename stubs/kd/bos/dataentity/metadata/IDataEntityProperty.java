/* Stand-in for the host platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The column type (java.sql.Types) of the property's values. */
    default int getDbType() {
        Class<?> type = getPropertyType();
        if (type == Long.class || type == long.class) {
            return java.sql.Types.BIGINT;
        }
        if (type == Integer.class || type == int.class) {
            return java.sql.Types.INTEGER;
        }
        return java.sql.Types.VARCHAR;
    }
}
