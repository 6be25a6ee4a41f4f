/*
 * Runs one paged entity query as several parallel page queries on a shared thread pool and joins
 * their results into one array. Each getData overload splits the rows into pages, builds a
 * MultithreadedQueryTask per page that carries a shared CountDownLatch, and keeps the returned
 * Futures in submission order. It then waits on the latch for up to ten minutes and concatenates
 * the futures' arrays in that order, so the page order is kept. The first overload splits one
 * caller page into 100-row sub-pages. The second counts the matching rows first and covers all of
 * them.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.task.MultithreadedQueryTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.lang.ArrayUtils;

public class SWCMultithreadedQueryService {
    protected static final Log logger = LogFactory.getLog(SWCMultithreadedQueryService.class);

    /**
     * Returns the single shared instance; the holder class is loaded, and the instance built, only
     * on the first call.
     */
    public static SWCMultithreadedQueryService getInstance() {
        return SWCMultithreadedQueryService.SWCMultithreadedQueryServiceHolder.service;
    }

    private static class SWCMultithreadedQueryServiceHolder {
        private static final SWCMultithreadedQueryService service = new SWCMultithreadedQueryService();
    }

    /**
     * 单一查询按顺序多线程查询，按批处理，窄表多批时使用
     * @param entityName
     * @param selectProperties
     * @param filters
     * @param orderBy
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws InterruptedException
     */
    public DynamicObject[] getData(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) throws InterruptedException {
        DynamicObject[] coll = null;
        int batchSize = 100;//一个线程最多取100个行
        int calculateThreadNum = 1;
        // A page that is a multiple of 100 rows is split into 100-row sub-pages; any other page
        // size gives one task with the caller's own page, so no row of the page is lost.
        boolean split = pageSize > batchSize && pageSize % batchSize == 0;
        if (split) {
            calculateThreadNum = pageSize / batchSize;
        }
        //使用countDownLatch、线程池组合的方式来实现异步多线程查询
        CountDownLatch latch = new CountDownLatch(calculateThreadNum);
        //存储 Future 对象
        List<Future<DynamicObject[]>> futureList = new ArrayList<>(calculateThreadNum);

        int currPageIndex;
        int currPageSize;
        for (int index = 0; index < calculateThreadNum; index++) {
            if (split) {
                // Sub-page indexes count in 100-row units, so pageIndex 3 with 2 tasks asks for
                // sub-pages 6 and 7, the rows of the caller's 200-row page.
                currPageIndex = pageIndex * calculateThreadNum + index;
                currPageSize = batchSize;
            } else {
                currPageIndex = pageIndex;
                currPageSize = pageSize;
            }

            MultithreadedQueryTask task = new MultithreadedQueryTask(entityName, selectProperties, filters, orderBy, currPageIndex, currPageSize, latch);

            //将查询任务通过SWCThreadPoolFactory工厂类提交到线程池中进行处理
            Future<DynamicObject[]> future = SWCThreadPoolFactory.getMultithreadedQueryThreadpool().submit(task);
            //得到 Future 对象，以便查看异步任务执行结果
            futureList.add(future);
        }

        try {
            //等待所有线程完成，等待时间10分钟
            boolean flag = latch.await(10, TimeUnit.MINUTES);
            if (!flag) {
                // On timeout the method returns an empty array and drops any results already
                // finished, rather than a partial set.
                return new DynamicObject[0];
            }

            // Futures are read in submission order, so sub-page 0 comes first; at least one task
            // always exists, so coll is set by the first future.
            for (Future<DynamicObject[]> future : futureList) {
                if (coll == null) {
                    coll = future.get();
                    continue;
                }
                coll = (DynamicObject[]) ArrayUtils.addAll(coll, future.get());
            }
        } catch (ExecutionException e) {
            // A failure in any task is logged and rethrown unchecked, and the results of the other
            // tasks are dropped.
            logger.error(e);
            throw new RuntimeException(e);
        }
        return coll;
    }


    /**
     * 按顺序多线程查询，按批处理，窄表多批时使用
     * @param entityName
     * @param selectProperties
     * @param filters
     * @param orderBy
     * @param batchSize
     * @return
     * @throws InterruptedException
     */
    public DynamicObject[] getData(String entityName, String selectProperties, QFilter[] filters, String orderBy, int batchSize) throws InterruptedException {
        // The row count for the same filters decides how many pages are needed, so rows added
        // after counting are not fetched.
        int total = new SWCDataServiceHelper(entityName).count(filters);

        DynamicObject[] coll = null;
        int calculateThreadNum = 1;
        // Rounds up: total 250 with batchSize 100 gives 2 plus 1 for the remainder, that is 3
        // tasks for pages 0, 1 and 2. A total of zero still runs one task, and batchSize must be
        // positive once rows exist or the division throws.
        if (total > batchSize) {
            calculateThreadNum = total / batchSize;
            if (total % batchSize > 0) {
                calculateThreadNum++;
            }
        }
        //使用countDownLatch、线程池组合的方式来实现异步多线程查询
        CountDownLatch latch = new CountDownLatch(calculateThreadNum);
        //存储 Future 对象
        List<Future<DynamicObject[]>> futureList = new ArrayList<>(calculateThreadNum);

        int currPageIndex;
        int currPageSize;
        for (int index = 0; index < calculateThreadNum; index++) {
            currPageIndex = index;
            currPageSize = batchSize;
            MultithreadedQueryTask task = new MultithreadedQueryTask(entityName, selectProperties, filters, orderBy, currPageIndex, currPageSize, latch);

            //将查询任务通过SWCThreadPoolFactory工厂类提交到线程池中进行处理
            Future<DynamicObject[]> future = SWCThreadPoolFactory.getMultithreadedQueryThreadpool().submit(task);
            //得到 Future 对象，以便查看异步任务执行结果
            futureList.add(future);
        }

        try {
            //等待所有线程完成，等待时间10分钟
            boolean flag = latch.await(10, TimeUnit.MINUTES);
            if (!flag) {
                return new DynamicObject[0];
            }

            for (Future<DynamicObject[]> future : futureList) {
                if (coll == null) {
                    coll = future.get();
                    continue;
                }
                coll = (DynamicObject[]) ArrayUtils.addAll(coll, future.get());
            }
        } catch (ExecutionException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
        return coll;
    }

}
