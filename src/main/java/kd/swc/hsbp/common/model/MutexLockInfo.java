/*
 * Who holds a data mutex: read from the lock details the platform's DataMutex gives for a record.
 */
package kd.swc.hsbp.common.model;

import java.util.Map;

public class MutexLockInfo {

    private String userId;

    private String globalSession;

    private String entityKey;

    private String dataObjId;

    private String opKey;

    /**
     * Copies the holder's details from the platform's lock map; a null map leaves every field empty.
     */
    public MutexLockInfo initByMap(Map<String, String> lockInfo) {
        if (lockInfo != null) {
            userId = lockInfo.get("userid");
            globalSession = lockInfo.get("GLOBALSESSION");
            entityKey = lockInfo.get("entitykey");
            dataObjId = lockInfo.get("dataobjid");
            opKey = lockInfo.get("opkey");
        }
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public String getGlobalSession() {
        return globalSession;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getOpKey() {
        return opKey;
    }
}
