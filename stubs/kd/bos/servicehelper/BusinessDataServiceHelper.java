/* Stand-in for the host platform: creates and loads whole entity objects from the stand-in's store. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    /**
     * selectProperties is ignored in this stub, which always loads whole objects, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Query.objects(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return Query.objects(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, pageIndex * pageSize, pageSize)
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = Store.load((MainEntityType) type, Arrays.asList(normalize(pks)));
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * This stub ignores selectProperties and returns the whole object, unlike the platform, which
     * loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[] {pk}, type);
        if (found.length == 0) {
            throw new KDBizException("Data does not exist: " + type.getName() + "[" + pk + "]");
        }
        return found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = load(entityName, "id", filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Both overloads here ignore selectProperties and return the whole object, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        DynamicObject[] found = load(new Object[] {pk}, EntityMetadataCache.getDataEntityType(entityName));
        return found.length == 0 ? null : found[0];
    }

    /** Loads the base data that the objects refer to, in place. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
        for (Object object : objects) {
            for (IDataEntityProperty property : type.getProperties()) {
                ((DynamicObject) object).get(property);
            }
        }
    }

    private static Object[] normalize(Object[] pks) {
        Object[] ids = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            ids[i] = kd.bos.stub.Values.toLong(pks[i]);
        }
        return ids;
    }
}
