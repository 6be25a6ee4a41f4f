/*
 * Covers tax switches read from configuration. These are the tax-direct flag from a salary
 * parameter, the tax URL from the enabled hsbs_taxurlconfig row, whether a payroll task's
 * calculation rule makes it connect directly, and the engine and app-blacklist checks. The flag
 * and the URL are both cached after their first read. The flag changes only after
 * setTaxDirectCacheMap reloads the cache, and the URL keeps its first value after its row is
 * edited.
 */
package kd.swc.hsbp.business.taxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.cal.helper.TaxCalHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

class TaxSwitchesTest {

    /**
     * Same pattern as Rows.save: names and values alternate, and an odd-length list would read
     * past the end.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void taxDirectFlagIsReadCachedAndRefreshed() {
        // No hsbs_taxdirectconfig parameter exists yet, so the flag reads false and that result is
        // cached.
        assertFalse(TaxDirectServiceHelper.getTaxDirectEnableStatus());
        long cfgId = (Long) save("hsbs_salaryparamcfg", "number", "hsbs_taxdirectconfig").getPkValue();
        SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, Collections.singletonMap("istaxdirect", true));
        // the missing parameter was cached as disabled until the cache is refreshed
        assertFalse(TaxDirectServiceHelper.getTaxDirectEnableStatus());
        TaxDirectServiceHelper.setTaxDirectCacheMap();
        assertTrue(TaxDirectServiceHelper.getTaxDirectEnableStatus());
    }

    @Test
    void taxUrlComesFromTheEnabledConfigAndIsCached() {
        save("hsbs_taxurlconfig", "number", "off", "url", "https://off.example", "enable", "0");
        // Only a disabled row (enable "0") exists, so asking for the URL throws.
        assertThrows(KDBizException.class, TaxDirectServiceHelper::getTaxUrl);
        DynamicObject on = save("hsbs_taxurlconfig", "number", "on", "url", "https://tax.example", "enable", "1");
        assertEquals("https://tax.example", TaxDirectServiceHelper.getTaxUrl());
        on.set("url", "https://changed.example");
        SaveServiceHelper.save(new DynamicObject[]{on});
        // The edited URL is saved, but the cached first value is still returned.
        assertEquals("https://tax.example", TaxDirectServiceHelper.getTaxUrl());
    }

    private static DynamicObject task(String openTaxCal, boolean thirdParty, String method) {
        // Saves a rule with the three settings and a task pointing to it, then reloads the task so
        // the rule reference is read back through the platform.
        DynamicObject rule = save("hsas_calrule", "opentaxcal", openTaxCal, "istrdtaxcal", thirdParty, "trdtaxcalmethod", method);
        DynamicObject task = save("hsas_calpayrolltask", "calrulev", rule.getPkValue());
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "hsas_calpayrolltask");
    }

    @Test
    void taxDirectConnectNeedsAllThreeRuleSettings() {
        // Only opentaxcal "2" together with third-party calculation and method "2" connects. Each
        // false case changes one of the three settings, and a null task is false.
        assertTrue(TaxDirectServiceHelper.isTaxDirectConnect(task("2", true, "2")));
        assertFalse(TaxDirectServiceHelper.isTaxDirectConnect(task("2", true, "1")));
        assertFalse(TaxDirectServiceHelper.isTaxDirectConnect(task("2", false, "2")));
        assertFalse(TaxDirectServiceHelper.isTaxDirectConnect(task("1", true, "2")));
        assertFalse(TaxDirectServiceHelper.isTaxDirectConnect(null));
    }

    @Test
    void taxCalculationSwitches() {
        // "2" means tax calculation runs in the engine, and "1" means it does not.
        assertTrue(TaxCalServiceHelper.isOpenTaxCalByCalEngine("2"));
        assertFalse(TaxCalServiceHelper.isOpenTaxCalByCalEngine("1"));
        // Task id 1 has no saved task here, so the status is false.
        assertFalse(TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(1L));
        assertFalse(TaxCalHelper.isGrayTaxApp());
        // A blacklist row with appnum "itc" turns isGrayTaxApp from false to true.
        save("bos_app_blacklist", "appnum", "itc");
        assertTrue(TaxCalHelper.isGrayTaxApp());
    }
}
