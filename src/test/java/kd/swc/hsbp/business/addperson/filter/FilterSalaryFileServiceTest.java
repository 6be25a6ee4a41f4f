/*
 * Runs FilterSalaryFileService directly on a hand-built task VO, so no task row is saved. The
 * service receives the file ids, a map from an item style to its business and attendance item ids,
 * the set of styles accepted without data, an empty list and the request context. It returns each
 * matched file with the version chosen and the route that matched it. The first test covers pay
 * status, version ranges, usage count, data dates and attendance; the second checks that the
 * version choice does not depend on the order of rows.
 */
package kd.swc.hsbp.business.addperson.filter;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.addperson.PayrollData;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.MatchedSalaryFileVO;
import kd.swc.hsbp.common.vo.MatchedSalaryFileVO.DataSrcEnum;

class FilterSalaryFileServiceTest {

    /**
     * Saves confirmed non-recurring data on the file's assignment, varying only the usage count
     * and start date; unlike in the base-rule test, no payroll group is set.
     */
    private static void nonRecur(PayrollData file, DynamicObject item, int usage, String start) {
        save("hsas_nonrecurbizdata", "assignment", file.assignment, "bizitem", item, "usagecount", usage,
                "startdate", d(start), "status", "C");
    }

    @Test
    void keepsNewestVersionPerFileByStyleOrBusinessData() {
        DynamicObject group = save("hsas_payrollgrp", "number", "G");
        DynamicObject item = save("hsbs_bizitem", "number", "BONUS");
        DynamicObject attItem = save("hsas_attbizitem", "number", "OVERTIME");
        DynamicObject plain = PayrollData.style();
        DynamicObject withItems = PayrollData.style(item, attItem);
        // Two versions split at 2026-12-10, both overlapping December; the result must carry the
        // newer one.
        PayrollData twoVersions = new PayrollData(group, plain, "1", "2026-01-01..2026-12-09", "2026-12-10..2999-12-31");
        // Its only version ends 2026-11-30, the day before the task starts, so it must not match.
        PayrollData ended = new PayrollData(group, plain, "1", "2026-01-01..2026-11-30");
        // Identical to a file in force except for pay status "0", and it is expected to drop out.
        PayrollData stopped = new PayrollData(group, plain, "0", "2026-01-01..2999-12-31");
        PayrollData withData = new PayrollData(group, withItems, "1", "2026-01-01..2999-12-31");
        // Unused data that starts on the task's last day, 2026-12-31, still counts.
        nonRecur(withData, item, 0, "2026-12-31");
        PayrollData usedData = new PayrollData(group, withItems, "1", "2026-01-01..2999-12-31");
        // This data has already been used once (usage count 1), so it does not make the file
        // match.
        nonRecur(usedData, item, 1, "2026-12-05");
        PayrollData laterData = new PayrollData(group, withItems, "1", "2026-01-01..2999-12-31");
        // Starts 2027-01-01, the day after the task ends, so it does not make the file match.
        nonRecur(laterData, item, 0, "2027-01-01");
        PayrollData attendance = new PayrollData(group, withItems, "1", "2026-01-01..2999-12-31");
        // Attendance summary keyed by employee rather than assignment, covering exactly the task's
        // attendance range.
        save("hsas_attbizdatasummary", "employee", attendance.employee, "attbizitem", attItem, "usagecount", 0,
                "attstartdate", d("2026-11-21"), "attenddate", d("2026-12-20"), "auditstatus", "C");
        // Item style but no business or attendance data at all.
        PayrollData noData = new PayrollData(group, withItems, "1", "2026-01-01..2999-12-31");

        CalPayRollTaskVO task = new CalPayRollTaskVO();
        task.setId(1L);
        task.setStartdate(d("2026-12-01"));
        task.setEnddate(d("2026-12-31"));
        task.setEnableAtt(true);
        task.setAttStartDate(d("2026-11-21"));
        task.setAttEndDate(d("2026-12-20"));
        List<Long> fileIds = Arrays.asList(twoVersions.id, ended.id, stopped.id, withData.id, usedData.id, laterData.id,
                attendance.id, noData.id);
        // withItems maps to both of its items, and plain is the only style accepted without data.
        FilterSalaryFileService service = new FilterSalaryFileService(task, fileIds,
                Collections.singletonMap(id(withItems), Arrays.asList(id(item), id(attItem))),
                Collections.singleton(id(plain)), Collections.emptyList(), RequestContext.get());

        Map<Long, MatchedSalaryFileVO> matched = new HashMap<>();
        service.filterSalaryFileVoList().forEach(vo -> matched.put(vo.getFileId(), vo));
        // Three files are kept: twoVersions through its style, and withData and attendance through
        // data.
        assertEquals(new java.util.HashSet<>(Arrays.asList(twoVersions.id, withData.id, attendance.id)), matched.keySet());
        assertEquals(twoVersions.lastVid(), matched.get(twoVersions.id).getFileVId());
        assertEquals(DataSrcEnum.ONLY_FROM_SALARY_TYPE, matched.get(twoVersions.id).getDataSrcEnum());
        assertEquals(DataSrcEnum.FROM_BIZ_DATA, matched.get(withData.id).getDataSrcEnum());
        assertEquals(DataSrcEnum.FROM_BIZ_DATA, matched.get(attendance.id).getDataSrcEnum());
        // The id list carries the same versions as the VO list.
        assertEquals(new java.util.HashSet<>(Arrays.asList(twoVersions.lastVid(), withData.lastVid(), attendance.lastVid())),
                new java.util.HashSet<>(service.filterSalaryFileVIdList()));

        // Once attendance is off, the attendance-only file no longer matches. No style is accepted
        // without data in this call.
        task.setEnableAtt(false);
        assertEquals(Collections.singletonList(withData.lastVid()), new FilterSalaryFileService(task, Arrays.asList(withData.id,
                attendance.id), Collections.singletonMap(id(withItems), Arrays.asList(id(item), id(attItem))),
                Collections.emptySet(), Collections.emptyList(), RequestContext.get()).filterSalaryFileVIdList());
    }

    @Test
    void businessItemStyleKeepsNewestVersionWhateverTheRowOrder() {
        DynamicObject group = save("hsas_payrollgrp", "number", "G");
        DynamicObject item = save("hsbs_bizitem", "number", "BONUS");
        DynamicObject withItems = PayrollData.style(item);
        // Its only range gives the 2026-12-10 version, so lastVid is that newer version; the older
        // row saved next is not added to vids.
        PayrollData file = new PayrollData(group, withItems, "1", "2026-12-10..2999-12-31");
        // the older version is saved after the newer one, so the query reads it last
        save("hsas_salaryfile", "number", "F", "boid", file.id, "iscurrentversion", false, "datastatus", "1", "status", "C",
                "paystatus", "1", "salarycalcstyle", withItems, "payrollgroup", group, "employee", file.employee,
                "assignment", file.assignment, "empposorgrel", file.empposorgrel,
                "bsed", d("2026-01-01"), "bsled", d("2026-12-09"));
        nonRecur(file, item, 0, "2026-12-15");

        CalPayRollTaskVO task = new CalPayRollTaskVO();
        task.setId(2L);
        task.setStartdate(d("2026-12-01"));
        task.setEnddate(d("2026-12-31"));
        // The task leaves enableAtt false, so only the data dated 2026-12-15 counts. The older
        // version also overlaps December and is read last, yet only the newer one may come back.
        assertEquals(Collections.singletonList(file.lastVid()), new FilterSalaryFileService(task, Collections.singletonList(file.id),
                Collections.singletonMap(id(withItems), Collections.singletonList(id(item))), Collections.emptySet(),
                Collections.emptyList(), RequestContext.get()).filterSalaryFileVIdList());
    }
}
