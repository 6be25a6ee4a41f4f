/*
 * Drives a SwcBizAbstractTask subclass through the scheduler stub to check which records it
 * handles. A schedule id links an hsbs_schplancfg row to an hsbs_schplanobj row, which names the
 * business entity and the field that points back at the config. A scheduled run is expected to
 * process each record linked that way, and a real-time run only the record id passed in the
 * parameters. The tests also check that a filter from the subclass replaces the config link, that
 * one failing record does not fail the job, and which cases make the run throw.
 */
package kd.swc.hsbp.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.TaskScheduler;

class SwcBizAbstractTaskTest {

    private static final String BIZ = "hsbs_schplanbiz";

    /** A job as another application writes it: marks each record done, fails on records numbered "bad...". */
    public static class MarkDoneJob extends SwcBizAbstractTask {
        @Override
        protected QFilter buildBizQFilter(RequestContext requestContext, Map<String, Object> map, long schCfgId) {
            // Returning null means the subclass adds no filter. A "number" parameter becomes an
            // equality filter on the entity.
            return map.containsKey("number") ? new QFilter("number", "=", map.get("number")) : null;
        }

        @Override
        protected void executeBiz(RequestContext requestContext, Map<String, Object> map, Object bizId) {
            // The record is loaded by the id the base class passes in. The throw comes before the
            // save, so a failing record keeps its old status.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(bizId, BIZ);
            if (row.getString("number").startsWith("bad")) {
                throw new IllegalStateException("cannot handle " + bizId);
            }
            row.set("status", "done");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * Saves a new object from field-name/value pairs, so ("number", "a1", "schplancfg", cfg) sets
     * two fields. The pairs must come in an even count.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The use-object row is saved first because the config row stores its key. Both rows take the
     * schedule id as their number, and the config's schedule field holds the id that a run is
     * looked up by.
     */
    private static Object config(String scheduleId) {
        DynamicObject useObj = save("hsbs_schplanobj", "number", scheduleId, "entity", BIZ, "fieldkey", "schplancfg");
        return save("hsbs_schplancfg", "number", scheduleId, "schedule", scheduleId, "useobj", useObj.getPkValue()).getPkValue();
    }

    private static String status(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), BIZ).getString("status");
    }

    /**
     * Creates a task for the schedule id with the test job class, then runs it through the stub
     * with the given parameters.
     */
    private static void run(String scheduleId, Map<String, Object> params) throws Exception {
        TaskScheduler.run(TaskScheduler.createTask(scheduleId, MarkDoneJob.class), params);
    }

    @Test
    void scheduledRunHandlesEachRecordOfTheConfiguredEntity() throws Exception {
        Object cfg = config("sch-each");
        DynamicObject first = save(BIZ, "number", "a1", "schplancfg", cfg);
        DynamicObject bad = save(BIZ, "number", "bad1", "schplancfg", cfg);
        DynamicObject second = save(BIZ, "number", "a2", "schplancfg", cfg);
        // This row has no config link, so a scheduled run has to skip it.
        DynamicObject other = save(BIZ, "number", "a3");

        run("sch-each", new HashMap<>());

        assertEquals("done", status(first));
        assertEquals("done", status(second));
        // The failing record stays not done, while the records saved before and after it are still
        // processed.
        assertNotEquals("done", status(bad));
        assertNotEquals("done", status(other));
    }

    @Test
    void realTimeRunHandlesOnlyTheRecordPassed() throws Exception {
        Object cfg = config("sch-rt");
        DynamicObject picked = save(BIZ, "number", "rt1", "schplancfg", cfg);
        DynamicObject left = save(BIZ, "number", "rt2", "schplancfg", cfg);
        Map<String, Object> params = new HashMap<>();
        params.put(SwcBizAbstractTask.IS_SWC_JOB_REALTIME, "true");
        params.put(SwcBizAbstractTask.SWC_BIZ_OBJ_ID, picked.getPkValue());

        // The schedule id has no config, yet the run succeeds: in real-time mode it handles the id
        // under SWC_BIZ_OBJ_ID instead of raising the missing-config error seen below.
        run("no-such-schedule", params);

        assertEquals("done", status(picked));
        assertNotEquals("done", status(left));
    }

    @Test
    void subclassFilterReplacesTheConfigLink() throws Exception {
        // A config exists for the schedule but the record is not linked to it, so it is processed
        // only because the subclass filter is used in place of the link.
        config("sch-filter");
        DynamicObject unlinked = save(BIZ, "number", "f-only");
        Map<String, Object> params = new HashMap<>();
        params.put("number", "f-only");

        run("sch-filter", params);

        assertEquals("done", status(unlinked));
    }

    @Test
    void jobFailsOnlyWhenEveryRecordFailsOrNoConfigExists() throws Exception {
        Object cfg = config("sch-bad");
        save(BIZ, "number", "bad2", "schplancfg", cfg);
        save(BIZ, "number", "bad3", "schplancfg", cfg);
        String taskId = TaskScheduler.createTask("sch-bad", MarkDoneJob.class);
        // When every linked record fails, the run throws, and the task is still marked as ended.
        assertThrows(RuntimeException.class, () -> TaskScheduler.run(taskId, new HashMap<>()));
        assertTrue(ScheduleServiceHelper.queryTask(taskId).isTaskEnd());

        // A schedule id with no config raises a KDException whose error code is
        // SCHEDULE_CONFIG_EMPTY.
        KDException noConfig = assertThrows(KDException.class, () -> run("sch-none", new HashMap<>()));
        assertEquals("SCHEDULE_CONFIG_EMPTY", noConfig.getErrorCode().getCode());
        // only the text "true" selects real-time mode
        assertThrows(KDException.class, () -> run("sch-none", realTimeFlag(Boolean.TRUE)));
    }

    /**
     * Builds parameters holding only the real-time flag, so a test can pass a non-string value
     * such as Boolean.TRUE.
     */
    private static Map<String, Object> realTimeFlag(Object flag) {
        Map<String, Object> params = new HashMap<>();
        params.put(SwcBizAbstractTask.IS_SWC_JOB_REALTIME, flag);
        return params;
    }
}
