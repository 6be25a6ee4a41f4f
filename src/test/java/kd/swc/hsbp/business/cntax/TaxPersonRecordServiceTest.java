/*
 * Runs person record generation end to end through asyncGenTaxPersonData. After each run the test
 * waits for the operation log and checks the cache progress, the record detail counts, and one
 * record per employee and month. The first test builds July records for five employees. August is
 * then compared with July, giving unchanged, changed and reduced records plus failures for a
 * locked employee and one with no snapshot. The changed and reduced records go to an API task, and
 * a rerun refuses the sent record. The second test shows a custom parameter deciding which fields
 * count as a change.
 */
package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.cntax.TaxFixture.awaitLog;
import static kd.swc.hsbp.business.cntax.TaxFixture.byId;
import static kd.swc.hsbp.business.cntax.TaxFixture.calPerson;
import static kd.swc.hsbp.business.cntax.TaxFixture.calTask;
import static kd.swc.hsbp.business.cntax.TaxFixture.logCount;
import static kd.swc.hsbp.business.cntax.TaxFixture.named;
import static kd.swc.hsbp.business.cntax.TaxFixture.save;
import static kd.swc.hsbp.business.cntax.TaxFixture.snapDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.TaxPersonRecordService;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxPersonRecordChangeEnums;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

class TaxPersonRecordServiceTest {

    private static final String RECORD = "hsas_taxpersonrecord";

    /**
     * Grants the current user full data access and registers the snapshot source, relation and
     * detail entities before any generation runs.
     */
    @BeforeAll
    static void grantsAndSnapshotSettings() {
        TaxFixture.superUserAndSnapshotSettings();
    }

    @Test
    void monthlyRecordsComparedWithLastMonthWithFailuresAndApiTask() throws Exception {
        DynamicObject unit = named("hsbs_taxunit");
        // Indices 1 to 5 match e1 to e5, so the scenarios below can name employees by number.
        DynamicObject[] e = new DynamicObject[6];
        for (int i = 1; i <= 5; i++) {
            e[i] = named("hsbs_employee");
        }
        // July: five persons, each gets a new record
        DynamicObject july = calTask(2031, 7, "1");
        DynamicObject[] det = new DynamicObject[6];
        Long[] julyPersons = new Long[5];
        for (int i = 1; i <= 5; i++) {
            det[i] = snapDetail(e[i], unit, july, "1");
            julyPersons[i - 1] = calPerson(july, e[i], det[i], "9").getLong("id");
        }
        // uuId "1" with 5 successes and 0 failures; with no earlier month, every record is NEW.
        Map<Long, DynamicObject> julyRecords = generate(Arrays.asList(julyPersons), july, "1", 5, 0);
        assertEquals(5, julyRecords.size());
        julyRecords.values().forEach(r -> assertEquals(TaxPersonRecordChangeEnums.NEW.getCode(), r.getString("changetype")));

        // August: e1 as in July, e4 with a new detail, e2 held by another task; e3 and e5 have no
        // calculation person, e3's latest snapshot stops the tax, e5 has none
        DynamicObject august = calTask(2031, 8, "2");
        // p1 reuses e1's July detail, so its record is expected to be UNCHANGE and to stay
        // "sended".
        DynamicObject p1 = calPerson(august, e[1], det[1], "9");
        DynamicObject p2 = calPerson(august, e[2], snapDetail(e[2], unit, august, "1"), "9");
        DynamicObject p4 = calPerson(august, e[4], snapDetail(e[4], unit, august, "1"), "9");
        // A nanoTime snapid keeps this detail and relation pair apart from rows of earlier runs.
        long snapId = System.nanoTime();
        // e3 has no August calculation person, only a latest snapshot with tax status "0". It must
        // still get a REDUCE record, and this detail's usestatus must move from "0" to "1".
        DynamicObject reduced = save("hsbs_employeetaxcnsndet", "employee", e[3], "taxunit", unit, "startdate", august.get("taxstartdate"),
                "enddate", august.get("taxenddate"), "taxstatus", "0", "snapid", snapId, "usestatus", "0");
        save("hsbs_employeetaxcnsnrel", "snapid", snapId, "snapdet", reduced, "latest", true, "usestatus", "0");
        DynamicObject other = calTask(2031, 8, "1");
        Map<String, Long> key = new HashMap<>();
        key.put(e[2].getLong("id") + "_" + unit.getLong("id"), p2.getLong("id"));
        // Another August task holds e2's lock for operation "1", so generation must fail e2 with
        // that task's number.
        TaxPersonRecordMutexUtils.addTaxPersonRecordMutexData(byId(p2), new HashMap<>(), key, "2031-08", "1", other);

        String uuId = UUID.randomUUID().toString();
        // Expects three records (e1, e3, e4) and two failures: e2 is locked, and e5 has neither a
        // calculation person nor a snapshot.
        Map<Long, DynamicObject> records = generate(Arrays.asList(p1.getLong("id"), p2.getLong("id"), p4.getLong("id")), august, uuId, 3, 2);
        assertEquals(3, records.size());
        assertEquals(TaxPersonRecordChangeEnums.UNCHANGE.getCode(), records.get(e[1].getLong("id")).getString("changetype"));
        assertEquals("sended", records.get(e[1].getLong("id")).getString("sendstatus"));
        assertEquals(TaxPersonRecordChangeEnums.CHANGE.getCode(), records.get(e[4].getLong("id")).getString("changetype"));
        assertEquals("unsend", records.get(e[4].getLong("id")).getString("sendstatus"));
        assertEquals(TaxPersonRecordChangeEnums.REDUCE.getCode(), records.get(e[3].getLong("id")).getString("changetype"));
        assertEquals("1", QueryServiceHelper.queryOne("hsbs_employeetaxcnsndet", "usestatus",
                new QFilter("id", "=", reduced.getLong("id")).toArray()).getString("usestatus"));
        Map<Long, String> failures = failures(august);
        assertTrue(failures.get(e[2].getLong("id")).contains(other.getString("number")));
        assertEquals(TaxRecordFailTypeEnums.TAX_INFO_NULL.getI18nName().loadKDString(), failures.get(e[5].getLong("id")));

        // the changed records (not the unchanged one) went to one tax API task
        DynamicObject apiTask = QueryServiceHelper.queryOne("hsas_taxcalapitask", "bizdataparams",
                new QFilter("bizdataparams", "like", "%" + uuId + "%").toArray());
        // bizdataparams is JSON; its taxPersonRecordIdList must hold the ids of e4's and e3's
        // records and not e1's.
        List<?> sent = (List<?>) JSON.parseObject(apiTask.getString("bizdataparams"), Map.class).get("taxPersonRecordIdList");
        assertEquals(2, sent.size());
        assertTrue(sent.contains(records.get(e[4].getLong("id")).getLong("id")));
        assertTrue(sent.contains(records.get(e[3].getLong("id")).getLong("id")));
        TaxDeclareGenProgressInfo sendProgress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(
                august.getLong("id"), "taxPersonRecord_send_progress_%s", uuId), TaxDeclareGenProgressInfo.class);
        assertEquals(2, sendProgress.getTotal());

        // again: the sent record is refused, the unsent one is replaced
        Map<Long, DynamicObject> again = generate(Arrays.asList(p1.getLong("id"), p4.getLong("id")), august, "2", 2, 2);
        assertNotEquals(records.get(e[4].getLong("id")).getLong("id"), again.get(e[4].getLong("id")).getLong("id"));
        assertEquals(TaxRecordFailTypeEnums.TAX_SENDED.getI18nName().loadKDString(), failures(august).get(e[1].getLong("id")));
    }

    @Test
    void configuredFieldsDecideWhetherARecordChanged() throws Exception {
        DynamicObject unit = named("hsbs_taxunit");
        DynamicObject employee = named("hsbs_employee");
        DynamicObject july = calTask(2032, 7, "1");
        DynamicObject august = calTask(2032, 8, "1");
        generate(Arrays.asList(calPerson(july, employee, snapDetail(employee, unit, july, "1"), "9").getLong("id")), july, "c", 1, 0);
        // a new detail with the same configured fields counts as unchanged
        DynamicObject param = save("bos_customparam", "number", "SWC_HSAS_TAXPERSONCHANGE_QUERYCONFIG", "value", "test_taxpersonchange");
        try {
            DynamicObject person = calPerson(august, employee, snapDetail(employee, unit, august, "1"), "9");
            Map<Long, DynamicObject> records = generate(Arrays.asList(person.getLong("id")), august, "c", 1, 0);
            assertEquals(TaxPersonRecordChangeEnums.UNCHANGE.getCode(), records.get(employee.getLong("id")).getString("changetype"));
        } finally {
            DeleteServiceHelper.delete("bos_customparam", new QFilter("id", "=", param.getLong("id")).toArray());
        }
    }

    /** Runs the generation as a caller does and returns the task month's records by employee. */
    private static Map<Long, DynamicObject> generate(List<Long> calPersonIds, DynamicObject task, String uuId, int success, int fail)
            throws InterruptedException {
        int logs = logCount(RECORD);
        // The tax start date is passed for both date arguments, followed by null and the rule's
        // trdtaxcalmethod.
        new TaxPersonRecordService().asyncGenTaxPersonData(calPersonIds, task.getLong("id"), uuId, task.getDate("taxstartdate"),
                task.getDate("taxstartdate"), null, task.getString("calrulev.trdtaxcalmethod"));
        // awaitLog returns the newest log once the count grows; its description must contain both
        // counts, each followed by 人.
        DynamicObject log = awaitLog(RECORD, logs);
        assertTrue(log.getString("opdescription").contains(success + "人") && log.getString("opdescription").contains(fail + "人"));

        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(
                task.getLong("id"), "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        // Status 2 and finish equal to success plus fail mean the run merged all its batches; e.g.
        // 3 + 2 = 5 for the August run.
        assertEquals(2, progress.getStatus());
        assertEquals(success + fail, progress.getFinish());
        // The record detail row is found through the id the progress entry holds, and its
        // operatetype must be "1".
        DynamicObject detail = QueryServiceHelper.queryOne("hsas_taxrecorddetail", "totalcount,sucesscount,failcount,operatetype",
                new QFilter("id", "=", progress.getRecordDetailId()).toArray());
        assertEquals(success, detail.getInt("sucesscount"));
        assertEquals(fail, detail.getInt("failcount"));
        assertEquals("1", detail.getString("operatetype"));

        Map<Long, DynamicObject> byEmployee = new HashMap<>();
        // Records are looked up by the task's month in yyyy-MM form, e.g. "2031-08".
        String period = new java.text.SimpleDateFormat("yyyy-MM").format(task.getDate("taxstartdate"));
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "id,employee.id,changetype,sendstatus,caltask.id",
                new QFilter("belongperiod", "=", period).toArray())) {
            // put returns null only when the employee has no earlier record in the result, so a
            // second record for the same month fails here.
            assertTrue(byEmployee.put(record.getLong("employee.id"), record) == null, "one record per employee and month");
        }
        return byEmployee;
    }

    private static Map<Long, String> failures(DynamicObject task) {
        Map<Long, String> byEmployee = new HashMap<>();
        QFilter ofTask = new QFilter("caltask.id", "=", task.getLong("id"));
        // Detail rows are read in id order, so a later run's fail reason overwrites an earlier one
        // for the same employee.
        for (DynamicObject detail : QueryServiceHelper.query("hsas_taxrecorddetail", "id", ofTask.toArray(), "id")) {
            for (DynamicObject fail : QueryServiceHelper.query("hsas_taxrecordfail", "employee.id,failreason",
                    new QFilter("taxrcddetailid", "=", detail.getLong("id")).toArray())) {
                byEmployee.put(fail.getLong("employee.id"), fail.getString("failreason"));
            }
        }
        return byEmployee;
    }
}
