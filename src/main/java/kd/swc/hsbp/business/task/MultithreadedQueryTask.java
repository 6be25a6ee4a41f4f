/*
 * Callable that loads one page of an entity's data with the given fields, filters and order. It
 * counts down a latch shared with other tasks whether the load succeeds or fails, so a coordinator
 * can await all pages. Load failures are logged and rethrown, so they surface through the task's
 * Future.
 */
package kd.swc.hsbp.business.task;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多线程查询业务数据任务
 */
public class MultithreadedQueryTask implements Callable<DynamicObject[]> {

    protected static final Log logger = LogFactory.getLog(MultithreadedQueryTask.class);
    private final String entityName;
    private final String selectProperties;
    private final QFilter[] filters;
    private final String orderBy;
    /**
     * Passed unchanged to BusinessDataServiceHelper.load along with pagesize to select the page.
     */
    private final int pageIndex;
    private final int pagesize;
    private final CountDownLatch latch;

    public MultithreadedQueryTask(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pagesize, CountDownLatch latch) {
        this.entityName = entityName;
        this.selectProperties = selectProperties;
        this.filters = filters;
        this.orderBy = orderBy;
        this.pageIndex = pageIndex;
        this.pagesize = pagesize;
        this.latch = latch;
    }

    @Override
    public DynamicObject[] call() throws Exception {
        // Stays null only when the load throws, and in that case the exception propagates instead.
        DynamicObject[] coll = null;
        try {
            coll = BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy, pageIndex, pagesize);
        } catch(Exception e) {
            logger.error(e);
            throw e;
        } finally {
            //线程任务载体接受一个任务后处理完毕后任务后将计数器减1
            latch.countDown();
        }
        return coll;
    }
}
