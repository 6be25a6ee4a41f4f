/*
 * Checks two mutex helpers. One locks person records per employee and tax unit for a period and
 * operation type, and it refuses other calculation tasks. The other locks withholding results. The
 * fields create one tax unit, two October 2026 tasks and two employees, with e1 in both tasks and
 * e2 only in the second. JUnit builds a fresh instance for each test, so each test gets its own
 * data. lockRecord builds the employee_taxunit keys; refused persons leave the map and get an
 * error entry. Every lock taken is released before a test ends.
 */
package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.cntax.TaxFixture.byId;
import static kd.swc.hsbp.business.cntax.TaxFixture.calPerson;
import static kd.swc.hsbp.business.cntax.TaxFixture.calTask;
import static kd.swc.hsbp.business.cntax.TaxFixture.named;
import static kd.swc.hsbp.business.cntax.TaxFixture.snapDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.cal.lock.TaxResultMutexLock;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

class TaxMutexTest {

    private final DynamicObject unit = named("hsbs_taxunit");
    private final DynamicObject first = calTask(2026, 10, "1");
    private final DynamicObject second = calTask(2026, 10, "1");
    private final DynamicObject e1 = named("hsbs_employee");
    private final DynamicObject e2 = named("hsbs_employee");
    private final DynamicObject p1 = calPerson(first, e1, snapDetail(e1, unit, first, "1"), "4");
    private final DynamicObject p2 = calPerson(second, e1, snapDetail(e1, unit, second, "1"), "4");
    private final DynamicObject p3 = calPerson(second, e2, snapDetail(e2, unit, second, "1"), "4");

    @Test
    void personRecordMutexRefusesAnotherTaskUntilReleased() {
        Map<Long, DynamicObject> held = byId(p1);
        Map<Long, Map<String, Object>> errors = new HashMap<>();
        // The first task takes e1's lock for operation "1" in period 2026-10.
        lockRecord(held, errors, "1", first);
        assertTrue(errors.isEmpty());
        assertEquals(1, held.size());

        Map<Long, DynamicObject> asked = byId(p2, p3);
        // p2 is e1 in the same unit and period but in the second task, so it is refused and
        // removed from asked. p3 (e2) is locked.
        lockRecord(asked, errors, "1", second);
        assertEquals(Collections.singleton(p3.getLong("id")), asked.keySet());
        Map<String, Object> error = errors.get(p2.getLong("id"));
        // The error names the task holding the lock, carries the TAX_SENDING fail type and records
        // the employee id.
        assertTrue(((String) error.get("errorMsg")).contains(first.getString("number")));
        assertEquals(TaxRecordFailTypeEnums.TAX_SENDING.getCode(), error.get("failType"));
        assertEquals(e1.getLong("id"), error.get("employeeId"));

        // another operation type or period is no conflict
        Map<Long, DynamicObject> otherOp = byId(p2);
        // A lock under operation "3" does not meet the one held under "1", so p2 stays in the map;
        // it is released under "3" right after.
        lockRecord(otherOp, new HashMap<>(), "3", second);
        assertEquals(1, otherOp.size());
        TaxPersonRecordMutexUtils.releaseTaxPersonRecordMutexData(otherOp, "2026-10", "3");

        TaxPersonRecordMutexUtils.releaseTaxPersonRecordMutexData(held, "2026-10", "1");
        Map<Long, DynamicObject> again = byId(p2);
        Map<Long, Map<String, Object>> noErrors = new HashMap<>();
        // After the first task releases e1, the second task gets the lock with no error.
        lockRecord(again, noErrors, "1", second);
        assertTrue(noErrors.isEmpty());
        // Releases both of the second task's locks, including p3's from the earlier call.
        TaxPersonRecordMutexUtils.releaseTaxPersonRecordMutexData(byId(p2, p3), "2026-10", "1");
    }

    @Test
    void taxResultMutexReportsEachConflictingRecord() {
        DynamicObject category = named("hsbs_taxcategory");
        List<DynamicObject> results = Arrays.asList(result(e1, category), result(e2, category));
        // An empty map means no conflicts, so both results are now locked.
        assertTrue(TaxResultMutexLock.addTaxResultMutexData(results).isEmpty());

        List<DynamicObject> again = Collections.singletonList(result(e1, category));
        // A new, unsaved object with the same employee, unit, category and period conflicts, so
        // the lock depends on these field values and not on object identity; the conflict map is
        // keyed by the object that was passed.
        Map<DynamicObject, String> conflicts = TaxResultMutexLock.addTaxResultMutexData(again);
        assertEquals(1, conflicts.size());
        assertTrue(conflicts.containsKey(again.get(0)));
        // With the extra argument "5", the same result meets no conflict, so that lock is kept
        // apart from the one above and is released separately at the end.
        assertTrue(TaxResultMutexLock.addTaxResultMutexData(again, "5").isEmpty());

        TaxResultMutexLock.releaseTaxResultMutexData(results);
        assertTrue(TaxResultMutexLock.addTaxResultMutexData(again).isEmpty());
        TaxResultMutexLock.releaseTaxResultMutexData(again);
        TaxResultMutexLock.releaseTaxResultMutexData(again, "5");
    }

    private void lockRecord(Map<Long, DynamicObject> persons, Map<Long, Map<String, Object>> errors, String opType, DynamicObject task) {
        Map<String, Long> keys = new HashMap<>();
        // The key joins the employee id with the tax unit of the person's snapshot detail, e.g.
        // "11_22".
        persons.values().forEach(p -> keys.put(p.getLong("employee.id") + "_" + p.getLong("employeetaxcnsndet.taxunit.id"), p.getLong("id")));
        TaxPersonRecordMutexUtils.addTaxPersonRecordMutexData(persons, errors, keys, "2026-10", opType, task);
    }

    /**
     * Builds an unsaved withholding result; its period is written as "202610", unlike the
     * "2026-10" used for person record locks.
     */
    private DynamicObject result(DynamicObject employee, DynamicObject category) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_taxwithholddcl");
        record.set("employee", employee);
        record.set("taxunit", unit);
        record.set("taxcategory", category);
        record.set("belongperiod", "202610");
        return record;
    }
}
