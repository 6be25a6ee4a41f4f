/* Stand-in for the host platform: writes objects to the stand-in's store, giving new ones an id. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        return Store.save(objects);
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return Store.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        Store.save(objects);
    }
}
