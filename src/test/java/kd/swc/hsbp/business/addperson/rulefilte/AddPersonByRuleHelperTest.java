/*
 * Checks AddPersonByRuleHelper.filterPersonWithRule, which takes salary file version ids and keeps
 * those whose person data satisfies a calculation list rule for the task's date range. The rule
 * comes either from rule content stored on the task or from the scene's list rule, read by the
 * version in force for the task. Conditions read employee, service length, organisation and stage
 * rows such as job, entry, trial and termination data. A scene rule with no version in force must
 * raise a business exception rather than match nothing.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.addperson.PayrollData;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

class AddPersonByRuleHelperTest {

    /**
     * Template whose %s is filled with the TOP org's id. The expression reads (c1 or c2) and c3:
     * c1 is gender "1", c2 is a service length of at least 3, and c3 applies "not and not sub" to
     * that org.
     */
    private static final String RULE = "{\"conditionList\":["
            + "{\"name\":\"c1\",\"param\":\"hsbs_employee.gender\",\"operators\":\"=\",\"value\":\"1\",\"dataType\":\"text\"},"
            + "{\"name\":\"c2\",\"param\":\"hsbs_perserlen.serlen\",\"operators\":\">=\",\"value\":\"3\",\"dataType\":\"num\"},"
            + "{\"name\":\"c3\",\"param\":\"hsbs_empposorgrel.adminorg\",\"operators\":\"not and not sub\",\"value\":\"%s\"}],"
            + "\"conditionExpressList\":[{\"leftBracket\":\"(\",\"name\":\"c1\",\"logical\":\"or\"},"
            + "{\"name\":\"c2\",\"rightBracket\":\")\",\"logical\":\"and\"},{\"name\":\"c3\"}]}";

    /**
     * Each file gets its own payroll group. A service length row is added only when serviceYears
     * is not null, so otherwise c2 has nothing to read.
     */
    private static PayrollData file(DynamicObject style, String gender, DynamicObject org, Integer serviceYears) {
        PayrollData file = new PayrollData(save("hsas_payrollgrp", "number", "G"), style, "1", "2026-01-01..2999-12-31");
        file.employee.set("gender", gender);
        file.empposorgrel.set("adminorg", org);
        SaveServiceHelper.save(new DynamicObject[] {file.employee, file.empposorgrel});
        if (serviceYears != null) {
            save("hsbs_perserlen", "assignment", file.assignment, "empstage", file.empposorgrel.getDynamicObject("empstage"),
                    "startdate", d("2026-01-01"), "enddate", d("2999-12-31"), "serlen", serviceYears);
        }
        return file;
    }

    /**
     * A null parent makes a top-level org; every org is valid from 2000-01-01 on.
     */
    private static DynamicObject org(String number, DynamicObject parent) {
        return save("haos_adminorg", "number", number, "name", number, "parentorg", parent,
                "startdate", d("2000-01-01"), "enddate", d("2999-12-31"));
    }

    @Test
    void keepsFilesMatchingTheScenesListRule() {
        DynamicObject top = org("TOP", null);
        DynamicObject child = org("CHILD", top);
        DynamicObject other = org("OTHER", null);
        DynamicObject style = PayrollData.style();
        // Gender "1" makes c1 true, but CHILD sits under TOP, and the expected result shows c3
        // failing for it.
        PayrollData womanUnderTop = file(style, "1", child, null);
        // c2 holds (5 >= 3) and OTHER is not under TOP, so this file is kept.
        PayrollData longService = file(style, "2", other, 5);
        // Gender "2" and 1 < 3 make both c1 and c2 false, so this file is dropped.
        PayrollData shortService = file(style, "2", other, 1);
        // c1 holds and OTHER passes c3, so this file is kept with no service length row at all.
        PayrollData woman = file(style, "1", other, null);
        List<Long> vids = Arrays.asList(womanUnderTop.lastVid(), longService.lastVid(), shortService.lastVid(), woman.lastVid());

        String rule = String.format(RULE, id(top));
        // The rule has one current row and two versions: up to 2026-11-30 with no conditions, and
        // from 2026-12-01 with the real rule. A December task must use the second; the empty one
        // would keep all four files.
        DynamicObject listRule = save("hsas_callistrule", "number", "R", "iscurrentversion", true, "datastatus", "1", "rulecontent", rule);
        save("hsas_callistrule", "number", "R", "boid", id(listRule), "iscurrentversion", false, "datastatus", "1",
                "bsed", d("2026-01-01"), "bsled", d("2026-11-30"), "rulecontent", "{\"conditionList\":[],\"conditionExpressList\":[]}");
        save("hsas_callistrule", "number", "R", "boid", id(listRule), "iscurrentversion", false, "datastatus", "1",
                "bsed", d("2026-12-01"), "rulecontent", rule);
        SceneGroupVO group = new SceneGroupVO();
        group.setCalListRuleId(id(listRule));
        CalPayRollTaskVO task = new CalPayRollTaskVO();
        task.setStartdate(d("2026-12-01"));
        task.setEnddate(d("2026-12-31"));

        int batchSize = AddPersonByRuleHelper.BATCH_SIZE;
        // With four ids and a batch size of 3, there are two batches of 3 and 1, so the short last
        // batch is filtered too. BATCH_SIZE is a shared static, so the finally block restores it.
        AddPersonByRuleHelper.BATCH_SIZE = 3;
        try {
            List<Long> matched = AddPersonByRuleHelper.filterPersonWithRule(vids, task, task.getStartdate(), task.getEnddate(), group);
            assertEquals(new HashSet<>(Arrays.asList(longService.lastVid(), woman.lastVid())), new HashSet<>(matched));
            // One data row recorded by RecordingCalPersonAddPlugin must carry longService's
            // version with service length 5 and gender "2" under their "entity.field" keys.
            assertTrue(RecordingCalPersonAddPlugin.SEEN.stream().anyMatch(data -> longService.lastVid() == (Long) data.get("vid")
                    && Integer.valueOf(5).equals(((Number) data.get("hsbs_perserlen.serlen")).intValue())
                    && "2".equals(data.get("hsbs_employee.gender"))));

            // a rule stored on the task comes first; one without conditions keeps every file
            task.setRuleContent("{\"conditionList\":[],\"conditionExpressList\":[]}");
            assertEquals(new HashSet<>(vids), new HashSet<>(AddPersonByRuleHelper.filterPersonWithRule(vids, task,
                    task.getStartdate(), task.getEnddate(), group)));
        } finally {
            AddPersonByRuleHelper.BATCH_SIZE = batchSize;
        }
    }

    /**
     * All five conditions are joined by "and" without brackets: job level at least 3, entry before
     * 2026-06-01, not on trial, an assignment number like "AS", and no departure date.
     */
    private static final String STAGE_RULE = "{\"conditionList\":["
            + "{\"name\":\"job\",\"param\":\"hsbs_empjobrel.joblevel\",\"operators\":\">=\",\"value\":\"3\",\"dataType\":\"num\"},"
            + "{\"name\":\"entry\",\"param\":\"hsbs_empentrel.entrydate\",\"operators\":\"<\",\"value\":\"2026-06-01\",\"dataType\":\"date\"},"
            + "{\"name\":\"trial\",\"param\":\"hsbs_trialperiod.istrial\",\"operators\":\"=\",\"value\":\"0\",\"dataType\":\"boolean\"},"
            + "{\"name\":\"asg\",\"param\":\"hsbs_assignment.number\",\"operators\":\"like\",\"value\":\"AS\"},"
            + "{\"name\":\"quit\",\"param\":\"hsbs_terminationinfo.departdate\",\"operators\":\"is null\"}],"
            + "\"conditionExpressList\":[{\"name\":\"job\",\"logical\":\"and\"},{\"name\":\"entry\",\"logical\":\"and\"},"
            + "{\"name\":\"trial\",\"logical\":\"and\"},{\"name\":\"asg\",\"logical\":\"and\"},{\"name\":\"quit\"}]}";

    /** A file with job, entry and trial rows on its stage; a part-time file's main assignment is mapped. */
    private static PayrollData staged(DynamicObject style, boolean partTime, boolean trialOnMain) {
        // The assignment number "AS-" plus the file id satisfies the "like" condition. The job row
        // always sits on the file's own assignment and the entry row on the employee.
        PayrollData file = new PayrollData(save("hsas_payrollgrp", "number", "G"), style, "1", "2026-01-01..2999-12-31");
        DynamicObject stage = file.empposorgrel.getDynamicObject("empstage");
        file.assignment.set("number", "AS-" + file.id);
        file.assignment.set("isprimary", !partTime);
        SaveServiceHelper.save(new DynamicObject[] {file.assignment});
        DynamicObject main = file.assignment;
        // A part-time file gets a separate primary assignment, linked through hsbs_assignmentmag
        // for the same range.
        if (partTime) {
            main = save("hsbs_assignment", "employee", file.employee, "isprimary", true);
            save("hsbs_assignmentmag", "assignment", file.assignment, "primaryassignment", main,
                    "startdate", d("2026-01-01"), "enddate", d("2999-12-31"));
        }
        save("hsbs_empjobrel", "assignment", file.assignment, "empstage", stage, "joblevel", 3,
                "startdate", d("2026-01-01"), "enddate", d("2999-12-31"));
        save("hsbs_empentrel", "employee", file.employee, "empstage", stage, "entrydate", d("2026-01-01"),
                "startdate", d("2026-01-01"), "enddate", d("2999-12-31"));
        // When trialOnMain is false, the trial row goes on the part-time assignment instead of the
        // main one.
        save("hsbs_trialperiod", "assignment", trialOnMain ? main : file.assignment, "empstage", stage, "istrial", false,
                "startdate", d("2026-01-01"), "enddate", d("2026-06-30"));
        return file;
    }

    @Test
    void conditionsReadTheStageDataOfTheMainAssignment() {
        DynamicObject style = PayrollData.style();
        // Expected: primary and partTime pass. partTimeOwnTrial fails because its trial row is not
        // on the main assignment. leaving fails on its departure date of 2026-12-10, inside the
        // task's range.
        PayrollData primary = staged(style, false, true);
        PayrollData partTime = staged(style, true, true);
        PayrollData partTimeOwnTrial = staged(style, true, false);
        PayrollData leaving = staged(style, false, true);
        save("hsbs_terminationinfo", "employee", leaving.employee, "assignment", leaving.assignment,
                "empstage", leaving.empposorgrel.getDynamicObject("empstage"), "departdate", d("2026-12-10"),
                "startdate", d("2026-12-10"), "enddate", d("2999-12-31"));
        CalPayRollTaskVO task = new CalPayRollTaskVO();
        task.setStartdate(d("2026-12-01"));
        task.setEnddate(d("2026-12-31"));
        task.setRuleContent(STAGE_RULE);

        List<Long> vids = Arrays.asList(primary.lastVid(), partTime.lastVid(), partTimeOwnTrial.lastVid(), leaving.lastVid());
        // The empty SceneGroupVO carries no list rule id, so only the rule stored on the task
        // applies.
        assertEquals(new HashSet<>(Arrays.asList(primary.lastVid(), partTime.lastVid())), new HashSet<>(
                AddPersonByRuleHelper.filterPersonWithRule(vids, task, task.getStartdate(), task.getEnddate(), new SceneGroupVO())));
    }

    @Test
    void ruleWithoutValidVersionIsReportedNotAnEmptyMatch() {
        // This task has no rule content, so the scene's list rule is read.
        PayrollData file = file(PayrollData.style(), "1", org("ORG", null), null);
        // the scene's list rule has a current row but no version in force
        DynamicObject listRule = save("hsas_callistrule", "number", "R", "iscurrentversion", true, "datastatus", "1",
                "rulecontent", "{\"conditionList\":[],\"conditionExpressList\":[]}");
        SceneGroupVO group = new SceneGroupVO();
        group.setCalListRuleId(id(listRule));
        CalPayRollTaskVO task = new CalPayRollTaskVO();
        task.setStartdate(d("2026-12-01"));
        task.setEnddate(d("2026-12-31"));

        // Expects a KDBizException whose message names the missing usable version, instead of an
        // empty list.
        KDBizException error = assertThrows(KDBizException.class, () -> AddPersonByRuleHelper.filterPersonWithRule(
                Collections.singletonList(file.lastVid()), task, task.getStartdate(), task.getEnddate(), group));
        assertTrue(error.getMessage().contains("核算名单规则无可用版本"), error.getMessage());
    }
}
