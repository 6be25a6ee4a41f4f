/*
 * How the rows of a business entity are released: dealData releases the rows linked (through
 * relProp) to a daemon instance that is no longer alive, unlock releases the rows of one
 * operation. genSvcDaemonDealPloy gives the ploy registered under a name ("deletedata",
 * "clearfield").
 */
package kd.swc.hsbp.common.api;

import java.util.Collection;

import kd.swc.hsbp.business.svcdaemon.dealploy.ClearFieldDealPloy;
import kd.swc.hsbp.business.svcdaemon.dealploy.DeleteDataDealPloy;

public interface ISvcDaemonDealPloy {

    void dealData(String bizEntity, String relProp);

    void unlock(String bizEntity, String batchKeyPropName, String operateUuid,
                String bizKeyPropName, Collection<Object> bizKeys);

    static ISvcDaemonDealPloy genSvcDaemonDealPloy(String dealPloy) {
        if ("deletedata".equals(dealPloy)) {
            return new DeleteDataDealPloy();
        }
        if ("clearfield".equals(dealPloy)) {
            return new ClearFieldDealPloy();
        }
        throw new IllegalArgumentException("unknown deal ploy: " + dealPloy);
    }
}
