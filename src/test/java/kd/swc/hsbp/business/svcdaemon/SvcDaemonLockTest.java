/*
 * Covers the service-daemon locks and the cleanup of rows left by dead daemon instances. DAEMON is
 * the running instance, and its flag() id is written onto the lock rows it creates.
 * AccCalMutexGlobalPersonLock inserts one hsas_salarycalmutex row per key. PAY_LOCK instead writes
 * lockuuid, the common values and the instance id onto existing hsas_paydetail rows. lock returns
 * the keys it could not take, so an empty map means every key was taken. unlock releases only keys
 * held by the given operation uuid. registerDaemonObject records, per entity, the field that ties
 * rows to an instance and the deal ploy that frees them.
 */
package kd.swc.hsbp.business.svcdaemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.cal.lock.AccCalMutexGlobalPersonLock;
import kd.swc.hsbp.business.svcdaemon.dealploy.ClearFieldDealPloy;
import kd.swc.hsbp.business.svcdaemon.dealploy.DeleteDataDealPloy;
import kd.swc.hsbp.business.svcdaemon.lock.SwcSvcDaemonLockUpdate;
import kd.swc.hsbp.common.api.SvcDaemonLock;
import kd.swc.hsbp.common.api.SvcDaemonService;
import kd.swc.hsbp.common.util.SwcBizServiceFactory;

class SvcDaemonLockTest {

    /**
     * The daemon service is looked up by interface and service name; its flag() is the id of the
     * current hsbs_svcdaemoninst row.
     */
    private static final SvcDaemonService DAEMON = SwcBizServiceFactory.lookupV2(SvcDaemonService.class, "SwcSvcDaemonService");

    /** Pay detail rows locked in place, released by clearing the lock fields and "operate". */
    private static final SwcSvcDaemonLockUpdate PAY_LOCK = new SwcSvcDaemonLockUpdate("hsas_paydetail", "id", "operate") {
    };

    @Test
    void daemonInstanceIsSavedAndEachEntityRegisteredOnce() {
        // The running instance has a saved row with a modify time.
        DynamicObject inst = QueryServiceHelper.queryOne("hsbs_svcdaemoninst", "id,modifytime",
                new QFilter("id", "=", DAEMON.flag()).toArray());
        assertNotNull(inst.getDate("modifytime"));

        // The same registration twice and a second registration of test_biz_b with other settings.
        // The map below expects one entry per entity, with the later settings for test_biz_b.
        DAEMON.registerDaemonObject("test_biz_a", "svcdaemoninst", "deletedata");
        DAEMON.registerDaemonObject("test_biz_a", "svcdaemoninst", "deletedata");
        DAEMON.registerDaemonObject("test_biz_b", "svcdaemoninst", "deletedata");
        DAEMON.registerDaemonObject("test_biz_b", "daemon", "clearfield");
        // getInstance is called so that the mutex lock's registration of hsas_salarycalmutex is in
        // place. The hsas_paydetail entry is expected from PAY_LOCK, built when this class loads.
        AccCalMutexGlobalPersonLock.getInstance();

        DynamicObjectCollection entries = QueryServiceHelper.query("hsbs_svcdaemon",
                "entryentity.bizentity,entryentity.relprop,entryentity.dealploy",
                new QFilter("number", "=", "hsbs_svcdaemoninst").toArray());
        Map<String, String> byEntity = new HashMap<>();
        // Each row is one entry of the daemon record. A non-null value from put means the entity
        // was registered twice.
        for (DynamicObject entry : entries) {
            String previous = byEntity.put(entry.getString("entryentity.bizentity"),
                    entry.getString("entryentity.relprop") + "/" + entry.getString("entryentity.dealploy"));
            assertNull(previous, "one entry per entity");
        }
        assertEquals("svcdaemoninst/deletedata", byEntity.get("test_biz_a"));
        assertEquals("daemon/clearfield", byEntity.get("test_biz_b"));
        assertEquals("svcdaemoninst/deletedata", byEntity.get("hsas_salarycalmutex"));
        assertEquals("svcdaemoninst/clearfield", byEntity.get("hsas_paydetail"));
        // All registrations land in the single hsbs_svcdaemon record numbered hsbs_svcdaemoninst.
        assertEquals(1, QueryServiceHelper.query("hsbs_svcdaemon", "id",
                new QFilter("number", "=", "hsbs_svcdaemoninst").toArray()).size());
    }

    @Test
    void insertLockHoldsKeysForOneOperation() {
        AccCalMutexGlobalPersonLock lock = AccCalMutexGlobalPersonLock.getInstance();
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();

        assertTrue(lock.lock(keys(1001L, 1002L), first, null, null).isEmpty());
        // the same operation locks again, another one fails only on the held key
        assertTrue(lock.lock(keys(1001L), first, null, null).isEmpty());
        // Key 1002 is held by first, so it is the only key returned. Key 1003 is taken by second,
        // as confirmed further down.
        assertEquals(Collections.singleton(1002L), lock.lock(keys(1002L, 1003L), second, null, null).keySet());

        SvcDaemonLock.LockInfo holder = lock.isLockedBy(1002L);
        assertEquals(first, holder.getOperateUuid());
        assertEquals(DAEMON.flag(), holder.getDaemonFlag());
        // The batch form returns entries only for held keys, so 1004 is absent and 1003 maps to
        // second's LockInfo.
        assertEquals(second, lock.isLockedBy(keys(1001L, 1003L, 1004L)).get(1003L).getOperateUuid());
        assertNull(lock.isLockedBy(1004L));

        // another operation's unlock leaves the key held
        lock.unlock(keys(1001L), second, null, null);
        assertEquals(first, lock.isLockedBy(1001L).getOperateUuid());
        lock.unlock(keys(1001L, 1002L), first, null, null);
        // The insert lock deletes its rows on unlock, so no row with first's uuid remains.
        assertEquals(0, rows("hsas_salarycalmutex", new QFilter("lockuuid", "=", first)));
        assertTrue(lock.lock(keys(1002L), second, null, null).isEmpty());
        // A null key list releases every key second holds, here 1002 and 1003.
        lock.unlock(null, second, null, null);
        assertTrue(lock.isLockedBy(keys(1002L, 1003L)).isEmpty());
    }

    @Test
    void competingThreadsShareTheKeys() throws Exception {
        AccCalMutexGlobalPersonLock lock = AccCalMutexGlobalPersonLock.getInstance();
        List<Object> keys = keys(2001L, 2002L, 2003L, 2004L);
        // Two threads race to lock the same four keys under different uuids.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Callable<Map<Object, String>> a = () -> lock.lock(keys, "thread-a", null, null);
            Callable<Map<Object, String>> b = () -> lock.lock(keys, "thread-b", null, null);
            Future<Map<Object, String>> fa = pool.submit(a);
            Future<Map<Object, String>> fb = pool.submit(b);
            Map<Object, String> failedA = fa.get();
            Map<Object, String> failedB = fb.get();
            // every key is held by exactly one of them
            for (Object key : keys) {
                String holder = lock.isLockedBy(key).getOperateUuid();
                // Exactly one of the two failure maps holds each key, and the thread that did not
                // fail on it is the recorded holder.
                assertTrue(failedA.containsKey(key) != failedB.containsKey(key));
                assertEquals(failedA.containsKey(key) ? "thread-b" : "thread-a", holder);
            }
        } finally {
            pool.shutdown();
        }
        // The race leaves exactly one mutex row per key, with no duplicates.
        assertEquals(4, rows("hsas_salarycalmutex", new QFilter("globalperson", "in", keys)));
    }

    @Test
    void updateLockMarksRowsAndClearFieldReleasesThem() {
        long id1 = payDetail(null);
        long id2 = payDetail(null);
        // Values written onto each locked row next to lockuuid and the instance id; unlock clears
        // them again.
        Map<String, Object> common = Collections.singletonMap("operate", "pay");

        assertTrue(PAY_LOCK.lock(keys(id1, id2), "op-1", common, null).isEmpty());
        DynamicObject row = payRow(id1);
        assertEquals("op-1", row.getString("lockuuid"));
        assertEquals("pay", row.getString("operate"));
        assertEquals(DAEMON.flag(), row.getLong("svcdaemoninst"));
        // id2 is already held by op-1, so it is the key op-2 fails on.
        assertEquals(Collections.singleton(id2), PAY_LOCK.lock(keys(id2), "op-2", common, null).keySet());

        PAY_LOCK.unlock(keys(id1), "op-2", null, null);
        assertEquals("op-1", payRow(id1).getString("lockuuid"));
        PAY_LOCK.unlock(keys(id1, id2), "op-1", null, null);
        // Unlocking by the holder empties lockuuid and operate and sets svcdaemoninst to 0, so
        // op-2 can then take the row.
        row = payRow(id2);
        assertTrue(StringUtils.isEmpty(row.getString("lockuuid")));
        assertTrue(StringUtils.isEmpty(row.getString("operate")));
        assertEquals(0L, row.getLong("svcdaemoninst"));
        assertTrue(PAY_LOCK.lock(keys(id2), "op-2", common, null).isEmpty());
    }

    @Test
    void dealPloysReleaseRowsOfDeadInstancesOnly() {
        // A saved instance row that is not the running one, so rows pointing at it count as left
        // by a dead instance.
        DynamicObject dead = BusinessDataServiceHelper.newDynamicObject("hsbs_svcdaemoninst");
        SaveServiceHelper.save(new DynamicObject[] {dead});
        long deadId = dead.getLong("id");

        long live = payDetail(DAEMON.flag());
        long orphan = payDetail(deadId);
        // Only the row tied to the dead instance is cleared; the row tied to DAEMON.flag() keeps
        // its "held" uuid.
        new ClearFieldDealPloy().dealData("hsas_paydetail", "svcdaemoninst");
        assertEquals("held", payRow(live).getString("lockuuid"));
        assertTrue(StringUtils.isEmpty(payRow(orphan).getString("lockuuid")));
        assertEquals(0L, payRow(orphan).getLong("svcdaemoninst"));

        DynamicObject deadMutex = BusinessDataServiceHelper.newDynamicObject("hsas_salarycalmutex");
        deadMutex.set("globalperson", 3001L);
        deadMutex.set("lockuuid", "gone");
        deadMutex.set("svcdaemoninst", deadId);
        SaveServiceHelper.save(new DynamicObject[] {deadMutex});
        AccCalMutexGlobalPersonLock lock = AccCalMutexGlobalPersonLock.getInstance();
        // The live lock on 3002 must survive the deletion that removes the dead instance's row for
        // 3001.
        assertTrue(lock.lock(keys(3002L), "alive", null, null).isEmpty());
        new DeleteDataDealPloy().dealData("hsas_salarycalmutex", "svcdaemoninst");
        assertNull(lock.isLockedBy(3001L));
        assertEquals("alive", lock.isLockedBy(3002L).getOperateUuid());
    }

    private static List<Object> keys(Object... keys) {
        return Arrays.asList(keys);
    }

    private static int rows(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).size();
    }

    /**
     * With a null daemon the row is left unlocked. Otherwise it appears locked by "held" for the
     * operation "pay" under that instance id.
     */
    private static long payDetail(Long daemon) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsas_paydetail");
        if (daemon != null) {
            row.set("lockuuid", "held");
            row.set("operate", "pay");
            row.set("svcdaemoninst", daemon);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    private static DynamicObject payRow(long id) {
        return QueryServiceHelper.queryOne("hsas_paydetail", "lockuuid,operate,svcdaemoninst",
                new QFilter("id", "=", id).toArray());
    }
}
