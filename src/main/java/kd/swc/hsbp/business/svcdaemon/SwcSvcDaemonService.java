/*
 * Registers this running application as a daemon instance and records which business entities the
 * daemon should watch. Loading the class saves a new hsbs_svcdaemoninst row, keeps its id as the
 * flag, and starts a pool task that rewrites the row's modifytime every 20 seconds.
 * registerDaemonObject stores, under a distributed lock, one entry row per business entity in the
 * hsbs_svcdaemon record numbered "hsbs_svcdaemoninst", holding the relation property and the deal
 * policy.
 */
package kd.swc.hsbp.business.svcdaemon;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.api.SvcDaemonService;

public class SwcSvcDaemonService implements SvcDaemonService {

    private static final String SVCDAEMON_ENTITY_NAME = "hsbs_svcdaemoninst";
    private static final long FLAG;

    static {
        // 生成本应用ID
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SVCDAEMON_ENTITY_NAME);
        DynamicObject object = serviceHelper.generateEmptyDynamicObject();
        object.set("modifytime", new Date());
        serviceHelper.saveOne(object);
        // The id is read after saveOne, so FLAG is the id of the saved row, and flag() returns
        // this one value for the life of the class.
        FLAG = object.getLong("id");

        // 自动更新时间戳
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            // The loop has no exit condition and ends only when an exception leaves the task, such
            // as the one thrown on interrupt.
            while (true) {
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before the RuntimeException stops the loop,
                    // so the pool thread still sees the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
                object.set("modifytime", new Date());
                serviceHelper.saveOne(object);
            }
        });
    }

    public String name() {
        return SwcSvcDaemonService.class.getSimpleName();
    }

    @Override
    public long flag() {
        return FLAG;
    }

    @Override
    public void registerDaemonObject(String bizEntity, String relProp, String dealPloy) {
        final HRBaseServiceHelper serviceHelper =
                new HRBaseServiceHelper("hsbs_svcdaemon");
        final QFilter filter = new QFilter("number", "=", SVCDAEMON_ENTITY_NAME);

        // 注册式, 分布式锁保护
        final DLock lock = DLock.create("SvcDaemon.registerDaemonObject." + SVCDAEMON_ENTITY_NAME);

        try {
            // If the lock is not obtained within the tryLock wait, the method returns without
            // registering anything and without an error.
            if (lock.tryLock(30)) {
                // 查询守护应用是否存在
                DynamicObject object = serviceHelper.queryOne(
                        "id,number,status,enable,bizentity,relprop,dealploy", filter);
                if (object != null) {

                    // 已存在, 则检测分录中, 是否存在对应行, 存在则更新
                    boolean exists = false;
                    final DynamicObjectCollection entry =
                            object.getDynamicObjectCollection("entryentity");
                    // Only the first entry row for bizEntity is examined: an identical row returns
                    // without saving, and a differing one is overwritten before the loop stops.
                    for (DynamicObject item : entry) {
                        if (!bizEntity.equals(item.get("bizentity"))) {
                            continue;
                        }

                        exists = true;

                        if (relProp.equals(item.get("relprop"))
                                && dealPloy.equals(item.get("dealploy"))) {
                            // Returning here skips saveOne, and the finally block still releases
                            // the lock.
                            return;
                        }

                        item.set("relprop", relProp);
                        item.set("dealploy", dealPloy);
                        break;
                    }

                    if (!exists) {
                        DynamicObject item = entry.addNew();
                        item.set("bizentity", bizEntity);
                        item.set("relprop", relProp);
                        item.set("dealploy", dealPloy);
                    }

                } else {
                    // 不存在, 则新增
                    object = serviceHelper.generateEmptyDynamicObject();
                    object.set("number", SVCDAEMON_ENTITY_NAME);
                    // A new record gets the literal status "C" and enable "1" along with its first
                    // entry row.
                    object.set("status", "C");
                    object.set("enable", "1");

                    final DynamicObjectCollection entry =
                            object.getDynamicObjectCollection("entryentity");
                    DynamicObject item = entry.addNew();
                    item.set("bizentity", bizEntity);
                    item.set("relprop", relProp);
                    item.set("dealploy", dealPloy);
                }

                // 保存
                serviceHelper.saveOne(object);
            }

        } finally {
            // The lock is closed on every path, including the early return and exceptions from the
            // query or the save.
            lock.close();
        }

    }

    public int priority() {
        return 1000;
    }

}
