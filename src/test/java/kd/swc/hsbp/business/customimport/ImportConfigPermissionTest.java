/*
 * Tests three areas against records saved through the platform API: how the import configuration
 * and its plugin list are loaded into the context, how the field-meta cache is built (including
 * per-item expansion of base-data fields), and how base-data permission checks mark cells. The
 * helper config replaces the single configuration record. The helper bill builds already-valid
 * cell results from the cache, and denied reads back which field keys the checker flagged.
 */
package kd.swc.hsbp.business.customimport;

import static kd.swc.hsbp.business.customimport.ImportFixtures.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.business.customimport.permission.BaseDataPermissionChecker;

class ImportConfigPermissionTest {

    /**
     * Deletes every configuration first, so the one saved here is the only one for TARGET. The
     * varargs alternate a plugin class name and its enabled flag, and each pair becomes one plugin
     * entry row.
     */
    static void config(String opKey, String position, int batchSize, Object... classAndEnabled) {
        ImportFixtures.clear("hsbs_bizdataimpcfg");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsbs_bizdataimpcfg");
        cfg.set("importentity", ImportFixtures.entityObject(TARGET));
        cfg.set("enable", true);
        cfg.set("opkey", opKey);
        cfg.set("resultcolposition", position);
        cfg.set("batchsize", batchSize);
        for (int i = 0; i < classAndEnabled.length; i += 2) {
            DynamicObject plugin = cfg.getDynamicObjectCollection("pluginentryentity").addNew();
            plugin.set("classname", classAndEnabled[i]);
            plugin.set("isenbale", classAndEnabled[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
    }

    @Test
    void loadsTheImportConfigurationAndItsPlugins() {
        // Two plugins are configured, but the second is disabled, so only the recording plugin is
        // expected back.
        config("submit", "last", 50, BizDataImportTaskTest.RecordingPlugin.class.getName(), true,
                BizDataImportTaskTest.FailingPlugin.class.getName(), false);
        ImportContext context = new ImportContext();
        context.setTargetEntity(TARGET);
        List<ISWCBizDataImportPlugin> plugins = ImportConfigHelper.loadExtPlugins(context);
        assertEquals(1, plugins.size());
        assertTrue(plugins.get(0) instanceof BizDataImportTaskTest.RecordingPlugin);
        // Loading the plugins also copies opkey, result-column position and batch size from the
        // configuration into the context.
        assertEquals("submit", context.getOpKey());
        assertEquals("last", context.getResultColumnPosition());
        assertEquals(50, context.getBatchSize());

        // A class name that cannot be found and a class that exists but is not an import plugin
        // (String) both end in KDBizException.
        config("save", "first", 0, "no.such.ImportPlugin", true);
        assertThrows(KDBizException.class, () -> ImportConfigHelper.loadExtPlugins(context));
        config("save", "first", 0, String.class.getName(), true);
        assertThrows(KDBizException.class, () -> ImportConfigHelper.loadExtPlugins(context));
        ImportFixtures.clear("hsbs_bizdataimpcfg");
        // With no configuration stored, loading yields an empty plugin list rather than an error.
        assertTrue(ImportConfigHelper.loadExtPlugins(context).isEmpty());
    }

    @Test
    void expandsBaseDataFieldsAndResolvesFieldTypes() {
        ImportFixtures.clear("hsbs_bizdataimpfield", "hsbs_salaryitem");
        long s1 = ImportFixtures.salaryItem("S1", "Base pay");
        ImportFixtures.salaryItem("S2", "Bonus");
        // the store rule keeps S2 out of the expansion
        long item = ImportFixtures.importField(0, "Item", "item", "entrykey", "entryentity", "isloadbasedataid", true,
                "reffield", "salaryitem", "entityobject", ImportFixtures.entityObject("hsbs_salaryitem"),
                "storerule", "[{\"property\": \"number\", \"cp\": \"=\", \"value\": \"S1\"}]");
        long remark = ImportFixtures.importField(0, "Remark", "remark");
        long org = ImportFixtures.importField(0, "Org", "org");
        // "horizonlongtype" is passed in the extra pairs, so it overrides the default "0" that
        // importField sets first.
        ImportFixtures.importField(0, "Other", "qty", "horizonlongtype", "2");

        Map<String, FieldMetaDto> cache = FieldMetaCacheHelper.loadFieldMetaCache(TARGET, "1");

        // Expanded entries are keyed by the field id and the base-data id joined with "&$&". The
        // derived companion adds "&$&" and the reffield name on top of that.
        assertEquals(5, cache.size());
        FieldMetaDto expanded = cache.get(item + "&$&" + s1);
        assertEquals("basedata", expanded.getFieldtype());
        assertEquals(Long.valueOf(s1), expanded.getBasedataid());
        assertEquals("Base pay", expanded.getName());
        assertTrue(expanded.isBaseDataCtrl());
        assertTrue(cache.get(item + "&$&" + s1 + "&$&salaryitem").isDerived());
        assertEquals("text", cache.get(String.valueOf(remark)).getFieldtype());
        assertTrue(cache.get(String.valueOf(remark)).isRealField());
        assertTrue(cache.get(String.valueOf(org)).isBuField());
        assertFalse(cache.get(String.valueOf(org)).isBaseDataCtrl());
    }

    /**
     * For each field-key/value pair, adds one valid result for every cached field whose
     * importfield matches. A key shared by several cache entries therefore yields several cells in
     * the bill.
     */
    static SWCImportBillData bill(Map<String, FieldMetaDto> cache, Object... keyAndId) {
        SWCImportBillData bill = new SWCImportBillData();
        for (int i = 0; i < keyAndId.length; i += 2) {
            for (FieldMetaDto meta : cache.values()) {
                if (meta.getImportfield().equals(keyAndId[i])) {
                    FieldValueResult result = new FieldValueResult();
                    result.setFieldId(meta.getId());
                    result.setFieldKey(meta.getImportfield());
                    result.setFieldType(meta.getFieldtype());
                    result.setValue(keyAndId[i + 1]);
                    result.setValid(true);
                    bill.getFieldResults().add(result);
                }
            }
        }
        return bill;
    }

    /**
     * Lists, separated by spaces in result order, the field keys marked BASEDATA_NO_PERMISSION. It
     * returns an empty string when none are marked.
     */
    static String denied(SWCImportBillData bill) {
        StringBuilder sb = new StringBuilder();
        for (FieldValueResult result : bill.getFieldResults()) {
            if ("BASEDATA_NO_PERMISSION".equals(result.getErrorType())) {
                sb.append(result.getFieldKey()).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    void marksReferencedDataTheUserMayNotUse() {
        ImportFixtures.clear("hsbs_bizdataimpfield", "perm_superuser", "perm_datarule", "perm_userpermitem", "bos_bd_useorg");
        long user = RequestContext.get().getCurrUserId();
        long o1 = ImportFixtures.id(ImportFixtures.save("bos_org", "number", "O1"));
        long o2 = ImportFixtures.id(ImportFixtures.save("bos_org", "number", "O2"));
        long g1 = ImportFixtures.id(ImportFixtures.save("hsas_payrollgrp", "number", "G1", "org", o1));
        long g2 = ImportFixtures.id(ImportFixtures.save("hsas_payrollgrp", "number", "G2", "org", o2));
        // Records the payroll-group form as belonging to app1, the app that the context checks
        // rights under.
        ImportFixtures.save("bos_formmeta", "number", "hsas_payrollgrp", "bizappid", "app1");
        long e1 = ImportFixtures.employee("E001", "Ann");
        long e2 = ImportFixtures.employee("E002", "Bob");
        long s1 = ImportFixtures.salaryItem("S1", "Base pay");
        long s2 = ImportFixtures.salaryItem("S2", "Bonus");
        ImportFixtures.importField(0, "Employee", "employee");
        ImportFixtures.importField(0, "Payroll group", "payrollgrp");
        ImportFixtures.importField(0, "Org", "org");
        ImportFixtures.importField(0, "Salary item", "salaryitem");
        ImportContext context = new ImportContext();
        context.setTargetEntity(TARGET);
        context.setCheckRightAppId("app1");
        context.setPermissionItemId("pi1");
        context.setFieldMetaCache(FieldMetaCacheHelper.loadFieldMetaCache(TARGET, "1"));
        Map<String, FieldMetaDto> cache = context.getFieldMetaCache();

        // by data rule (employees numbered E001) and by permitted organizations (payroll groups of o1)
        ImportFixtures.save("perm_datarule", "user", user, "bizapp", "app1", "entity", TARGET, "permitem", "pi1",
                "prop", "employee", "rule", new QFilter("empnumber", "=", "E001").toSerializedString());
        ImportFixtures.save("perm_userpermitem", "user", user, "bizapp", "app1", "entity", TARGET, "permitem", "pi1", "org", o1);
        List<SWCImportBillData> bills = Arrays.asList(bill(cache, "employee", e1, "payrollgrp", g1, "salaryitem", s1),
                bill(cache, "employee", e2, "payrollgrp", g2, "salaryitem", s1));
        BaseDataPermissionChecker.check(context, bills);
        assertEquals("", denied(bills.get(0)));
        assertEquals("employee payrollgrp", denied(bills.get(1)));

        // a super user may use all of them, but controlled base data only where the row's organization may
        ImportFixtures.save("perm_superuser", "user", user);
        ImportFixtures.save("bos_bd_useorg", "entity", "hsbs_salaryitem", "dataid", s1, "useorg", o2);
        ImportFixtures.save("bos_bd_useorg", "entity", "hsbs_salaryitem", "dataid", s2, "useorg", o2);
        bills = Arrays.asList(bill(cache, "employee", e2, "payrollgrp", g2, "org", o1, "salaryitem", s2),
                bill(cache, "employee", e2, "payrollgrp", g2, "org", o2, "salaryitem", s1));
        BaseDataPermissionChecker.check(context, bills);
        assertEquals("salaryitem", denied(bills.get(0)));
        assertEquals("", denied(bills.get(1)));
        // the same salary item in rows of both organizations is judged per organization
        bills = Arrays.asList(bill(cache, "employee", e2, "payrollgrp", g2, "org", o1, "salaryitem", s1),
                bill(cache, "employee", e2, "payrollgrp", g2, "org", o2, "salaryitem", s1));
        BaseDataPermissionChecker.check(context, bills);
        assertEquals("salaryitem", denied(bills.get(0)));
        assertEquals("", denied(bills.get(1)));

        // With the ext param "disablePermCheck" set, the same o1 row with salary item s2 is no
        // longer denied.
        context.putExtParam("disablePermCheck", Boolean.TRUE);
        bills = Arrays.asList(bill(cache, "org", o1, "salaryitem", s2));
        BaseDataPermissionChecker.check(context, bills);
        assertEquals("", denied(bills.get(0)));
        // Removes the permission records, so the super-user flag and the rules do not carry into
        // other tests.
        ImportFixtures.clear("perm_superuser", "perm_datarule", "perm_userpermitem", "bos_bd_useorg");
    }
}
