/*
 * Tests two FormulaCacheUtils jobs: finding which formulas depend on given item codes by type, and
 * keeping salary calculation progress counts in the app cache. On a cache miss, progress is
 * rebuilt from hsas_calperson and hsas_caldetail rows. The counts for three stages are stored in
 * one cache per record, and later updates add to the stored counts.
 */
package kd.swc.hsbp.business.formula.utils;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

class FormulaCacheUtilsTest {

    @Test
    void findsTheFormulasThatUseAnItemByExactCode() {
        // All formulas are deleted first so the search sees only the four saved here.
        DeleteServiceHelper.delete("hsas_formula", new QFilter[] {new QFilter("id", "!=", 0L)});
        save("hsas_formula", "name", "Gross", "datastatus", "1", "dependonsitem", "SL01,SL02", "dependonbsitem", "BS01");
        save("hsas_formula", "name", "Net", "datastatus", "-3", "dependonsitem", "SL010");
        save("hsas_formula", "name", "Old", "datastatus", "-1", "dependonsitem", "SL01");
        save("hsas_formula", "name", "Rate", "datastatus", "0", "dependonacc", "AC01");

        // Type SL searches dependonsitem; the result maps each used code to formula names, with no
        // key for an unused code.
        Map<String, Set<String>> used = FormulaCacheUtils.checkItemIsUsedForFormula(Arrays.asList("SL01", "SL02", "SL03"), "SL");
        // SL010 contains SL01 but is another code; the disabled formula is not searched.
        assertEquals(Collections.singleton("Gross"), used.get("SL01"));
        assertEquals(Collections.singleton("Gross"), used.get("SL02"));
        assertFalse(used.containsKey("SL03"));
        assertEquals(Collections.singleton("Net"), FormulaCacheUtils.checkItemIsUsedForFormula(Arrays.asList("SL010"), "SL").get("SL010"));
        // ATTBS searches dependonbsitem and AC searches dependonacc; an unknown type finds
        // nothing.
        assertEquals(Collections.singleton("Gross"), FormulaCacheUtils.checkItemIsUsedForFormula(Arrays.asList("BS01"), "ATTBS").get("BS01"));
        assertEquals(Collections.singleton("Rate"), FormulaCacheUtils.checkItemIsUsedForFormula(Arrays.asList("AC01"), "AC").get("AC01"));
        assertTrue(FormulaCacheUtils.checkItemIsUsedForFormula(Arrays.asList("AC01"), "XX").isEmpty());
    }

    @Test
    void keepsAndRebuildsCalculationProgress() {
        // A nanosecond id keeps this record apart from records of other runs.
        long recordId = System.nanoTime();
        // Nine persons are linked to the record through calculation details, one per listed state.
        String[] states = {CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.TAX_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.UNCAL.getCode()};
        for (String state : states) {
            long personId = save("hsas_calperson", "calstatus", state).getLong("id");
            save("hsas_caldetail", "record", recordId, "calpersonid", personId);
        }
        // This person has no detail row for the record and must not be counted.
        save("hsas_calperson", "calstatus", CalStateEnum.ALL_CALED.getCode());

        // A miss rebuilds all three stages from the persons of the record.
        Map<String, Integer> pretax = FormulaCacheUtils.getCalProgerssFromPage(recordId, "pretax_cal_progress_" + recordId);
        assertEquals(progress(6, 2, 1), pretax);
        // The per-record cache holds the other two stages, each with its own counts from the same
        // nine persons.
        ISWCAppCache cache = SWCAppCache.get("CACHE_SWC_CAL_PROGRESS_KEY_" + recordId);
        assertEquals(progress(4, 3, 1), cache.get("tax_cal_progress_" + recordId, Map.class));
        assertEquals(progress(2, 4, 1), cache.get("calrecord_progress_" + recordId, Map.class));

        // Later counts add to the cached ones, and a hit reads them without a rebuild.
        assertEquals(progress(9, 2, 1), FormulaCacheUtils.updateProgress(cache, 3, 0, 0, "pretax_cal_progress_" + recordId));
        // The read returns 9, so it came from the cache; a rebuild would give 6.
        assertEquals(progress(9, 2, 1), FormulaCacheUtils.getCalProgerssFromPage(recordId, "pretax_cal_progress_" + recordId));
        // A record with no persons gives null.
        assertNull(FormulaCacheUtils.getCalProgerssFromPage(recordId + 1, "pretax_cal_progress_" + (recordId + 1)));

        // Read as running totals of expected and pushed counts: 40 of 100 is false. Adding 60 with
        // no new total reaches 100 of 100 and is true. Adding 10 more with 5 pushed gives 105 of
        // 110, false again.
        assertFalse(FormulaCacheUtils.updatePushDataToTaxCount(cache, 100, 40, recordId));
        assertTrue(FormulaCacheUtils.updatePushDataToTaxCount(cache, 0, 60, recordId));
        assertFalse(FormulaCacheUtils.updatePushDataToTaxCount(cache, 10, 5, recordId));
    }

    /**
     * Builds an expected map using the cache's own key spellings.
     */
    private static Map<String, Integer> progress(int success, int fail, int onlyPreCal) {
        Map<String, Integer> map = new java.util.HashMap<>();
        map.put("sucesscount", success);
        map.put("failcount", fail);
        map.put("onlyPreCalCount", onlyPreCal);
        return map;
    }
}
