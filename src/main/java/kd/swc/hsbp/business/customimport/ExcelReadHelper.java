/*
 * Reads spreadsheet uploads held in the platform temp file cache with EasyExcel to list sheet
 * names, collect preview rows and check that an import file has data and an import-result column.
 * Every reader opens the cached stream by key, picks the parser type from the original file name
 * through resolveExcelType, and receives rows as column-index-to-text maps with headRowNumber 0,
 * so each row's index is its zero-based position in the file. readSheetNamesAndPreviewRows parses
 * every sheet in one pass, and its per-sheet rows can be passed to checkFileFromCache to apply
 * checkFile's rules without reopening the file. A missing stream and parse failures become
 * KDBizException with localized messages, except in readPreviewRows, which logs and returns the
 * rows it has.
 */
package kd.swc.hsbp.business.customimport;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

/**
 * EasyExcel 公共读取工具类
 * <p>
 * 读取临时文件缓存中的 Excel/CSV 文件，获取 sheet 名称、预览行数据并校验文件内容。
 */
public class ExcelReadHelper {

    private static Log log = LogFactory.getLog(ExcelReadHelper.class);

    /**
     * Resource module passed to ResManager.loadKDString for every localized error message in this
     * class.
     */
    private static final String RES_MODULE = "swc-hsbp-business";

    public ExcelReadHelper() {
    }

    /**
     * 获取Excel文件的所有sheet名称
     *
     * @param filePath 文件缓存key
     * @return sheet名称列表
     */
    public static List<String> readSheet(String filePath) {
        // A null file name never takes the CSV shortcut, so the file is always handed to
        // EasyExcel.
        return readSheet(filePath, null);
    }

    /**
     * 获取Excel文件的所有sheet名称（使用 EasyExcel 读取）
     * <p>
     * 兼容 .csv：CSV 文件无 sheet 概念，直接返回默认 "Sheet1"。
     *
     * @param filePath 文件缓存key
     * @param fileName 原始文件名，用于判断是否为 CSV
     * @return sheet名称列表，CSV 文件返回 ["Sheet1"]
     * @throws KDBizException 文件读取失败时
     */
    public static List<String> readSheet(String filePath, String fileName) {
        long methodStart = System.currentTimeMillis();
        // The extension check ignores case, so "DATA.CSV" also gets the single default sheet name
        // without the cache being opened.
        if (fileName != null && fileName.toLowerCase().endsWith(".csv")) {
            List<String> sheetNames = new java.util.ArrayList<>(1);
            sheetNames.add("Sheet1");
            return sheetNames;
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream fis = tempFileCache.getInputStream(filePath)) {
            // A null stream means the cache no longer holds the key, so the caller is told to
            // upload again rather than shown a format error.
            if (fis == null) {
                throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("文件读取失败，文件可能已过期，请重新上传。", "ExcelReadHelper_0", RES_MODULE, new Object[0])));
            }
            // No excel type is set here, so EasyExcel has to work out the format from the stream
            // itself. Only the sheet list is built; no rows are parsed.
            ExcelReader excelReader = EasyExcel.read(fis).build();
            List<ReadSheet> sheets;
            try {
                sheets = excelReader.excelExecutor().sheetList();
            } finally {
                // Held until the list is read: an unreachable reader may be finalized, and so
                // finished and its workbook closed, while the list is still being read.
                excelReader.finish();
            }
            List<String> sheetNames = new java.util.ArrayList<>(sheets.size());
            for (ReadSheet sheet : sheets) {
                sheetNames.add(sheet.getSheetName());
            }
            log.info("BizDataImport# ExcelReadHelper.readSheet: total cost={}ms, sheetCount={}",
                System.currentTimeMillis() - methodStart, sheetNames.size());
            return sheetNames;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("readSheet: EasyExcel解析失败, filePath={}", filePath, e);
            // Any other failure, including an unreadable or non-spreadsheet stream, is reported to
            // the user as an unsupported format.
            throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("不支持的文件格式，请提供.xls或.xlsx文件", "ExcelReadHelper_1", RES_MODULE, new Object[0])));
        }
    }

    /**
     * 文件校验结果
     */
    public static class FileCheckResult {
        /** 文件是否为空（校验范围内无数据行） */
        private boolean empty;
        /** 表头行首列是否为"导入结果"列 */
        private boolean hasImportResultCol;
        /** 检测到的 Excel 类型 */
        private ExcelTypeEnum detectedExcelType;

        public boolean isEmpty() {
            return empty;
        }

        public void setEmpty(boolean empty) {
            this.empty = empty;
        }

        public boolean isHasImportResultCol() {
            return hasImportResultCol;
        }

        public void setHasImportResultCol(boolean hasImportResultCol) {
            this.hasImportResultCol = hasImportResultCol;
        }

        public ExcelTypeEnum getDetectedExcelType() {
            return detectedExcelType;
        }

        public void setDetectedExcelType(ExcelTypeEnum detectedExcelType) {
            this.detectedExcelType = detectedExcelType;
        }
    }

    /**
     * 一次读取同时获取 sheet 名称列表、每个 sheet 的前 N 行预览数据，以及按文件名推断的 Excel 类型。
     * <p>
     * 只打开一次文件流；每个 sheet 仅保留前 maxRows 行。
     * <p>
     * 兼容 .csv：CSV 文件无 sheet 概念，使用默认 sheet 名 "Sheet1"，预览行从 CSV 直接读取。
     *
     * @param filePath 缓存key
     * @param maxRows  预览行数
     * @param fileName 原始文件名（用于判断是否为 CSV 文件，可为 null）
     * @return SheetAndPreviewResult 包含 sheet 名称列表、全部 sheet 的预览数据和检测到的 Excel 类型
     */
    public static SheetAndPreviewResult readSheetNamesAndPreviewRows(String filePath, int maxRows, String fileName) {
        long methodStart = System.currentTimeMillis();
        SheetAndPreviewResult result = new SheetAndPreviewResult();
        // The CSV branch delegates to readPreviewRows with sheet 0, so read errors are logged
        // there and yield an empty or partial list instead of an exception. The detected type is
        // left unset on this path.
        if (fileName != null && fileName.toLowerCase().endsWith(".csv")) {
            result.getSheetNames().add("Sheet1");
            List<Map<Integer, String>> csvRows = readPreviewRows(filePath, 0, maxRows, fileName);
            result.getAllSheetPreviewRows().put(0, csvRows);
            return result;
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The type is resolved from the name before the stream is opened, so it costs no IO and is
        // returned even if parsing later fails.
        ExcelTypeEnum detectedType = resolveExcelType(fileName);
        result.setDetectedExcelType(detectedType);
        try (InputStream fis = tempFileCache.getInputStream(filePath)) {
            if (fis == null) {
                throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("文件读取失败，文件可能已过期，请重新上传。", "ExcelReadHelper_0", RES_MODULE, new Object[0])));
            }
            // The listener writes straight into the result's map, so rows collected during parsing
            // need no copy afterwards.
            Map<Integer, List<Map<Integer, String>>> sheetDataMap = result.getAllSheetPreviewRows();
            final int currentMaxRows = maxRows;
            ExcelReader excelReader = EasyExcel.read(fis, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    // Rows are grouped by the zero-based sheet number of the sheet being parsed,
                    // which matches the index used for readSheets below.
                    int sheetNo = context.readSheetHolder().getSheetNo();
                    int rowNum = context.readRowHolder().getRowIndex();
                    // Rows at or past maxRows are ignored, but parsing continues to the end of
                    // each sheet; with maxRows 10, row indexes 0 to 9 are kept.
                    if (rowNum >= currentMaxRows) {
                        return;
                    }
                    // A sheet gets an entry only once one of its rows within the limit arrives, so
                    // a sheet with no such rows has no key in the map.
                    List<Map<Integer, String>> rows = sheetDataMap.computeIfAbsent(sheetNo, k -> new ArrayList<>(currentMaxRows));
                    // When the index jumps because rows were not delivered, null placeholders keep
                    // list position equal to row index; if rows 0 and 3 arrive, the list becomes
                    // [row0, null, null, row3].
                    while (rows.size() < rowNum) {
                        rows.add(null);
                    }
                    rows.add(data);
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).excelType(detectedType).build();
            try {
                // The sheet list is taken from the reader before reading, so names keep workbook
                // order and the later loop can rebuild each sheet by index.
                List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();
                for (ReadSheet sheet : sheets) {
                    result.getSheetNames().add(sheet.getSheetName());
                }
                long readEnd = System.currentTimeMillis();
                log.info("BizDataImport# readSheetNamesAndPreviewRows: readSheet cost={}ms, sheetCount={}", readEnd - methodStart, result.getSheetNames().size());
                int sheetCount = sheets.size();
                List<ReadSheet> readSheets = new ArrayList<>(sheetCount);
                for (int i = 0; i < sheetCount; i++) {
                    ReadSheet sheetToRead = new ReadSheet(i);
                    // Header row number 0 makes every row, including headers, reach invoke, so
                    // headerRow and dataStartRow in checkFileFromCache can index the cached list
                    // directly.
                    sheetToRead.setHeadRowNumber(0);
                    readSheets.add(sheetToRead);
                }
                // All sheets are read in this single call on the same stream and listener, which
                // is why the file is opened only once.
                excelReader.read(readSheets);
            } finally {
                // Runs in finally so the reader is finished even when sheetList or read throws.
                excelReader.finish();
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("readSheetNamesAndPreviewRows: 读取失败, filePath={}", filePath, e);
            throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("不支持的文件格式，请提供.xls或.xlsx文件", "ExcelReadHelper_1", RES_MODULE, new Object[0])));
        }
        // allSheetsRead counts only sheets that produced at least one row within the limit, so it
        // can be lower than sheetCount.
        log.info("BizDataImport# readSheetNamesAndPreviewRows: total cost={}ms, sheetCount={}, allSheetsRead={}",
            System.currentTimeMillis() - methodStart, result.getSheetNames().size(), result.getAllSheetPreviewRows().size());
        return result;
    }

    /**
     * readSheetNamesAndPreviewRows 的返回结果
     */
    public static class SheetAndPreviewResult {
        private List<String> sheetNames = new java.util.ArrayList<>(4);
        private Map<Integer, List<Map<Integer, String>>> allSheetPreviewRows = new java.util.HashMap<>(4);
        /** 检测到的 Excel 类型 */
        private ExcelTypeEnum detectedExcelType;

        public List<String> getSheetNames() {
            return sheetNames;
        }

        public void setSheetNames(List<String> sheetNames) {
            this.sheetNames = sheetNames;
        }

        public Map<Integer, List<Map<Integer, String>>> getAllSheetPreviewRows() {
            return allSheetPreviewRows;
        }

        public void setAllSheetPreviewRows(Map<Integer, List<Map<Integer, String>>> allSheetPreviewRows) {
            this.allSheetPreviewRows = allSheetPreviewRows;
        }

        public ExcelTypeEnum getDetectedExcelType() {
            return detectedExcelType;
        }

        public void setDetectedExcelType(ExcelTypeEnum detectedExcelType) {
            this.detectedExcelType = detectedExcelType;
        }
    }

    /**
     * 按文件头检测 Excel 类型，目前固定返回 XLSX
     */
    private static ExcelTypeEnum detectExcelTypeByHeader(byte[] header, int readCount, String fileName) {
        return ExcelTypeEnum.XLSX;
    }

    /**
     * 根据文件名直接推断 Excel 类型（零 IO）
     *
     * @param fileName 原始文件名
     * @return 推断的 Excel 类型
     */
    private static ExcelTypeEnum resolveExcelType(String fileName) {
        // A null name falls back to XLSX, as does any name without a .csv or .xls ending; for
        // example "a.XLS" gives XLS, "a.xlsx" and "a.txt" give XLSX.
        if (fileName == null) {
            return ExcelTypeEnum.XLSX;
        }
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".csv")) {
            return ExcelTypeEnum.CSV;
        }
        if (lowerName.endsWith(".xls") && !lowerName.endsWith(".xlsx")) {
            return ExcelTypeEnum.XLS;
        }
        return ExcelTypeEnum.XLSX;
    }

    /**
     * 校验Excel文件的有效性和配置正确性
     * <p>
     * 通过 EasyExcel 事件驱动模式获取 rowIndex，同时追踪导入结果列和是否有数据。
     *
     * @param filePath     Excel文件路径
     * @param sheetIndex   Excel sheet索引
     * @param headerRow    头部开始行，0开始
     * @param dataStartRow 起始行号
     * @param checkRows    校验行数
     * @return FileCheckResult 包含空标志和导入结果列标志
     */
    public static FileCheckResult checkFile(String filePath, int sheetIndex, int headerRow, int dataStartRow,
            int checkRows) {
        return checkFile(filePath, sheetIndex, headerRow, dataStartRow, checkRows, null);
    }

    /**
     * 校验Excel文件的有效性和配置正确性
     * <p>
     * 通过 EasyExcel 事件驱动模式获取 rowIndex，同时追踪导入结果列和是否有数据。
     * Excel 类型按文件名推断。
     *
     * @param filePath     Excel文件路径
     * @param sheetIndex   Excel sheet索引
     * @param headerRow    头部开始行，0开始
     * @param dataStartRow 起始行号
     * @param checkRows    校验行数
     * @param fileName     原始文件名（用于 Excel 类型推断，可为 null）
     * @return FileCheckResult 包含空标志和导入结果列标志
     */
    public static FileCheckResult checkFile(String filePath, int sheetIndex, int headerRow, int dataStartRow,
            int checkRows, String fileName) {
        long methodStart = System.currentTimeMillis();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Atomic booleans let the anonymous listener set flags that the method reads after
        // parsing; a plain local could not be assigned from inside it.
        final java.util.concurrent.atomic.AtomicBoolean hasData = new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicBoolean hasImportResultCol = new java.util.concurrent.atomic.AtomicBoolean(false);
        // The header check compares against this enum description exactly, so extra spaces or
        // other text in the cell do not count.
        final String importResultText = HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc();
        ExcelTypeEnum detectedType = resolveExcelType(fileName);
        try (InputStream rawStream = tempFileCache.getInputStream(filePath)) {
            long streamOpenTime = System.currentTimeMillis();
            log.info("BizDataImport# ExcelReadHelper.checkFile: getInputStream cost={}ms, filePath={}",
                streamOpenTime - methodStart, filePath);
            if (rawStream == null) {
                throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("文件读取失败，文件可能已过期，请重新上传。", "ExcelReadHelper_0", RES_MODULE, new Object[0])));
            }
            long detectTime = System.currentTimeMillis();
            log.info("BizDataImport# ExcelReadHelper.checkFile: detectType cost={}ms, detectedType={}",
                detectTime - streamOpenTime, detectedType);
            EasyExcel.read(rawStream, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    int rowNum = context.readRowHolder().getRowIndex();
                    // 检查表头行是否包含导入结果列
                    if (rowNum == headerRow && data != null) {
                        String firstColValue = data.get(0);
                        if (importResultText.equals(firstColValue)) {
                            hasImportResultCol.set(true);
                        }
                    }
                    // 在 [dataStartRow, dataStartRow + checkRows) 范围内、且尚未找到数据时检查是否有数据
                    if (!hasData.get() && rowNum >= dataStartRow && rowNum < dataStartRow + checkRows
                            && data != null && !data.isEmpty()) {
                        hasData.set(true);
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).excelType(detectedType).sheet(sheetIndex).headRowNumber(0).doRead();
            long parseTime = System.currentTimeMillis();
            log.info("BizDataImport# ExcelReadHelper.checkFile: EasyExcel parse cost={}ms, sheetIndex={}",
                parseTime - detectTime, sheetIndex);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("checkFile: EasyExcel解析失败, filePath={}, detectedType={}", filePath, detectedType, e);
            // Parse failures here are reported with the same expired-file message as a missing
            // stream, not the format message used by the other readers.
            throw new KDBizException(new ErrorCode("ExcelReadHelper", ResManager.loadKDString("文件读取失败，文件可能已过期，请重新上传。", "ExcelReadHelper_0", RES_MODULE, new Object[0])));
        }
        FileCheckResult result = new FileCheckResult();
        // Empty means that no non-empty row arrived inside the check window, not that the sheet
        // has no rows at all.
        result.setEmpty(!hasData.get());
        result.setHasImportResultCol(hasImportResultCol.get());
        result.setDetectedExcelType(detectedType);
        log.info("BizDataImport# ExcelReadHelper.checkFile: total cost={}ms, isEmpty={}, hasImportResultCol={}, detectedType={}",
            System.currentTimeMillis() - methodStart, result.isEmpty(), result.isHasImportResultCol(), detectedType);
        return result;
    }

    /**
     * 从已缓存的预览行数据检查文件（零 IO）
     *
     * @param cachedRows   已缓存的预览行数据（来自 readSheetNamesAndPreviewRows）
     * @param headerRow    头部开始行，0开始
     * @param dataStartRow 起始行号（数据起始行）
     * @param checkRows    校验行数
     * @return FileCheckResult 包含空标志和导入结果列标志
     */
    public static FileCheckResult checkFileFromCache(List<Map<Integer, String>> cachedRows, int headerRow, int dataStartRow,
            int checkRows) {
        FileCheckResult result = new FileCheckResult();
        // A null or empty list is reported as empty and without the import-result column, since
        // there is no header row to test.
        if (cachedRows == null || cachedRows.isEmpty()) {
            result.setEmpty(true);
            return result;
        }
        // 检查表头行是否包含导入结果列
        final String importResultText = HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc();
        // A header row beyond the cached rows, for example when headerRow is past the preview
        // limit, leaves the column flag false instead of failing.
        if (headerRow >= 0 && headerRow < cachedRows.size()) {
            Map<Integer, String> headerRowData = cachedRows.get(headerRow);
            if (headerRowData != null) {
                String firstColValue = headerRowData.get(0);
                if (importResultText.equals(firstColValue)) {
                    result.setHasImportResultCol(true);
                }
            }
        }
        // 检查数据行是否有数据
        boolean hasData = false;
        // The window is cut to the cached size: with 4 cached rows, dataStartRow 2 and checkRows
        // 5, only rows 2 and 3 are checked, so data past the preview limit cannot clear the empty
        // flag.
        int endRow = Math.min(dataStartRow + checkRows, cachedRows.size());
        for (int rowNum = dataStartRow; rowNum < endRow; rowNum++) {
            Map<Integer, String> rowData = cachedRows.get(rowNum);
            // Null placeholders and empty maps are both treated as having no data.
            if (rowData != null && !rowData.isEmpty()) {
                hasData = true;
                break;
            }
        }
        result.setEmpty(!hasData);
        return result;
    }

    /**
     * 读取Excel指定sheet的前N行数据（用于导入配置页面预览）
     * <p>
     * 通过 EasyExcel 事件驱动模式仅读取前 maxRows 行，读到上限后提前终止解析。
     *
     * @param filePath   Excel文件路径
     * @param sheetIndex sheet索引，0开始
     * @param maxRows    最大读取行数
     * @param fileName   原始文件名
     * @return 行数据列表，每行为列索引→值的Map；如果文件为空或读取失败返回已读取的行
     */
    public static List<Map<Integer, String>> readPreviewRows(String filePath, int sheetIndex, int maxRows,
            String fileName) {
        long methodStart = System.currentTimeMillis();
        // The list is created before the stream is opened so that every exit path, including the
        // early returns and the catch, hands back the same list.
        List<Map<Integer, String>> rows = new java.util.ArrayList<>(maxRows);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ExcelTypeEnum detectedType = resolveExcelType(fileName);
        try (InputStream rawStream = tempFileCache.getInputStream(filePath)) {
            if (rawStream == null) {
                // A missing stream is logged and an empty list is returned instead of throwing,
                // unlike the other readers in this class.
                log.error("readPreviewRows: 文件流为空, filePath={}", filePath);
                return rows;
            }
            try {
                EasyExcel.read(rawStream, new AnalysisEventListener<Map<Integer, String>>() {
                    public void invoke(Map<Integer, String> data, AnalysisContext context) {
                        int rowNum = context.readRowHolder().getRowIndex();
                        // Unlike readSheetNamesAndPreviewRows, this reader stops parsing as soon
                        // as a row index reaches maxRows by throwing the private stop exception;
                        // with maxRows 5, the row at index 5 ends the read and is not stored.
                        if (rowNum >= maxRows) {
                            // 通过异常停止解析
                            throw new ExcelReadStopException();
                        }
                        // 行号不连续时用 null 占位
                        while (rows.size() < rowNum) {
                            rows.add(null);
                        }
                        rows.add(data);
                    }

                    public void doAfterAllAnalysed(AnalysisContext context) {
                    }
                }).excelType(detectedType).sheet(sheetIndex).headRowNumber(0).doRead();
            } catch (ExcelReadStopException ignored) {
            }
            log.info("BizDataImport# ExcelReadHelper.readPreviewRows: cost={}ms, sheetIndex={}, rowCount={}",
                System.currentTimeMillis() - methodStart, sheetIndex, rows.size());
        } catch (Exception e) {
            log.error("readPreviewRows: 读取预览行失败, filePath={}", filePath, e);
        }
        return rows;
    }

    /**
     * 提前终止 Excel 解析的异常
     */
    private static class ExcelReadStopException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

}
