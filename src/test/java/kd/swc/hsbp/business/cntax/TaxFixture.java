package kd.swc.hsbp.business.cntax;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves tax test data through the platform's API; every number is unique so tests don't meet. */
public final class TaxFixture {

    private TaxFixture() {
    }

    public static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    public static DynamicObject named(String entity) {
        String number = UUID.randomUUID().toString().substring(0, 8);
        return save(entity, "number", number, "name", number);
    }

    /** A payroll task of one tax month (taxstartdate is the month's first day). */
    public static DynamicObject calTask(int year, int month, String trdTaxCalMethod) {
        DynamicObject rule = save("hsas_calrule", "number", "R", "trdtaxcalmethod", trdTaxCalMethod);
        Date start = date(year, month, 1);
        Date end = Date.from(LocalDate.of(year, month, 1).plusMonths(1).minusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject task = named("hsas_calpayrolltask");
        task.set("taxstartdate", start);
        task.set("taxenddate", end);
        task.set("calrulev", rule);
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    /** The employee's tax snapshot detail in a tax unit for the task's month. */
    public static DynamicObject snapDetail(DynamicObject employee, DynamicObject taxUnit, DynamicObject task, String taxStatus) {
        return save("hsbs_employeetaxcnsndet", "employee", employee, "taxunit", taxUnit,
                "startdate", task.getDate("taxstartdate"), "enddate", task.getDate("taxenddate"),
                "taxstatus", taxStatus, "sourceid", employee.getLong("id"), "issnapdelete", false);
    }

    /** A calculation person of the task, read back as the batches read it. */
    public static DynamicObject calPerson(DynamicObject task, DynamicObject employee, DynamicObject snapDetail, String calStatus) {
        DynamicObject person = save("hsas_calperson", "caltask", task, "employee", employee, "employeev", employee,
                "employeetaxcnsndet", snapDetail, "taxunit", snapDetail.get("taxunit"), "taxstatus", snapDetail.get("taxstatus"),
                "belongperiod", task.getDate("taxstartdate"), "calstatus", calStatus);
        return BusinessDataServiceHelper.loadSingle(person.getPkValue(), "hsas_calperson");
    }

    /** The current user may see all data; employee tax snapshots are used through their relation entity. */
    public static void superUserAndSnapshotSettings() {
        save("perm_superuser", "user", RequestContext.get().getCurrUserId());
        save("hsbs_empsnapset", "snapsource", save("bos_entityobject", "id", "hsbs_employeetaxcn", "number", "hsbs_employeetaxcn"),
                "snaprel", save("bos_entityobject", "id", "hsbs_employeetaxcnsnrel", "number", "hsbs_employeetaxcnsnrel"),
                "snapdet", save("bos_entityobject", "id", "hsbs_employeetaxcnsndet", "number", "hsbs_employeetaxcnsndet"),
                "empfield", "employee", "enable", true);
    }

    /** Number of operation log rows written for a bill form. */
    public static int logCount(String billFormId) {
        return QueryServiceHelper.query("bos_log_operation", "id", new QFilter("bizobjid", "=", billFormId).toArray()).size();
    }

    /** Waits (at most 30 s) until a background run has written its operation log, its last step. */
    public static DynamicObject awaitLog(String billFormId, int before) throws InterruptedException {
        for (int i = 0; i < 300 && logCount(billFormId) == before; i++) {
            Thread.sleep(100);
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("bos_log_operation", "opname,opdescription",
                new QFilter("bizobjid", "=", billFormId).toArray(), "id desc");
        return logs.size() > before ? logs.get(0) : null;
    }

    public static Map<Long, DynamicObject> byId(DynamicObject... persons) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject person : persons) {
            map.put(person.getLong("id"), person);
        }
        return map;
    }
}
