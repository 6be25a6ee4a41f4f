/*
 * Runs a scheduled business job either once for a single record or once per record of a configured
 * business entity. In real-time mode the caller passes the record id in the parameter map.
 * Otherwise the task's schedule id leads to a row in hsbs_schplancfg, which names the entity and
 * the field that links records to that row. Subclasses supply the record filter through
 * buildBizQFilter and the per-record work through executeBiz. Per-record failures are logged and
 * counted, and the job fails only when every selected record fails.
 */
package kd.swc.hsbp.business.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定时任务基类
 * 可根据业务对象绑定的定时任务配置的数据过滤条件进行过滤处理
 *
 */
public abstract class SwcBizAbstractTask extends AbstractTask implements SwcBizSchConfigConstants {

    /**
     * Shared by all subclasses, so log lines from every task carry this class's name.
     */
    private static Log logger = LogFactory.getLog(SwcBizAbstractTask.class);
    /**
     * Entity that holds the schedule plan configuration rows that the scheduled path reads.
     */
    private static final String HSBS_SCHPLANCFG = "hsbs_schplancfg";
    /**
     * Map key whose value must be exactly the String "true" to select real-time mode; a Boolean
     * true does not match.
     */
    public static final String IS_SWC_JOB_REALTIME = "IS_SWC_JOB_REALTIME";
    /**
     * Map key for the single record id that the real-time path passes to executeBiz.
     */
    public static final String SWC_BIZ_OBJ_ID = "swcBizObjId";

    /**
     * Set from the config row's useobj.entity before buildBizQFilter and executeBiz run, so
     * subclass hooks can read it; it is never set on the real-time path.
     */
    private String useEntityCode;

    /**
     * A null or empty map always takes the scheduled path.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        logger.info("SwcBizAbstractTask execute start...");

        // 是否是实时执行
        if (map != null && !map.isEmpty() && "true".equals(map.get(IS_SWC_JOB_REALTIME))) {
            // 实时执行
            executeBiz(requestContext, map, map.get(SWC_BIZ_OBJ_ID));
            // On the real-time path an exception from executeBiz is not caught and propagates to
            // the scheduler, and the id may be null if the map lacks it.
            logger.info("SwcBizAbstractTask execute end...cost time = {} ms", System.currentTimeMillis() - startTime);
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

        // 根据任务id，查询其对应的分组id
        String scheduleId = taskInfo.getScheduleId();
        // Without a schedule id no configuration row can be found, so the run aborts with an error
        // code instead of processing nothing.
        if (StringUtils.isEmpty(scheduleId)) {
            logger.info("scheduleId is empty, task run over.");
            throw new KDException(new ErrorCode("SCHEDULE_ID_EMPTY", "scheduleId is empty."));
        }

        SWCDataServiceHelper schCfgHelper = new SWCDataServiceHelper(HSBS_SCHPLANCFG);
        // 任务分组对应的定时计划规则配置数据
        QFilter qfilter = new QFilter("schedule", "=", scheduleId);
        // Only the id and the two useobj paths are read; the entity name and link field decide
        // which records are processed.
        DynamicObject schCfgDyn = schCfgHelper.queryOriginalOne("id,useobj.entity, useobj.fieldkey", qfilter.toArray());
        // A missing configuration row aborts the run in the same way as a missing schedule id.
        if (schCfgDyn == null) {
            logger.info("schCfgDyn is empty, task run over.");
            throw new KDException(new ErrorCode("SCHEDULE_CONFIG_EMPTY", "scheduleId config is empty."));
        }

        long schCfgId = schCfgDyn.getLong("id");
        String applicableObj = schCfgDyn.getString("useobj.entity");
        setUseEntityCode(applicableObj);
        String fieldKey = schCfgDyn.getString("useobj.fieldkey");

        // 查询实体
        SWCDataServiceHelper bizHelper = new SWCDataServiceHelper(applicableObj);

        // 组装数据查询过滤条件
        QFilter qFilter = buildBizQFilter(requestContext, map, schCfgId);
        // A null filter from the subclass falls back to selecting every record whose link field
        // equals this configuration id.
        if (qFilter == null) {
            qFilter = new QFilter(fieldKey, "=", schCfgId);
        }
        // Only ids are loaded, so executeBiz must fetch any other data it needs.
        DynamicObjectCollection bizDynColl = bizHelper.queryOriginalCollection("id", qFilter.toArray());

        // 当前执行记录id集合
        List<Object> allBizIds = new ArrayList<>(10);
        // 当前执行失败记录id集合
        List<Object> errorBizIds = new ArrayList<>(10);
        // 遍历
        for (DynamicObject dynamicObject : bizDynColl) {
            Object bizId = dynamicObject.get("id");
            try {
                // The id is recorded before the call, so a failed record appears in both lists and
                // the two sizes can be compared.
                allBizIds.add(bizId);
                // 业务实现逻辑
                executeBiz(requestContext, map, bizId);
            } catch (Exception exc) {
                // Catching per record lets the remaining records still run after one fails.
                errorBizIds.add(bizId);
                logger.error("SwcBizAbstractTask executed error: ", exc);
            }
        }

        logger.info("SwcBizAbstractTask allBizIds.size() = {}, allBizIds = {}, errorBizIds.size() = {}, errorBizIds = {}.", allBizIds.size(), allBizIds, errorBizIds.size(), errorBizIds);
        if (errorBizIds.size() == 0) {
            logger.info("SwcBizAbstractTask allBizIds execute success!");
        }

        logger.info("SwcBizAbstractTask execute end...cost time = {} ms", System.currentTimeMillis() - startTime);

        // 都异常了，抛个异常
        if (allBizIds.size() > 0 && allBizIds.size() == errorBizIds.size()) {
            // Partial failure does not throw: with 3 records and 1 failure the run ends normally,
            // with 3 of 3 failing it throws, and with 0 records it never throws.
            throw new RuntimeException("allBizIds executeBiz error.");
        }
    }

    /**
     * 组装过滤条件
     *
     * @param schCfgId 定时计划规则配置id
     */
    protected abstract QFilter buildBizQFilter(RequestContext requestContext, Map<String, Object> map, long schCfgId);

    /**
     * 业务具体执行
     *
     */
    protected abstract void executeBiz(RequestContext requestContext, Map<String, Object> map, Object bizId);

    public String getUseEntityCode() {
        return useEntityCode;
    }

    public void setUseEntityCode(String useEntityCode) {
        this.useEntityCode = useEntityCode;
    }
}
