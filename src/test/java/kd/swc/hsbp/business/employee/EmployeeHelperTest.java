/*
 * Exercises EmployeeHelper lookups against rows saved through Rows.save: user-to-employee links,
 * primary position relations, contact and contract queries, and the shared position filters. The
 * first test builds two employees, one with an assignment and one without, and links each to a
 * user. It then adds relation, contact and contract rows to the first employee and checks that
 * each lookup skips the rows it should. The second test saves relation rows that each differ by
 * one flag and reads them back through the two shared QFilters, combined with a filter that limits
 * the query to its own assignments.
 */
package kd.swc.hsbp.business.employee;

import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EmployeeHelperTest {

    @Test
    void linksUsersEmployeesPositionsContactsAndContracts() {
        // Nanosecond time gives user ids unlikely to match rows saved by earlier runs; userB is
        // one above it.
        long userA = System.nanoTime();
        long userB = userA + 1;
        DynamicObject primary = save("hrpi_assignment", "number", "PA");
        DynamicObject employee = save("hrpi_employee", "number", "E-1", "name", "Zhao", "assignment", primary);
        DynamicObject noAssignment = save("hrpi_employee", "number", "E-2", "name", "Qian");
        save("hrpi_personuserrel", "employee", employee, "user", userA, "enable", true);
        // The second link is disabled, so every user lookup below treats userB as unlinked.
        save("hrpi_personuserrel", "employee", noAssignment, "user", userB, "enable", false);

        assertEquals(id(employee), EmployeeHelper.getEmployeeIdByUserId(userA));
        // A user whose only link is disabled yields 0L, not null.
        assertEquals(0L, EmployeeHelper.getEmployeeIdByUserId(userB));
        // Only the enabled link appears; the employee without one is left out of the map rather
        // than mapped to null.
        assertEquals(Collections.singletonMap(id(employee), userA),
                EmployeeHelper.getUserIdMapByEmployeeIds(Arrays.asList(id(employee), id(noAssignment))));
        assertEquals(Collections.singletonMap(userA, id(employee)),
                EmployeeHelper.getEmployeeIdMapByUserIds(Arrays.asList(userA, userB)));
        assertEquals("Zhao", EmployeeHelper.getEmployeeInfoMapByEmployeeId(id(employee)).getString("name"));

        DynamicObject org = save("haos_adminorghr", "number", "ORG");
        // Of the three relation rows only the third is both primary and current, so it alone must
        // be returned.
        save("hrpi_empposorgrel", "employee", employee, "assignment", primary, "adminorg", org, "isprimary", false, "iscurrentdata", true);
        save("hrpi_empposorgrel", "employee", employee, "assignment", primary, "adminorg", org, "isprimary", true, "iscurrentdata", false);
        long current = id(save("hrpi_empposorgrel", "employee", employee, "assignment", primary, "adminorg", org,
                "isprimary", true, "iscurrentdata", true));
        assertEquals(current, EmployeeHelper.getPrimaryEmpposorgrel(id(employee)).getPkValue());
        // An unknown employee id gives an empty object of the relation entity instead of null.
        assertEquals("hrpi_empposorgrel", EmployeeHelper.getPrimaryEmpposorgrel(-1L).getDataEntityType().getName());
        // The batch form keys by employee id and omits employees that have no primary current
        // relation.
        Map<Long, DynamicObject> relations = EmployeeHelper.getPrimaryEmpposorgrelCol(Arrays.asList(id(employee), id(noAssignment)));
        assertEquals(Collections.singleton(id(employee)), relations.keySet());
        assertEquals(current, relations.get(id(employee)).getPkValue());

        save("hrpi_percontact", "employee", employee, "phone", "139", "peremail", "z@x.cn");
        // The second contact has an empty phone, so the caller's filter passed to getPerContact
        // drops it.
        save("hrpi_percontact", "employee", employee, "phone", "", "peremail", "old@x.cn");
        DynamicObject[] contacts = EmployeeHelper.getPerContact(Collections.singletonList(id(employee)), "phone,peremail",
                new QFilter("phone", "!=", ""));
        assertEquals(1, contacts.length);
        assertEquals("z@x.cn", contacts[0].getString("peremail"));

        save("hrpi_contractinfo", "employee", employee, "number", "C-1", "contractstatus", "1");
        save("hrpi_contractinfo", "employee", employee, "number", "C-0", "contractstatus", "0");
        save("hrpi_contractinfo", "employee", employee, "number", "C-2", "contractstatus", "1");
        // C-2 is removed by the caller's filter and C-0, with status 0, is also absent from the
        // result, so only C-1 remains.
        DynamicObject[] contracts = EmployeeHelper.getContractInfo(Collections.singletonList(id(employee)), "number",
                new QFilter("number", "!=", "C-2"));
        assertEquals(1, contracts.length);
        assertEquals("C-1", contracts[0].getString("number"));
        // An empty id list gives a map with no entry for the employee.
        assertNull(EmployeeHelper.getPrimaryEmpposorgrelCol(Collections.emptyList()).get(id(employee)));
    }

    @Test
    void positionFiltersKeepValidAndLatestPrimaryRows() {
        DynamicObject primary = save("hrpi_assignment", "number", "PF-1", "isprimary", true);
        DynamicObject partTime = save("hrpi_assignment", "number", "PF-2", "isprimary", false);
        // Each row changes one flag from the first: older is not the latest record, second is not
        // primary, partTimeRow sits on a non-primary assignment, and the last two are a quit row
        // and a deleted row.
        long latest = id(save("hrpi_empposorgrel", "assignment", primary, "isprimary", true, "islatestrecord", true));
        long older = id(save("hrpi_empposorgrel", "assignment", primary, "isprimary", true, "islatestrecord", false));
        long second = id(save("hrpi_empposorgrel", "assignment", primary, "isprimary", false, "islatestrecord", true));
        long partTimeRow = id(save("hrpi_empposorgrel", "assignment", partTime, "isprimary", true, "islatestrecord", true));
        save("hrpi_empposorgrel", "assignment", primary, "isprimary", true, "islatestrecord", true, "isquitassignment", true);
        save("hrpi_empposorgrel", "assignment", primary, "isprimary", true, "islatestrecord", true, "isdeleted", true);
        QFilter ours = new QFilter("assignment", "in", Arrays.asList(id(primary), id(partTime)));

        // The validity filter drops only the quit and deleted rows; the helper sorts by id, so the
        // list is in save order.
        assertEquals(Arrays.asList(latest, older, second, partTimeRow), relationIds(EmployeeHelper.getEmpposValidateFilter(), ours));
        // The latest-record filter also needs a primary row marked latest on a primary assignment,
        // which leaves only latest.
        assertEquals(Collections.singletonList(latest), relationIds(EmployeeHelper.getEmpposLatestRecordFilter(), ours));
    }

    /**
     * Runs the query with both filters passed as one array and returns the ids sorted by id.
     */
    private static List<Long> relationIds(QFilter filter, QFilter ours) {
        return QueryServiceHelper.query("hrpi_empposorgrel", "id", new QFilter[] {filter, ours}, "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
