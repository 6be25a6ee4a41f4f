/*
 * Tests how header rows become a tree of HeaderNode keys and names, and how mapped columns then
 * become import fields and entry groups. Trees are built from merged cells of a POI sheet or from
 * sparse row maps in the shape of preview rows. ColumnMappingHelper turns a header-to-field-id
 * mapping into per-column field lists and entry group indexes. Two tests save import fields and
 * salary items through the service helpers. One runs auto mapping, pushes the result to a
 * CustomControl, restores it from the page cache into the relation entry, and validates it. The
 * other feeds the validators bad input and expects errors.
 */
package kd.swc.hsbp.business.customimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.customimport.headctl.BizDataImpField;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.HeaderNode;
import kd.swc.hsbp.business.customimport.model.ImportContext;

class HeaderMappingTest {

    /**
     * Builds a sparse map from column index to cell text and skips nulls, in the same shape as the
     * preview rows.
     */
    static Map<Integer, String> row(String... cells) {
        Map<Integer, String> row = new HashMap<>();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                row.put(i, cells[i]);
            }
        }
        return row;
    }

    /**
     * Renders nodes as key:name@colIndex; a group adds "x" plus its colSpan and its children
     * rendered the same way, so a whole tree fits in one string assertion.
     */
    static String describe(List<HeaderNode> nodes) {
        StringBuilder sb = new StringBuilder();
        for (HeaderNode node : nodes) {
            sb.append(node.getKey()).append(':').append(node.getName()).append('@').append(node.getColIndex())
                    .append(node.isGroup() ? "x" + node.getColSpan() + describe(node.getChildren()) : "").append(' ');
        }
        return "[" + sb.toString().trim() + "]";
    }

    @Test
    void buildsNestedHeaderTreeFromMergedCells() throws Exception {
        // Layout: "Name" is merged down rows 0-2 in column 0, "Pay" across columns 1-3 in row 0,
        // and "Fixed" across columns 1-2 in row 1. "Bonus" is merged down rows 1-2 in column 3,
        // "Base" and "Extra" sit in row 2, and "Note" in column 4 is unmerged.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Name");
            sheet.getRow(0).createCell(1).setCellValue("Pay");
            sheet.getRow(0).createCell(4).setCellValue("Note");
            sheet.createRow(1).createCell(1).setCellValue("Fixed");
            sheet.getRow(1).createCell(3).setCellValue("Bonus");
            sheet.createRow(2).createCell(1).setCellValue("Base");
            sheet.getRow(2).createCell(2).setCellValue("Extra");
            sheet.addMergedRegion(new CellRangeAddress(0, 2, 0, 0));
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 3));
            sheet.addMergedRegion(new CellRangeAddress(1, 1, 1, 2));
            sheet.addMergedRegion(new CellRangeAddress(1, 2, 3, 3));

            // Reads three header rows starting at row 1 in 1-based terms; top-level leaves get
            // col_<column> keys, and nested nodes extend the parent's group key with their child
            // position.
            List<HeaderNode> nodes = HeaderNodeBuilder.build(sheet, 1, 3);
            assertEquals("[col_0:Name@0 group_1:Pay@1x3[group_1_0:Fixed@1x2[group_1_0_0:Base@1 group_1_0_1:Extra@2]"
                    + " group_1_1:Bonus@3] col_4:Note@4]", describe(nodes));
            // Only leaves appear, and each leaf name is joined to its direct parent's name with
            // "&$&", so "Base" under "Fixed" gives "Fixed&$&Base" and "Bonus" under "Pay" gives
            // "Pay&$&Bonus".
            assertEquals("{col_0=Name, group_1_0_0=Fixed&$&Base, group_1_0_1=Fixed&$&Extra, group_1_1=Pay&$&Bonus, col_4=Note}",
                    new HeadDynMappingControl(nodes, new HashMap<>()).getColFullIndexToFullNameMap().toString());
            // one header row: the merged group becomes plain fields
            assertEquals("[col_0:Name@0 group_1:Pay@1 col_4:Note@4]", describe(HeaderNodeBuilder.build(sheet, 1, 1)));
        }
    }

    @Test
    void buildsHeadersFromRawRows() {
        // Row 0 holds only "Title", row 1 has a gap at column 2, and row 2 has values only under
        // columns 1 and 2.
        List<Map<Integer, String>> rows = Arrays.asList(row("Title"), row("Name", "Pay", null, "Note"), row(null, "Base", "Bonus"));
        // The second argument is the 1-based start row and the third is the number of header rows,
        // so (1, 1) reads only "Title".
        assertEquals("[col_0:Title@0]", describe(HeaderNodeBuilder.buildFromRawRows(rows, 1, 1)));
        assertEquals("[col_0:Name@0 col_1:Pay@1 col_3:Note@3]",
                describe(HeaderNodeBuilder.buildFromRawRows(rows, 2, 1)));
        // With two rows and no merge data, the gap right of "Pay" and the two cells under it make
        // "Pay" a group spanning columns 1-2, and its children keep plain col_ keys.
        assertEquals("[col_0:Name@0 group_1:Pay@1x2[col_1:Base@1 col_2:Bonus@2] col_3:Note@3]",
                describe(HeaderNodeBuilder.buildFromRawRows(rows, 2, 2)));
        // Start row 9 lies past the three rows, so no nodes are built.
        assertTrue(HeaderNodeBuilder.buildFromRawRows(rows, 9, 1).isEmpty());
    }

    static FieldMetaDto meta(String id, String importfield, String entrykey) {
        FieldMetaDto dto = new FieldMetaDto();
        dto.setId(id);
        dto.setImportfield(importfield);
        dto.setEntrykey(entrykey);
        return dto;
    }

    @Test
    void mapsColumnsToFieldsAndSplitsRepeatedEntryColumns() {
        // One header row of six columns, where "Item"/"Amount" appears twice and the last column
        // holds "Amounts".
        List<HeaderNode> heads = HeaderNodeBuilder.buildFromRawRows(Arrays.asList(
                row("Name", "Item", "Amount", "Item", "Amount", "Amounts")), 1, 1);
        // Maps header keys to field ids; "2&$&11" joins field 2 with base data id 11, and col_5
        // maps to two fields.
        Map<String, List<String>> rel = new LinkedHashMap<>();
        rel.put("col_0", Collections.singletonList("1"));
        rel.put("col_1", Collections.singletonList("2&$&11"));
        rel.put("col_2", Collections.singletonList("3"));
        rel.put("col_3", Collections.singletonList("2&$&12"));
        rel.put("col_4", Collections.singletonList("3"));
        rel.put("col_5", Arrays.asList("3", "4"));
        HeadDynMappingControl control = new HeadDynMappingControl(heads, new HashMap<>());
        control.setHeadToCombFullIdRel(rel);

        ImportContext context = new ImportContext();
        Map<String, FieldMetaDto> cache = context.getFieldMetaCache();
        cache.put("1", meta("1", "employee", null));
        // The item field carries a base data id and a reffield, and the mapping for its column
        // gains the id with "&$&salaryitem" appended.
        FieldMetaDto item = meta("2&$&11", "item", "entryentity");
        item.setBasedataid(11L);
        item.setReffield("salaryitem");
        cache.put(item.getId(), item);
        cache.put("2&$&11&$&salaryitem", meta("2&$&11&$&salaryitem", "salaryitem", "entryentity"));
        cache.put("2&$&12", meta("2&$&12", "item", "entryentity"));
        cache.put("3", meta("3", "itemamount", "entryentity"));
        cache.put("4", meta("4", "itemamount", "entryentity"));

        ColumnMappingHelper.parseHeadResultMapping(context, control);

        assertEquals(Arrays.asList("2&$&11", "2&$&11&$&salaryitem"), context.getColToFieldMapping().get(1));
        assertEquals("Amount", context.getColToHeaderNameMapping().get(4));
        // Column 0 maps to a field without an entry key, so it gets no entry group.
        assertNull(context.getColToEntryGroupIndex().get(0));
        // item and amount of the first set share group 0; the second set starts group 1;
        // a column holding the amount twice takes two new groups
        assertEquals(Arrays.asList(0, 0, 1, 1), Arrays.asList(context.getColToEntryGroupIndex().get(1),
                context.getColToEntryGroupIndex().get(2), context.getColToEntryGroupIndex().get(3),
                context.getColToEntryGroupIndex().get(4)));
        // Column 5's two amount fields take groups 2 and 3, after groups 0 and 1 are used by
        // columns 1-4.
        assertEquals(Arrays.asList(2, 3), context.getColToEntryGroupIndexList().get(5));
    }

    /**
     * Saves one import field and returns its key; it is enabled only when index > 0. With an
     * entity number, it first saves an entity object and flags the field to load base data ids.
     */
    static long field(String name, String importfield, String type, int index, boolean must, String entityNumber) {
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject("hsbs_bizdataimpfield");
        field.set("number", importfield);
        field.set("name", name);
        field.set("importfield", importfield);
        field.set("horizonlongtype", type);
        field.set("index", index);
        field.set("ismust", must);
        field.set("enable", index > 0);
        if (entityNumber != null) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entity.set("id", entityNumber);
            entity.set("number", entityNumber);
            entity.set("name", entityNumber);
            SaveServiceHelper.save(new DynamicObject[]{entity});
            field.set("entityobject", entity);
            field.set("isloadbasedataid", true);
        }
        SaveServiceHelper.save(new DynamicObject[]{field});
        return (Long) field.getPkValue();
    }

    /**
     * Saves a salary item whose status decides whether the queries below list it.
     */
    static long item(String number, String name, String status) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryitem");
        item.set("number", number);
        item.set("name", name);
        item.set("status", status);
        item.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{item});
        return (Long) item.getPkValue();
    }

    @Test
    void mapsHeadersToImportFieldsThroughTheControlAndValidatesTheMapping() {
        // Clears earlier rows so the queries below see only the records saved here.
        DeleteServiceHelper.delete("hsbs_bizdataimpfield", new QFilter[0]);
        DeleteServiceHelper.delete("hsbs_salaryitem", new QFilter[0]);
        long emp = field("Employee name", "employee", "0", 1, true, null);
        long amount = field("Amount", "amount", "1", 2, false, null);
        long items = field("Salary item", "item", "1", 3, false, "hsbs_salaryitem");
        // Saved with index 0 and so disabled; the query below leaves it out, as it does the type
        // "2" field next.
        field("Disabled", "x", "1", 0, false, null);
        field("Other type", "y", "2", 4, false, null);
        long base = item("S1", "Base pay", "C");
        long bonus = item("S2", "Bonus", "C");
        // Status "A" sets this item apart from the two "C" items, and only those two are loaded as
        // base data.
        item("S3", "Draft", "A");

        Map<Long, BizDataImpField> fields = HeadDynMappingHelper.queryCustomDataImportField("1");
        // Keys come back in the order of the fields' index values.
        assertEquals(Arrays.asList(emp, amount, items), Arrays.asList(fields.keySet().toArray()));
        assertEquals(2, fields.get(items).getBaseDataMap().size());
        assertEquals(2, HeadDynMappingHelper.loadBaseDataItems("hsbs_salaryitem", null).length);

        // Row 1 holds "Employee name", "Pay" and "Amount", and row 2 holds "Base pay" and "Bonus"
        // under "Pay", so "Pay" becomes a group.
        List<HeaderNode> heads = HeaderNodeBuilder.buildFromRawRows(Arrays.asList(
                row("Employee name", "Pay", null, "Amount"), row(null, "Base pay", "Bonus")), 1, 2);
        HeadDynMappingControl control = new HeadDynMappingControl(heads, fields);
        // The template maps a header name to the field ids it should take, and it is applied
        // before matching by name.
        Map<String, java.util.Set<String>> template = new HashMap<>();
        template.put("Employee name", Collections.singleton(String.valueOf(amount)));
        control.autoMappingHead(template);
        // the template gives the first column the amount, so the amount column finds nothing left by name
        assertEquals(Collections.singletonList(String.valueOf(amount)), control.getHeadToCombFullIdRel().get("col_0"));
        // "Base pay" matches the salary item of that name, so the column maps to the item field id
        // joined to that item's id with "&$&".
        assertEquals(Collections.singletonList(items + "&$&" + base), control.getHeadToCombFullIdRel().get("col_1"));
        assertEquals(Collections.singletonList(items + "&$&" + bonus), control.getHeadToCombFullIdRel().get("col_2"));
        assertNull(control.getHeadToCombFullIdRel().get("col_3"));
        // Without a template, matching by name maps col_0 to the employee field and col_3 to the
        // amount field.
        control.autoMappingHead();
        assertEquals(Collections.singletonList(String.valueOf(emp)), control.getHeadToCombFullIdRel().get("col_0"));
        assertEquals(Collections.singletonList(String.valueOf(amount)), control.getHeadToCombFullIdRel().get("col_3"));

        // colCombItems counts 4: one each for the employee and amount fields, plus one per loaded
        // base data item of the item field.
        CustomControl custom = new CustomControl();
        control.pushToControl(custom);
        Map<?, ?> data = (Map<?, ?>) custom.getData();
        assertEquals(3, ((JSONArray) data.get("headColumns")).size());
        assertEquals(4, ((JSONArray) data.get("colCombItems")).size());
        assertEquals(control.getHeadToCombFullIdRel(), data.get("headAndCombItemRel"));

        // The helper reads the control back from the page cache under this key and writes one
        // relation row per leaf column; row 2 is "Bonus", under "Pay".
        FormView view = new FormView(new FormShowParameter());
        view.getPageCache().put("headDynMappingControl", SerializationUtils.serializeToBase64(control));
        AbstractFormDataModel model = new AbstractFormDataModel() { };
        HeadDynMappingHelper.setImpFieldRelEnt(view, model);
        assertEquals(4, model.getEntryRowCount("impfieldrelent"));
        assertEquals("Pay&$&Bonus", model.getValue("excelfield", 2));
        assertEquals(String.valueOf(bonus), model.getValue("impbasedataid", 2));
        // No header name repeats here, so no error is returned.
        assertNull(HeadDynMappingHelper.validateRepeatHead(control));

        // Copies the model rows into a template so the two template validators check the same
        // mapping; an empty list and null both mean it passes.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hsbs_bizdataimptpl");
        tpl.set("matchtype", "1");
        DynamicObjectCollection rel = tpl.getDynamicObjectCollection("impfieldrelent");
        for (int i = 0; i < model.getEntryRowCount("impfieldrelent"); i++) {
            DynamicObject entry = rel.addNew();
            entry.set("excelfield", model.getValue("excelfield", i));
            entry.set("impfield", model.getValue("impfield", i));
            entry.set("impbasedataid", model.getValue("impbasedataid", i));
        }
        assertTrue(HeadDynMappingHelper.validateMust(tpl, fields).isEmpty());
        assertNull(HeadDynMappingHelper.validateGroupInEntries(tpl, fields));

        // Clearing sends an empty header list with the clear flag set.
        control.clear(custom);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) custom.getData()).get("isClear"));
        assertTrue(((JSONArray) ((Map<?, ?>) custom.getData()).get("headColumns")).isEmpty());
    }

    @Test
    void validatorsReportRepeatedHeadersMixedGroupsAndUnmappedFields() {
        DeleteServiceHelper.delete("hsbs_bizdataimpfield", new QFilter[0]);
        long emp = field("Employee name", "employee", "0", 1, true, null);
        long amount = field("Amount", "amount", "1", 2, false, null);
        long items = field("Salary item", "item", "1", 3, false, "hsbs_salaryitem");
        Map<Long, BizDataImpField> fields = HeadDynMappingHelper.queryCustomDataImportField("1");

        HeadDynMappingControl control = new HeadDynMappingControl(HeaderNodeBuilder.buildFromRawRows(
                Collections.singletonList(row("Amount", "Name", "Amount")), 1, 1), fields);
        assertNotNull(HeadDynMappingHelper.validateRepeatHead(control));

        // Two ids of the same item field with different base data pass; two plain fields, or an
        // item id mixed with a plain field, are rejected.
        assertNull(HeadDynMappingHelper.validateGroupSelection(Arrays.asList(items + "&$&1", items + "&$&2"), fields));
        assertNotNull(HeadDynMappingHelper.validateGroupSelection(Arrays.asList(emp + "", amount + ""), fields));
        assertNotNull(HeadDynMappingHelper.validateGroupSelection(Arrays.asList(items + "&$&1", amount + ""), fields));

        // The match config lists the amount field, so that field also has to be mapped.
        DynamicObject matchConfig = BusinessDataServiceHelper.newDynamicObject("hsbs_empmatchconfig");
        matchConfig.getDynamicObjectCollection("entryentity").addNew().set("bizdataimpfield", amount);
        SaveServiceHelper.save(new DynamicObject[]{matchConfig});
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hsbs_bizdataimptpl");
        tpl.set("empmatchconfig", matchConfig.getPkValue());
        // Both entries use the header "Pay" but point at the item field and the plain amount
        // field, which the group check reports.
        DynamicObject entry = tpl.getDynamicObjectCollection("impfieldrelent").addNew();
        entry.set("excelfield", "Pay");
        entry.set("impfield", items);
        entry.set("impbasedataid", "1");
        DynamicObject other = tpl.getDynamicObjectCollection("impfieldrelent").addNew();
        other.set("excelfield", "Pay");
        other.set("impfield", amount);
        assertNotNull(HeadDynMappingHelper.validateGroupInEntries(tpl, fields));

        // the required field and the employee-match field are both unmapped: one message names both
        List<String> errors = HeadDynMappingHelper.validateMust(tpl, null);
        // Removing this entry leaves the amount field unmapped.
        tpl.getDynamicObjectCollection("impfieldrelent").remove(other);
        List<String> moreErrors = HeadDynMappingHelper.validateMust(tpl, null);
        assertEquals(1, moreErrors.size());
        assertTrue(moreErrors.get(0).contains("Employee name") && moreErrors.get(0).contains("Amount"));
        // The first call ran while the amount entry was still present, so only the required
        // employee field is named.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Employee name") && !errors.get(0).contains("Amount"));
    }
}
