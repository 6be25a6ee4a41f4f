/*
 * Checks which salary file versions the base-rule filters and the filter service offer a payroll
 * task, depending on the task type, the limit-add flag and the calculation person rows already
 * saved. One payroll group and scene are built once, with five files: plain, exception and
 * elsewhere on a style without items, and withData and noData on a style that needs ALLOWANCE
 * data, which only withData has. Every task the helper creates adds its person rows to this shared
 * data.
 */
package kd.swc.hsbp.business.addperson.filter;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.sdk.swc.hsbp.business.internal.spi.IFilterCalSalaryFileService;
import kd.swc.hsbp.business.addperson.PayrollData;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

class FilterSalaryFileByBaseRuleTest {

    /**
     * Set once in payrollGroup and shared by both tests; no test reassigns them.
     */
    private static DynamicObject scene;
    private static DynamicObject group;
    private static DynamicObject period;
    private static PayrollData plain;
    private static PayrollData withData;
    private static PayrollData noData;
    private static PayrollData exception;
    private static PayrollData elsewhere;

    @BeforeAll
    static void payrollGroup() {
        // These are the scene's two styles: plainStyle has no items, and itemStyle needs business
        // data for ALLOWANCE.
        DynamicObject item = save("hsbs_bizitem", "number", "ALLOWANCE");
        DynamicObject plainStyle = PayrollData.style();
        DynamicObject itemStyle = PayrollData.style(item);
        scene = save("hsas_payrollscene", "number", "SC");
        scene.getDynamicObjectCollection("salarycalcstyle").addNew().set("fbasedataid", plainStyle);
        scene.getDynamicObjectCollection("salarycalcstyle").addNew().set("fbasedataid", itemStyle);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scene});
        group = save("hsas_payrollgrp", "number", "G");
        period = save("hsbs_calperiod", "number", "2026-12", "startdate", d("2026-12-01"), "enddate", d("2026-12-31"));
        plain = new PayrollData(group, plainStyle, "1", "2026-01-01..2999-12-31");
        withData = new PayrollData(group, itemStyle, "1", "2026-01-01..2999-12-31");
        // Gives withData unused, confirmed ALLOWANCE data in this group from 2026-12-15, which
        // falls inside the December task; noData, on the same style, gets none.
        save("hsas_nonrecurbizdata", "assignment", withData.assignment, "bizitem", item, "payrollgroup", group,
                "usagecount", 0, "startdate", d("2026-12-15"), "status", "C");
        noData = new PayrollData(group, itemStyle, "1", "2026-01-01..2999-12-31");
        exception = new PayrollData(group, plainStyle, "1", "2026-01-01..2999-12-31");
        elsewhere = new PayrollData(group, plainStyle, "1", "2026-01-01..2999-12-31");
        // Puts elsewhere on another normal task, so normal tasks created later find it already
        // taken.
        DynamicObject otherTask = PayrollData.task(scene, group, period, "0");
        save("hsas_calperson", "caltask", otherTask, "salaryfilev", elsewhere.lastVid(), "addfiletype", "0");
    }

    /**
     * Saves a task, then one calculation person row per present file on that file's newest
     * version. The row for exception is marked addfiletype "1" and every other row "0". The VO is
     * read back through getCalPayRollTaskVO, so the tests run that loader as well.
     */
    private static CalPayRollTaskVO task(String type, boolean limitAdd, PayrollData... present) {
        DynamicObject task = PayrollData.task(scene, group, period, type);
        task.set("islimitadd", limitAdd);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {task});
        for (PayrollData file : present) {
            save("hsas_calperson", "caltask", task, "salaryfilev", file.lastVid(), "addfiletype", file == exception ? "1" : "0");
        }
        return FilterSalaryFileByBaseRule.getCalPayRollTaskVO(id(task));
    }

    /**
     * Builds a set because the tests do not assert the order of the filters' results.
     */
    private static Set<Long> vids(PayrollData... files) {
        Set<Long> vids = new HashSet<>();
        Arrays.stream(files).forEach(file -> vids.add(file.lastVid()));
        return vids;
    }

    @Test
    void serviceKeepsListedFilesWithBusinessData() {
        CalPayRollTaskVO task = task("0", true);
        IFilterCalSalaryFileService service = ServiceFactory.getService(IFilterCalSalaryFileService.class);
        // Of the three listed files, only withData comes back. plain is dropped even though its
        // style needs no items, so this call keeps files by business data alone. The 7L argument
        // is passed as it stands.
        assertEquals(Collections.singletonList(withData.id), service.filterSalaryFileBoIdsOnlyInBizData(task.getId(), 7L,
                Arrays.asList(plain.id, withData.id, noData.id)));
        assertEquals(Collections.emptyList(), service.filterSalaryFileBoIdsOnlyInBizData(task.getId(), 7L, Collections.emptyList()));
    }

    @Test
    void refreshCandidatesFollowTheTaskType() {
        SceneGroupVO sceneGroup = new SceneGroupVO();
        FilterSalaryFileBaseRuleForRefresh refresh = FilterSalaryFileBaseRuleForRefresh.createInstance();

        // Type "" offers every qualifying file in the group. Only noData is left out, because it
        // lacks the data its style needs. Afterwards the task's progress value is expected to be
        // 10.
        CalPayRollTaskVO whole = task("", true);
        assertEquals(vids(plain, withData, exception, elsewhere), new HashSet<>(refresh.getEnableSalaryFileIdList(whole, sceneGroup)));
        assertEquals(Integer.valueOf(10), SWCAppCache.get("hsas").get(CalPersonHelper.getUpdateFileVidsProgressKey(whole.getId()), Integer.class));

        // group minus the task's exceptions and the files of the other normal tasks; its own files stay
        CalPayRollTaskVO normal = task("0", true, plain, exception);
        assertEquals(vids(plain, withData), new HashSet<>(refresh.getEnableSalaryFileIdList(normal, sceneGroup)));
        // Reports file ids, not version ids: only elsewhere, which the other normal task holds.
        assertEquals(Collections.singleton(elsewhere.id), refresh.getExistFileIdForRefresh(normal));
        // the base rule (no SQL of its own) takes the task's own files as present too
        assertEquals(vids(withData), new HashSet<>(FilterSalaryFileByBaseRule.createInstance().getEnableSalaryFileIdList(normal, sceneGroup)));

        // A type "1" task with limit add offers only its own files, plain and noData; noData then
        // drops out for lack of data.
        CalPayRollTaskVO limited = task("1", true, plain, noData);
        assertEquals(vids(plain), new HashSet<>(refresh.getEnableSalaryFileIdList(limited, sceneGroup)));
        // For a limited task, the existing files are the task's own, by file id.
        assertEquals(new HashSet<>(Arrays.asList(plain.id, noData.id)), refresh.getExistFileIdForRefresh(limited));
        // Without the limit, a type "1" task offers the same set as the "" task; the person rows
        // of the normal task do not remove plain here.
        CalPayRollTaskVO unlimited = task("1", false, plain);
        assertEquals(vids(plain, withData, exception, elsewhere), new HashSet<>(refresh.getEnableSalaryFileIdList(unlimited, sceneGroup)));

        // A limited task with no persons yields an empty list and stores no progress value.
        CalPayRollTaskVO empty = task("1", true);
        assertEquals(Collections.emptyList(), refresh.getEnableSalaryFileIdList(empty, sceneGroup));
        assertNull(SWCAppCache.get("hsas").get(CalPersonHelper.getUpdateFileVidsProgressKey(empty.getId()), Integer.class));
    }
}
