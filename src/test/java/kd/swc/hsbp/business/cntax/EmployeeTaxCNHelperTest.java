/*
 * Checks how the employee tax snapshot helper picks one snapshot detail per key within a date
 * range. The key is the employee and assignment, the assignment, or the employee joined with the
 * tax unit. The private snap helper saves a detail row plus its relation row. The test builds six
 * such snapshots over two tax units, runs all three lookups and compares the returned detail ids
 * in order. An empty input array must give an empty map.
 */
package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class EmployeeTaxCNHelperTest {

    /**
     * Saves a snapshot detail and a relation row that points to it, and returns the detail id; the
     * relation's latest flag is what the lookups below filter on.
     */
    private static long snap(DynamicObject employee, DynamicObject assignment, DynamicObject taxUnit, String start,
                             String end, String taxStatus, boolean latest) {
        DynamicObject det = save("hsbs_employeetaxcnsndet", "employee", employee, "assignment", assignment,
                "taxunit", taxUnit, "startdate", d(start), "enddate", d(end), "taxstatus", taxStatus, "issnapdelete", false);
        // The relation's snapid is set to one more than the detail id.
        save("hsbs_employeetaxcnsnrel", "snapid", id(det) + 1, "snapdet", det, "latest", latest, "usestatus", "0");
        return id(det);
    }

    /**
     * Reads each relation's detail id through the snapdet.id path and keeps the list order, so the
     * assertions also check the order of the results.
     */
    private static List<Long> detIds(List<DynamicObject> rels) {
        return rels.stream().map(rel -> rel.getLong("snapdet.id")).collect(Collectors.toList());
    }

    @Test
    void keepsOneSnapshotPerKeyInTheCallersOrder() {
        DynamicObject employee = save("hsbs_employee", "name", "Lee");
        DynamicObject assignment = save("hsbs_assignment", "employee", employee);
        DynamicObject unit5 = save("hsbs_taxunit", "number", "U5");
        DynamicObject unit6 = save("hsbs_taxunit", "number", "U6");
        long unit5Early = snap(employee, assignment, unit5, "2026-01-01", "2026-01-19", "1", true);
        long unit5Late = snap(employee, assignment, unit5, "2026-01-20", "2026-12-31", "1", true);
        long unit6Only = snap(employee, assignment, unit6, "2025-12-20", "2026-01-05", "1", true);
        // Ends before the January 2026 ranges queried below, so no lookup returns it.
        snap(employee, assignment, unit6, "2025-01-01", "2025-12-31", "1", true);
        // Overlaps January but is not latest, and the expected results never contain it.
        snap(employee, assignment, unit6, "2026-01-10", "2026-01-31", "1", false);
        // Tax status "0": the employee and assignment lookups skip it, but the tax-unit lookup
        // returns it.
        long unit6Stopped = snap(employee, assignment, unit6, "2026-01-25", "2026-01-31", "0", true);

        Map<Long, Map<Long, List<DynamicObject>>> byEmployee = EmployeeTaxCNHelper.getEmpTaxCNMapByEmployeeIds(
                Collections.singletonList(id(employee)), d("2026-01-01"), d("2026-01-31"));
        // For all of January, unit5Early and unit5Late both overlap, and the later-starting
        // unit5Late is expected. unit6Stopped has status "0", so unit6Only is kept for unit6.
        assertEquals(Arrays.asList(unit5Late, unit6Only), detIds(byEmployee.get(id(employee)).get(id(assignment))));
        assertEquals(1, byEmployee.size());

        Map<Long, List<DynamicObject>> byAssignment = EmployeeTaxCNHelper.getEmpTaxCNMapByAssignIds(
                Collections.singletonList(id(assignment)), d("2026-01-01"), d("2026-01-15"));
        // With the range cut to January 15, unit5Late (starting January 20) no longer overlaps, so
        // unit5Early takes its place.
        assertEquals(Arrays.asList(unit5Early, unit6Only), detIds(byAssignment.get(id(assignment))));

        // every tax status counts here, and the key joins employee and tax unit
        Map<String, List<DynamicObject>> byUnit = EmployeeTaxCNHelper.getEmpTaxCNMapByEmpTaxUnitIds(
                Collections.singletonList(id(employee)), Arrays.asList(id(unit6)), d("2026-01-01"), d("2026-01-31"));
        // Here unit6Only and unit6Stopped both qualify, and the later-starting unit6Stopped wins,
        // as unit5Late did above; the key is e.g. "11_22" for employee 11 and unit 22.
        assertEquals(Collections.singletonList(unit6Stopped), detIds(byUnit.get(id(employee) + "_" + id(unit6))));
        assertEquals(0, EmployeeTaxCNHelper.collectEmployeeTaxCnMap(new DynamicObject[0]).size());
    }
}
