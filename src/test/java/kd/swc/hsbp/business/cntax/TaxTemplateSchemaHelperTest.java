/*
 * Checks that TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene returns only enabled
 * templates with status "C" of the requested scene type, optionally narrowed by tax category, tax
 * group or the default flag. Templates are saved through the Rows helpers. Other tests may leave
 * rows in the same store, so every result is cut down to this test's own ids before it is
 * compared.
 */
package kd.swc.hsbp.business.cntax;

import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class TaxTemplateSchemaHelperTest {

    /**
     * Saves a template with the fixed number "TT" and returns its id; a null category or group
     * leaves that reference empty.
     */
    private static long template(String sceneType, String status, boolean enable, DynamicObject category,
                                 DynamicObject group, boolean isDefault) {
        return id(save("hsas_taxtemplate", "number", "TT", "scenetype", sceneType, "status", status, "enable", enable,
                "taxcategory", category, "taxgroup", group, "defaulttemplate", isDefault));
    }

    /**
     * Keeps only the ids in mine and collects them into a TreeSet, so the comparison ignores
     * result order and templates saved elsewhere.
     */
    private static Set<Long> ids(DynamicObject[] templates, Set<Long> mine) {
        return Arrays.stream(templates).map(t -> t.getLong("id")).filter(mine::contains)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void keepsAuditedEnabledTemplatesNarrowedByCategoryGroupOrDefault() {
        DynamicObject wage = save("hsbs_taxcategory", "number", "wage");
        DynamicObject bonus = save("hsbs_taxcategory", "number", "bonus");
        DynamicObject groupA = save("hsbs_taxgroup", "number", "A");
        DynamicObject groupB = save("hsbs_taxgroup", "number", "B");
        // The seven templates cover each filter; wageDisabled (enable false) and wageSaved (status
        // "A") are expected in no result.
        long wageDefault = template("2", "C", true, wage, null, true);
        long wageOther = template("2", "C", true, wage, null, false);
        long wageDisabled = template("2", "C", false, wage, null, true);
        long wageSaved = template("2", "A", true, wage, null, true);
        long bonusDefault = template("2", "C", true, bonus, null, true);
        long groupADefault = template("3", "C", true, null, groupA, true);
        long groupBDefault = template("3", "C", true, null, groupB, true);
        Set<Long> mine = new TreeSet<>(Arrays.asList(wageDefault, wageOther, wageDisabled, wageSaved, bonusDefault,
                groupADefault, groupBDefault));

        // Without category, group or default flag, every enabled "C" template of scene "2" comes
        // back, so both wage templates and bonusDefault appear, while the scene "3" group
        // templates do not.
        assertEquals(new TreeSet<>(Arrays.asList(wageDefault, wageOther, bonusDefault)),
                ids(TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene("2", null, null, false, null), mine));
        // For scene "2" the category narrows the result while groupA has no effect: both wage
        // templates have no group and are still returned.
        DynamicObject[] byCategory = TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene("2", id(groupA), id(wage), false, null);
        assertEquals(new TreeSet<>(Arrays.asList(wageDefault, wageOther)), ids(byCategory, mine));
        // The returned rows carry the category number, read through the reference path
        // taxcategory.number.
        assertEquals("wage", byCategory[0].getString("taxcategory.number"));
        // With the default flag set, only wageDefault is left of the two enabled wage templates.
        assertEquals(new TreeSet<>(Arrays.asList(wageDefault)),
                ids(TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene("2", null, id(wage), true, "id"), mine));
        // for scene type "3" the group narrows and the category is ignored
        assertEquals(new TreeSet<>(Arrays.asList(groupBDefault)),
                ids(TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene("3", id(groupB), id(wage), true, null), mine));
        // An empty scene type yields an empty array rather than every template.
        assertEquals(0, TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene("", null, null, false, null).length);
    }
}
