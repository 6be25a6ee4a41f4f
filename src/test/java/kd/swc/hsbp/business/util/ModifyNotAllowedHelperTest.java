/*
 * Checks that the helper reports, for each edited record, which protected fields now differ from
 * the stored copy. The message lists their display names in the order of the protected field list.
 * Two records are saved with the same values through a save helper shared from another test. One
 * is then changed on three fields, the other only in the scale of a decimal, and a third object is
 * never saved. Only the first record gets a message, so 1.50 against 1.5 counts as equal and an
 * unsaved object is not reported.
 */
package kd.swc.hsbp.business.util;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ModifyNotAllowedHelperTest {

    /**
     * Keys of the fields to compare; both expected messages name the differing fields in this
     * order.
     */
    private static final List<String> PROTECTED = Arrays.asList("number", "adjtype", "months", "batchid", "rate", "currency");

    @Test
    void namesTheProtectedFieldsThatDifferFromTheStoredCopy() {
        long cny = save("bd_currency", "number", "XMA", "name", "Test money A").getLong("id");
        long usd = save("bd_currency", "number", "XMB", "name", "Test money B").getLong("id");
        // Alternating field keys and values for the save helper; both records are built from this
        // one array, so their stored values are equal.
        Object[] fields = {"number", "R1", "adjtype", "1", "months", 3, "batchid", 5L, "rate", new BigDecimal("1.5"), "currency", cny};
        long changedId = save("hcdm_decadjrecord", fields).getLong("id");
        long sameId = save("hcdm_decadjrecord", fields).getLong("id");

        DynamicObject changed = BusinessDataServiceHelper.loadSingle(changedId, "hcdm_decadjrecord");
        changed.set("number", "R2");
        changed.set("months", 4);
        // A reference field set by key; switching to the other saved currency counts as a change.
        changed.set("currency", usd);
        DynamicObject same = BusinessDataServiceHelper.loadSingle(sameId, "hcdm_decadjrecord");
        same.set("rate", new BigDecimal("1.50"));
        DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject("hcdm_decadjrecord");
        unsaved.set("number", "R3");

        Map<DynamicObject, String> errors = ModifyNotAllowedHelper.checkFieldNotAllowedModify(Arrays.asList(changed, same, unsaved), PROTECTED);
        assertEquals(1, errors.size());
        // The message uses each field's display name, not its key.
        assertEquals("“Number”、“Months”、“Currency”不允许修改。", errors.get(changed));

        // Reloaded from storage so that only the next three fields differ.
        changed = BusinessDataServiceHelper.loadSingle(changedId, "hcdm_decadjrecord");
        changed.set("adjtype", "2");
        changed.set("batchid", 6L);
        changed.set("rate", new BigDecimal("2"));
        assertEquals("“Adjustment type”、“Batch”、“Rate”不允许修改。",
                ModifyNotAllowedHelper.checkFieldNotAllowedModify(Arrays.asList(changed), PROTECTED).get(changed));
        // An empty record list gives an empty result from the other check method.
        assertTrue(ModifyNotAllowedHelper.checkNotAllowedModifyField(Arrays.asList(), PROTECTED).isEmpty());
    }
}
