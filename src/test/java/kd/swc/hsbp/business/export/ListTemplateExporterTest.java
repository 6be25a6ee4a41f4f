/*
 * Builds a salary-file import template with ListTemplateExporter, writes it to bytes and reopens
 * it with POI. It then checks titles, header rows, merges, styles, comments and dropdown
 * validations. Dropdowns come either from the entity's own field options or from constraint lists
 * passed to addConstraintInfo. Constraint lists go to a hidden sheet that column validations
 * reference by formula. The last test calls the SWCExportEntryHelper header functions directly on
 * a small column tree to show how depth, leaf order and repeated group captions are worked out.
 */
package kd.swc.hsbp.business.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

class ListTemplateExporterTest {

    /**
     * Reopening the written bytes makes the assertions read what the saved file holds, not the
     * exporter's in-memory objects.
     */
    private static XSSFWorkbook buildTemplate(Map<String, String[]> constraints) throws Exception {
        EntryColumnContainer basic = new EntryColumnContainer("basic", "Basic")
                .addChild(new EntryColumnContainer("number", "File number").setTextAlign("left"))
                .addChild(new EntryColumnContainer("name", "Name"));
        // The rk column has a null caption and never appears in the header, so number lands in
        // column A and remark in column F.
        List<EntryColumnContainer> columns = Arrays.asList(new EntryColumnContainer("rk", null), basic,
                new EntryColumnContainer("employee_name", "Employee"),
                new EntryColumnContainer("status", "Status").setTextAlign("right"),
                new EntryColumnContainer("bsed", "Start date").setTextAlign("left"),
                new EntryColumnContainer("remark", "Remark"));
        ImportConfig config = new ImportConfig();
        config.setTemplateCaption("Salary file import");
        config.setFieldAnnotation(Collections.singletonMap("name", "Full name"));
        // Only status is listed as required and only employee_name as not required, yet number is
        // still starred in the header.
        config.setMustInputFields(new HashSet<>(Collections.singletonList("status")));
        config.setNotMustInputFields(new HashSet<>(Collections.singletonList("employee_name")));
        ListTemplateExporter exporter = new ListTemplateExporter(columns, EntityMetadataCache.getDataEntityType("hsas_salaryfile"), config);
        if (constraints != null) {
            exporter.addConstraintInfo(constraints);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.getWb().write(out);
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Reads the first five cells of a row as strings; each cell must exist and hold text.
     */
    private static List<String> row(XSSFSheet sheet, int row) {
        XSSFRow r = sheet.getRow(row);
        return Arrays.asList(0, 1, 2, 3, 4).stream().map(i -> r.getCell(i).getStringCellValue()).collect(Collectors.toList());
    }

    /**
     * Finds the validation whose first region starts in the given column, or null when none does.
     */
    private static XSSFDataValidation validationOf(XSSFSheet sheet, int col) {
        return sheet.getDataValidations().stream()
                .filter(v -> v.getRegions().getCellRangeAddress(0).getFirstColumn() == col).findFirst().orElse(null);
    }

    @Test
    void writesTemplateSheetForEntity() throws Exception {
        try (XSSFWorkbook book = buildTemplate(null)) {
            XSSFSheet sheet = book.getSheet("Salary file");
            assertEquals("Salary file import", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("请勿修改模板。", sheet.getRow(1).getCell(0).getStringCellValue());
            // Row 2 holds field keys and row 3 holds group captions, with ungrouped columns
            // repeating their own caption. Row 4 holds leaf captions, with an asterisk for
            // required fields.
            assertEquals(Arrays.asList("number", "name", "employee_name", "status", "bsed"), row(sheet, 2));
            assertEquals(Arrays.asList("Basic", "Basic", "Employee", "Status", "Start date"), row(sheet, 3));
            assertEquals(Arrays.asList("*File number", "Name", "Employee", "*Status", "Start date"), row(sheet, 4));
            assertEquals("Remark", sheet.getRow(4).getCell(5).getStringCellValue());
            // The title and notice span all six columns and the Basic group spans its two
            // children. Ungrouped columns merge down across rows 4 and 5 in Excel numbering.
            for (String range : new String[] {"A1:F1", "A2:F2", "A4:B4", "C4:C5", "D4:D5", "E4:E5"}) {
                assertTrue(sheet.getMergedRegions().contains(CellRangeAddress.valueOf(range)), range);
            }
            XSSFCell number = sheet.getRow(4).getCell(0);
            // Required captions are red and the others are not.
            assertEquals(IndexedColors.RED.getIndex(), number.getCellStyle().getFont().getColor());
            assertNotEquals(IndexedColors.RED.getIndex(), sheet.getRow(4).getCell(2).getCellStyle().getFont().getColor());
            // The configured annotation for name becomes a cell comment; fields without one get no
            // comment.
            assertEquals("Full name", sheet.getRow(4).getCell(1).getCellComment().getString().getString());
            assertNull(sheet.getRow(4).getCell(0).getCellComment());
            // left-aligned text column gets the text format, the left-aligned date column does not
            assertEquals("@", sheet.getColumnStyle(0).getDataFormatString());
            assertNotEquals("@", sheet.getColumnStyle(4).getDataFormatString());

            // Status gets a list from the entity's three options, covering 1000 rows from row 6,
            // the first row under the header.
            XSSFDataValidation status = validationOf(sheet, 3);
            assertArrayEquals(new String[] {"Saved", "Submitted", "Audited"}, status.getValidationConstraint().getExplicitListValues());
            assertEquals(CellRangeAddress.valueOf("D6:D1005"), status.getRegions().getCellRangeAddress(0));
            // Without constraints, status is the only validated column.
            assertEquals(1, sheet.getDataValidations().size());
        }
    }

    @Test
    void constraintSheetFeedsColumnDropdowns() throws Exception {
        try (XSSFWorkbook book = buildTemplate(Collections.singletonMap("employee", new String[] {"Ann", "Bob"}))) {
            // Constraint values go to a hidden sheet, one column per key, with the key in row 1
            // and the values below, so Ann and Bob fill rows 2 to 3.
            XSSFSheet items = book.getSheet("dropdown_items_sheet");
            assertTrue(book.isSheetHidden(book.getSheetIndex(items)));
            assertEquals("employee", items.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Bob", items.getRow(2).getCell(0).getStringCellValue());
            // The employee entry feeds column C, employee_name, through an absolute reference to
            // those cells.
            XSSFDataValidation employee = validationOf(book.getSheet("Salary file"), 2);
            assertEquals("dropdown_items_sheet!$A$2:$A$3", employee.getValidationConstraint().getFormula1());
            assertEquals(CellRangeAddress.valueOf("C6:C1005"), employee.getRegions().getCellRangeAddress(0));
        }
    }

    @Test
    void dropdownsPointAtTheirHiddenColumnPastEmptyEntriesAndZ() throws Exception {
        // A LinkedHashMap fixes the order in which the exporter sees the keys.
        Map<String, String[]> constraints = new LinkedHashMap<>();
        // An empty list takes no column on the hidden sheet, so name, the next key, starts at
        // column A.
        constraints.put("number", new String[0]);
        constraints.put("name", new String[] {"Ann", "Bob"});
        // The twenty-five fillers take columns B through Z, indices 1 to 25.
        for (int i = 1; i < 26; i++) {
            constraints.put("filler" + i, new String[] {"v" + i});
        }
        constraints.put("employee", new String[] {"E1", "E2", "E3"});
        try (XSSFWorkbook book = buildTemplate(constraints)) {
            XSSFSheet items = book.getSheet("dropdown_items_sheet");
            assertEquals("name", items.getRow(0).getCell(0).getStringCellValue());
            // Employee therefore sits at index 26: 1 + 25 = 26 is column AA, so the column letters
            // continue past Z.
            assertEquals("employee", items.getRow(0).getCell(26).getStringCellValue());
            XSSFSheet sheet = book.getSheet("Salary file");
            assertEquals("dropdown_items_sheet!$A$2:$A$3", validationOf(sheet, 1).getValidationConstraint().getFormula1());
            // Three values give rows 2 to 4 of column AA.
            assertEquals("dropdown_items_sheet!$AA$2:$AA$4", validationOf(sheet, 2).getValidationConstraint().getFormula1());
        }
    }

    @Test
    void headerLayoutFollowsColumnTree() {
        // G holds Sub, with leaves A and B, plus C and an empty-captioned column; the
        // empty-captioned column is left out of the leaves.
        EntryColumnContainer group = new EntryColumnContainer("g", "G")
                .addChild(new EntryColumnContainer("sub", "Sub").addChild(new EntryColumnContainer("a", "A")).addChild(new EntryColumnContainer("b", "B")))
                .addChild(new EntryColumnContainer("c", "C"))
                .addChild(new EntryColumnContainer("none", ""));
        List<EntryColumnContainer> columns = Arrays.asList(group, new EntryColumnContainer("d", "D"));
        // Depth is three: G, then Sub, then A or B.
        assertEquals(3, SWCExportEntryHelper.calcSheetHeadHeight(columns));
        Map<String, ?> captions = SWCExportEntryHelper.getEntryFieldCaptions(columns);
        assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(captions.keySet().toArray()));
        String[][] head = new String[3][4];
        // Returns the number of leaf columns filled. A leaf shallower than the tree repeats its
        // caption down the remaining rows, so C fills rows 1 and 2 and D fills all three.
        assertEquals(4, SWCExportEntryHelper.fillSheetHeadArray(columns, head, 0, 0));
        assertArrayEquals(new String[] {"G", "G", "G", "D"}, head[0]);
        assertArrayEquals(new String[] {"Sub", "Sub", "C", "D"}, head[1]);
        assertArrayEquals(new String[] {"A", "B", "C", "D"}, head[2]);
    }
}
