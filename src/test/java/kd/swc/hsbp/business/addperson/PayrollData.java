/*
 * Builds fixtures for the people filter tests: a salary file with its employee, primary
 * assignment, stage and position relation, one current file row, and one non-current version row
 * for each date range. The current row's boid points at its own key and each version row's boid
 * holds that key, so tests use id as the file and the entries of vids as its versions. The static
 * helpers build calculation styles from business or attendance items and save December payroll
 * tasks for a scene and group.
 */
package kd.swc.hsbp.business.addperson;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Salary files with versions, saved as the salary application keeps them (current row + versions). */
public final class PayrollData {

    public final long id;
    public final List<Long> vids = new ArrayList<>();
    public final DynamicObject employee;
    public final DynamicObject assignment;
    public final DynamicObject empposorgrel;

    /** ranges: "start..end" of each version, oldest first. */
    public PayrollData(DynamicObject group, DynamicObject style, String payStatus, String... ranges) {
        // These rows stay public so that tests can change their fields or hang business data on
        // them after construction.
        employee = save("hsbs_employee", "name", "E", "gender", "1", "iscurrentversion", true, "datastatus", "1");
        assignment = save("hsbs_assignment", "employee", employee, "isprimary", true);
        DynamicObject stage = save("hsbs_empstage", "number", "S");
        empposorgrel = save("hsbs_empposorgrel", "employee", employee, "assignment", assignment, "empstage", stage, "isprimary", true);
        DynamicObject file = save("hsas_salaryfile", "number", "F", "iscurrentversion", true, "datastatus", "1", "status", "C",
                "paystatus", payStatus, "salarycalcstyle", style, "payrollgroup", group, "employee", employee,
                "assignment", assignment, "empposorgrel", empposorgrel);
        // The row's own key exists only after the first save, so boid is set and the row is saved
        // a second time.
        file.set("boid", file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {file});
        id = id(file);
        for (String range : ranges) {
            // For example, "2026-01-01..2999-12-31" yields the bsed and bsled texts of one
            // version.
            String[] days = range.split("\\.\\.");
            vids.add(id(save("hsas_salaryfile", "number", "F", "boid", id, "iscurrentversion", false, "datastatus", "1",
                    "status", "C", "paystatus", payStatus, "salarycalcstyle", style, "payrollgroup", group, "employee", employee,
                    "assignment", assignment, "empposorgrel", empposorgrel, "bsed", d(days[0]), "bsled", d(days[1]))));
        }
    }

    /**
     * The last version added, which is the newest when ranges are given oldest first; it throws if
     * no range was given.
     */
    public long lastVid() {
        return vids.get(vids.size() - 1);
    }

    public static DynamicObject style(DynamicObject... items) {
        DynamicObject style = save("hsas_salarycalcstyle", "number", "ST");
        for (DynamicObject item : items) {
            // An hsbs_bizitem goes into the style's bizitem collection; any other entity, such as
            // hsas_attbizitem, goes into attbizitem.
            String key = "hsbs_bizitem".equals(item.getDataEntityType().getName()) ? "bizitem" : "attbizitem";
            style.getDynamicObjectCollection(key).addNew().set("fbasedataid", item);
        }
        SaveServiceHelper.save(new DynamicObject[] {style});
        return style;
    }

    /** A normal task of the scene and group for December 2026 (attendance likewise). */
    public static DynamicObject task(DynamicObject scene, DynamicObject group, DynamicObject period, String type) {
        // The type is passed through as given. islimitadd is not set here, so callers that need it
        // set the field and save the row again.
        return save("hsas_calpayrolltask", "number", "T", "tasktype", type, "payrollscene", scene, "payrollgroup", group,
                "period", period, "hide", false, "startdate", d("2026-12-01"), "enddate", d("2026-12-31"), "isenableatt", true,
                "attstartdate", d("2026-11-21"), "attenddate", d("2026-12-20"), "taxstartdate", d("2026-12-01"),
                "taxenddate", d("2026-12-31"), "payrollyear", "2026");
    }
}
