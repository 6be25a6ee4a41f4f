/*
 * Checks IEmployeeTaxCNApplicationService against stored employee data built with the Rows test
 * helpers. Each request map names an employee or assignment id together with a period start and
 * end. The service returns one result map for each matching id, keyed by that id, and skips null
 * maps, maps without the id and ids with no data. The tests cover the personal details collected,
 * entry and quit dates chosen by overlap with the period, the mapping of credential type and
 * nationality to a tax credential type, primary-position lookup at the period end, and a switch
 * read from bos_customparam.
 */
package kd.swc.hsbp.business.service.employee;

import static kd.swc.hsbp.business.testdata.Rows.d;
import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class EmployeeTaxCNApplicationServiceTest {

    private final IEmployeeTaxCNApplicationService service = IEmployeeTaxCNApplicationService.getInstance();

    /**
     * Builds a request map under the given id key. A null start stays null, but end always goes
     * through d, so callers pass an end.
     */
    private static Map<String, Object> taxCn(String key, long id, String start, String end) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, id);
        map.put("startdate", start == null ? null : d(start));
        map.put("enddate", d(end));
        return map;
    }

    @Test
    void collectsEmployeeInfoForTaxRecords() {
        DynamicObject china = save("bd_country", "number", "CN");
        DynamicObject other = save("bd_country", "number", "XX");
        DynamicObject idCard = save("hbss_credentialstype", "number", "ID");
        DynamicObject passport = save("hbss_credentialstype", "number", "PP");
        DynamicObject degree = save("hbss_diploma", "number", "MSc");
        DynamicObject assignment = save("hsbs_assignment", "number", "AS-1");
        DynamicObject employee = save("hsbs_employee", "name", "Wang", "assignment", assignment, "nationality", china);
        // Two credentials are stored. The one flagged major is expected to supply percrenumber and
        // credentialstype.
        save("hsbs_percre", "employee", employee, "credentialstype", idCard, "number", "110", "ismajor", true);
        save("hsbs_percre", "employee", employee, "credentialstype", passport, "number", "P9", "ismajor", false);
        // Three enabled tax credential types share the ID card: one with no country and type "0",
        // and two tied to a country with type "1". The one tied to the employee's country is
        // expected to win, so a national of the first country gets "ID china".
        save("hsbs_taxcrdltype", "name", "ID any", "credentialstype", idCard, "nationalitytype", "0", "enable", true);
        save("hsbs_taxcrdltype", "name", "ID other", "credentialstype", idCard, "nationality", other, "nationalitytype", "1", "enable", true);
        save("hsbs_taxcrdltype", "name", "ID china", "credentialstype", idCard, "nationality", china, "nationalitytype", "1", "enable", true);
        save("hsbs_percontact", "employee", employee, "phone", "138", "peremail", "w@x.cn");
        save("hsbs_pereduexp", "employee", employee, "education", degree, "ishighestdegree", true);
        // Three entry relations in sequence. The requested period starts on the first one's end
        // date and ends inside the second, so it overlaps those two but not the third.
        save("hsbs_empentrel", "employee", employee, "entrydate", d("2026-01-01"), "startdate", d("2026-01-01"), "enddate", d("2026-03-10"));
        save("hsbs_empentrel", "employee", employee, "entrydate", d("2026-03-15"), "startdate", d("2026-03-15"), "enddate", d("2026-04-30"));
        save("hsbs_empentrel", "employee", employee, "entrydate", d("2026-06-01"), "startdate", d("2026-06-01"), "enddate", d("2026-12-31"));
        // The departure falls in the second requested period only.
        save("hsbs_terminationinfo", "employee", employee, "departdate", d("2026-05-31"), "startdate", d("2026-05-31"), "enddate", d("2026-05-31"));

        Map<Long, Map<String, Object>> infos = service.queryEmployeeInfoForTaxCN(Arrays.asList(
                taxCn("employee", id(employee), "2026-03-10", "2026-03-20"), null));
        Map<String, Object> info = infos.get(id(employee));
        assertEquals(1, infos.size());
        assertEquals(id(assignment), info.get("assignment"));
        assertEquals("110", info.get("percrenumber"));
        assertEquals(id(idCard), info.get("credentialstype"));
        assertEquals("ID china", info.get("credentialstypename"));
        assertEquals("138", info.get("phone"));
        assertEquals("w@x.cn", info.get("email"));
        assertEquals(id(degree), info.get("education"));
        // both entries touching the period overlap it; the earlier-starting one wins
        assertEquals(d("2026-01-01"), info.get("empdate"));
        // No termination falls in the first period, so quitdate is left out of the map rather than
        // set to null.
        assertFalse(info.containsKey("quitdate"));
        // The second period lies between the second and third entry relations, so no entry
        // overlaps it. empdate is therefore absent, while quitdate is the departure inside the
        // period.
        Map<String, Object> quit = service.queryEmployeeInfoForTaxCN(Collections.singletonList(
                taxCn("employee", id(employee), "2026-05-01", "2026-05-31"))).get(id(employee));
        assertEquals(d("2026-05-31"), quit.get("quitdate"));
        assertFalse(quit.containsKey("empdate"));
        // A map with no employee key gives an empty result.
        assertTrue(service.queryEmployeeInfoForTaxCN(Collections.singletonList(new HashMap<>())).isEmpty());

        assertEquals("ID china", service.transferCredentialsType(id(idCard), id(china)));
        assertEquals("ID other", service.transferCredentialsType(id(idCard), id(other)));
        // No enabled tax type uses the passport, so the mapping gives null.
        assertNull(service.transferCredentialsType(id(passport), id(china)));
    }

    @Test
    void findsPrimaryPositionCoveringEachAssignmentEnd() {
        DynamicObject assignment = save("hsbs_assignment", "number", "AS-2");
        DynamicObject orgOld = save("haos_adminorg", "number", "OLD");
        DynamicObject orgNew = save("haos_adminorg", "number", "NEW");
        DynamicObject orgLater = save("haos_adminorg", "number", "LATER");
        // Relations 1 and 2 are both primary and cover the period end. The one with timeseq 2 is
        // expected to be chosen. Relation 3 starts after the end, and relation 4 is not primary.
        save("hsbs_empposorgrel", "assignment", assignment, "adminorg", orgOld, "isprimary", true, "isdeleted", false,
                "timeseq", 1, "startdate", d("2026-01-01"), "enddate", d("2026-06-30"));
        long covering = id(save("hsbs_empposorgrel", "assignment", assignment, "adminorg", orgNew, "isprimary", true,
                "isdeleted", false, "timeseq", 2, "startdate", d("2026-01-01"), "enddate", d("2026-06-30")));
        save("hsbs_empposorgrel", "assignment", assignment, "adminorg", orgLater, "isprimary", true, "isdeleted", false,
                "timeseq", 3, "startdate", d("2026-07-01"), "enddate", d("2026-12-31"));
        save("hsbs_empposorgrel", "assignment", assignment, "adminorg", orgLater, "isprimary", false, "isdeleted", false,
                "timeseq", 4, "startdate", d("2026-01-01"), "enddate", d("2026-12-31"));

        Map<Long, Map<String, Object>> result = service.queryMainEmpPosOrgRelMap(Arrays.asList(
                taxCn("assignment", id(assignment), null, "2026-06-30"), taxCn("assignment", 0L, null, "2026-06-30")));
        assertEquals(1, result.size());
        assertEquals(covering, result.get(id(assignment)).get("empposorgrel"));
        assertEquals(id(orgNew), result.get(id(assignment)).get("adminorg"));
        // This end date comes before every relation's start, so nothing covers it and the map is
        // empty.
        List<Map<String, Object>> beforeAll = Collections.singletonList(taxCn("assignment", id(assignment), null, "2025-12-31"));
        assertTrue(service.queryMainEmpPosOrgRelMap(beforeAll).isEmpty());
    }

    @Test
    void assignmentUniquenessComesFromTheSystemParameter() {
        String key = "swc_hrpi_employeetaxcn_isassigmentunique";
        // With no stored parameter the switch reads true.
        assertTrue(service.isAssignmentUnique());
        // The stored value "TRUE" reads false and "true" reads true, so the comparison is
        // case-sensitive.
        DynamicObject param = save("bos_customparam", "number", key, "value", "TRUE");
        assertFalse(service.isAssignmentUnique());
        param.set("value", "true");
        // Saving the changed row is enough for the next call to see it, so the service reads the
        // parameter on each call rather than keeping the first value.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {param});
        assertTrue(service.isAssignmentUnique());
    }
}
