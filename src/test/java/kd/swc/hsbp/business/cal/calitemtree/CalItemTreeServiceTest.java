/*
 * Builds the calculation item tree over a database seeded once per class, then checks the tree's
 * shape, its search and its node checking. seed clears the item, tag, group and category entities
 * and recreates two data types with fixed ids. It then stores items that exercise tags, groups,
 * categories, and disabled, unaudited and LONG-typed rows. Each test sets the attendance
 * integration parameter first, because the bizitem branch depends on it, then reads node ids that
 * join a code and a type suffix with _@_.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.cal.calitemtree.service.CalItemTreeService;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class CalItemTreeServiceTest {

    /**
     * Order of the item entities; the root nodes come back in this same order.
     */
    private static final List<String> ITEM_KEYS = Arrays.asList("hsas_accumulator", "hsbs_salaryitem", "hsbs_fetchitem", "hsbs_bizitem", "hsbs_supportitem");

    /**
     * keyValues alternates field name and value, so an odd count fails on the last index; the
     * object is saved before it is returned, and callers read its id afterwards.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** An enabled, audited item. */
    public static DynamicObject item(String entity, String number, String name, Object... more) {
        // Twelve slots hold the six default pairs and more is copied after them, so a later pair
        // overrides a default: F4 passes enable 0 at slots 12 and 13, and that pair is set after
        // enable 1.
        Object[] keyValues = Arrays.copyOf(new Object[] {"number", number, "name", name, "uniquecode", "UC_" + number,
                "enable", "1", "status", "C", "datatype", DataTypeEnum.NUMBERIC.getDbId()}, 12 + more.length);
        System.arraycopy(more, 0, keyValues, 12, more.length);
        return save(entity, keyValues);
    }

    @BeforeAll
    public static void seed() {
        for (String entity : Arrays.asList("hsbs_statisticstag", "hsbs_fetchitemgroup", "hsbs_bizitemcategory",
                "hsas_accumulator", "hsbs_salaryitem", "hsbs_fetchitem", "hsbs_bizitem", "hsbs_supportitem")) {
            // Wipes every row so that the counts and orders below see only what this method
            // stores.
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "!=", 0L)});
        }
        // Deleted by id first so the two types can be saved again with their enum ids.
        DeleteServiceHelper.delete("hsbs_datatype", new QFilter[] {new QFilter("id", "in", new Long[] {DataTypeEnum.NUMBERIC.getDbId(), DataTypeEnum.LONG.getDbId()})});
        save("hsbs_datatype", "id", DataTypeEnum.NUMBERIC.getDbId(), "number", "NUM", "name", "Number");
        save("hsbs_datatype", "id", DataTypeEnum.LONG.getDbId(), "number", "LONG", "name", "Long");
        long tagParent = save("hsbs_statisticstag", "number", "T1", "name", "Pay").getLong("id");
        long tagChild = save("hsbs_statisticstag", "number", "T2", "name", "Bonus pay", "parent", tagParent).getLong("id");
        long tagOther = save("hsbs_statisticstag", "number", "T0", "name", "Other").getLong("id");
        long groupA = save("hsbs_fetchitemgroup", "number", "G1", "name", "Group one").getLong("id");
        long groupB = save("hsbs_fetchitemgroup", "number", "G2", "name", "Group two").getLong("id");
        long catA = save("hsbs_bizitemcategory", "number", "C1", "name", "Category one").getLong("id");

        // A2 is stored before A1, so the tree's A1, A2 order comes from sorting by code, not from
        // insertion order.
        item("hsas_accumulator", "A2", "Year Bonus total");
        item("hsas_accumulator", "A1", "Year pay total");
        item("hsbs_salaryitem", "S3", "Meal");
        item("hsbs_salaryitem", "S1", "Bonus", "statisticstag", tagChild);
        item("hsbs_salaryitem", "S4", "Overtime", "statisticstag", tagOther);
        item("hsbs_fetchitem", "F1", "Days", "fetchitemgroupid", groupA);
        item("hsbs_fetchitem", "F2", "Hours", "fetchitemgroupid", groupB);
        // F3, F4 and F5 each break one rule (LONG type, disabled, status A), and none of them
        // shows up under G1.
        item("hsbs_fetchitem", "F3", "Id number", "fetchitemgroupid", groupA, "datatype", DataTypeEnum.LONG.getDbId());
        item("hsbs_fetchitem", "F4", "Disabled", "fetchitemgroupid", groupA, "enable", "0");
        item("hsbs_fetchitem", "F5", "Saved only", "fetchitemgroupid", groupA, "status", "A");
        // B1 is a plain bizitem under category C1; B2 has classification 1 and attitemtype 2 and
        // appears only when the integration is on.
        item("hsbs_bizitem", "B1", "Allowance", "classification", "0", "bizitemcategory", catA);
        item("hsbs_bizitem", "B2", "Sick leave", "classification", "1", "attitemtype", "2");
        item("hsbs_supportitem", "P1", "Tax base");
    }

    private static Map<String, String> allFilters() {
        Map<String, String> filterMap = new HashMap<>();
        // Every entity gets the same match-all filter, passed as a Base64-serialized QFilter.
        ITEM_KEYS.forEach(key -> filterMap.put(key, SerializationUtils.serializeToBase64(new QFilter("id", "!=", 0L))));
        return filterMap;
    }

    private static List<String> ids(List<TreeNode> nodes) {
        // Null stays null, so an absent child list is not confused with an empty one.
        return nodes == null ? null : nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static TreeNode child(TreeNode node, String id) {
        return node.getChildren().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void buildsSearchesAndChecksTheItemTree() {
        setWtcInte(false, 1);
        TreeView treeView = new TreeView();
        FormView view = new FormView(new FormShowParameter());
        CalItemTreeService service = new CalItemTreeService(treeView, view, ITEM_KEYS);

        List<TreeNode> roots = service.initTree(allFilters());
        // With the integration off, the bizitem root id carries an ALL prefix.
        assertEquals(Arrays.asList("_@_AC", "_@_SL", "_@_FT", "ALL_@_BS", "_@_SP"), ids(roots));
        assertEquals(ids(roots), ids(treeView.getNodes()));
        assertEquals(Arrays.asList("UC_A1", "UC_A2"), ids(roots.get(0).getChildren()));
        // Tags nest by parent and sort by depth, then code; untagged items come last.
        TreeNode salary = roots.get(1);
        // S4 sits under T0; S3 has no tag, so it hangs directly under the salary root.
        assertEquals(Arrays.asList("T1_@_SL", "T0_@_SL", "UC_S3"), ids(salary.getChildren()));
        assertEquals(Arrays.asList("T2_@_SL"), ids(salary.getChildren().get(0).getChildren()));
        assertEquals(Arrays.asList("UC_S1"), ids(salary.getChildren().get(0).getChildren().get(0).getChildren()));
        // each tag node points at the node it hangs under
        assertEquals("_@_SL", salary.getChildren().get(0).getParentid());
        assertEquals("T1_@_SL", salary.getChildren().get(0).getChildren().get(0).getParentid());
        // Fetch items by group, without the LONG type, disabled or unaudited ones.
        TreeNode fetch = roots.get(2);
        // G1 keeps only F1, since F3, F4 and F5 are filtered out.
        assertEquals(Arrays.asList("G1_@_FT", "G2_@_FT"), ids(fetch.getChildren()));
        assertEquals(Arrays.asList("UC_F1"), ids(child(fetch, "G1_@_FT").getChildren()));
        // Integration off: the attendance item is left out.
        TreeNode biz = roots.get(3);
        assertEquals(Arrays.asList("0_@_C1_@_BS"), ids(biz.getChildren()));
        assertEquals(Arrays.asList("UC_B1"), ids(biz.getChildren().get(0).getChildren()));
        assertEquals(Arrays.asList("UC_P1"), ids(roots.get(4).getChildren()));

        // The search works on the rows cached by initTree: rows deleted since are still found.
        DeleteServiceHelper.delete("hsas_accumulator", new QFilter[] {new QFilter("number", "=", "A2")});
        // Bonus matches A2's name, Year Bonus total, and S1's name, so only the accumulator and
        // salary roots survive.
        List<TreeNode> found = service.searchTree("Bonus");
        assertEquals(Arrays.asList("_@_AC", "_@_SL"), ids(found));
        assertEquals(Arrays.asList("UC_A2"), ids(found.get(0).getChildren()));
        // Branches holding a match come back expanded.
        assertTrue(found.get(0).isExpend());
        assertEquals(ids(found), ids(treeView.getNodes()));
        // Only the sum of the result size and the tree view's node count is fixed at 2, so either
        // one may hold the nodes.
        assertEquals(2, service.searchTree("nothing like it").size() + treeView.getNodes().size());
        // One tip notification in total after both searches.
        assertEquals(1, view.getTipNotifications().size());

        // Checking a tag node does not add its items, and checking an item does not add its
        // parents: the checked set equals the input.
        service.checkSelectedTreeNode(roots, new HashSet<>(Arrays.asList("UC_S1", "T0_@_SL", "UC_P1")));
        assertEquals(new HashSet<>(Arrays.asList("UC_S1", "T0_@_SL", "UC_P1")), new HashSet<>(ids(treeView.getCheckedNodes())));
    }

    @Test
    void attendanceItemsGetTheirOwnBranchWhenTheIntegrationIsOn() {
        // Scheme 2 with the integration enabled turns on the attendance branch.
        setWtcInte(true, 2);
        TreeView treeView = new TreeView();
        List<TreeNode> roots = new CalItemTreeService(treeView, new FormView(new FormShowParameter()), Arrays.asList("hsbs_bizitem")).initTree(allFilters());
        TreeNode biz = roots.get(0);
        assertEquals(Arrays.asList("_@_BS", "ATT_@_BS"), ids(biz.getChildren()));
        TreeNode leave = child(biz, "ATT_@_BS").getChildren().get(0);
        // The id joins classification 1 and attitemtype 2 with the suffix; seed stores no row with
        // the text below, so the text comes from the service.
        assertEquals("1_@_2_@_BS", leave.getId());
        assertEquals("休假", leave.getText());
        assertEquals(Arrays.asList("UC_B2"), ids(leave.getChildren()));

        // Scheme three keeps the integration off even when it is enabled.
        setWtcInte(true, 3);
        roots = new CalItemTreeService(treeView, new FormView(new FormShowParameter()), Arrays.asList("hsbs_bizitem")).initTree(allFilters());
        // Back to the single category node, the same shape as with the integration off.
        assertEquals(Arrays.asList("0_@_C1_@_BS"), ids(roots.get(0).getChildren()));
    }

    private static void setWtcInte(boolean enable, int scheme) {
        // The previous wtcinte row is removed, so exactly one config row carries that number.
        DeleteServiceHelper.delete("hsbs_salaryparamcfg", new QFilter[] {new QFilter("number", "=", "wtcinte")});
        long cfgId = save("hsbs_salaryparamcfg", "number", "wtcinte").getLong("id");
        Map<String, Object> param = new HashMap<>();
        param.put("enableWtcInte", enable);
        param.put("scheme", scheme);
        // Stores enableWtcInte and scheme against the new config id, and the next initTree picks
        // them up.
        SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, param);
    }
}
