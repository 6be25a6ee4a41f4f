/*
 * Exercises the import pipeline's branch cases through its real helpers: base-data matching by
 * mapping table and preset id, format errors on bigint and date cells, decimal rounding against
 * field scale, employee matching by credential or system id, and writing error and all-data
 * reports for xlsx and xls uploads. The helper cell stands in for one column of a parsed row. It
 * looks up metadata that meta registered in the context, runs the processor's parse, and appends
 * the result to the bill. After that, each processor's batchProcess runs over the whole bill list
 * before any result is read.
 */
package kd.swc.hsbp.business.customimport;

import static kd.swc.hsbp.business.customimport.ImportFixtures.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.fieldprocessor.BaseDataFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.BigIntFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.DateFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.DecimalFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.IFieldValueProcessor;
import kd.swc.hsbp.business.customimport.model.EmployeeMatchResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.constants.CustomImportConstants;

class ImportBranchesTest {

    /**
     * Builds one cell result and parses it. The id must already be in the context's field-meta
     * cache through meta, because the cached importfield becomes the result's field key. The
     * result is added to the bill only after parse has run, so the processor sees it before it
     * joins the bill's list.
     */
    static FieldValueResult cell(SWCImportBillData bill, ImportContext context, IFieldValueProcessor processor,
            String id, String type, String raw, String matchMode) {
        FieldMetaDto meta = context.getFieldMetaCache().get(id);
        FieldValueResult result = new FieldValueResult();
        result.setFieldId(id);
        result.setFieldKey(meta.getImportfield());
        result.setFieldType(type);
        result.setRawValue(raw);
        result.setMatchMode(matchMode);
        // The column index is the count of cells already in the bill. In the first test, "Basic"
        // is column 0 and "Other" is column 1, so the header name registered later for column 1
        // belongs to the unknown-mapping cell.
        result.setColIndex(bill.getFieldResults().size());
        processor.parse(result, raw, meta, context);
        bill.getFieldResults().add(result);
        return result;
    }

    /**
     * Registers field metadata under its id. A non-zero basedataid is the preset id that
     * preset-mode cells resolve to, and entityobject names the base-data entity to look it up in.
     */
    static FieldMetaDto meta(ImportContext context, String id, String importfield, String entityobject, long basedataid) {
        FieldMetaDto meta = new FieldMetaDto();
        meta.setId(id);
        meta.setImportfield(importfield);
        meta.setEntityobject(entityobject);
        meta.setBasedataid(basedataid);
        context.getFieldMetaCache().put(id, meta);
        return meta;
    }

    @Test
    void matchesBaseDataByMappingAndPresetIdAndRejectsBadValues() {
        // Empties the salary items so that S1 is the only one stored. Any other id used below then
        // points at nothing.
        ImportFixtures.clear("hsbs_salaryitem");
        long s1 = ImportFixtures.salaryItem("S1", "Base pay");
        ImportContext context = new ImportContext();
        context.setTargetEntity(TARGET);
        meta(context, "m", "salaryitem", "hsbs_salaryitem", 0);
        meta(context, "p1", "salaryitem", "hsbs_salaryitem", s1);
        // The preset id s1 + 1000 has no saved salary item behind it, which leads to
        // PRESET_ID_INVALID.
        meta(context, "p2", "salaryitem", "hsbs_salaryitem", s1 + 1000);
        meta(context, "b", "bigno", null, 0);
        meta(context, "d", "bizdate", null, 0);
        Map<String, Long> mapping = new HashMap<>();
        mapping.put("Basic", s1);
        // "Gone" maps to an id with no saved item behind it (MAPPING_ID_INVALID). "Other" has no
        // entry in the mapping at all (MAPPING_NOT_FOUND), so the two failures stay distinct.
        mapping.put("Gone", s1 + 2000);
        context.registerFieldMapping("m", mapping);
        BaseDataFieldProcessor basedata = new BaseDataFieldProcessor();
        SWCImportBillData bill = new SWCImportBillData();
        FieldValueResult mapped = cell(bill, context, basedata, "m", "basedata", "Basic", "mapping");
        FieldValueResult unknown = cell(bill, context, basedata, "m", "basedata", "Other", "mapping");
        FieldValueResult stale = cell(bill, context, basedata, "m", "basedata", "Gone", "mapping");
        FieldValueResult preset = cell(bill, context, basedata, "p1", "basedata", "10", "preset");
        FieldValueResult badPreset = cell(bill, context, basedata, "p2", "basedata", "10", "preset");
        FieldValueResult bigint = cell(bill, context, new BigIntFieldProcessor(), "b", "bigint", "12x", null);
        FieldValueResult date = cell(bill, context, new DateFieldProcessor(), "d", "date", "not a date", null);
        List<SWCImportBillData> bills = Collections.singletonList(bill);
        // All three batch passes run over the same single-bill list after every cell has been
        // parsed. The assertions then read the results those passes left.
        basedata.batchProcess(bills, context);
        new BigIntFieldProcessor().batchProcess(bills, context);
        new DateFieldProcessor().batchProcess(bills, context);

        assertEquals(s1, mapped.getValue());
        assertTrue(mapped.isValid());
        assertEquals("MAPPING_NOT_FOUND", unknown.getErrorType());
        assertEquals("MAPPING_ID_INVALID", stale.getErrorType());
        assertEquals(s1, preset.getValue());
        assertTrue(preset.isValid());
        assertEquals("PRESET_ID_INVALID", badPreset.getErrorType());
        assertEquals("DATA_FORMAT_ERROR", bigint.getErrorType());
        assertEquals("DATA_FORMAT_ERROR", date.getErrorType());

        // Gives column 1 a header name, so the error message for the "Other" cell can name the
        // column it came from.
        context.getColToHeaderNameMapping().put(1, "Item");
        FieldErrorCollector.collectFieldErrors(bills, context);
        // Five parse errors, one per invalid cell: unknown, stale, badPreset, bigint and date. The
        // valid mapped and preset cells add none, and the first error in the list is the "Other"
        // cell's.
        assertEquals(5, bill.getParseErrors().size());
        assertTrue(bill.getParseErrors().get(0).getMessage().contains("C"));
        assertTrue(bill.getParseErrors().get(0).getMessage().contains("Item"));
        assertTrue(bill.getParseErrors().get(0).getMessage().contains("Other"));
    }

    @Test
    void roundsDecimalsToTheFieldScaleBeforeCheckingIntegerDigits() {
        // amount has precision 10 and scale 2: eight integer digits, which the rounded value exceeds
        ImportContext context = new ImportContext();
        context.setTargetEntity(TARGET);
        meta(context, "a", "amount", null, 0);
        SWCImportBillData bill = new SWCImportBillData();
        // 99999999.999 rounded to scale 2 becomes 100000000.00, which has nine integer digits
        // against the eight allowed. This shows that rounding happens before the digit check.
        FieldValueResult overflow = cell(bill, context, new DecimalFieldProcessor(), "a", "decimal", "99999999.999", null);
        new DecimalFieldProcessor().batchProcess(Collections.singletonList(bill), context);
        assertFalse(overflow.isValid());
        assertEquals("NUMBER_PRECISION_OVERFLOW", overflow.getErrorType());

        // headcount has scale 0, so the fraction is rounded away
        ImportContext whole = new ImportContext();
        // A second context with a different target entity, whose headcount field has scale 0.
        whole.setTargetEntity("test_databill");
        meta(whole, "h", "headcount", null, 0);
        SWCImportBillData other = new SWCImportBillData();
        FieldValueResult rounded = cell(other, whole, new DecimalFieldProcessor(), "h", "decimal", "1.5", null);
        new DecimalFieldProcessor().batchProcess(Collections.singletonList(other), whole);
        assertTrue(rounded.isValid());
        // With scale 0, 1.5 is stored as 2 and the cell stays valid.
        assertEquals(new BigDecimal("2"), rounded.getValue());
    }

    /**
     * Builds one row's parameters keyed by field id as text. The varargs must alternate id and
     * String value: an odd count runs past the array, and a non-String value fails the cast.
     */
    static Map<String, String> param(long fieldId, String value, Object... more) {
        Map<String, String> param = new HashMap<>();
        param.put(String.valueOf(fieldId), value);
        for (int i = 0; i < more.length; i += 2) {
            param.put(String.valueOf(more[i]), (String) more[i + 1]);
        }
        return param;
    }

    @Test
    void matchesEmployeesByCredentialAndBySystemId() {
        ImportFixtures.clear("hrpi_employee", "hrpi_percre");
        long ann = ImportFixtures.employee("E001", "Ann");
        long bob = ImportFixtures.employee("E002", "Bob");
        ImportFixtures.save("hrpi_percre", "number", "ID-1", "percardname", "Ann", "employee", ann);
        ImportFixtures.save("hrpi_percre", "number", "ID-2", "percardname", "Bob", "employee", bob);
        // A second employee, E009, also named Bob, holds ID-2. The key Bob/ID-2 therefore reaches
        // two different employees.
        ImportFixtures.save("hrpi_percre", "number", "ID-2", "percardname", "Bob", "employee", ImportFixtures.employee("E009", "Bob"));
        // one employee holding the same certificate twice, with no start date to decide by
        long cid = ImportFixtures.employee("E003", "Cid");
        ImportFixtures.save("hrpi_percre", "number", "ID-3", "percardname", "Cid", "employee", cid);
        // Cid is saved twice under the same certificate. Both records lead to one employee id, and
        // the assertion below shows this resolves to Cid rather than to a multi-match.
        ImportFixtures.save("hrpi_percre", "number", "ID-3", "percardname", "Cid", "employee", cid);
        List<Map<String, String>> params = new ArrayList<>(Arrays.asList(
                param(CustomImportConstants.FIELD_ID_EMP_NAME, "Ann", CustomImportConstants.FIELD_ID_CREDENTIAL_NO, "ID-1"),
                param(CustomImportConstants.FIELD_ID_EMP_NAME, "Bob", CustomImportConstants.FIELD_ID_CREDENTIAL_NO, "ID-2"),
                param(CustomImportConstants.FIELD_ID_EMP_NAME, "Ann", CustomImportConstants.FIELD_ID_CREDENTIAL_NO, "ID-9"),
                param(CustomImportConstants.FIELD_ID_EMP_NAME, "Cid", CustomImportConstants.FIELD_ID_CREDENTIAL_NO, "ID-3"),
                param(CustomImportConstants.FIELD_ID_EMP_SYS_ID, String.valueOf(bob)),
                param(CustomImportConstants.FIELD_ID_EMP_SYS_ID, "x1"),
                param(CustomImportConstants.FIELD_ID_EMP_SYS_ID, "42")));

        // Results are keyed by the credential key built from name and number for credential rows,
        // and by the raw system-id text for system-id rows. The assertions look them up the same
        // way.
        Map<String, EmployeeMatchResult> results = EmployeeMatchHelper.matchByCredential(params, new HashMap<>(), "app1", TARGET);

        EmployeeMatchResult annResult = results.get(EmployeeMatchHelper.buildCredentialKey("Ann", "ID-1"));
        assertEquals(Long.valueOf(ann), annResult.getEmployeeId());
        assertEquals("ID-1", annResult.getPercrenum());
        // two employees share the credential and no business month decides between them
        assertEquals("EMPLOYEE_MULTI_MATCH", results.get(EmployeeMatchHelper.buildCredentialKey("Bob", "ID-2")).getErrorCode());
        assertEquals("EMPLOYEE_NOT_FOUND", results.get(EmployeeMatchHelper.buildCredentialKey("Ann", "ID-9")).getErrorCode());
        assertEquals(Long.valueOf(cid), results.get(EmployeeMatchHelper.buildCredentialKey("Cid", "ID-3")).getEmployeeId());
        assertEquals(Long.valueOf(bob), results.get(String.valueOf(bob)).getEmployeeId());
        // "x1" is not a number, so it fails as a format error. "42" is numeric but matches no
        // employee saved here, so it gets BASEDATA_NOT_FOUND instead.
        assertEquals("EMP_SYS_ID_FORMAT_ERROR", results.get("x1").getErrorCode());
        assertEquals("BASEDATA_NOT_FOUND", results.get("42").getErrorCode());
    }

    @Test
    void writesBothReportsByStreamingLargeImports() throws Exception {
        List<String[]> rows = Arrays.asList(new String[]{"Name", "Amount"}, new String[]{"Ann", "1"},
                new String[]{"Bob", "x"}, new String[]{"Cid", "2"});
        // The cached .xlsx has a header row and three data rows: Ann and Cid are valid, while
        // Bob's amount is "x".
        String tempUrl = ExcelReadHelperTest.cache("big.xlsx", ImportFixtures.workbook(rows));
        HiesTaskHelper.HiesTaskResult task = HiesTaskHelper.createHiesTask("app1", TARGET, tempUrl, "big.xlsx", "1");
        ImportContext context = new ImportContext();
        context.setTaskId(task.getTaskId());
        context.setServerUrl(task.getServerUrl());
        context.setFileName("big.xlsx");
        context.setHeadStartRow(1);
        context.setHeadRowNum(1);
        // Declares 30001 data rows although the sheet holds three. The declared count is what
        // makes the writer treat this as a large import.
        context.getTotalDataRows().set(30001);
        // Row 2 is Bob's row. The report below confirms it by holding Bob and this message.
        context.addRowError(2, "bad amount");

        ImportErrorReportWriter.write(context);

        assertNotNull(context.getErrorReportPath());
        // The error report's path is recorded in several places. It goes into the context, the ext
        // param "errDataFileUrl", the cached task info checked below, and the task record checked
        // further down.
        assertEquals(context.getErrorReportPath(), context.getExtParam("errDataFileUrl"));
        assertEquals(context.getErrorReportPath(), ImportLockManager.getBizImpTaskInfo(task.getTaskId()).getErrDataUrl());
        try (XSSFWorkbook err = new XSSFWorkbook(ImportFileHelper.getInputStream(context.getErrorReportPath()));
             XSSFWorkbook all = new XSSFWorkbook(ImportFileHelper.getInputStream((String) context.getExtParam("allDataFileUrl")))) {
            // The last row index is 1, meaning a header plus the single failed row. The message
            // sits in column 0 and the row's original cells follow from column 1.
            assertEquals(1, err.getSheetAt(0).getLastRowNum());
            assertEquals("bad amount", err.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals("Bob", err.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            // The all-data report keeps all three data rows. Cid's row, which had no error, still
            // has a non-empty first cell, where the result text goes.
            assertEquals(3, all.getSheetAt(0).getLastRowNum());
            assertFalse(all.getSheetAt(0).getRow(3).getCell(0).getStringCellValue().isEmpty());
        }
        assertEquals(context.getErrorReportPath(), kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(task.getTaskId(), "hsbs_taskrecord").getString("errdataurl"));
        // With no row errors left and the path reset, a second write produces no error report
        // path.
        context.getRowErrors().clear();
        context.setErrorReportPath(null);
        ImportErrorReportWriter.write(context);
        assertNull(context.getErrorReportPath());
    }

    @Test
    void writesTheResultColumnLastInXlsFiles() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Data");
            String[][] rows = {{"Name", "Amount"}, {"Ann", "1"}, {"Bob", "x"}};
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        ImportContext context = new ImportContext();
        // Uploads the .xls built above and uses its server URL as the source file for the report.
        context.setServerUrl(ImportFileHelper.uploadFile("old.xls", new java.io.ByteArrayInputStream(out.toByteArray()))
                .get(ImportFileHelper.KEY_SERVER_URL));
        context.setFileName("old.xls");
        // The detected type "XLS" sends the writer down its .xls path. In that path the report URL
        // is stored under "errorFileUrl" rather than "errDataFileUrl".
        context.setDetectedFileType("XLS");
        context.setHeadStartRow(1);
        context.setHeadRowNum(1);
        context.addRowError(2, "bad amount");

        ImportErrorReportWriter.write(context);

        try (org.apache.poi.hssf.usermodel.HSSFWorkbook err = new org.apache.poi.hssf.usermodel.HSSFWorkbook(
                ImportFileHelper.getInputStream((String) context.getExtParam("errorFileUrl")))) {
            // the successful row is gone (shifting leaves only an empty row behind)
            assertEquals("Bob", err.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals(0, err.getSheetAt(0).getRow(2).getPhysicalNumberOfCells());
            // The message lands in column 2, after the two data columns Name and Amount, which
            // matches the "result column last" layout the test name describes.
            assertEquals("bad amount", err.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
    }
}
