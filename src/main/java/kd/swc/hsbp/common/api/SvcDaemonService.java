/*
 * A running application instance that watches business rows locked on its behalf. flag() is the
 * id of the instance's own daemon row, written into every row it locks; registerDaemonObject
 * records which field of a business entity links a row to an instance and which deal ploy
 * releases the rows of an instance that has gone away.
 */
package kd.swc.hsbp.common.api;

public interface SvcDaemonService {

    long flag();

    void registerDaemonObject(String bizEntity, String relProp, String dealPloy);
}
