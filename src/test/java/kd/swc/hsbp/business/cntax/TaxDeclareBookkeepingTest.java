package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.cntax.TaxFixture.calPerson;
import static kd.swc.hsbp.business.cntax.TaxFixture.calTask;
import static kd.swc.hsbp.business.cntax.TaxFixture.named;
import static kd.swc.hsbp.business.cntax.TaxFixture.snapDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;

class TaxDeclareBookkeepingTest {

    @Test
    void recordDetailIsCreatedOnceAndFailuresGetTheirEmployee() {
        DynamicObject task = calTask(2026, 9, "1");
        DynamicObject employee = named("hsbs_employee");
        DynamicObject other = named("hsbs_employee");
        DynamicObject person = calPerson(task, other, snapDetail(other, named("hsbs_taxunit"), task, "1"), "4");
        long detailId = DB.genLongId("hsas_taxrecorddetail");
        long taskId = task.getLong("id");

        TaxDeclareUtils.genTaxRecordDetail(detailId, taskId, new Date(), 7L, 10, 8, 2, "1");
        TaxDeclareUtils.genTaxRecordDetail(detailId, taskId, new Date(), 7L, 10, 9, 1, "1");
        DynamicObjectCollection details = QueryServiceHelper.query("hsas_taxrecorddetail",
                "number,caltask.id,totalcount,sucesscount,failcount,operatetype", new QFilter("id", "=", detailId).toArray());
        assertEquals(1, details.size());
        assertFalse(details.get(0).getString("number").isEmpty());
        assertEquals(taskId, details.get(0).getLong("caltask.id"));
        assertEquals(10, details.get(0).getInt("totalcount"));
        assertEquals(9, details.get(0).getInt("sucesscount"));
        assertEquals(1, details.get(0).getInt("failcount"));

        Map<Long, Map<String, Object>> errors = new HashMap<>();
        errors.put(1L, error(null, employee.getLong("id"), "with employee"));
        errors.put(person.getLong("id"), error(person.getLong("id"), 0L, "from cal person"));
        errors.put(3L, new HashMap<>());
        Map<Long, String> failMap = new HashMap<>();
        TaxDeclareUtils.genTaxRecordFailData(detailId, errors, new Date(), 7L, failMap);

        assertEquals(2, failMap.size());
        assertEquals("from cal person", failMap.get(person.getLong("id")));
        Map<String, Long> employeeByReason = new HashMap<>();
        for (DynamicObject fail : QueryServiceHelper.query("hsas_taxrecordfail", "failreason,employee.id,failtype",
                new QFilter("taxrcddetailid", "=", detailId).toArray())) {
            employeeByReason.put(fail.getString("failreason"), fail.getLong("employee.id"));
        }
        assertEquals(employee.getLong("id"), employeeByReason.get("with employee"));
        assertEquals(other.getLong("id"), employeeByReason.get("from cal person"));
    }

    private static Map<String, Object> error(Long calPersonId, Long employeeId, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("calPersonId", calPersonId);
        error.put("employeeId", employeeId);
        error.put("errorMsg", message);
        error.put("failType", "1");
        return error;
    }
}
