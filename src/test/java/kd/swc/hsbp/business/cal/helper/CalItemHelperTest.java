/*
 * Checks CalItemHelper's lookups against four support items. The list query also applies the
 * enable and audit filter, while the column query and the single-row query do not. It also covers
 * an existence check and reading combo fields from entity metadata.
 */
package kd.swc.hsbp.business.cal.helper;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class CalItemHelperTest {

    @Test
    void looksUpEnabledAuditedItemsAndComboFields() {
        DeleteServiceHelper.delete("hsbs_supportitem", new QFilter[] {new QFilter("id", "!=", 0L)});
        // index drives the sort below; P3 and P4 are excluded by enable 0 and status A, which
        // override item's defaults.
        item("hsbs_supportitem", "P2", "Tax base", "index", 2);
        item("hsbs_supportitem", "P1", "Insurance base", "index", 1);
        item("hsbs_supportitem", "P3", "Disabled base", "enable", "0");
        item("hsbs_supportitem", "P4", "Saved base", "status", "A");

        // All four names match %base%, yet only P1 and P2 come back, ordered by index asc (1, then
        // 2), with just the two selected fields as keys.
        List<Map<String, Object>> rows = CalItemHelper.getItemMapList("hsbs_supportitem", "number,name", new QFilter("name", "like", "%base%"), "index asc");
        assertEquals(Arrays.asList("P1", "P2"), rows.stream().map(row -> row.get("number")).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList("number", "name")), rows.get(0).keySet());
        // The lookups without the enable/audit condition see every stored row.
        assertEquals(4, CalItemHelper.getItemCol("hsbs_supportitem", "number", new QFilter("id", "!=", 0L), "number").size());
        assertEquals("Saved base", CalItemHelper.getItemOne("hsbs_supportitem", "name", new QFilter("number", "=", "P4")).getString("name"));
        // The enable and audit filter is combined by hand here, so P2 passes and the disabled P3
        // does not.
        assertTrue(CalItemHelper.isExists("hsbs_supportitem", CalItemHelper.getEnableAuditFilter().and(new QFilter("number", "=", "P2"))));
        assertFalse(CalItemHelper.isExists("hsbs_supportitem", CalItemHelper.getEnableAuditFilter().and(new QFilter("number", "=", "P3"))));

        // Only the combo fields of the adjustment record are returned, keyed by field name.
        Map<String, ComboProp> combos = CalItemHelper.getComboItemDataByEntityNumber("hcdm_decadjrecord");
        assertEquals(new HashSet<>(Arrays.asList("adjtype", "reason")), combos.keySet());
        assertEquals("reason", combos.get("reason").getName());
    }
}
