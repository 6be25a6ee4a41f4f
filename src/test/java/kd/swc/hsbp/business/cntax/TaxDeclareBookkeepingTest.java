/*
 * Checks the bookkeeping around tax declaration runs. This covers record detail rows with counts,
 * fail rows tied to employees, progress merged in the "hsas" app cache, operation log rows, and
 * marking person records after a failed send. The first test writes the same detail id twice and
 * then turns an error map into fail rows. The second seeds a progress entry and merges two batch
 * results into it. It then writes one log per declaration type and creates a tax API task for two
 * sent records. Finally it applies a send failure to that task and checks the records and the send
 * progress.
 */
package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.cntax.TaxFixture.calPerson;
import static kd.swc.hsbp.business.cntax.TaxFixture.calTask;
import static kd.swc.hsbp.business.cntax.TaxFixture.logCount;
import static kd.swc.hsbp.business.cntax.TaxFixture.named;
import static kd.swc.hsbp.business.cntax.TaxFixture.save;
import static kd.swc.hsbp.business.cntax.TaxFixture.snapDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hsas.business.internal.spi.ITaxApiTaskOpService;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxDeclareTypeEnum;
import kd.swc.hsbp.common.vo.SWCOperationResult;

class TaxDeclareBookkeepingTest {

    @Test
    void recordDetailIsCreatedOnceAndFailuresGetTheirEmployee() {
        DynamicObject task = calTask(2026, 9, "1");
        DynamicObject employee = named("hsbs_employee");
        DynamicObject other = named("hsbs_employee");
        // Only this calculation person belongs to other; the fail row for its error must get
        // other's employee id from it.
        DynamicObject person = calPerson(task, other, snapDetail(other, named("hsbs_taxunit"), task, "1"), "4");
        long detailId = DB.genLongId("hsas_taxrecorddetail");
        long taskId = task.getLong("id");

        // The two calls reuse one id with counts 10/8/2 and then 10/9/1, and the query expects a
        // single row with 10/9/1. A repeated id therefore updates the row and does not add a
        // second one.
        TaxDeclareUtils.genTaxRecordDetail(detailId, taskId, new Date(), 7L, 10, 8, 2, "1");
        TaxDeclareUtils.genTaxRecordDetail(detailId, taskId, new Date(), 7L, 10, 9, 1, "1");
        DynamicObjectCollection details = QueryServiceHelper.query("hsas_taxrecorddetail",
                "number,caltask.id,totalcount,sucesscount,failcount,operatetype", new QFilter("id", "=", detailId).toArray());
        assertEquals(1, details.size());
        // The number is never passed in, yet the saved row must have a non-empty one.
        assertFalse(details.get(0).getString("number").isEmpty());
        assertEquals(taskId, details.get(0).getLong("caltask.id"));
        assertEquals(10, details.get(0).getInt("totalcount"));
        assertEquals(9, details.get(0).getInt("sucesscount"));
        assertEquals(1, details.get(0).getInt("failcount"));

        Map<Long, Map<String, Object>> errors = new HashMap<>();
        // This error names its employee directly and has no calculation person id.
        errors.put(1L, error(null, employee.getLong("id"), "with employee"));
        // Here the employee id is 0, so the employee can only come from the calculation person.
        errors.put(person.getLong("id"), error(person.getLong("id"), 0L, "from cal person"));
        // An empty error map is expected to produce no fail entry, so failMap ends with two
        // entries, not three.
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
        // The fail row for the calculation person's error holds other's id, taken from that
        // person, since the error itself gave employee 0.
        assertEquals(other.getLong("id"), employeeByReason.get("from cal person"));
    }

    @Test
    void progressMergesBatchesLogsTotalsAndFailedSendMarksRecords() {
        long taskId = DB.genLongId("hsas_calpayrolltask");
        String uuId = UUID.randomUUID().toString();
        // The pattern's %s is filled with the task id and then "_" plus uuId is appended. For
        // example, task 42 and uuId "u" give "cache_gentaxpersonrecord_key_42_u".
        String key = TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId);
        assertEquals("cache_gentaxpersonrecord_key_" + taskId + "_" + uuId, key);
        TaxDeclareGenProgressInfo seeded = new TaxDeclareGenProgressInfo();
        seeded.setTotal(5);
        // The seeded total of 5 is what the batch merges below are measured against.
        SWCAppCache.get("hsas").put(key, seeded);

        // The first batch finishes 3 of the 5, so the status stays 1.
        TaxDeclareHelper.setProgressToCache(taskId, batch(3, 2, 1L), uuId);
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(key, TaxDeclareGenProgressInfo.class);
        assertEquals(1, progress.getStatus());
        // The second batch brings finish to 3+2=5, which matches the total, so the status becomes
        // 2. Success is 2+1=3, and fail is (3-2)+(2-1)=2. Failed ids 1 and 2 differ, so the fail
        // map holds 2 entries.
        TaxDeclareHelper.setProgressToCache(taskId, batch(2, 1, 2L), uuId);
        progress = SWCAppCache.get("hsas").get(key, TaxDeclareGenProgressInfo.class);
        assertEquals(2, progress.getStatus());
        assertEquals(5, progress.getFinish());
        assertEquals(3, progress.getSuccess());
        assertEquals(2, progress.getFail());
        assertEquals(2, progress.getFailMap().size());

        int recordLogs = logCount("hsas_taxpersonrecord");
        int withholdLogs = logCount("hsas_taxwithholddcl");
        // Passing the record key pattern logs against hsas_taxpersonrecord, and the withholding
        // type code logs against hsas_taxwithholddcl; each call adds exactly one log row.
        TaxDeclareHelper.addTaxDeclareLog(taskId, "cache_gentaxpersonrecord_key_%s", uuId);
        TaxDeclareHelper.addTaxDeclareLog(taskId, TaxDeclareTypeEnum.TAXWITHHOLD.getCode(), uuId);
        assertEquals(recordLogs + 1, logCount("hsas_taxpersonrecord"));
        assertEquals(withholdLogs + 1, logCount("hsas_taxwithholddcl"));
        // The newest withholding log description must contain the merged success count 3 and fail
        // count 2.
        assertTrue(QueryServiceHelper.query("bos_log_operation", "opdescription,opname", new QFilter("bizobjid", "=", "hsas_taxwithholddcl").toArray(),
                "id desc").get(0).getString("opdescription").contains("3人，失败2人"));

        // a failed send marks the task's records and counts them as failed in the send progress
        DynamicObject r1 = save("hsas_taxpersonrecord", "sendstatus", "sended");
        // Both records start as "sended"; the failure handling below must move them to "sendfail".
        DynamicObject r2 = save("hsas_taxpersonrecord", "sendstatus", "sended");
        QFilter both = new QFilter("id", "in", Arrays.asList(r1.getLong("id"), r2.getLong("id")));
        Map<String, Object> params = new HashMap<>();
        params.put("calTaskId", taskId);
        params.put("total", 2);
        params.put("personDataGenId", uuId);
        ITaxApiTaskOpService.getInstance().createTaskApiTask(TaxApiTaskTypeEnum.PERSON_REPORT,
                QueryServiceHelper.query("hsas_taxpersonrecord", "id", both.toArray()), params);
        // The API task is found by the uuId that was passed in params, which the task stores
        // inside its bizdataparams text.
        long apiTaskId = QueryServiceHelper.queryOne("hsas_taxcalapitask", "id",
                new QFilter("bizdataparams", "like", "%" + uuId + "%").toArray()).getLong("id");
        // Together with the failure update, this feeds the send progress read below, whose fail
        // count and status must both end at 2.
        TaxDeclareHelper.updateTaxPersonSendProgress(taskId, uuId, 0, 0, 2);
        // Every record of the API task is marked "sendfail", and "down" is the failure text passed
        // along.
        TaxDeclareHelper.updateTaxPersonRecordForFail(apiTaskId, "down");
        for (DynamicObject record : QueryServiceHelper.query("hsas_taxpersonrecord", "sendstatus", both.toArray())) {
            assertEquals("sendfail", record.getString("sendstatus"));
        }
        TaxDeclareGenProgressInfo send = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId,
                "taxPersonRecord_send_progress_%s", uuId), TaxDeclareGenProgressInfo.class);
        assertEquals(2, send.getFail());
        assertEquals(2, send.getStatus());
    }

    /**
     * Wraps one batch under the "genTaxPersonRecord" key with a single failed id. The fail map is
     * a mutable HashMap, since merging batches adds entries to it.
     */
    private static Map<String, SWCOperationResult> batch(int total, int success, Long failedId) {
        return Collections.singletonMap("genTaxPersonRecord",
                new SWCOperationResult(total, success, new HashMap<>(Collections.singletonMap(failedId, "failed"))));
    }

    /**
     * Builds one error entry with the calPersonId, employeeId, errorMsg and failType keys; a null
     * calPersonId means only the employee id identifies the person.
     */
    private static Map<String, Object> error(Long calPersonId, Long employeeId, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("calPersonId", calPersonId);
        error.put("employeeId", employeeId);
        error.put("errorMsg", message);
        error.put("failType", "1");
        return error;
    }
}
