/*
 * Holds the single shared lock over the hsas_taxmutexlock entity, keyed by uniquecode and reached
 * through getInstance. TaxResultMutexLock uses this instance to take its tax-result locks.
 */
package kd.swc.hsbp.business.cal.lock;

import kd.swc.hsbp.business.svcdaemon.lock.SwcSvcDaemonLockInsert;

/**
 * 个税数据互斥
 *
 */
public class TaxPersonRecordMutexLock extends SwcSvcDaemonLockInsert {

    protected TaxPersonRecordMutexLock(String bizKeyPropName) {
        super("hsas_taxmutexlock", bizKeyPropName);
    }

    private final static TaxPersonRecordMutexLock INSTANCE = new TaxPersonRecordMutexLock("uniquecode");

    /**
     * 获取当前类的单例
     *
     * @return 单例
     */
    public static TaxPersonRecordMutexLock getInstance() {
        return INSTANCE;
    }
}
