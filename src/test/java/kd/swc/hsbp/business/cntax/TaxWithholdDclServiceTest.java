/*
 * Runs TaxWithholdDclService.asyncGenTaxWithholdData end to end and checks the withholding
 * declarations it writes. Each test saves one default template per tax category, builds a
 * calculation task with persons, snapshots and calculation tables through TaxFixture, and then
 * calls run. run starts the generation, waits for a new operation log, and checks the logged
 * counts, the progress cache and the record detail. The tests then read the hsas_taxwithholddcl
 * rows, the failure reasons per employee and the snapshot use status. The grants, data types and
 * currencies from the BeforeAll method are shared by all tests, while the unit, categories and
 * items are created anew per test instance.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxwithhold.TaxWithholdDclService;
import kd.swc.hsbp.business.cntax.utils.TaxWithholdDclMutexUtils;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

class TaxWithholdDclServiceTest {

    private static final String DCL = "hsas_taxwithholddcl";

    /**
     * Instance fields, so JUnit's default per-method lifecycle gives each test its own unit,
     * categories and salary items; c1 has an amount and a text item, c2 only an amount item.
     */
    private final DynamicObject unit = named("hsbs_taxunit");
    private final DynamicObject c1 = named("hsbs_taxcategory");
    private final DynamicObject c2 = named("hsbs_taxcategory");
    private final DynamicObject amount = item(DataTypeEnum.AMOUNT, c1);
    private final DynamicObject text = item(DataTypeEnum.STRING, c1);
    private final DynamicObject amount2 = item(DataTypeEnum.AMOUNT, c2);
    /**
     * Both category ids, passed as the category set to every run and compared with the categories
     * generated for an idle employee.
     */
    private final Set<Long> categories = new HashSet<>(Arrays.asList(c1.getLong("id"), c2.getLong("id")));

    @BeforeAll
    static void grantsAndTypes() {
        // The data types are saved with the ids that DataTypeEnum reports, so the salary items'
        // datatype references resolve. Currency 1 is the one used by every valid value, and
        // currency 2 is used only to produce a currency mismatch.
        TaxFixture.superUserAndSnapshotSettings();
        save("hsbs_datatype", "id", DataTypeEnum.AMOUNT.getDbId(), "number", "amount");
        save("hsbs_datatype", "id", DataTypeEnum.STRING.getDbId(), "number", "string");
        save("bd_currency", "id", 1L, "number", "CNY");
        save("bd_currency", "id", 2L, "number", "USD");
    }

    @Test
    void checksRejectPersonsAndSurvivorsGetOneRecordPerCategoryWithValues() throws Exception {
        template(c1, amount, text);
        template(c2, amount2);
        DynamicObject task = calTask(2032, 3, "1");
        // calstatus "9" marks a finished calculation, and the persons with "0" and "1" are
        // expected to fail as not calculated and as still calculating.
        DynamicObject ok = person(task, "9");
        DynamicObject noCal = person(task, "0");
        DynamicObject calculating = person(task, "1");
        DynamicObject declared = person(task, "9");
        DynamicObject declaring = person(task, "9");
        DynamicObject usd = person(task, "9");
        // Saved without a snapshot detail, so this person is expected to fail for missing tax
        // information.
        DynamicObject noInfo = save("hsas_calperson", "caltask", task, "employee", named("hsbs_employee"), "calstatus", "9");
        // ok gets an amount in currency 1 and a text value, while usd gets its amount in currency
        // 2 and fails for a different currency.
        calTable(task, ok, 1L, new BigDecimal("100.50"), "bonus");
        calTable(task, usd, 2L, new BigDecimal("80"), null);
        // An existing declaration with dclstatus "1" rejects the whole person as already declared,
        // even though it is on c2 and the values are on c1.
        save(DCL, "employee", declared.get("employee"), "taxunit", unit, "belongperiod", "203203", "taxcategory", c2, "dclstatus", "1");
        // An existing declaration with dclstatus "0" for ok on c1 does not block ok; it is
        // expected to be deleted and replaced, as checked below.
        DynamicObject replaced = save(DCL, "employee", ok.get("employee"), "taxunit", unit, "belongperiod", "203203", "taxcategory", c1, "dclstatus", "0");
        DynamicObject other = calTask(2032, 3, "1");
        // Registers declaring as held by another task for the same period, so its failure text is
        // expected to name that task's number.
        TaxWithholdDclMutexUtils.addTaxWithholdMutexData(byId(declaring), new HashMap<>(), "203203", other);

        List<DynamicObject> persons = Arrays.asList(ok, noCal, calculating, declared, declaring, usd, noInfo);
        // Of the seven persons only ok passes every check, hence 1 success and 6 failures.
        run(persons, task, false, 1, 6);

        DynamicObjectCollection records = records(task);
        // Only one record: ok has values only for c1 items, and in a non-zero run no record is
        // written for c2.
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(ok.getLong("employee.id"), record.getLong("employee.id"));
        assertEquals(c1.getLong("id"), record.getLong("taxcategory.id"));
        assertEquals("1", record.getString("declaretype"));
        // The earlier dclstatus "0" declaration of ok no longer exists.
        assertEquals(0, QueryServiceHelper.query(DCL, "id", new QFilter("id", "=", replaced.getLong("id")).toArray()).size());
        Map<Long, String> values = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query(DCL, "entryentity.salaryitem.id,entryentity.value",
                new QFilter("id", "=", record.getLong("id")).toArray())) {
            values.put(entry.getLong("entryentity.salaryitem.id"), entry.getString("entryentity.value"));
        }
        // Entry values are stored as text, so the amount is compared with compareTo, which ignores
        // scale, and the text item keeps "bonus" as is.
        assertEquals(0, new BigDecimal("100.50").compareTo(new BigDecimal(values.get(amount.getLong("id")))));
        assertEquals("bonus", values.get(text.getLong("id")));

        Map<Long, String> failures = failures(task);
        // Reasons are compared with the localized enum text, so the assertions hold in any loaded
        // language.
        assertEquals(reason(TaxRecordFailTypeEnums.TAX_NOT_CALCULATED), failures.get(noCal.getLong("employee.id")));
        assertEquals(reason(TaxRecordFailTypeEnums.TAX_CALCULATING), failures.get(calculating.getLong("employee.id")));
        assertEquals(reason(TaxRecordFailTypeEnums.TAX_DECLARED), failures.get(declared.getLong("employee.id")));
        assertTrue(failures.get(declaring.getLong("employee.id")).contains(other.getString("number")));
        assertEquals(reason(TaxRecordFailTypeEnums.TAX_DIFF_CURRENCY), failures.get(usd.getLong("employee.id")));
        assertEquals(reason(TaxRecordFailTypeEnums.TAX_INFO_NULL), failures.get(noInfo.getLong("employee.id")));
    }

    @Test
    void zeroDeclarationAddsLatestSnapshotsWithoutCalculationPersons() throws Exception {
        // A zero declaration run: withValues has values only for c1, idle has no calculation
        // person but a snapshot, and hidden is outside the clerk's data rule.
        template(c1, amount, text);
        template(c2, amount2);
        DynamicObject task = calTask(2033, 5, "1");
        DynamicObject withValues = person(task, "9");
        calTable(task, withValues, 1L, new BigDecimal("10"), null);
        // a latest, unused snapshot of someone without a calculation person in the period, in the user's data rule
        DynamicObject idle = named("hsbs_employee");
        DynamicObject source = save("hsas_employeetaxcnqueryconfig");
        DynamicObject det = idleSnapshot(task, idle, source);
        // another one that the user's data rule on the query config leaves out
        DynamicObject hidden = named("hsbs_employee");
        idleSnapshot(task, hidden, save("hsas_employeetaxcnqueryconfig"));
        long user = RequestContext.get().getCurrUserId();
        // System.nanoTime serves as a user id that no other row uses; the permission item and data
        // rule give this clerk access to the query config entity limited to source.
        long clerk = System.nanoTime();
        save("perm_userpermitem", "user", clerk, "bizapp", "/UHMBBGZQ65X", "entity", "hsas_employeetaxcnqueryconfig",
                "permitem", "47150e89000000ac", "allorg", true);
        save("perm_datarule", "user", clerk, "bizapp", "/UHMBBGZQ65X", "entity", "hsas_employeetaxcnqueryconfig",
                "permitem", "47150e89000000ac", "rule", new QFilter("id", "=", source.getLong("id")).toSerializedString());
        // The run is made as the clerk so the data rule applies, and the finally block restores
        // the original user even if the run fails, so later tests are not run as the clerk.
        RequestContext.get().setCurrUserId(clerk);
        try {
            // Two successes, withValues and idle, and no failures, since hidden is filtered out
            // rather than rejected.
            run(Collections.singletonList(withValues), task, true, 2, 0);
        } finally {
            RequestContext.get().setCurrUserId(user);
        }

        Map<Long, Set<Long>> categoriesByEmployee = new HashMap<>();
        for (DynamicObject record : records(task)) {
            // Every record of a zero run has declaretype "0".
            assertEquals("0", record.getString("declaretype"));
            categoriesByEmployee.computeIfAbsent(record.getLong("employee.id"), k -> new HashSet<>()).add(record.getLong("taxcategory.id"));
        }
        // withValues gets a record only for c2, the category it had no values for, while idle gets
        // one for each category and hidden gets none.
        assertEquals(Collections.singleton(c2.getLong("id")), categoriesByEmployee.get(withValues.getLong("employee.id")));
        assertEquals(categories, categoriesByEmployee.get(idle.getLong("id")));
        assertNull(categoriesByEmployee.get(hidden.getLong("id")));
        // The snapshot detail used for idle has its usestatus changed from "0" to "1".
        assertEquals("1", usestatus(det));
    }

    @Test
    void zeroDeclarationTakesTheNewestSnapshotOfASource() throws Exception {
        template(c1, amount, text);
        template(c2, amount2);
        // a month no other test declares, so only this test's snapshots are valid on its last day
        DynamicObject task = calTask(2034, 6, "1");
        DynamicObject employee = named("hsbs_employee");
        DynamicObject source = save("hsas_employeetaxcnqueryconfig");
        // two latest, unused snapshots of one source, both valid on the declaration date: the
        // query reads them newest first, and the newest one must be kept
        DynamicObject older = snapshot(employee, source, TaxFixture.date(2034, 1, 1), task.getDate("taxenddate"));
        DynamicObject newer = snapshot(employee, source, task.getDate("taxstartdate"), task.getDate("taxenddate"));
        DynamicObject newerRel = relOf(newer);

        // No calculation persons are passed; the single success is the employee found through its
        // snapshots alone.
        run(Collections.emptyList(), task, true, 1, 0);

        DynamicObjectCollection records = QueryServiceHelper.query(DCL, "employee.id,employeetaxcnsndet.id,declaretype",
                new QFilter("payrolltask.id", "=", task.getLong("id")).toArray());
        // One record per category, every one of them pointing at the newer snapshot detail and at
        // that detail's relation.
        assertEquals(categories.size(), records.size());
        for (DynamicObject record : records) {
            assertEquals("0", record.getString("declaretype"));
            assertEquals(employee.getLong("id"), record.getLong("employee.id"));
            assertEquals(newer.getLong("id"), record.getLong("employeetaxcnsndet.id"));
            assertEquals(newerRel.getLong("id"), relOf(record.getLong("employeetaxcnsndet.id")).getLong("id"));
        }
        // Only the snapshot that was used is marked "1"; the older one keeps "0".
        assertEquals("1", usestatus(newer));
        assertEquals("0", usestatus(older));
    }

    /** A latest, unused snapshot detail of a source with its relation. */
    private DynamicObject snapshot(DynamicObject employee, DynamicObject source, Date start, Date end) {
        // The nanoTime value is the snapid that ties the detail to its relation row; both start
        // with usestatus "0", and the relation is flagged latest.
        long snapId = System.nanoTime();
        DynamicObject det = save("hsbs_employeetaxcnsndet", "employee", employee, "taxunit", unit, "startdate", start,
                "enddate", end, "taxstatus", "1", "issnapdelete", false, "sourceid", source.getLong("id"),
                "snapid", snapId, "usestatus", "0");
        save("hsbs_employeetaxcnsnrel", "snapid", snapId, "snapdet", det, "latest", true, "usestatus", "0");
        return det;
    }

    private static DynamicObject relOf(DynamicObject det) {
        return relOf(det.getLong("id"));
    }

    private static DynamicObject relOf(long detId) {
        // Finds the relation whose snapdet points at the given detail id.
        return QueryServiceHelper.queryOne("hsbs_employeetaxcnsnrel", "id", new QFilter("snapdet.id", "=", detId).toArray());
    }

    private static String usestatus(DynamicObject det) {
        // Reads usestatus back from the store, because the service changes the stored row and not
        // the in-memory object.
        return QueryServiceHelper.queryOne("hsbs_employeetaxcnsndet", "usestatus",
                new QFilter("id", "=", det.getLong("id")).toArray()).getString("usestatus");
    }

    /**
     * Passes calculation person ids, not employee ids. The log count taken before the call lets
     * awaitLog wait for the new log entry of this run. The random uuId keys the progress entry
     * that is read back from the "hsas" cache afterwards.
     */
    private void run(List<DynamicObject> persons, DynamicObject task, boolean zero, int success, int fail) throws InterruptedException {
        List<Long> ids = new ArrayList<>();
        persons.forEach(p -> ids.add(p.getLong("id")));
        String uuId = UUID.randomUUID().toString();
        int logs = logCount(DCL);
        new TaxWithholdDclService().asyncGenTaxWithholdData(ids, categories, task.getLong("id"), uuId, zero,
                task.getDate("taxstartdate"), task.getDate("taxenddate"), task.getDate("taxstartdate"), null);
        DynamicObject log = awaitLog(DCL, logs);
        // The log text must contain the success count, the failure phrase and the failure count in
        // this exact form; on mismatch the text itself is the failure message.
        assertTrue(log.getString("opdescription").contains(success + "人，失败" + fail + "人"), log.getString("opdescription"));
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(
                task.getLong("id"), "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        // After the run the progress holds status 2, a total equal to success plus fail, and the
        // id of the record detail, whose operatetype is "3" for a zero run and "2" otherwise.
        assertEquals(2, progress.getStatus());
        assertEquals(success + fail, progress.getTotal());
        DynamicObject detail = QueryServiceHelper.queryOne("hsas_taxrecorddetail", "operatetype",
                new QFilter("id", "=", progress.getRecordDetailId()).toArray());
        assertEquals(zero ? "3" : "2", detail.getString("operatetype"));
    }

    /** A latest, unused snapshot in the task's month of someone without a calculation person. */
    private DynamicObject idleSnapshot(DynamicObject task, DynamicObject employee, DynamicObject source) {
        return snapshot(employee, source, task.getDate("taxstartdate"), task.getDate("taxenddate"));
    }

    private DynamicObject person(DynamicObject task, String calStatus) {
        DynamicObject employee = named("hsbs_employee");
        // Each person gets a new employee and a snapshot detail with status "1" in the task's
        // period, so only the calculation status varies between persons.
        return calPerson(task, employee, snapDetail(employee, unit, task, "1"), calStatus);
    }

    private static DynamicObject item(DataTypeEnum type, DynamicObject category) {
        // The item number is the enum name, and calblock "0" together with the category ties the
        // item to that category's template.
        return save("hsbs_salaryitem", "number", type.name(), "datatype", type.getDbId(), "calblock", "0", "taxcategory", category);
    }

    private static void template(DynamicObject category, DynamicObject... items) {
        // A default, enabled template with status "C" in scene "2", the kind that
        // TaxTemplateSchemaHelper returns for a category.
        DynamicObject template = save("hsas_taxtemplate", "scenetype", "2", "status", "C", "enable", true,
                "defaulttemplate", true, "taxcategory", category);
        DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : items) {
            entries.addNew().set("salaryitem", item);
        }
        // Saved a second time because the entry rows are added only after the first save.
        SaveServiceHelper.save(new DynamicObject[] {template});
    }

    /**
     * The amount entry takes the given currency, while the text entry, added only when textValue
     * is not null, always uses currency 1.
     */
    private void calTable(DynamicObject task, DynamicObject person, long currency, BigDecimal amountValue, String textValue) {
        DynamicObject table = save("hsas_caltable", "caltask", task, "calpersonid", person.getLong("id"));
        DynamicObjectCollection entries = table.getDynamicObjectCollection("hsas_caltableentry");
        DynamicObject a = entries.addNew();
        a.set("salaryitem", amount);
        a.set("calamountvalue", amountValue);
        a.set("outputcurrency", currency);
        if (textValue != null) {
            DynamicObject t = entries.addNew();
            t.set("salaryitem", text);
            t.set("textvalue", textValue);
            t.set("outputcurrency", 1L);
        }
        SaveServiceHelper.save(new DynamicObject[] {table});
    }

    private static DynamicObjectCollection records(DynamicObject task) {
        return QueryServiceHelper.query(DCL, "id,employee.id,taxcategory.id,declaretype",
                new QFilter("payrolltask.id", "=", task.getLong("id")).toArray());
    }

    private static String reason(TaxRecordFailTypeEnums type) {
        return type.getI18nName().loadKDString();
    }

    private static Map<Long, String> failures(DynamicObject task) {
        // Collects failures through every record detail of the task and then every failure row of
        // each detail; a later failure for the same employee overwrites an earlier one.
        Map<Long, String> byEmployee = new HashMap<>();
        for (DynamicObject detail : QueryServiceHelper.query("hsas_taxrecorddetail", "id",
                new QFilter("caltask.id", "=", task.getLong("id")).toArray())) {
            for (DynamicObject fail : QueryServiceHelper.query("hsas_taxrecordfail", "employee.id,failreason",
                    new QFilter("taxrcddetailid", "=", detail.getLong("id")).toArray())) {
                byEmployee.put(fail.getLong("employee.id"), fail.getString("failreason"));
            }
        }
        return byEmployee;
    }
}
