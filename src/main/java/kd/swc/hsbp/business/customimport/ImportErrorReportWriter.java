/*
 * Builds result reports for a spreadsheet import from the per-row error lists held in an
 * ImportContext, where rowErrors keys are 0-based sheet row indexes. It produces two workbooks: a
 * full copy with a result column marking each data row as error or success, and an errors-only
 * copy. Both are uploaded, and their URLs are stored in the context's extParams, the import task
 * record and the cached task info. write chooses between two paths. The in-place path loads the
 * original file into POI, edits it and uploads it, once per report. The streaming path reads rows
 * with EasyExcel and writes new SXSSF workbooks. All members are static and share no mutable
 * state, and the class cannot be instantiated.
 */
package kd.swc.hsbp.business.customimport;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入错误报告生成器。
 * 根据错误信息和原始文件生成报告；大文件走流式方案：EasyExcel 逐行读取 → POI SXSSFWorkbook 逐行写出。
 */
public class ImportErrorReportWriter {

    private static final Log log = LogFactory.getLog(ImportErrorReportWriter.class);

    /** POI SXSSFWorkbook 行访问窗口大小 */
    private static final int ROW_ACCESS_WINDOW_SIZE = 200;

    /** 数据行数超过该阈值时使用流式方案 */
    private static final int STREAMING_THRESHOLD = 30000;

    /**
     * Module name passed to ResManager.loadKDString when building the localized messages of the
     * business exceptions thrown below.
     */
    private static final String RES_MODULE = "swc-hsbp-business";

    /**
     * 生成错误报告文件。
     * 自动选择策略：小文件用就地修改，大文件（或 serverUrl 为空时）用流式方案。
     * 错误文件路径保存到 extParams。
     */
    public static void write(ImportContext context) {
        // A map whose entries are all empty lists still passes this check, so reports are produced
        // but no row in them is marked as an error.
        Map<Integer, List<String>> rowErrors = context.getRowErrors();
        if (rowErrors == null || rowErrors.isEmpty()) {
            log.info("BizDataImport# ImportErrorReportWriter: 无错误数据，跳过生成错误报告");
            return;
        }
        String serverUrl = context.getServerUrl();
        // The in-place path needs the original file's URL to reload the workbook, so it is not
        // tried here; the streaming path logs its own failures instead of throwing them.
        if (serverUrl == null || serverUrl.isEmpty()) {
            log.warn("BizDataImport# ImportErrorReportWriter: serverUrl 为空，降级到流式方案");
            writeStreaming(context);
            return;
        }

        // 根据数据行数判断走哪条路径：大文件走流式，小文件走就地修改
        if (context.getTotalDataRows().get() > STREAMING_THRESHOLD) {
            // Example: 30000 data rows stay on the in-place path, while 30001 switch to streaming.
            // The threshold is compared against the count kept in the context, not against the
            // sheet's physical rows.
            log.info("BizDataImport# ImportErrorReportWriter: 数据行数={}，超过阈值{}，使用流式方案",
                    context.getTotalDataRows().get(), STREAMING_THRESHOLD);
            writeStreaming(context);
        } else {
            // In-place mode keeps the original formatting, but it loads the whole original
            // workbook into memory once for each of the two reports.
            writeInplace(context);
        }
    }

    /**
     * 就地修改模式。
     * 在原文件上写入结果列（"first" 时整体右移一列后写入 col=0，"last" 时写入末尾列），
     * 标题行写入"导入结果"，数据行写入错误信息或成功标注。
     * 生成两个文件：全量版（错误/成功原地标注）+ 仅错误版（删除成功行）。
     */
    private static void writeInplace(ImportContext context) {
        long methodStart = System.currentTimeMillis();
        String serverUrl = context.getServerUrl();
        String fileName = context.getFileName();
        // Removing ".xlsx" before ".xls" matters: "data.xlsx" becomes "data", whereas the reverse
        // order would leave "datax". The name must be non-null here; a null name throws, and the
        // generic catch below wraps it.
        fileName = fileName.replace(".xlsx", "").replace(".xls", "");
        Map<Integer, List<String>> rowErrors = context.getRowErrors();

        try {
            // 根据检测到的文件类型确定扩展名
            boolean isXls = ExcelTypeEnum.XLS.name().equals(context.getDetectedFileType());
            // The extension follows the detected type, not the URL: any value other than the XLS
            // enum name, including null, yields ".xlsx".
            String ext = isXls ? ".xls" : ".xlsx";

            int sheetIndex = context.getSheetIndex();
            // headStartRow is 1-based. For example, headStartRow=3 and headRowNum=2 give header
            // row index 2, a second header row at 3, and data from index 4.
            int headerRowIndex = context.getHeadStartRow() - 1;  // 0-based
            int dataStartRow = headerRowIndex + context.getHeadRowNum();
            String resultColumnPosition = context.getResultColumnPosition();  // "first" 或 "last"
            boolean hasImportResultCol = context.isHasImportResultCol();

            // Timestamps around each step feed only the cost logs and do not affect the result.
            long t1 = System.currentTimeMillis();
            log.info("BizDataImport# ImportErrorReportWriter#writeInplace: prepare cost={}ms, errorRows={}",
                    t1 - methodStart, rowErrors.size());

            // 第一步：生成全量就地修改版（原地标注成功/错误信息）
            String allDataUrl = generateReport(serverUrl, sheetIndex, resultColumnPosition, hasImportResultCol,
                    rowErrors, headerRowIndex, dataStartRow, fileName, ext, false);

            // Each generateReport call fetches and parses the original file again, so deleting
            // rows for the error-only copy cannot disturb the full copy already uploaded.
            long t2 = System.currentTimeMillis();
            log.info("BizDataImport# ImportErrorReportWriter# writeInplace: generateReport(allData) cost={}ms",
                    t2 - t1);

            // 第二步：生成错误版（删除成功行，仅保留错误行）
            String errDataUrl = generateReport(serverUrl, sheetIndex, resultColumnPosition, hasImportResultCol,
                    rowErrors, headerRowIndex, dataStartRow, fileName, ext, true);

            long t3 = System.currentTimeMillis();
            log.info("BizDataImport# ImportErrorReportWriter# writeInplace: generateReport(errOnly) cost={}ms",
                    t3 - t2);

            // 存入 extParams
            context.putExtParam("allDataFileUrl", allDataUrl);
            // This path stores the error copy under "errorFileUrl". The streaming path uses
            // "errDataFileUrl" and also sets the error report path, so readers of extParams see
            // different keys depending on which path ran.
            context.putExtParam("errorFileUrl", errDataUrl);

            // 更新任务记录
            updateTaskInfo(context, allDataUrl, errDataUrl);
            // Writes the same two URLs into this task's cached info through a function that sets
            // them on the cached object and returns it.
            ImportLockManager.updateBizImpTaskInfoCache(context.getTaskId(), taskInfo -> {
                taskInfo.setErrDataUrl(errDataUrl);
                taskInfo.setAllDataUrl(allDataUrl);
                return taskInfo;
            });

            log.info("BizDataImport# ImportErrorReportWriter(inplace): 错误报告生成完成，错误行数={}，total cost={}ms，allDataUrl={}，errDataUrl={}",
                    rowErrors.size(), System.currentTimeMillis() - methodStart, allDataUrl, errDataUrl);

        } catch (KDBizException e) {
            log.error("BizDataImport#ImportErrorReportWriter(KDBizException): 文件过大导致内存不足", e);
            // Rethrown unchanged so that it is not wrapped a second time by the generic Exception
            // handler below.
            throw e;
        } catch (OutOfMemoryError oom) {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
            // become a business exception.
            log.error("BizDataImport#ImportErrorReportWriter(OutOfMemoryError): 文件过大导致内存不足", oom);
            throw new KDBizException(new ErrorCode("ImportErrorReportWriter",
                    ResManager.loadKDString("原始文件过大，无法生成就地修改报告，请联系管理员。", "ImportErrorReportWriter_4", RES_MODULE)));
        } catch (Exception e) {
            // Any other failure, including I/O errors from loading, shifting or uploading, is
            // wrapped with a localized message, and the original is kept as the cause.
            log.error("BizDataImport#ImportErrorReportWriter(inplace): 生成错误报告异常", e);
            throw new KDBizException(e, new ErrorCode("ImportErrorReportWriter",
                    ResManager.loadKDString("生成错误报告异常，请联系管理员。", "ImportErrorReportWriter_3", RES_MODULE)));
        }
    }

    /**
     * 从原始文件加载 Workbook（根据文件头魔数自动选择 HSSF/XSSF）。
     *
     * @param originalFileUrl 原始文件服务器 URL
     * @return Workbook 实例
     * @throws IOException 文件读取异常
     */
    private static Workbook loadOriginalWorkbook(String originalFileUrl) throws IOException {
        long startTime = System.currentTimeMillis();
        // The stream is fully consumed by the POI constructor below; the workbook built from it is
        // returned to the caller, which closes it.
        InputStream rawIs = ImportFileHelper.getInputStream(originalFileUrl);
        // 用 BufferedInputStream 包装，mark(4) 检测格式
        BufferedInputStream bis = new BufferedInputStream(rawIs, 8192);
        // mark(4) keeps the peeked bytes replayable, and reset returns to the start so that POI
        // reads the whole file, signature included.
        bis.mark(4);
        byte[] header = new byte[4];
        // A read can return fewer than 4 bytes for a very short file; then readCount is below 4
        // and the file is treated as XLSX.
        int readCount = bis.read(header);
        bis.reset();

        // OLE2 magic: D0 CF 11 E0 → XLS；其他（0x50 ZIP）→ XLSX
        boolean isXls = readCount >= 4
                && (header[0] & 0xFF) == 0xD0
                && (header[1] & 0xFF) == 0xCF
                && (header[2] & 0xFF) == 0x11
                && (header[3] & 0xFF) == 0xE0;

        // Any non-OLE2 input goes to XSSFWorkbook, which throws for content that is not a valid
        // OOXML package; the exception propagates to generateReport.
        Workbook book = isXls ? new HSSFWorkbook(bis) : new XSSFWorkbook(bis);
        long cost = System.currentTimeMillis() - startTime;
        log.info("BizDataImport# ImportErrorReportWriter#loadOriginalWorkbook: 加载耗时={}ms, 格式={}",
                cost, isXls ? "xls" : "xlsx");
        return book;
    }

    /**
     * 生成就地修改报告（全量版或仅错误版）。
     * 加载原始 Workbook → 确定结果列位置 → 写入结果 → （可选）删除成功行 → 上传 → 返回 URL。
     * <ul>
     *   <li>"last"：不移位，结果列写入原表末尾列</li>
     *   <li>xls 文件：不使用 shiftColumns，强制按 "last" 处理</li>
     *   <li>其他：按 "first" 整体右移一列后写入 col=0，失败时回退到 "last"</li>
     * </ul>
     *
     * @param originalFileUrl      原始文件服务器 URL
     * @param sheetIndex           Sheet 索引
     * @param resultColumnPosition 结果列位置："first"（插入第一列）或 "last"（追加末尾列）
     * @param hasImportResultCol   是否已有「导入结果」列（不需要插入新列）
     * @param rowErrors            错误数据
     * @param headerRowIndex       标题行索引（0-based）
     * @param dataStartRow         数据起始行索引（0-based）
     * @param fileName             文件名（已去除扩展名）
     * @param ext                  文件扩展名（".xlsx" 或 ".xls"）
     * @param errorOnly            true=仅保留错误行（删除成功行），false=原地标注成功/错误信息
     * @return 上传后的文件服务器 URL
     * @throws IOException 文件读写异常
     */
    private static String generateReport(
            String originalFileUrl, int sheetIndex,
            String resultColumnPosition, boolean hasImportResultCol,
            Map<Integer, List<String>> rowErrors,
            int headerRowIndex, int dataStartRow,
            String fileName, String ext, boolean errorOnly) throws IOException {

        // Decision order: an explicit "last" wins, then .xls is forced to "last", and anything
        // else, including null or "first", tries "first" with a fallback.
        if ("last".equals(resultColumnPosition)) {
            return doGenerateReport(originalFileUrl, sheetIndex, "last",
                    hasImportResultCol, rowErrors,
                    headerRowIndex, dataStartRow, fileName, ext, errorOnly);
        }

        // xls 格式不使用 shiftColumns，直接用 last 模式
        if (".xls".equals(ext)) {
            // ext comes from the detected file type, so an .xls source always lands here even when
            // "first" was requested.
            log.info("generateReport: xls 格式不支持 shiftColumns，强制使用 last 模式");
            return doGenerateReport(originalFileUrl, sheetIndex, "last",
                    hasImportResultCol, rowErrors,
                    headerRowIndex, dataStartRow, fileName, ext, errorOnly);
        }

        // 先尝试 first 模式，失败 fallback 到 last 模式
        try {
            // Each attempt reloads the original file, so a failed "first" attempt leaves no trace.
            // Any exception triggers the retry, including load or upload failures, and a file that
            // cannot be loaded fails twice before the exception surfaces.
            return doGenerateReport(originalFileUrl, sheetIndex, "first",
                    hasImportResultCol, rowErrors,
                    headerRowIndex, dataStartRow, fileName, ext, errorOnly);
        } catch (Exception e) {
            log.warn("generateReport: first 模式失败（{}），fallback 到 last 模式", e.getMessage());
            return doGenerateReport(originalFileUrl, sheetIndex, "last",
                    hasImportResultCol, rowErrors,
                    headerRowIndex, dataStartRow, fileName, ext, errorOnly);
        }
    }

    /**
     * 实际执行报告生成（resultColumnPosition 已确定为 "first" 或 "last"）。
     */
    private static String doGenerateReport(
            String originalFileUrl, int sheetIndex,
            String resultColumnPosition, boolean hasImportResultCol,
            Map<Integer, List<String>> rowErrors,
            int headerRowIndex, int dataStartRow,
            String fileName, String ext, boolean errorOnly) throws IOException {

        long rptStart = System.currentTimeMillis();
        // try-with-resources closes the workbook only after the upload, because the URL is
        // obtained inside the block.
        try (Workbook wb = loadOriginalWorkbook(originalFileUrl)) {
            long loadTime = System.currentTimeMillis();
            log.info("BizDataImport# ImportErrorReportWriter# doGenerateReport: loadOriginalWorkbook cost={}ms, errorOnly={}",
                    loadTime - rptStart, errorOnly);

            // An index outside the workbook's sheets makes getSheetAt throw, which ends this
            // attempt.
            Sheet sheet = wb.getSheetAt(sheetIndex);

            // 准备结果列（确定写入位置，必要时插入新列）
            int resultColIndex = prepareResultColumn(sheet, resultColumnPosition, hasImportResultCol, headerRowIndex);

            // 第一列插入后验证合并单元格
            if (!hasImportResultCol && resultColIndex == 0) {
                // This also runs in "last" mode when the sheet has no non-blank cells in its first
                // rows, because getLastResultColIndex then returns 0 as well.
                verifyAndFixMergedRegions(sheet);
            }

            // 写入结果列的值（按行写入错误/成功标注）
            writeResultData(sheet, resultColIndex, rowErrors, headerRowIndex, dataStartRow, wb);

            long writeTime = System.currentTimeMillis();
            // prepareResultColumn shifts columns only, never rows, so rowErrors keys still match
            // row indexes when the results are written.
            log.info("BizDataImport# ImportErrorReportWriter# doGenerateReport: prepareCol+writeResultData cost={}ms", writeTime - loadTime);

            // 仅错误版：删除成功行（rowErrors 中没有的数据行）
            if (errorOnly) {
                // Runs after the results are written, so the rows that survive already carry their
                // error text. Row numbers still match rowErrors because no rows have moved yet.
                removeSuccessRows(sheet, rowErrors, dataStartRow);
            }

            // The timestamp has second resolution, so the full and error-only reports of one run
            // differ only by the "_err" suffix. SimpleDateFormat is created per call because it is
            // not thread-safe.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String suffix = errorOnly ? "_err" : "";
            // Name shape: import-failed text, then "_", the file name, "_", 14 timestamp digits,
            // the optional "_err" and the extension, e.g. "<desc>_data_<timestamp>_err.xlsx".
            String reportName = HSBPErrInfoEnum.COMMON_DESC_IMPORT_FAILED.getDesc() + "_" + fileName + "_"
                    + timestamp + suffix + ext;

            String url = uploadWorkbook(wb, reportName);
            log.info("BizDataImport# ImportErrorReportWriter# doGenerateReport: upload cost={}ms, total cost={}ms, errorOnly={}",
                    System.currentTimeMillis() - writeTime,
                    System.currentTimeMillis() - rptStart, errorOnly);
            return url;
        }
    }

    /**
     * 准备结果列：确定或创建结果列位置。
     * <ul>
     *   <li>hasImportResultCol=true：已有结果列，不做任何插入，直接返回 0</li>
     *   <li>"last"：不移位，结果列写入末尾列</li>
     *   <li>其他：使用 shiftColumns(0, maxCol-1, 1) 整体右移一列，腾出 col=0 给结果列</li>
     * </ul>
     *
     * @return resultColIndex  结果列写入列索引
     */
    private static int prepareResultColumn(Sheet sheet, String resultColumnPosition,
            boolean hasImportResultCol, int headerRowIndex) {
        // 已有结果列，不做任何插入，写入位置固定为 col 0
        if (hasImportResultCol) {
            // An existing result column is taken to be column 0. The streaming path's column
            // copying also leaves source columns in place when this flag is set.
            return 0;
        }
        // Any value other than "last", including null, falls through to the insert-at-column-0
        // branch.
        if ("last".equals(resultColumnPosition)) {
            // 不做移位，结果列追加到末尾列之后（末尾列已是"导入结果"时复用）
            return getLastResultColIndex(sheet, headerRowIndex);
        }
        // 其他情况：插到第一列（col=0）
        int maxCol = getMaxColumnIndex(sheet);
        // maxCol is one past the last non-blank column seen in the first rows. shiftColumns(0,
        // maxCol-1, 1) moves columns 0..maxCol-1 to 1..maxCol; e.g. maxCol=5 moves A–E to B–F.
        // With maxCol 0 nothing is shifted and results go straight into column 0.
        if (maxCol > 0) {
            // 整体右移一列，col=0 腾出给结果列
            sheet.shiftColumns(0, maxCol - 1, 1);
        }
        return 0;
    }

    /**
     * 确定末尾结果列的写入列索引。
     * <ul>
     *   <li>若标题行最后一个非空列已是"导入结果" → 复用该列</li>
     *   <li>否则新增列，返回 maxCol</li>
     *   <li>HSSF 最大列索引为 255，超出时写入 255</li>
     * </ul>
     *
     * @param sheet           当前 Sheet
     * @param headerRowIndex  标题行索引（0-based）
     * @return resultColIndex  结果列索引（0-based）
     */
    private static int getLastResultColIndex(Sheet sheet, int headerRowIndex) {
        // This is the same limited-row estimate used for inserting, so the result column is placed
        // just past the widest non-blank column found in the first rows.
        int maxCol = getMaxColumnIndex(sheet);
        // 防重：标题行最后一列已含"导入结果"→ 复用现有结果列
        if (maxCol > 0) {
            Row headerRow = sheet.getRow(headerRowIndex);
            if (headerRow != null) {
                String importResultText = HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc();
                // Checks column maxCol-1, the last non-blank column found across the scanned rows,
                // which is not necessarily the last cell of the header row itself.
                Cell lastCell = headerRow.getCell(maxCol - 1);
                // Compares the cell's string form with the localized label. Running on a report
                // that already ends with the result column therefore reuses that column instead of
                // adding a second one.
                if (lastCell != null && importResultText.equals(lastCell.toString())) {
                    return maxCol - 1;
                }
            }
        }
        // HSSF 最大列索引 255
        if (sheet instanceof HSSFSheet) {
            // An .xls row holds at most 256 columns (indexes 0–255). When all are used, e.g.
            // maxCol=256, results go into column 255 instead of past the end.
            if (maxCol >= 256) {
                return 255;
            }
        }
        // Otherwise this is the column just past the last non-blank one, e.g. maxCol 5 gives
        // column 5 (F).
        return maxCol;
    }

    /**
     * 验证合并单元格结构。
     * 在 col=0 插入结果列后调用，只记录仍从 col=0 开始的合并区域，不做修改。
     */
    private static void verifyAndFixMergedRegions(Sheet sheet) {
        int numMerged = sheet.getNumMergedRegions();
        if (numMerged == 0) {
            return; // 没有合并区域，跳过验证
        }
        for (int i = 0; i < numMerged; i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            // Only regions whose first column is still 0 after the shift are logged; the merged
            // regions themselves are left as they are.
            if (region.getFirstColumn() == 0) {
                log.debug("verifyAndFixMergedRegions: 合并区域仍包含col=0, region={}", region.formatAsString());
            }
        }
    }

    /**
     * 写入结果列的值：错误行写入错误信息（红色字体），成功行写入成功标注（绿色字体）。
     * 标题行（headerRowIndex）写入"导入结果"表头。
     * 空数据行保持空白，不写入任何内容。
     */
    private static void writeResultData(
            Sheet sheet,
            int resultColIndex,
            Map<Integer, List<String>> rowErrors,
            int headerRowIndex,
            int dataStartRow,
            Workbook workbook) {

        // Each style is created once per workbook and shared by every result cell, so the style
        // count stays at two however many rows are written.
        CellStyle errorStyle = createErrorStyle(workbook);
        CellStyle successStyle = createSuccessStyle(workbook);

        // Every physical row is visited. Rows above the header and extra header rows, e.g. index 3
        // when the header starts at 2 and spans 2 rows, fall into neither branch and get no result
        // cell.
        for (int rowIdx = sheet.getFirstRowNum(); rowIdx <= sheet.getLastRowNum(); rowIdx++) {
            Row row = sheet.getRow(rowIdx);
            if (row == null) {
                continue;
            }

            if (rowIdx == headerRowIndex) {
                // 标题行写入"导入结果"列头
                Cell cell = getOrCreateCell(row, resultColIndex);
                cell.setCellValue(HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc());
            } else if (rowIdx >= dataStartRow) {
                // Lookup by the same 0-based index the sheet uses; rows with no entry get null
                // here.
                List<String> errors = rowErrors.get(rowIdx);
                List<String> dedupedErrors = deduplicateErrors(errors);
                if (dedupedErrors != null && !dedupedErrors.isEmpty()) {
                    // 错误行：写入错误信息（红色字体）
                    Cell cell = getOrCreateCell(row, resultColIndex);
                    // Messages are joined with no separator, e.g. ["A","B","A"] gives "AB", so any
                    // separation must already be in the message text.
                    cell.setCellValue(String.join("", dedupedErrors));
                    cell.setCellStyle(errorStyle);
                } else if (errors != null) {
                    // rowErrors 中有该行（含空列表），无真实错误 → 写入空字符串
                    Cell cell = getOrCreateCell(row, resultColIndex);
                    // An entry holding only empty strings means the row had no real error. The
                    // cell is set to an empty string, which also blanks an old value in a reused
                    // result column, and the row is not marked as a success.
                    cell.setCellValue("");
                } else if (!isRowEmpty(row)) {
                    // 非空数据行，导入成功 → 写入成功标注（绿色字体）
                    Cell cell = getOrCreateCell(row, resultColIndex);
                    // Rows absent from rowErrors that contain any non-blank text count as
                    // imported. Blank rows are left untouched.
                    cell.setCellValue(HSBPErrInfoEnum.COMMON_DESC_SUCCESS.getDesc());
                    cell.setCellStyle(successStyle);
                }
                // 无数据行（空行）：保持空白，不写入
            }
        }
    }

    /**
     * 仅错误版：删除 dataStartRow 及之后不在 rowErrors 中的行，并用 shiftRows 压缩。
     * 标题区域（rowIdx < dataStartRow）完整保留。
     *
     * <p>从后往前遍历：每次 shiftRows 只影响已处理的大行号区间，
     * 尚未检查的小行号索引保持不变，rowErrors 的行号始终有效。
     */
    private static void removeSuccessRows(Sheet sheet, Map<Integer, List<String>> rowErrors, int dataStartRow) {
        // lastRowNum is read once and the index only decreases. Rows above dataStartRow are never
        // touched, so the whole header block survives.
        int lastRowNum = sheet.getLastRowNum();
        for (int rowIdx = lastRowNum; rowIdx >= dataStartRow; rowIdx--) {
            List<String> errors = rowErrors.get(rowIdx);
            if (errors == null) {
                // 非错误行：删除该行
                Row row = sheet.getRow(rowIdx);
                if (row != null) {
                    // A missing row still leaves a gap at its index, so the shift below closes it
                    // as well.
                    sheet.removeRow(row);
                }
                // 将 rowIdx 之后的行全部上移 1 行，填平空出的位置
                if (rowIdx < sheet.getLastRowNum()) {
                    // Example: data rows 4–7 with an error only at 5. Rows 7 and 6 are removed
                    // with nothing below them to move. Row 5 is kept. Row 4 is removed and row 5
                    // shifts up into index 4, leaving the header plus one error row.
                    sheet.shiftRows(rowIdx + 1, sheet.getLastRowNum(), -1);
                }
            }
            // 错误行：跳过，不处理
        }
    }

    /**
     * 上传 Workbook 到服务器并返回 URL。
     */
    private static String uploadWorkbook(Workbook workbook, String reportFileName) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole file is serialized into memory before upload. The result is the "serverUrl"
        // entry of the returned map, or null if the map has none.
        workbook.write(baos);
        Map<String, String> uploadResult = ImportFileHelper.uploadFile(reportFileName,
                new ByteArrayInputStream(baos.toByteArray()));
        return uploadResult.get("serverUrl");
    }

    /** 获取或创建指定列单元格 */
    private static Cell getOrCreateCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    /** 错误信息去重并去掉空串，无有效内容时返回 null */
    private static List<String> deduplicateErrors(List<String> errors) {
        // LinkedHashSet keeps first-seen order: ["x","","y","x"] gives ["x","y"], and a list
        // holding only empty strings gives null.
        if (errors == null || errors.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> deduped = new LinkedHashSet<>(errors);
        deduped.remove("");
        if (deduped.isEmpty()) {
            return null;
        }
        return new ArrayList<>(deduped);
    }

    /** 错误样式：红色字体，自动换行 */
    private static CellStyle createErrorStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        // Wrapping lets long joined messages span several lines inside the cell instead of
        // overflowing into the next columns.
        style.setWrapText(true);
        return style;
    }

    /** 成功样式：绿色字体 */
    private static CellStyle createSuccessStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREEN.getIndex());
        style.setFont(font);
        return style;
    }

    // ========== 流式方案（EasyExcel → POI SXSSFWorkbook 逐行写出） ==========

    /**
     * 流式方案：EasyExcel 逐行读取原始文件 → POI SXSSFWorkbook 逐行写出新 Excel（结果列固定首列）。
     * <p>生成两个文件：全量版（allDataUrl）：首列写成功标注或错误信息；
     *                      错误版（errDataUrl）：只含标题区域和错误行，首列写错误信息。
     * 标题行（headerRowIndex）首列写"导入结果"。
     * 异常只记录日志，不向外抛出。
     */
    private static void writeStreaming(ImportContext context) {
        long methodStart = System.currentTimeMillis();
        String serverUrl = context.getServerUrl();
        String fileName = context.getFileName();
        // A null name falls back to "import"; ".csv" is stripped too, e.g. "data.csv" becomes
        // "data".
        if (fileName != null) {
            fileName = fileName.replace(".xlsx", "").replace(".xls", "").replace(".csv", "");
        } else {
            fileName = "import";
        }
        Map<Integer, List<String>> rowErrors = context.getRowErrors();
        int sheetIndex = context.getSheetIndex();
        int headerRowIndex = context.getHeadStartRow() - 1;
        int dataStartRow = headerRowIndex + context.getHeadRowNum();
        boolean hasImportResultCol = context.isHasImportResultCol();
        // The labels are resolved once, outside the listener, rather than once for every row.
        String importResultText = HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc();
        String successText = HSBPErrInfoEnum.COMMON_DESC_SUCCESS.getDesc();

        // Both output workbooks stay open for the whole read. SXSSF keeps only a window of recent
        // rows per sheet in memory and flushes older rows to temporary storage.
        try (SXSSFWorkbook allDataWb = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
             SXSSFWorkbook errDataWb = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
             AutoCloseable tempFiles = () -> {
                 allDataWb.dispose();
                 errDataWb.dispose();
             }) {

            // Output sheets are always named "Sheet1", whatever the source sheet's name; only the
            // selected source sheet is copied.
            SXSSFSheet allSheet = allDataWb.createSheet("Sheet1");
            SXSSFSheet errSheet = errDataWb.createSheet("Sheet1");

            // 为 allDataWb（全量版）和 errDataWb（错误版）分别创建红色和绿色字体样式
            CellStyle allErrStyle = createErrorCellStyle(allDataWb);
            // A CellStyle belongs to the workbook that created it, so each workbook needs its own
            // error style. The error-only copy never writes success cells, so it has no success
            // style.
            CellStyle errErrStyle = createErrorCellStyle(errDataWb);
            CellStyle allSuccessStyle = createSuccessCellStyle(allDataWb);

            // A one-element array lets the anonymous listener advance the counter, since captured
            // locals must be effectively final.
            final int[] errSheetRowIdx = {0};

            // The source stream is closed once reading ends; the uploads that follow work from the
            // in-memory workbooks.
            try (InputStream is = ImportFileHelper.getInputStream(serverUrl)) {
                // 根据检测到的文件类型确定 EasyExcel 读取类型，无法识别时按 XLSX 读取
                ExcelTypeEnum detectedType = ExcelTypeEnum.XLSX;
                String detectedFileType = context.getDetectedFileType();
                if (detectedFileType != null && !detectedFileType.isEmpty()) {
                    try {
                        // valueOf needs an exact ExcelTypeEnum constant name. Any other string
                        // throws, and the XLSX default is kept.
                        detectedType = ExcelTypeEnum.valueOf(detectedFileType);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // invoke runs once per row in sheet order. headRowNumber(0) makes every row, the
                // headers included, reach invoke, so header handling here depends only on row
                // indexes.
                EasyExcel.read(is, new AnalysisEventListener<Map<Integer, String>>() {
                    @Override
                    public void invoke(Map<Integer, String> data, AnalysisContext analysisContext) {
                        // The 0-based source row index, the same numbering used by rowErrors keys.
                        // The full copy creates its row at this same index, keeping positions
                        // aligned with the source.
                        int rowNum = analysisContext.readRowHolder().getRowIndex();
                        // Example: header start 2 with 2 header rows makes rows 2 and 3 header
                        // rows, rows 0–1 above-header rows, and data from row 4.
                        boolean isHeaderRow = rowNum >= headerRowIndex && rowNum < dataStartRow;
                        boolean isAboveHeader = rowNum < headerRowIndex;
                        // hasError is true even for an empty or all-empty list. Such a row goes
                        // into the error copy but gets neither a message nor a success mark.
                        boolean hasError = rowErrors.containsKey(rowNum);
                        List<String> errors = rowErrors.get(rowNum);
                        // 对错误列表去重并去掉空串
                        if (errors != null && !errors.isEmpty()) {
                            // This is the same filtering as deduplicateErrors, except that an
                            // all-empty list becomes an empty list instead of null; hasRealError
                            // treats both the same way.
                            LinkedHashSet<String> deduped = new LinkedHashSet<>(errors);
                            deduped.remove("");
                            errors = new ArrayList<>(deduped);
                        }
                        boolean hasRealError = errors != null && !errors.isEmpty();
                        // 全量版：原始列 + 第 0 列"导入结果"
                        SXSSFRow allRow = allSheet.createRow(rowNum);
                        // With hasImportResultCol false, source column 0 lands in column 1, so
                        // column 0 only receives the result. With it true, source column 0 is
                        // copied and then overwritten by the result.
                        writeRowData(data, allRow, hasImportResultCol);
                        // Only the first header row gets the label; other header rows and rows
                        // above keep whatever the copy put in column 0.
                        if (rowNum == headerRowIndex) {
                            // 标题行：写"导入结果"列头
                            allRow.createCell(0).setCellValue(importResultText);
                        } else if (hasRealError) {
                            // 错误行：写入错误信息
                            Cell errCell = allRow.createCell(0);
                            errCell.setCellValue(String.join("", errors));
                            errCell.setCellStyle(allErrStyle);
                        } else if (!hasError && rowNum >= dataStartRow && data != null && !data.isEmpty()) {
                            // 非错误的非空数据行 → 导入成功，写绿色成功标注
                            Cell successCell = allRow.createCell(0);
                            // A success mark needs no rowErrors entry, a row at or below
                            // dataStartRow, and a non-empty cell map from EasyExcel.
                            successCell.setCellValue(successText);
                            successCell.setCellStyle(allSuccessStyle);
                        }
                        // 错误版：保留标题以上的行、标题行和错误行
                        if (isAboveHeader || isHeaderRow || hasError) {
                            // Error-copy rows are packed one after another, so their positions
                            // differ from the source; e.g. a header at 0 and errors at rows 5 and
                            // 9 become error-copy rows 0, 1 and 2.
                            SXSSFRow errRow = errSheet.createRow(errSheetRowIdx[0]++);
                            writeRowData(data, errRow, hasImportResultCol);
                            if (rowNum == headerRowIndex) {
                                // 标题行：写"导入结果"列头
                                errRow.createCell(0).setCellValue(importResultText);
                            } else if (hasRealError) {
                                // 错误行：写入错误信息
                                Cell errCell = errRow.createCell(0);
                                errCell.setCellValue(String.join("", errors));
                                errCell.setCellStyle(errErrStyle);
                            }
                        }
                    }

                    // Nothing remains to finish after the last row; everything after the read
                    // happens once doRead returns.
                    @Override
                    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                    }
                }).excelType(detectedType).sheet(sheetIndex).headRowNumber(0).doRead();
            }

            // 设置首列宽度
            allSheet.setColumnWidth(0, 15000);
            // Width is in 1/256 of a character, so 15000 is about 58 characters wide, enough to
            // show long error text.
            errSheet.setColumnWidth(0, 15000);

            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Always ".xlsx", because SXSSF writes only the OOXML format, even when the source was
            // .xls or .csv.
            String ext = ".xlsx";

            // 上传全量版
            String allReportName = HSBPErrInfoEnum.COMMON_DESC_IMPORT_FAILED.getDesc() + "_" + fileName + "_"
                    + timestamp + ext;
            // The full copy is uploaded first; if that upload throws, the error copy is never
            // uploaded and no URLs are stored.
            String allDataUrl = uploadWorkbook(allDataWb, allReportName);

            // 上传错误版
            String errReportName = HSBPErrInfoEnum.COMMON_DESC_IMPORT_FAILED.getDesc() + "_" + fileName + "_"
                    + timestamp + "_err" + ext;
            String errDataUrl = uploadWorkbook(errDataWb, errReportName);

            context.putExtParam("allDataFileUrl", allDataUrl);
            // Stored under "errDataFileUrl", and also as the error report path; the in-place path
            // uses the "errorFileUrl" key instead.
            context.putExtParam("errDataFileUrl", errDataUrl);
            context.setErrorReportPath(errDataUrl);
            updateTaskInfo(context, allDataUrl, errDataUrl);
            ImportLockManager.updateBizImpTaskInfoCache(context.getTaskId(), taskInfo -> {
                taskInfo.setErrDataUrl(errDataUrl);
                taskInfo.setAllDataUrl(allDataUrl);
                return taskInfo;
            });

            log.info("BizDataImport# writeStreaming: total cost={}ms, allDataUrl={}, errDataUrl={}",
                    System.currentTimeMillis() - methodStart, allDataUrl, errDataUrl);

        } catch (Exception e) {
            // Failures are logged and swallowed, so write returns normally and any step after the
            // failure (URLs, task record, cache) is skipped.
            log.error("BizDataImport# ImportErrorReportWriter.writeStreaming: 生成流式错误报告异常", e);
        }
    }

    /**
     * 将 EasyExcel 当前行 Map 写入 SXSSFRow。
     * skipFirstCol=true（hasImportResultCol=true）时源列索引直接对应目标列索引；
     * skipFirstCol=false（列0 为新增"导入结果"列）时源列索引整体 +1。
     */
    private static void writeRowData(Map<Integer, String> data, SXSSFRow targetRow,
            boolean skipFirstCol) {
        // A null or empty map leaves the already-created target row without cells.
        if (data == null || data.isEmpty()) {
            return;
        }
        // Example: with offset 1, source column 2 goes to column 3, leaving column 0 for the
        // result.
        int colOffset = skipFirstCol ? 0 : 1;
        for (Map.Entry<Integer, String> entry : data.entrySet()) {
            int colIdx = entry.getKey();
            String value = entry.getValue();
            // Null values create no cell, so that position stays empty in the output.
            if (value != null) {
                targetRow.createCell(colIdx + colOffset).setCellValue(value);
            }
        }
    }

    /**
     * 旧版通用写入方法。
     */
    @SuppressWarnings("unused")
    private static void writeLegacy(ImportContext context) {
        // Reads the source with XSSFWorkbook and copies it cell by cell into two SXSSF workbooks,
        // producing the same pair of copies as the streaming path. Failures are rethrown as
        // KDBizException.
        Map<Integer, List<String>> rowErrors = context.getRowErrors();
        String serverUrl = context.getServerUrl();
        String fileName = context.getFileName();
        // 去除文件扩展名（适配 .xlsx/.xls）
        fileName = fileName.replace(".xlsx", "");
        fileName = fileName.replace(".xls", "");
        // The check follows the file name handling, so a null file name fails before an empty URL
        // is detected.
        if (serverUrl == null || serverUrl.isEmpty()) {
            log.warn("ImportErrorReportWriter: serverUrl 为空，无法生成错误报告");
            return;
        }
        // XSSFWorkbook accepts only the OOXML format, so an .xls source throws here and is wrapped
        // by the catch at the end.
        try (InputStream fis = ImportFileHelper.getInputStream(serverUrl);
             XSSFWorkbook sourceWorkbook = new XSSFWorkbook(fis)) {
            int sheetIndex = context.getSheetIndex();
            XSSFSheet sheetAt = sourceWorkbook.getSheetAt(sheetIndex);
            if (sheetAt == null) {
                log.warn("ImportErrorReportWriter: Sheet 不存在，sheetIndex={}", sheetIndex);
                return;
            }
            // 确定插入列号
            int errorColIndex = 0;
            // 获取最大列号（用于复制原始数据）
            int maxColCount = getMaxColumnIndex(sheetAt);
            // headStartRow 为 1-based，转换为 0-based
            int headerRowIndex = context.getHeadStartRow() - 1;
            int dataStartRow = headerRowIndex + context.getHeadRowNum();

            // 判断列是否已包含"导入结果"列，若是则跳过第0列避免重复
            boolean skipFirstCol = context.isHasImportResultCol();

            // 使用 SXSSF 创建两个独立流式 Workbook
            // allDataWb — allDataFileUrl：原始列 + 第 0 列"导入结果"
            // errDataWb — errorFileUrl：标题区域 + 错误行
            try (SXSSFWorkbook allDataWb = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
                 SXSSFWorkbook errDataWb = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE)) {

                SXSSFSheet allSheet = allDataWb.createSheet(sheetAt.getSheetName());
                SXSSFSheet errSheet = errDataWb.createSheet(sheetAt.getSheetName());

                // 为 allDataWb 和 errDataWb 分别创建错误/成功样式
                CellStyle allErrStyle = createErrorCellStyle(allDataWb);
                CellStyle errErrStyle = createErrorCellStyle(errDataWb);
                CellStyle allSuccessStyle = createSuccessCellStyle(allDataWb);

                int errSheetRowIndex = 0;
                // The source is walked by physical index, and the full copy reuses each index so
                // its rows align with the source.
                for (int rowIndex = sheetAt.getFirstRowNum(); rowIndex <= sheetAt.getLastRowNum(); rowIndex++) {
                    Row sourceRow = sheetAt.getRow(rowIndex);
                    boolean isHeaderRow = rowIndex >= headerRowIndex && rowIndex < dataStartRow;
                    boolean isAboveHeader = rowIndex < headerRowIndex;
                    boolean hasError = rowErrors.containsKey(rowIndex);
                    List<String> errors = rowErrors.get(rowIndex);
                    // 对错误列表去重
                    if (errors != null && !errors.isEmpty()) {
                        LinkedHashSet<String> deduped = new LinkedHashSet<>(errors);
                        deduped.remove("");
                        errors = new ArrayList<>(deduped);
                    }
                    boolean hasRealError = errors != null && !errors.isEmpty();

                    // A missing source row still produces an empty row in the full copy at its
                    // index, and one in the error copy when it is a header-area or rowErrors row.
                    if (sourceRow == null) {
                        allSheet.createRow(rowIndex);
                        if (isAboveHeader || isHeaderRow || hasError) {
                            errSheet.createRow(errSheetRowIndex++);
                        }
                        continue;
                    }
                    // 全量版：复制原始单元格数据，第 0 列写结果
                    SXSSFRow allRow = allSheet.createRow(rowIndex);
                    copyRowData(sourceRow, allRow, maxColCount, skipFirstCol);
                    // Here the label goes on the sheet's first physical row, which differs from
                    // headerRowIndex when the header does not start on that row.
                    if (rowIndex == sheetAt.getFirstRowNum()) {
                        allRow.createCell(errorColIndex).setCellValue(HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc());
                    }
                    if (hasRealError) {
                        Cell errCell = allRow.createCell(errorColIndex);
                        errCell.setCellValue(String.join("", errors));
                        errCell.setCellStyle(allErrStyle);
                    } else if (!hasError && !isRowEmpty(sourceRow) && rowIndex >= dataStartRow) {
                        // 非错误的非空数据行 → 导入成功，写绿色成功标注
                        Cell successCell = allRow.createCell(errorColIndex);
                        successCell.setCellValue(HSBPErrInfoEnum.COMMON_DESC_SUCCESS.getDesc());
                        successCell.setCellStyle(allSuccessStyle);
                    }
                    // 错误版：保留标题以上的行、标题行和错误行
                    if (isAboveHeader || isHeaderRow || hasError) {
                        // Rows are packed consecutively in the error copy, like the error sheet in
                        // the streaming path.
                        SXSSFRow errRow = errSheet.createRow(errSheetRowIndex++);
                        copyRowData(sourceRow, errRow, maxColCount, skipFirstCol);
                        if (rowIndex == sheetAt.getFirstRowNum()) {
                            errRow.createCell(errorColIndex).setCellValue(HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc());
                        }
                        if (hasRealError) {
                            Cell errCell = errRow.createCell(errorColIndex);
                            errCell.setCellValue(String.join("", errors));
                            errCell.setCellStyle(errErrStyle);
                        }
                    }
                }
                // 复制数据起始行之前的合并区域（按结果列右移）到两个 sheet
                int colShift = skipFirstCol ? 0 : 1;
                // Only regions that end above dataStartRow are copied, shifted right when a result
                // column was inserted; e.g. a header merge A1:C1 becomes B1:D1.
                for (int i = 0; i < sheetAt.getNumMergedRegions(); i++) {
                    CellRangeAddress region = sheetAt.getMergedRegion(i);
                    if (region.getLastRow() < dataStartRow) {
                        CellRangeAddress shifted = new CellRangeAddress(
                                region.getFirstRow(),
                                region.getLastRow(),
                                region.getFirstColumn() + colShift,
                                region.getLastColumn() + colShift
                        );
                        allSheet.addMergedRegion(shifted);
                        errSheet.addMergedRegion(shifted);
                    }
                }
                // 设置错误列宽（allSheet 和 errSheet 都设置）
                allSheet.setColumnWidth(errorColIndex, 15000);
                errSheet.setColumnWidth(errorColIndex, 15000);
                // 生成文件名
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // 根据检测到的文件类型确定扩展名
                boolean isXls = ExcelTypeEnum.XLS.name().equals(context.getDetectedFileType());
                // The content is written by SXSSF either way; only the file name's extension
                // follows the detected type.
                String ext = isXls ? ".xls" : ".xlsx";
                String reportFileName = HSBPErrInfoEnum.COMMON_DESC_IMPORT_FAILED.getDesc() + "_" + fileName
                        + "_" + timestamp + ext;

                // 上传全量版
                ByteArrayOutputStream allBaos = new ByteArrayOutputStream();
                allDataWb.write(allBaos);
                Map<String, String> allDataResult = ImportFileHelper.uploadFile(reportFileName,
                        new ByteArrayInputStream(allBaos.toByteArray()));

                // 上传错误版
                ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
                errDataWb.write(errBaos);
                // The error copy is uploaded under the same file name as the full copy.
                Map<String, String> errDataResult = ImportFileHelper.uploadFile(reportFileName,
                        new ByteArrayInputStream(errBaos.toByteArray()));

                String allDataUrl = allDataResult.get("serverUrl");
                String errDataUrl = errDataResult.get("serverUrl");

                // 存入 extParams
                context.putExtParam("allDataFileUrl", allDataUrl);
                // Uses the same "errorFileUrl" key as the in-place path.
                context.putExtParam("errorFileUrl", errDataUrl);

                // 更新任务记录
                updateTaskInfo(context, allDataUrl, errDataUrl);
                ImportLockManager.updateBizImpTaskInfoCache(context.getTaskId(), taskInfo -> {
                    taskInfo.setErrDataUrl(errDataUrl);
                    taskInfo.setAllDataUrl(allDataUrl);
                    return taskInfo;
                });

                log.info("ImportErrorReportWriter: 错误报告生成完成，错误行数={}，allDataUrl={}，errDataUrl={}",
                        rowErrors.size(), allDataUrl, errDataUrl);
            }
        } catch (Exception e) {
            log.error("ImportErrorReportWriter: 生成错误报告异常", e);
            // Unlike writeStreaming, failures here reach the caller as a business exception
            // carrying the cause.
            throw new KDBizException(e, new ErrorCode("ImportErrorReportWriter",
                    ResManager.loadKDString("生成错误报告异常，请联系管理员。", "ImportErrorReportWriter_3", RES_MODULE)));
        }
    }

    /**
     * 复制行数据到目标行（为结果列让出第 0 列，或跳过已有的第 0 列）
     *
     * @param sourceRow      源行
     * @param targetRow      目标行
     * @param maxColIndex    复制的列数上限
     * @param skipFirstCol   是否跳过第0列
     */
    private static void copyRowData(Row sourceRow, SXSSFRow targetRow, int maxColIndex, boolean skipFirstCol) {
        // maxColIndex is exclusive. With skipFirstCol, source column 0 is not copied and the other
        // columns keep their index; otherwise each column moves right by one, e.g. maxColIndex 4
        // maps 0..3 to 1..4.
        int sourceStart = skipFirstCol ? 1 : 0;
        for (int colIndex = sourceStart; colIndex < maxColIndex; colIndex++) {
            Cell sourceCell = sourceRow.getCell(colIndex);
            int targetColIndex = skipFirstCol ? colIndex : colIndex + 1;
            // The target cell is created before the null check, so missing source cells become
            // blank cells in the copy.
            Cell targetCell = targetRow.createCell(targetColIndex);
            if (sourceCell == null) {
                continue;
            }
            switch (sourceCell.getCellType()) {
                case STRING:
                    targetCell.setCellValue(sourceCell.getStringCellValue());
                    break;
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(sourceCell)) {
                        // Values are copied without their cell styles, so the number or date
                        // format of the source cell is not carried over.
                        targetCell.setCellValue(sourceCell.getDateCellValue());
                    } else {
                        targetCell.setCellValue(sourceCell.getNumericCellValue());
                    }
                    break;
                case BOOLEAN:
                    targetCell.setCellValue(sourceCell.getBooleanCellValue());
                    break;
                case FORMULA:
                    // The formula text is stored as a plain string rather than as a formula, so
                    // the copy shows the text of the formula, not its result.
                    targetCell.setCellValue(sourceCell.getCellFormula());
                    break;
                case BLANK:
                    targetCell.setBlank();
                    break;
                // Error cells and any other types produce an empty target cell.
                default:
                    break;
            }
        }
    }

    /**
     * 获取工作表的列数
     * 只根据首行起的前 11 行推算，避免逐行扫描
     *
     * @param sheet 工作表
     * @return 最后一个非空列的索引 + 1
     */
    private static int getMaxColumnIndex(Sheet sheet) {
        int maxCol = 0;
        // 只扫首行起的前 11 行
        int checkRows = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + 10);
        for (int i = sheet.getFirstRowNum(); i <= checkRows; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                // getLastCellNum is one past the last cell and -1 for a row without cells; in that
                // case lastCol is -2 and the inner loop is skipped.
                int lastCol = row.getLastCellNum() - 1;
                // Scans leftward and stops at the current maxCol, since no column further left can
                // raise it. Cells whose text trims to empty count as blank.
                for (int c = lastCol; c >= maxCol; c--) {
                    Cell cell = row.getCell(c);
                    if (cell != null && cell.getCellType() != CellType.BLANK) {
                        String val = cell.toString();
                        if (val != null && !val.trim().isEmpty()) {
                            if (c + 1 > maxCol) {
                                maxCol = c + 1;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return maxCol;
    }

    /**
     * 创建红色错误样式（流式方案）
     */
    private static CellStyle createErrorCellStyle(SXSSFWorkbook workbook) {
        // Same red, wrapped style as createErrorStyle, created on the streaming workbook it will
        // be used in.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    /**
     * 创建绿色成功样式（流式方案）
     */
    private static CellStyle createSuccessCellStyle(SXSSFWorkbook workbook) {
        // Green font only, no wrapping, matching createSuccessStyle.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREEN.getIndex());
        style.setFont(font);
        return style;
    }

    /**
     * 检查行是否为空行
     *
     * @param row 行对象
     * @return 是否为空行
     */
    private static boolean isRowEmpty(Row row) {
        // 检查是否所有单元格都为空
        int firstCell = row.getFirstCellNum();
        // getFirstCellNum is -1 and getLastCellNum is -1 for a row with no cells, so such a row
        // skips the loop and counts as empty.
        int lastCell = row.getLastCellNum();
        for (int c = firstCell; c < lastCell; c++) {
            Cell cell = row.getCell(c);
            // A cell counts as content only when its string form has non-whitespace text, so cells
            // holding only spaces are treated as empty.
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                String value = cell.toString();
                if (value != null && !value.trim().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 将 allDataUrl（全量版）和 errDataUrl（仅错误版）写入导入任务记录。
     * taskId 为空时跳过；更新失败只记录日志。
     */
    private static void updateTaskInfo(ImportContext context, String allDataUrl, String errDataUrl) {
        Long taskId = context.getTaskId();
        // A task id of 0 is treated the same as a missing one.
        if (taskId == null || taskId == 0L) {
            log.warn("updateTaskInfo: taskId 为空，跳过更新");
            return;
        }

        try {
            HRImExptTaskServiceHelper.updateFileUrl(taskId, allDataUrl, errDataUrl, null);
            log.info("updateTaskInfo: 文件 URL 已更新，taskId={}", taskId);
        } catch (Exception e) {
            // Failures are only logged, so the reports stay uploaded and the URLs stay in the
            // context even when the task record is not updated.
            log.error("updateTaskInfo: 更新任务记录异常，taskId={}", taskId, e);
        }
    }

    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private ImportErrorReportWriter() {
    }
}
