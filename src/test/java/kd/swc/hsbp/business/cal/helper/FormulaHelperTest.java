/*
 * Checks how renaming salary items reaches the formulas that use them. getChangeMap turns a map of
 * ids to new names into pairs of old token and new token, plus each token's unique code.
 * updateCalElementName then rewrites the stored expression of every formula whose dependonsitem
 * lists that code.
 */
package kd.swc.hsbp.business.cal.helper;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.item;
import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class FormulaHelperTest {

    @Test
    void renamesItemsInsideTheFormulasThatDependOnThem() {
        for (String entity : new String[] {"hsbs_salaryitem", "hsas_formula"}) {
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "!=", 0L)});
        }
        long bonus = item("hsbs_salaryitem", "SL001", "Bonus").getLong("id");
        long base = item("hsbs_salaryitem", "SL002", "Base").getLong("id");
        long meal = item("hsbs_salaryitem", "SL003", "Meal").getLong("id");
        // dependonsitem holds the unique codes, UC_ plus the number, that item gave each salary
        // item.
        long both = save("hsas_formula", "number", "FX1", "originalexp", "SL[Bonus]+SL[Base]", "dependonsitem", "UC_SL001,UC_SL002").getLong("id");
        long one = save("hsas_formula", "number", "FX2", "originalexp", "SL[Bonus]*2", "dependonsitem", "UC_SL001").getLong("id");
        // FX3 mentions SL[Bonus] but depends on UC_SL009, which no item here has.
        long other = save("hsas_formula", "number", "FX3", "originalexp", "SL[Bonus]", "dependonsitem", "UC_SL009").getLong("id");

        // Bonus and Base swap names; Meal keeps its name.
        Map<Long, String> names = new HashMap<>();
        names.put(bonus, "Base");
        names.put(base, "Bonus");
        names.put(meal, "Meal");
        Map<String, String> uniqueCodes = new HashMap<>();
        // Meal's name is unchanged, so only two pairs come out; uniqueCodes is filled as a side
        // effect, keyed by the old token.
        Map<String, String> changes = FormulaHelper.getChangeMap(names, FormulaHelper.ITEM_TYPE_SL, uniqueCodes);
        assertEquals(2, changes.size());
        assertEquals("SL[Base]", changes.get("SL[Bonus]"));
        assertEquals("SL[Bonus]", changes.get("SL[Base]"));
        assertEquals("UC_SL001", uniqueCodes.get("SL[Bonus]"));
        // Under the BSP type the same ids yield no pairs.
        assertTrue(FormulaHelper.getChangeMap(names, FormulaHelper.ITEM_TYPE_BSP, new HashMap<>()).isEmpty());

        FormulaHelper.updateCalElementName(changes, uniqueCodes, FormulaHelper.ITEM_TYPE_SL);
        // Each token is swapped only once: replacing Bonus by Base and then Base by Bonus in turn
        // would give SL[Bonus]+SL[Bonus].
        assertEquals("SL[Base]+SL[Bonus]", expression(both));
        assertEquals("SL[Base]*2", expression(one));
        // Found through the unique code only: a formula not depending on the item keeps its text.
        assertEquals("SL[Bonus]", expression(other));
    }

    /**
     * Reads the expression back from storage, so the check sees the saved result.
     */
    private static String expression(long formulaId) {
        return QueryServiceHelper.queryOne("hsas_formula", "originalexp", new QFilter[] {new QFilter("id", "=", formulaId)}).getString("originalexp");
    }
}
