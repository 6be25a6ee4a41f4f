/*
 * Runs BizDataImportTask end to end on an uploaded sheet. prepare clears the tables and defines
 * the import fields, salary items, employee match config and import config, with RecordingPlugin
 * loaded by class name. It then writes the rows to an xlsx file, creates the import task and
 * builds the ImportContext with its column mapping. Each test runs execute and checks the bills
 * saved to TARGET, the row errors and counters on the context, the lock manager's task info, the
 * task record and the error and full result files. Plugins log each event they receive in the
 * static EVENTS list, which the first test clears just before it runs.
 */
package kd.swc.hsbp.business.customimport;

import static kd.swc.hsbp.business.customimport.ImportFixtures.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterConvertEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterFieldProcessEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterRowParseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.matcher.AbstractEmployeeMatcher;
import kd.swc.hsbp.business.customimport.model.BizImpTaskInfo;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.constants.CustomImportConstants;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

class BizDataImportTaskTest {

    /**
     * Static because the import config names RecordingPlugin only by class name, so the test holds
     * no plugin instance; the synchronized wrapper makes concurrent adds safe.
     */
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** Matches employees by number and name, the business month taken from the period date column. */
    public static class NumberMatcher extends AbstractEmployeeMatcher {
        /**
         * Builds one parameter map per bill from the raw number and name, keyed by the field ids
         * as strings, and one business month per bill under key(bill). The same key function is
         * given to writeBackMatchResults, so a result finds its bill only if both sides build the
         * key alike.
         */
        @Override
        protected void doMatch(List<SWCImportBillData> bills, DoEmployeeMatchEventArgs args) {
            List<Map<String, String>> params = new ArrayList<>();
            Map<String, java.util.Date> months = new HashMap<>();
            for (SWCImportBillData bill : bills) {
                Map<String, FieldValueResult> byId = bill.getFieldResultsByFieldId();
                Map<String, String> param = new HashMap<>();
                param.put(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER), raw(byId, CustomImportConstants.FIELD_ID_EMP_NUMBER));
                param.put(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME), raw(byId, CustomImportConstants.FIELD_ID_EMP_NAME));
                params.add(param);
                FieldValueResult month = byId.get(FIELD_ID_PERIOD_DATE);
                // a bill already failed (e.g. a duplicate) keeps its raw text
                months.put(key(bill), month != null && month.getValue() instanceof java.util.Date ? (java.util.Date) month.getValue() : null);
            }
            EmployeeMatchHelper.writeBackMatchResults(bills, EmployeeMatchHelper.matchByEmpNumber(params, months,
                    args.getCheckRightAppId(), args.getTargetEntity()), NumberMatcher::key);
        }

        static String raw(Map<String, FieldValueResult> byId, long fieldId) {
            // Null when the bill has no result for the field, for example an empty cell.
            FieldValueResult result = byId.get(String.valueOf(fieldId));
            return result == null ? null : result.getRawValue();
        }

        static String key(SWCImportBillData bill) {
            Map<String, FieldValueResult> byId = bill.getFieldResultsByFieldId();
            return EmployeeMatchHelper.buildEmpNumberKey(raw(byId, CustomImportConstants.FIELD_ID_EMP_NUMBER),
                    raw(byId, CustomImportConstants.FIELD_ID_EMP_NAME));
        }
    }

    /** Records the events it gets, merges rows of one employee and matches employees. */
    public static class RecordingPlugin implements ISWCBizDataImportPlugin {
        @Override
        public void afterInitialize(AfterInitializeEventArgs args) {
            EVENTS.add("afterInitialize");
            // Merge on employee makes rows of the same employee one bill: Ann's first two rows
            // become entry rows of a single bill.
            args.setMergeEnabled(true);
            args.getExtParams().put("mergeUniqueKeys", new HashSet<>(Collections.singletonList("employee")));
        }

        @Override
        public void afterRowParse(SWCImportBillData billData, AfterRowParseEventArgs args) {
            EVENTS.add("afterRowParse");
        }

        @Override
        public void doEmployeeMatch(List<SWCImportBillData> bills, DoEmployeeMatchEventArgs args) {
            EVENTS.add("doEmployeeMatch");
            // Delegates to NumberMatcher through batchMatch rather than matching here.
            new NumberMatcher().batchMatch(bills, args);
        }

        @Override
        public void afterEmployeeMatch(List<SWCImportBillData> bills, AfterEmployeeMatchEventArgs args) {
            EVENTS.add("afterEmployeeMatch");
        }

        @Override
        public void afterFieldProcess(List<SWCImportBillData> bills, AfterFieldProcessEventArgs args) {
            EVENTS.add("afterFieldProcess");
        }

        @Override
        public void afterConvert(List<SWCImportBillData> bills, AfterConvertEventArgs args) {
            EVENTS.add("afterConvert");
        }

        @Override
        public void beforeSave(List<SWCImportBillData> bills, BeforeSaveEventArgs args) {
            EVENTS.add("beforeSave");
        }

        @Override
        public void afterSave(List<SWCImportBillData> bills, AfterSaveEventArgs args) {
            EVENTS.add("afterSave");
        }
    }

    /**
     * Thirteen columns; the last two, Base pay and Bonus, are mapped to salary item entries rather
     * than to header fields.
     */
    static final String[] HEAD = {"Name", "Number", "Remark", "Amount", "Qty", "Long no", "Paid", "Month", "Pay type",
            "Tags", "Salary item", "Base pay", "Bonus"};

    /** Sets up fields, employees and items, uploads the rows and builds the context a caller builds. */
    static ImportContext prepare(List<String[]> rows, String... importFields) throws Exception {
        // Clears every table the test writes, including data rules, so rows from an earlier test
        // cannot match or be counted.
        ImportFixtures.clear("hsbs_bizdataimpfield", "hsbs_bizdataimpcfg", "hsbs_empmatchconfig", "hrpi_employee",
                "hsbs_empentrel", "hsbs_salaryitem", "perm_datarule", TARGET);
        // "#yes" in a row is replaced with the localized yes text, so the boolean column parses
        // under the loaded language.
        String yes = HSBPErrInfoEnum.COMMON_DESC_YES.getDesc();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = "#yes".equals(row[i]) ? yes : row[i];
            }
        }
        long name = ImportFixtures.importField(CustomImportConstants.FIELD_ID_EMP_NAME, "Name", "employee");
        long number = ImportFixtures.importField(CustomImportConstants.FIELD_ID_EMP_NUMBER, "Number", "employee");
        // Each extra field's index is its position plus two, after the name and number columns,
        // and salaryitem is imported by number; only bizdate gets a fixed field id.
        long[] plain = new long[importFields.length];
        for (int i = 0; i < importFields.length; i++) {
            long id = "bizdate".equals(importFields[i]) ? 2393645195339034624L : 0L;
            plain[i] = ImportFixtures.importField(id, importFields[i], importFields[i],
                    "importprop", "salaryitem".equals(importFields[i]) ? "number" : null, "index", i + 2);
        }
        long s1 = ImportFixtures.salaryItem("S1", "Base pay");
        long s2 = ImportFixtures.salaryItem("S2", "Bonus");
        // item is an entry field that loads the hsbs_salaryitem id, and itemamount is the amount
        // on the same entry.
        long item = ImportFixtures.importField(0, "Item", "item", "entrykey", "entryentity", "isloadbasedataid", true,
                "entityobject", ImportFixtures.entityObject("hsbs_salaryitem"));
        long itemAmount = ImportFixtures.importField(0, "Item amount", "itemamount", "entrykey", "entryentity");
        // The match config lists the name and number fields, which NumberMatcher reads as raw
        // values.
        DynamicObject matchConfig = BusinessDataServiceHelper.newDynamicObject("hsbs_empmatchconfig");
        matchConfig.set("number", "BY-NUMBER");
        matchConfig.getDynamicObjectCollection("entryentity").addNew().set("bizdataimpfield", name);
        matchConfig.getDynamicObjectCollection("entryentity").addNew().set("bizdataimpfield", number);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{matchConfig});
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsbs_bizdataimpcfg");
        cfg.set("importentity", ImportFixtures.entityObject(TARGET));
        cfg.set("enable", true);
        cfg.set("opkey", "save");
        cfg.set("batchsize", 100);
        // The plugin is given by class name, which is why ImportConfigHelper.loadExtPlugins below
        // creates it and RecordingPlugin must be public with a no-argument constructor.
        DynamicObject plugin = cfg.getDynamicObjectCollection("pluginentryentity").addNew();
        plugin.set("classname", RecordingPlugin.class.getName());
        plugin.set("isenbale", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{cfg});

        List<String[]> sheet = new ArrayList<>();
        sheet.add(HEAD);
        sheet.addAll(rows);
        // The workbook is cached under a temporary url, which both the import task and the header
        // preview read.
        String tempUrl = ExcelReadHelperTest.cache("pay.xlsx", ImportFixtures.workbook(sheet));
        HiesTaskHelper.HiesTaskResult task = HiesTaskHelper.createHiesTask("app1", TARGET, tempUrl, "pay.xlsx", "1");

        ImportContext context = new ImportContext();
        context.setTaskId(task.getTaskId());
        context.setServerUrl(task.getServerUrl());
        context.setFileName("pay.xlsx");
        // The header starts in row 1 and spans one row, so data starts after it.
        context.setHeadStartRow(1);
        context.setHeadRowNum(1);
        context.setMatchType("1");
        context.setTargetEntity(TARGET);
        // The floating task id is checked later against the progress of the hbp_bgtask row with
        // that number.
        context.setFloatingTaskId("ft-" + task.getTaskId());
        context.setEmpMatchConfigId(ImportFixtures.id(matchConfig));
        context.putExtParam("enableEmployeeMatch", Boolean.TRUE);
        context.setFieldMetaCache(FieldMetaCacheHelper.loadFieldMetaCache(TARGET, "1"));
        context.setExtPlugins(ImportConfigHelper.loadExtPlugins(context));

        // Maps each column key to the field ids it fills; a LinkedHashMap keeps the columns in
        // sheet order.
        Map<String, List<String>> rel = new LinkedHashMap<>();
        rel.put("col_0", Collections.singletonList(String.valueOf(name)));
        rel.put("col_1", Collections.singletonList(String.valueOf(number)));
        for (int i = 0; i < plain.length; i++) {
            rel.put("col_" + (i + 2), Collections.singletonList(String.valueOf(plain[i])));
        }
        // Base pay and Bonus each map to the item field joined with a salary item id by "&$&",
        // plus the amount field, so each such cell becomes an entry with S1 or S2 and the cell's
        // amount: Ann's first row gives S1:100 and S2:50.
        rel.put("col_11", Arrays.asList(item + "&$&" + s1, String.valueOf(itemAmount)));
        rel.put("col_12", Arrays.asList(item + "&$&" + s2, String.valueOf(itemAmount)));
        // The header tree is built from the cached file's first row, and parseHeadResultMapping
        // fills the context's column mapping from it.
        HeadDynMappingControl control = new HeadDynMappingControl(HeaderNodeBuilder.buildFromRawRows(
                ExcelReadHelper.readPreviewRows(tempUrl, 0, 1, "pay.xlsx"), 1, 1), new HashMap<>());
        control.setHeadToCombFullIdRel(rel);
        ColumnMappingHelper.parseHeadResultMapping(context, control);
        return context;
    }

    static String[] row(String... cells) {
        return cells;
    }

    @Test
    void importsASheetIntoTheTargetEntity() throws Exception {
        // Row keys below are 0-based sheet rows with the header at 0, so Ann's rows are 1 to 3,
        // Bob 4, Zed 5, Cid 6, Eve 7, the nameless row 8 and Dan 9.
        ImportContext context = prepare(new ArrayList<>(Arrays.asList(
                row("Ann", "E001", "ok", "1,234.5", "3", "9000000000", "#yes", "2025-06", "Cash", "Alpha,Beta", "S1", "100", "50"),
                row("Ann", "E001", "ok", "1", "1", "1", "0", "2025-06", "Bank", "Beta", "S2", "200", "0"),
                row("Ann", "E001", "ok", "1", "1", "1", "0", "2025-06", "Bank", "Beta", "S2", "200", "0"),
                row("Bob", "E002", "abcdefghijk", "12a", "1.5", "7", "maybe", "2025-06", "Crypto", "Alpha", "S1", "1", "1"),
                row("Zed", "E999", "x", "1", "1", "1", "1", "2025-06", "Cash", "Alpha", "S1", "1", "1"),
                row("Cid", "E003", "tie", "50%", "2", "8", "1", "2025-06", "2", "A，B", "S2", "10", "20"),
                row("Eve", "E005", "x", "123456789", "1", "1", "1", "2025-06", "Cash", "Alpha,Gamma", "S9", "1", "1"),
                row(null, "E001", "x", "1", "1", "1", "1", "2025-06", "Cash", "Alpha", "S1", "1", "1"),
                row("Dan", "E004", "x", "1", "1", "1", "1", "2025-06", "Cash", "Alpha", "S3", "1", "1"))),
                "remark", "amount", "qty", "bigno", "paid", "bizdate", "paytype", "tags", "salaryitem");
        // the user may not use salary item S3 on this import (a data rule on the field)
        ImportFixtures.salaryItem("S3", "Extra");
        ImportFixtures.employee("E004", "Dan");
        context.setCheckRightAppId("app1");
        context.setPermissionItemId("pi1");
        ImportFixtures.save("perm_datarule", "user", RequestContext.get().getCurrUserId(), "bizapp", "app1", "entity", TARGET,
                "permitem", "pi1", "prop", "salaryitem", "rule", new QFilter("number", "!=", "S3").toSerializedString());
        long ann = ImportFixtures.employee("E001", "Ann");
        ImportFixtures.employee("E002", "Bob");
        long cid = ImportFixtures.employee("E003", "Cid");
        // Two employees share number and name E003/Cid; with the month 2025-06 the match is
        // expected to pick the one hired in 2020, not the one hired in 2026.
        long cidLater = ImportFixtures.employee("E003", "Cid");
        ImportFixtures.employee("E005", "Eve");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ImportFixtures.hired(cid, day.parse("2020-01-01"));
        ImportFixtures.hired(cidLater, day.parse("2026-03-01"));
        EVENTS.clear();

        new BizDataImportTask(RequestContext.get(), context).execute();

        // The LinkedHashSet drops repeated events but keeps first-seen order, so this checks the
        // order of the stages, not how often each ran.
        assertEquals(Arrays.asList("afterInitialize", "afterRowParse", "doEmployeeMatch", "afterEmployeeMatch",
                "afterFieldProcess", "afterConvert", "beforeSave", "afterSave"), new ArrayList<>(new java.util.LinkedHashSet<>(EVENTS)));
        // Ordered by remark: "ok" sorts before "tie", so Ann's bill comes first and Cid's second.
        DynamicObject[] bills = BusinessDataServiceHelper.load(TARGET, "id", new QFilter[0], "remark asc");
        assertEquals(2, bills.length);
        DynamicObject annBill = bills[0];
        assertEquals(ann, annBill.getLong("employee.id"));
        // "1,234.5" is read with its thousands separator, 9000000000 fits only a long, the month
        // "2025-06" becomes its first day, and the names Cash, Alpha and Beta are stored as their
        // values "1", "A" and "B".
        assertEquals(new BigDecimal("1234.50"), annBill.getBigDecimal("amount"));
        assertEquals(3, annBill.getInt("qty"));
        assertEquals(9000000000L, annBill.getLong("bigno"));
        assertTrue(annBill.getBoolean("paid"));
        assertEquals("2025-06-01", day.format(annBill.getDate("bizdate")));
        assertEquals("1", annBill.getString("paytype"));
        assertEquals("A,B", annBill.getString("tags"));
        assertEquals("S1", annBill.getString("salaryitem.number"));
        // the second row of the same employee became more entry rows of the same bill
        assertEquals("S1:100.00 S2:50.00 S1:200.00 S2:0.00", entries(annBill));
        DynamicObject cidBill = bills[1];
        assertEquals(cid, cidBill.getLong("employee.id"));
        // "50%" is read as 0.50, and the full-width comma in "A，B" is accepted as a separator.
        assertEquals(new BigDecimal("0.50"), cidBill.getBigDecimal("amount"));
        assertEquals("A,B", cidBill.getString("tags"));

        assertEquals(2, context.getSuccessCount().get());
        assertEquals(8, context.getTotalDataRows().get());
        // Ann's third row repeats her second, so row 3 fails as a duplicate and its message names
        // row 2; Zed and the nameless row fail matching, and Cid's row 6 succeeds.
        assertEquals(new HashSet<>(Arrays.asList(3, 4, 5, 7, 8, 9)), context.getRowErrors().keySet());
        String bob = String.join("", context.getRowErrors().get(4));
        // Column letters in Bob's messages are one to the right of each field's place in HEAD, as
        // the S3 message below names L for the eleventh column. The remark has 11 characters
        // against a limit of 10, "12a", "1.5" and "maybe" do not parse, and "Crypto" is no pay
        // type.
        for (String part : new String[]{"D", "Remark", "10", "E", "12a", "F", "1.5", "H", "maybe", "J", "Crypto"}) {
            assertTrue(bob.contains(part), part + " in " + bob);
        }
        assertTrue(String.join("", context.getRowErrors().get(3)).contains("2"));
        // too many integer digits, an unknown multi-combo item and an unknown salary item
        String eve = String.join("", context.getRowErrors().get(7));
        assertTrue(eve.contains("123456789") && eve.contains("Gamma") && eve.contains("S9"), eve);
        assertTrue(String.join("", context.getRowErrors().get(9)).contains("L列“Salary item”的值“S3”"));

        // After the run the lock manager's info is stopped at 100 percent and the task record
        // holds the same counts and error file url.
        BizImpTaskInfo info = ImportLockManager.getBizImpTaskInfo(context.getTaskId());
        assertEquals(BizImpTaskInfo.STOP, info.getStatus());
        assertEquals(100, info.getPercentage());
        assertEquals(8, info.getDealRows());
        assertEquals(6, info.getFailRows());
        DynamicObject task = BusinessDataServiceHelper.loadSingle(context.getTaskId(), "hsbs_taskrecord");
        assertEquals(8, task.getInt("totalamount"));
        assertEquals(2, task.getInt("sucamount"));
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(info.getErrDataUrl(), task.getString("errdataurl"));
        assertEquals(context.getExtParam("errorFileUrl"), task.getString("errdataurl"));
        assertEquals(100, QueryServiceHelper.queryOne("hbp_bgtask", "progress",
                new QFilter[]{new QFilter("number", "=", context.getFloatingTaskId())}).getInt("progress"));

        try (XSSFWorkbook errors = new XSSFWorkbook(ImportFileHelper.getInputStream(task.getString("errdataurl")));
             XSSFWorkbook all = new XSSFWorkbook(ImportFileHelper.getInputStream(task.getString("alldataurl")))) {
            Sheet err = errors.getSheetAt(0);
            // The error sheet has a header row plus one row per failed row, 6 in all. Cell 0 holds
            // the result text, so Bob, the second failure after Ann's duplicate, is in row 2 with
            // his name in cell 1.
            assertEquals(6, err.getLastRowNum());
            assertEquals(HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc(), err.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Bob", err.getRow(2).getCell(1).getStringCellValue());
            assertEquals(bob, err.getRow(2).getCell(0).getStringCellValue());
            Sheet full = all.getSheetAt(0);
            // The full sheet keeps all 9 data rows, each with its result in cell 0, so Cid stays
            // at row 6.
            assertEquals(9, full.getLastRowNum());
            assertEquals(HSBPErrInfoEnum.COMMON_DESC_SUCCESS.getDesc(), full.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Cid", full.getRow(6).getCell(1).getStringCellValue());
        }
    }

    static String entries(DynamicObject bill) {
        // Lists each entry as "number:amount" in entry order, separated by spaces, so Ann's merged
        // bill gives its four entries as one string.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            sb.append(entry.getString("item.number")).append(':').append(entry.getBigDecimal("itemamount")).append(' ');
        }
        return sb.toString().trim();
    }

    /** Rejects in beforeSave the bills whose remark is "reject". */
    public static class RejectingPlugin extends RecordingPlugin {
        /**
         * Adding a parse error in beforeSave makes the import skip that bill: only Ann's bill is
         * saved, the success ids and count cover only it, and Bob's row 2 is the only error.
         */
        @Override
        public void beforeSave(List<SWCImportBillData> bills, BeforeSaveEventArgs args) {
            for (SWCImportBillData bill : bills) {
                if ("reject".equals(bill.getFieldResultsByFieldKey().get("remark").getRawValue())) {
                    bill.addParseError(new ParseError(bill.getStartIndex(), "rejected by plugin"));
                }
            }
        }
    }

    @Test
    void aBillRejectedInBeforeSaveIsNotReportedAsImported() throws Exception {
        // Only remark is mapped besides the employee columns, so the other cells stay empty and
        // only Base pay and Bonus fill entries.
        ImportContext context = prepare(new ArrayList<>(Arrays.asList(
                row("Ann", "E001", "ok", null, null, null, null, null, null, null, null, "1", "1"),
                row("Bob", "E002", "reject", null, null, null, null, null, null, null, null, "1", "1"))), "remark");
        long ann = ImportFixtures.employee("E001", "Ann");
        ImportFixtures.employee("E002", "Bob");
        context.setExtPlugins(Collections.singletonList(new RejectingPlugin()));
        BizDataImportTask task = new BizDataImportTask(RequestContext.get(), context);

        task.execute();

        DynamicObject[] bills = BusinessDataServiceHelper.load(TARGET, "id", new QFilter[0]);
        assertEquals(1, bills.length);
        assertEquals(ann, bills[0].getLong("employee.id"));
        assertEquals(Collections.singletonList(ImportFixtures.id(bills[0])), task.importResult.getSuccessIds());
        assertEquals(1, task.importResult.getSuccessCount());
        assertEquals(Collections.singleton(2), context.getRowErrors().keySet());
    }

    @Test
    void fillsDownAMergedCellIntoRowsOfALaterBatch() throws Exception {
        ImportContext context = prepare(new ArrayList<>(Arrays.asList(
                row("Ann", "E001", "Team A", null, null, null, null, null, null, null, null, "1", "1"),
                row("Bob", "E002", null, null, null, null, null, null, null, null, null, "2", "2"),
                row("Cid", "E003", null, null, null, null, null, null, null, null, null, "3", "3"))), "remark");
        ImportFixtures.employee("E001", "Ann");
        ImportFixtures.employee("E002", "Bob");
        ImportFixtures.employee("E003", "Cid");
        // the remark cell is merged over the three rows, and each row is a batch of its own
        context.putExtParam("fillDownFieldKeys", new HashSet<>(Collections.singletonList("remark")));
        context.setBatchSize(1);

        new BizDataImportTask(RequestContext.get(), context).execute();

        DynamicObject[] bills = BusinessDataServiceHelper.load(TARGET, "id", new QFilter[0]);
        assertEquals(3, bills.length);
        for (DynamicObject bill : bills) {
            assertEquals("Team A", bill.getString("remark"), bill.getString("employee.name"));
        }
    }

    /** A plugin that fails while the import is set up. */
    public static class FailingPlugin implements ISWCBizDataImportPlugin {
        /**
         * Throwing while the import is set up makes the run fail before any row is saved.
         */
        @Override
        public void afterInitialize(AfterInitializeEventArgs args) {
            throw new IllegalStateException("plugin setup failed");
        }
    }

    @Test
    void aRunThatFailsRecordsItsErrorAndFinalProgress() throws Exception {
        ImportContext context = prepare(new ArrayList<>(Collections.singletonList(
                row("Ann", "E001", "ok", "1", "1", "1", "1", "2025-06", "Cash", "Alpha", "S1", "1", "1"))), "remark");
        context.setExtPlugins(Collections.singletonList(new FailingPlugin()));

        // execute does not rethrow the plugin's exception: the error goes to the task record's
        // system log, the error file url is still written, the task info ends stopped at 100
        // percent, and no bill exists.
        new BizDataImportTask(RequestContext.get(), context).execute();

        DynamicObject task = BusinessDataServiceHelper.loadSingle(context.getTaskId(), "hsbs_taskrecord");
        assertTrue(task.getString("systemerrlog").contains("plugin setup failed"));
        assertEquals(0, task.getInt("sucamount"));
        assertNotNull(task.getString("errdataurl"));
        BizImpTaskInfo info = ImportLockManager.getBizImpTaskInfo(context.getTaskId());
        assertEquals(BizImpTaskInfo.STOP, info.getStatus());
        assertEquals(100, info.getPercentage());
        assertEquals(0, QueryServiceHelper.query(TARGET, "id", new QFilter[0]).size());
    }
}
