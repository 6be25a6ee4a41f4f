/*
 * A lock on business keys held by one operation (operateUuid). lock returns the keys that could
 * not be locked, unlock releases the operation's keys, and isLockedBy tells which daemon instance
 * and which operation hold a key (null or absent when nobody does).
 */
package kd.swc.hsbp.common.api;

import java.util.Collection;
import java.util.Map;

public interface SvcDaemonLock {

    Map<Object, String> lock(Collection<Object> bizKeys, String operateUuid,
                             Map<String, Object> commonParams, Map<Object, Map<String, Object>> divParams);

    void unlock(Collection<Object> bizKeys, String operateUuid,
                Map<String, Object> commonParams, Map<Object, Map<String, Object>> divParams);

    LockInfo isLockedBy(Object bizKey);

    Map<Object, LockInfo> isLockedBy(Collection<Object> bizKeys);

    /**
     * The holder of a locked key: the daemon instance id and the operation's uuid.
     */
    class LockInfo {

        private final long daemonFlag;

        private final String operateUuid;

        public LockInfo(long daemonFlag, String operateUuid) {
            this.daemonFlag = daemonFlag;
            this.operateUuid = operateUuid;
        }

        public long getDaemonFlag() {
            return daemonFlag;
        }

        public String getOperateUuid() {
            return operateUuid;
        }
    }
}
