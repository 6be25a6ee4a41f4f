/*
 * Holds the single shared lock for salary calculation mutexes, keyed by globalperson. It uses the
 * inherited insert-based daemon lock over the hsas_salarycalmutex entity, and callers reach it
 * through getInstance.
 */
package kd.swc.hsbp.business.cal.lock;

import kd.swc.hsbp.business.svcdaemon.lock.SwcSvcDaemonLockInsert;

/**
 * 薪酬核算互斥锁 - 人员维度
 *
 */
public class AccCalMutexGlobalPersonLock extends SwcSvcDaemonLockInsert {

    protected AccCalMutexGlobalPersonLock(String bizKeyPropName) {
        super("hsas_salarycalmutex", bizKeyPropName);
    }

    private final static AccCalMutexGlobalPersonLock INSTANCE = new AccCalMutexGlobalPersonLock("globalperson");

    /**
     * 获取当前类的单例
     *
     * @return 单例
     */
    public static AccCalMutexGlobalPersonLock getInstance() {
        return INSTANCE;
    }
}
