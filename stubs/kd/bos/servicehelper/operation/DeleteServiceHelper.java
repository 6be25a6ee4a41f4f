/* Stand-in for the host platform: deletes stored objects, with their entries. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /**
     * Finds the ids by loading every stored object and testing the filters in memory, not through
     * a database delete as the platform does.
     */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : Query.objects(type, filters, null, 0, 0)) {
            ids.add(object.getPkValue());
        }
        return Store.delete(type, ids);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : Arrays.asList(pks)) {
            ids.add(Values.toLong(pk));
        }
        Store.delete((MainEntityType) type, ids);
    }
}
