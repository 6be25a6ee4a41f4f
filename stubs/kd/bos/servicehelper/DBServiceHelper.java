/* Stand-in for the host platform: hands out unique ids. */
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
