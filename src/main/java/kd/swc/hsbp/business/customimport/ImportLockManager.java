/*
 * Keeps per-task import progress in an application cache. Both the cache region and the entry key
 * are derived from the task id as BIZ_IMP_PROGRESS_<id>. Reads go straight to the cache without
 * locking. Updates take a distributed lock on a separate key, so concurrent workers apply their
 * read-modify-write steps one at a time.
 */
package kd.swc.hsbp.business.customimport;

import java.util.Locale;
import java.util.function.UnaryOperator;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.customimport.model.BizImpTaskInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 *
 * 导入进度锁管理器
 * 负责获取缓存中导入进度信息以及加锁更新
 *
 */
public class ImportLockManager {

    private static final Log log = LogFactory.getLog(ImportLockManager.class);

    private ImportLockManager() {
        // 工具类，禁止实例化
    }

    /**
     * 获取导入任务进度信息
     *
     * @param impTaskRecordId 导入任务ID
     * @return 导入任务进度信息
     */
    public static BizImpTaskInfo getBizImpTaskInfo(Object impTaskRecordId) {
        ISWCAppCache iswcAppCache = getISWCAppCache(impTaskRecordId);
        return iswcAppCache.get(String.format(Locale.ROOT, "BIZ_IMP_PROGRESS_%s", impTaskRecordId),
                BizImpTaskInfo.class);
    }

    /**
     * The region name equals the entry key, so each task's progress lives in its own region; e.g.
     * id 42 gives BIZ_IMP_PROGRESS_42 for both.
     */
    public static ISWCAppCache getISWCAppCache(Object impTaskRecordId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "BIZ_IMP_PROGRESS_%s", impTaskRecordId));
    }

    /**
     * 加锁更新导入任务进度信息，5000 毫秒内未获取到锁则不更新
     *
     * @param impTaskRecordId 导入任务ID
     * @param updater         更新函数，接收当前的BizImpTaskInfo（缓存中不存在时为新建实例），返回更新后的BizImpTaskInfo
     * @return 更新前传入 updater 的BizImpTaskInfo，未获取到锁时为 null
     */
    public static BizImpTaskInfo updateBizImpTaskInfoCache(Object impTaskRecordId,
            UnaryOperator<BizImpTaskInfo> updater) {
        BizImpTaskInfo bizImpTaskInfo = null;
        String lockKey = "_update_BIZ_data_IMP_Process_" + impTaskRecordId;
        try (DLock lock = DLock.create(lockKey)) {
            // If the lock isn't obtained within 5000 ms, the updater is never called, nothing is
            // written and null is returned, so callers must treat null as a skipped update.
            if (lock.tryLock(5000)) {
                ISWCAppCache iswcAppCache = getISWCAppCache(impTaskRecordId);
                bizImpTaskInfo = iswcAppCache.get(String.format(Locale.ROOT, "BIZ_IMP_PROGRESS_%s", impTaskRecordId),
                        BizImpTaskInfo.class);
                if (bizImpTaskInfo == null) {
                    // The first update for a task starts from an empty BizImpTaskInfo rather than
                    // passing null to the updater.
                    bizImpTaskInfo = new BizImpTaskInfo();
                }
                BizImpTaskInfo updated = updater.apply(bizImpTaskInfo);
                // Whatever the updater returns is stored, which may be a different object from the
                // one returned to the caller.
                iswcAppCache.put(String.format(Locale.ROOT, "BIZ_IMP_PROGRESS_%s", impTaskRecordId), updated);
                // 写完缓存即释放锁，日志在锁外输出
                lock.unlock();
                log.info("ImportLockManager.updateBizImpTaskInfoCache, BizImpTaskInfo updated for taskId={}",
                        impTaskRecordId);
            }
        }
        return bizImpTaskInfo;
    }
}
