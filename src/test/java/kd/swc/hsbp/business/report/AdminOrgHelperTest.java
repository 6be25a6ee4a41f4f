/*
 * Checks how AdminOrgHelper parses long numbers and how it looks up stored admin orgs. Long
 * numbers use "!" between levels, and the tests pin how empty segments, blank input and
 * out-of-range levels count. A small tree of haos_adminorg rows then checks subtree listing, date
 * filtering and the structure map of one org.
 */
package kd.swc.hsbp.business.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdminOrgHelperTest {

    @Test
    void levelsOfLongNumbers() {
        assertEquals(3, AdminOrgHelper.getAdminOrgLevel("A!B!C"));
        // An empty segment between two separators still counts, so "A!!B" has three levels.
        assertEquals(3, AdminOrgHelper.getAdminOrgLevel("A!!B"));
        // A blank string gives level 0 rather than 1.
        assertEquals(0, AdminOrgHelper.getAdminOrgLevel(" "));
        // Level 2 keeps the first two segments of a four-level number. Asking for more levels than
        // exist returns the whole number, and level 0 returns the empty string.
        assertEquals("A9!CA02", AdminOrgHelper.getAdminOrgNumberByLevel("A9!CA02!CCA02!CCCA02", 2));
        assertEquals("A9!CA02!CCA02", AdminOrgHelper.getAdminOrgNumberByLevel("A9!CA02!CCA02", 5));
        assertEquals("", AdminOrgHelper.getAdminOrgNumberByLevel("A9!CA02", 0));
    }

    /**
     * Saves an org with a fixed start date and returns its key. A null end leaves the end date
     * unset, and a null parent makes the org a root.
     */
    private static long org(String number, Long parent, String end) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("haos_adminorg");
        org.set("number", number);
        org.set("name", "Org " + number);
        org.set("parentorg", parent);
        org.set("startdate", Date.valueOf("2000-01-01"));
        org.set("enddate", end == null ? null : Date.valueOf(end));
        SaveServiceHelper.save(new DynamicObject[]{org});
        return (Long) org.getPkValue();
    }

    private static List<Object> numbers(List<Map<String, Object>> orgs) {
        return orgs.stream().map(org -> org.get(AdminOrgHelper.KEY_ORGNUMBER)).collect(Collectors.toList());
    }

    @Test
    void subOrgsAndStructureComeFromTheOrgService() {
        long root = org("HQ", null, null);
        long sales = org("SALES", root, null);
        long east = org("EAST", sales, null);
        // OLD has an end date. The lookup without a date leaves it out, but the lookup dated
        // before that end includes it.
        org("OLD", root, "2019-12-31");
        long other = org("BRANCH", null, null);

        assertEquals(Arrays.asList("HQ", "SALES", "EAST"), numbers(AdminOrgHelper.getAllSubAdminOrg(root)));
        // With several roots, results come in the given root order, each root before its
        // descendants.
        assertEquals(Arrays.asList("SALES", "EAST", "BRANCH"),
                numbers(AdminOrgHelper.getAllSubAdminOrg(Arrays.asList(sales, other), Date.valueOf("2015-06-30"))));
        assertEquals(Arrays.asList("HQ", "SALES", "EAST", "OLD"),
                numbers(AdminOrgHelper.getAllSubAdminOrg(Arrays.asList(root), Date.valueOf("2015-06-30"))));

        Map<String, Object> structure = AdminOrgHelper.getAdminOrgDataMap(east);
        // The structure long number joins the numbers on the path from the root, and the level
        // equals its segment count, here 3.
        assertEquals("HQ!SALES!EAST", structure.get(AdminOrgHelper.KEY_STRUCTLONGNUMBER));
        assertEquals(3, structure.get(AdminOrgHelper.KEY_ORGLEVEL));
        assertEquals(east, structure.get(AdminOrgHelper.KEY_ORGID));
        // An unknown id gives null rather than an empty map.
        assertNull(AdminOrgHelper.getAdminOrgDataMap(-1L));
    }
}
