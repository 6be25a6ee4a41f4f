/*
 * Runs on a worker thread as the producer side of an import. It streams one sheet of a spreadsheet
 * with EasyExcel and pushes every non-empty data row into the ImportContext's shared queue, as a
 * column-index-to-string map tagged with its source row index. Progress is exposed through
 * totalDataRows, which a separate counting pass presets for XLSX and CSV and which otherwise grows
 * per row. Completion is exposed through the resolveEnd flag. The format comes from a detected
 * type or the file name, and a failed XLSX or XLS read is retried once as the other format.
 */
package kd.swc.hsbp.business.customimport;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * 导入文件解析线程任务
 *
 * <p>用 EasyExcel 流式解析 Excel 文件，将原始字符串行数据写入队列。</p>
 */
public class BizDataImportResolveTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(BizDataImportResolveTask.class);

    /** 内存队列最大3000,满了就睡一下，等消费线程消费 */
    private static final int QUEUE_MAX_SIZE = 3000;

    /**
     * Request context of the submitting thread, installed on the worker in call and cleared in
     * finally so the worker thread does not keep it.
     */
    private final RequestContext ctx;
    /**
     * Shared with the consumer side: it holds the queue, the row counter and the resolve flags
     * this task writes.
     */
    private final ImportContext importContext;

    public BizDataImportResolveTask(RequestContext ctx, ImportContext context) {
        this.ctx = ctx;
        this.importContext = context;
    }

    @Override
    public Object call() throws Exception {
        try {
            RequestContext.copyAndSet(ctx);
            this.resolve();
        } catch (Exception e) {
            log.error("BizDataImport#BizDataImportResolveTask#call: Excel 解析异常, taskId={}",
                    importContext.getTaskId(), e);
            // The failure is rethrown wrapped so whoever waits on this task sees it. The context
            // is still cleared by finally.
            throw new RuntimeException(e);
        } finally {
            RequestContext.set(null);
        }
        return null;
    }

    protected void resolve() {
        // 数据从表头结束行开始
        int headEndRow = importContext.getHeadStartRow() + importContext.getHeadRowNum() - 1;
        // sheet index（EasyExcel 为 0-based）
        int sheetIndex = importContext.getSheetIndex();
        // headEndRow is headStartRow + headRowNum - 1. For example, start 1 with 2 header rows
        // gives 2, and rows whose 0-based index is below 2 are skipped as header.
        importContext.setResolveBegin(true);

        String serverUrl = importContext.getServerUrl();
        String fileName = importContext.getFileName();

        // 格式来源优先级: 探测结果 > 从 fileName 解析
        ExcelTypeEnum excelType;
        String detectedFileType = importContext.getDetectedFileType();
        // The detected type must equal an ExcelTypeEnum constant name such as XLSX. Any other text
        // falls back to the file extension.
        if (detectedFileType != null && !detectedFileType.isEmpty()) {
            try {
                excelType = ExcelTypeEnum.valueOf(detectedFileType);
            } catch (IllegalArgumentException e) {
                excelType = resolveExcelType(fileName);
            }
        } else {
            excelType = resolveExcelType(fileName);
        }

        // 尝试用首选格式解析，失败时尝试另一种 Excel 格式兜底
        try {
            doResolve(serverUrl, excelType, sheetIndex, headEndRow);
        } catch (Exception e) {
            // Only XLSX and XLS have a fallback. For CSV, the original error goes straight to the
            // failure path below.
            ExcelTypeEnum fallbackType = getFallbackType(excelType);
            if (fallbackType != null) {
                log.warn("BizDataImport#BizDataImportResolveTask#resolve: taskId={}, {}格式解析失败，"
                                + "尝试{}格式重试, error={}",
                        importContext.getTaskId(), excelType, fallbackType, e.getMessage());
                try {
                    doResolve(serverUrl, fallbackType, sheetIndex, headEndRow);
                    // A successful retry ends resolution normally, because its own listener
                    // already set resolveEnd.
                    return;
                } catch (Exception retryEx) {
                    log.error("BizDataImport#BizDataImportResolveTask#resolve: taskId={}, 重试也失败",
                            importContext.getTaskId(), retryEx);
                }
            }
            // Reached when both attempts failed or no fallback exists. The first error, not the
            // retry's, is logged, stored as a truncated stack trace and rethrown.
            log.error("BizDataImport#BizDataImportResolveTask#resolve: taskId={}, Excel 解析失败",
                    importContext.getTaskId(), e);
            // 设置解析结束标志，通知消费线程不再等待更多数据
            importContext.setResolveEnd(true);
            importContext.setSystemErrLog(BizDataImportTask.truncateStackTrace(e));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * The counting pass opens its own stream, so XLSX and CSV files are read twice. Its boolean
     * result decides whether this pass also increments totalDataRows.
     */
    private void doResolve(String serverUrl, ExcelTypeEnum excelType, int sheetIndex, int headEndRow) throws Exception {
        // XLSX/CSV 使用预统计获取总行数；XLS 保持逐行递增
        boolean totalPreset = preCountTotalRows(serverUrl, excelType, sheetIndex, headEndRow);
        // 流式读取文件
        InputStream inputStream = ImportFileHelper.getInputStream(serverUrl);
        // Try-with-resources on the existing variable closes the stream after doRead returns or
        // throws.
        try (inputStream) {
            EasyExcel.read(inputStream, new AnalysisEventListener<Map<Integer, String>>() {

                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    // headRowNumber(0) below makes EasyExcel pass header rows to invoke as well,
                    // so they are filtered here by 0-based row index.
                    int rowNum = context.readRowHolder().getRowIndex();
                    // 跳过行号 < headEndRow 的表头行
                    if (rowNum < headEndRow) {
                        return;
                    }

                    // 跳过空行
                    if (data == null || data.isEmpty()) {
                        // Empty rows are neither counted nor queued, matching the counting pass
                        // used for XLSX and CSV.
                        return;
                    }

                    // 预统计已得到总数时不再递增，否则逐行递增
                    if (!totalPreset) {
                        importContext.getTotalDataRows().incrementAndGet();
                    }
                    // -99 记录原始行号
                    data.put(-99, String.valueOf(rowNum));

                    // Key -99 carries the 0-based sheet row index as a string. It cannot clash
                    // with real column indexes, which start at 0.
                    importContext.getDataQueue().add(data);

                    // 队列满时睡一下，等消费线程消费
                    if (importContext.getDataQueue().size() >= QUEUE_MAX_SIZE) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("BizDataImport#BizDataImportResolveTask#doResolve: taskId={}, 解析线程休眠被中断",
                                    importContext.getTaskId(), e);
                            // 恢复中断标志，保持中断语义
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    // This is the normal completion signal. The check after doRead covers a read
                    // that finishes without invoking this callback.
                    importContext.setResolveEnd(true);
                    log.info("BizDataImport#BizDataImportResolveTask#doResolve: taskId={}, Excel 解析完成（EasyExcel，类型={}），数据总行数={}",
                            importContext.getTaskId(), excelType, importContext.getTotalDataRows().get());
                }
            }).excelType(excelType).sheet(sheetIndex).headRowNumber(0).doRead();

            // 补偿设置解析结束标志
            if (!importContext.isResolveEnd()) {
                importContext.setResolveEnd(true);
            }
        }
    }

    /**
     * 预统计 Excel 数据总行数
     *
     * <p>在解析主流程开始前计算总行数。
     * <ul>
     *   <li>XLSX/CSV：重新读取文件统计</li>
     *   <li>XLS：跳过预统计，主流程逐行递增 totalDataRows</li>
     * </ul>
     *
     * @param serverUrl Excel 文件 URL
     * @param excelType 解析后的 Excel 格式类型
     * @param sheetIndex sheet 索引
     * @param headEndRow 表头结束行号（0-based），与解析主流程一致，数据从该行开始
     * @return true 表示已通过预统计得到总行数（主流程跳过逐行递增）；false 表示需要逐行递增
     */
    private boolean preCountTotalRows(String serverUrl, ExcelTypeEnum excelType, int sheetIndex, int headEndRow) {
        // XLS 格式跳过预统计，主流程逐行递增 totalDataRows
        if (excelType == ExcelTypeEnum.XLS) {
            // XLS returns false at once, leaving totalDataRows to grow row by row.
            return false;
        }
        long countStart = System.currentTimeMillis();
        try {
            int totalRows = countDataRows(serverUrl, excelType, sheetIndex, headEndRow);
            // A count of zero is treated like a failure, so per-row counting takes over.
            // Exceptions are logged and fall back the same way.
            if (totalRows > 0) {
                importContext.getTotalDataRows().set(totalRows);
                log.info("BizDataImport#BizDataImportResolveTask#preCountTotalRows: taskId={}, 预设总行数={}, 格式={}, cost={}ms",
                        importContext.getTaskId(), totalRows, excelType, System.currentTimeMillis() - countStart);
                return true;
            }
        } catch (Exception e) {
            log.warn("BizDataImport#BizDataImportResolveTask#preCountTotalRows: taskId={}, "
                + "预统计失败，将使用逐行递增, error={}", importContext.getTaskId(), e.getMessage());
        }
        return false;
    }

    /**
     * 用 EasyExcel 扫描统计非空数据行数（跳过表头行）
     */
    private int countDataRows(String serverUrl, ExcelTypeEnum excelType, int sheetIndex,
                              int headEndRow) throws Exception {
        // A single-element array lets the anonymous listener change the counter.
        int[] count = {0};
        InputStream is = ImportFileHelper.getInputStream(serverUrl);
        try (is) {
            EasyExcel.read(is, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> data, AnalysisContext context) {
                    int rowNum = context.readRowHolder().getRowIndex();
                    // Uses the same header and empty-row rules as doResolve, so the preset total
                    // matches the rows that pass later queues.
                    if (rowNum >= headEndRow && data != null && !data.isEmpty()) {
                        count[0]++;
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                }
            }).excelType(excelType).sheet(sheetIndex).headRowNumber(0).doRead();
        }
        return count[0];
    }

    /**
     * 获取另一种 Excel 格式，用于解析失败时的兜底尝试
     * XLSX → XLS / XLS → XLSX，CSV 无法兜底
     */
    private static ExcelTypeEnum getFallbackType(ExcelTypeEnum current) {
        if (current == ExcelTypeEnum.XLSX) {
            return ExcelTypeEnum.XLS;
        }
        if (current == ExcelTypeEnum.XLS) {
            return ExcelTypeEnum.XLSX;
        }
        return null;
    }

    /**
     * 根据文件名解析 Excel 格式类型
     */
    private static ExcelTypeEnum resolveExcelType(String fileName) {
        // A missing name defaults to XLSX.
        if (fileName == null) {
            return ExcelTypeEnum.XLSX;
        }
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".csv")) {
            return ExcelTypeEnum.CSV;
        }
        // The extension match is case-insensitive. Anything not ending in .csv or .xls, including
        // a name with no extension, is read as XLSX.
        if (lowerName.endsWith(".xls") && !lowerName.endsWith(".xlsx")) {
            return ExcelTypeEnum.XLS;
        }
        return ExcelTypeEnum.XLSX;
    }
}
