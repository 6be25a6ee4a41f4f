/*
 * Builds Excel workbooks from configured sheet and header layouts plus row data, then serialises
 * them to stored files, temp-cache URLs or zip archives. The writeData overloads narrow down step
 * by step: a plain list, a map of batches or a provider all become a DataProvider before one core
 * method runs. The core method gets or creates the workbook and each sheet, caches them on
 * WorkbookInfo and SheetInfo, writes the header once per sheet, and records the body styles it
 * built. It then pulls batches for each sheet's data key and writes them as rows. Because the
 * workbook, sheets and style maps are cached on the info objects, later single-batch calls append
 * to the same workbook. A workbook should reach exactly one of the write or store methods at the
 * end, because each of them closes it.
 */
package kd.swc.hsbp.business.newexport.excel;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.api.DataBatch;
import kd.swc.hsbp.business.api.DataProvider;
import kd.swc.hsbp.business.newexport.dataprovider.BaseDataBatch;
import kd.swc.hsbp.business.newexport.dataprovider.StaticDataProvider;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.newexport.excel.cellstyle.CellStyleFactory;
import kd.swc.hsbp.business.newexport.excel.model.ExportResult;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellBar;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.business.newexport.excel.model.SheetInfo;
import kd.swc.hsbp.business.newexport.excel.model.WorkbookInfo;
import kd.swc.hsbp.business.newexport.valuewrapper.ValueWrapper;
import kd.swc.hsbp.business.stream.StreamUtil;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.util.GlobalParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public class ExcelHelper {
    private ExcelHelper() {

    }

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    /**
     * Single-list form: the rows start at offset 0 of the sheet body and no template stream is
     * given.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, List<?> dataList, ExportResult exportResult) {
        return writeData(workbookInfo, dataList, 0, exportResult);
    }

    /**
     * startIndex is the body-relative row where this list's first item goes; it is added to the
     * sheet's body row when cells are placed.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, List<?> dataList, int startIndex, ExportResult exportResult) {
        return writeData(workbookInfo, dataList, startIndex, null, exportResult);
    }

    /**
     * The map keys are data keys; a sheet only gets the batch whose key equals its SheetInfo data
     * key.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, Map<String, DataBatch<?>> dataListMap, ExportResult exportResult) {
        return writeData(workbookInfo, dataListMap, null, exportResult);
    }

    /**
     * Rejects a workbook with no sheet configuration before any wrapping, so no empty workbook is
     * built for it.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, List<?> dataList, int startIndex, InputStream inputStream, ExportResult exportResult) {
        List<SheetInfo> sheetInfoList = workbookInfo.getSheetInfoList();
        if (CollectionUtils.isEmpty(sheetInfoList)) {
            exportResult.addMessage(ResManager.loadKDString("模板[Sheet配置]信息不完整，请检查。",  "ExcelHelper_0", "sit-sitbp-business", new Object[0]));
            return null;
        }
        // The list is filed under the fixed key "defaultData", so only sheets configured with that
        // data key will receive these rows.
        BaseDataBatch<?> dataBatch = new BaseDataBatch<>(dataList, startIndex, "defaultData");
        Map<String, DataBatch<?>> dataListMap = new ConcurrentHashMap<>(2);
        dataListMap.put("defaultData", dataBatch);
        return writeData(workbookInfo, dataListMap, inputStream, exportResult);
    }

    /**
     * Merges two data sources into one StaticDataProvider: the lists held on WorkbookInfo and the
     * batches passed in.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, Map<String, DataBatch<?>> dataListMap,
            InputStream inputStream, ExportResult exportResult) {
        // A ConcurrentHashMap rejects null keys and values, so a null list or key in either source
        // would fail here rather than later.
        Map<String, DataBatch<?>> dataListMapNew = new ConcurrentHashMap<>(8);
        Map<String, List<?>> dataListMap1 = workbookInfo.getDataListMap();
        if (dataListMap1 != null) {
            for (Map.Entry<String, List<?>> entry : dataListMap1.entrySet()) {
                // Lists taken from WorkbookInfo always start at body offset 0 and carry their own
                // map key as the batch's data key.
                dataListMapNew.put(entry.getKey(), new BaseDataBatch<>(entry.getValue(), 0, entry.getKey()));
            }
        }
        if (dataListMap != null) {
            // putAll runs last, so a passed batch replaces a WorkbookInfo list that has the same
            // key.
            dataListMapNew.putAll(dataListMap);
        }
        return writeData(workbookInfo, new StaticDataProvider(dataListMapNew), inputStream, exportResult);
    }

    /**
     * @param workbookInfo 工作簿信息
     * @param dataProvider 数据提供器
     * @return 存储当前构建内容的workbook对象
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, DataProvider dataProvider,
            ExportResult exportResult) {
        return writeData(workbookInfo, dataProvider, null, exportResult);
    }

    /**
     * Core export. It returns the filled workbook, or null after adding a user message to
     * exportResult when the template is missing, the sheets are not configured, or the wait below
     * fails.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, DataProvider dataProvider, InputStream inputStream,
            ExportResult exportResult) {
        // An explicit stream takes priority; the workbook's own resource is only a fallback when
        // none was passed.
        if (inputStream == null && workbookInfo.hasResource()) {
            inputStream = workbookInfo.getResource();
        }
        if (workbookInfo.isNeedTemplate() && inputStream == null) {
            LOGGER.error("Workbook of {} need template, but inputStream is null", workbookInfo.fullName());
            exportResult.addMessage(ResManager.loadKDString("模板配置需要指定资源文件，请检查。",  "ExcelHelper_1", "sit-sitbp-business", new Object[0]));
            return null;
        }
        List<SheetInfo> sheetInfoList = workbookInfo.getSheetInfoList();
        if (CollectionUtils.isEmpty(sheetInfoList)) {
            LOGGER.error("Sheet of WB {} is empty", workbookInfo.fullName());
            exportResult.addMessage(ResManager.loadKDString("模板[Sheet配置]信息不完整，请检查。",  "ExcelHelper_0", "sit-sitbp-business", new Object[0]));
            return null;
        }
        Workbook wb;
        // Workbook and sheet creation read and write the instances cached on WorkbookInfo and
        // SheetInfo, so they run under the class lock to keep concurrent callers from building two
        // copies.
        synchronized (ExcelHelper.class) {
            wb = newWorkbook(inputStream, workbookInfo);
        }
        // One count per sheet. Each fillContent call counts down in its finally block, whether it
        // succeeds or fails.
        CountDownLatch latch = new CountDownLatch(sheetInfoList.size());
        RequestContext ctx = RequestContext.get();
        for (int i = 0; i < sheetInfoList.size(); i++) {
            SheetInfo sheetInfo = sheetInfoList.get(i);
            Sheet sheet;
            synchronized (ExcelHelper.class) {
                sheet = newSheet(wb, sheetInfo);
            }
            Map<String, CellStyle> bodyCellStyleMap;
            // The header is written at most once per SheetInfo. Later calls skip it and reuse the
            // body style map stored on the SheetInfo, which keeps the column styles the same
            // across batches.
            if (sheetInfo.isNeedFillHead()) {
                bodyCellStyleMap = fillHead(sheet, sheetInfo);
                // A null or empty style map only produces a warning message; the sheet is still
                // filled. With an empty map, bodyCellStyleMap.get returns null and newCell then
                // leaves body cells unstyled and unmerged.
                if (MapUtils.isEmpty(bodyCellStyleMap)) {
                    exportResult.addMessage(MessageFormat.format(ResManager.loadKDString("{0}标题行为空，请检查。",  "ExcelHelper_5", "sit-sitbp-business", new Object[0]), sheetInfo.getName()));
                }
                sheetInfo.setBodyCellStyleMap(bodyCellStyleMap);
                sheetInfo.setNeedFillHead(false);
            } else {
                bodyCellStyleMap = sheetInfo.getBodyCellStyleMap();
            }
            final Sheet finalSheet = sheet;
            // Installs a copy of the context captured above before filling, so the sheet fill runs
            // with the caller's request context.
            RequestContext.copyAndSet(ctx);
            // Runs on the calling thread and consumes every batch for this sheet's data key before
            // the loop moves to the next sheet.
            fillContent(dataProvider, exportResult, latch, sheetInfo, finalSheet, bodyCellStyleMap);
        }
        try {
            // Waits at most three minutes for all sheets. On a timeout or an interrupt it returns
            // null with a message, even though the cells written so far stay in the cached
            // workbook.
            boolean await = latch.await(3, TimeUnit.MINUTES);
            if (!await) {
                exportResult.addMessage(ResManager.loadKDString("信息量过大，下载超时。",  "ExcelHelper_2", "sit-sitbp-business", new Object[0]));
                return null;
            }
        } catch (InterruptedException ignored) {
            exportResult.addMessage(ResManager.loadKDString("下载过程被打断，信息可能不完整，建议重新下载。",  "ExcelHelper_3", "sit-sitbp-business", new Object[0]));
            return null;
        }
        LOGGER.warn(exportResult.dealNum() + " Total Dealed by Morgan");
        return wb;
    }

    /**
     * Appends one batch to the sheet whose data key matches the batch's key. It reuses the
     * workbook and sheet cached by earlier calls, so repeated calls with successive batches grow
     * the same workbook.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, DataBatch dataBatch, ExportResult exportResult) {
        // The check reads getResource() directly and does not take a stream argument, so a
        // template workbook must be supplied as the info's resource here.
        if (workbookInfo.isNeedTemplate() && workbookInfo.getResource() == null) {
            LOGGER.error("Workbook of {} need template, but inputStream is null", workbookInfo.fullName());
            exportResult.addMessage(ResManager.loadKDString("模板配置需要指定资源文件，请检查。",  "ExcelHelper_1", "sit-sitbp-business", new Object[0]));
            return null;
        }
        SheetInfo sheetInfo = workbookInfo.getSheetInfo(dataBatch.getDataKey());
        if (sheetInfo == null) {
            LOGGER.error("Sheet of WB {} is empty", workbookInfo.fullName());
            exportResult.addMessage(ResManager.loadKDString("模板[Sheet配置]信息不完整，请检查。",  "ExcelHelper_0", "sit-sitbp-business", new Object[0]));
            return null;
        }
        Workbook wb;
        synchronized (ExcelHelper.class) {
            // When WorkbookInfo already holds a workbook, the resource is ignored and that cached
            // workbook is returned.
            wb = newWorkbook(workbookInfo.getResource(), workbookInfo);
            if (wb == null) {
                return null;
            }
        }
        Sheet sheet;
        synchronized (ExcelHelper.class) {
            sheet = newSheet(wb, sheetInfo);
            if (sheet == null) {
                return null;
            }
        }
        Map<String, CellStyle> bodyCellStyleMap;
        if (sheetInfo.isNeedFillHead()) {
            bodyCellStyleMap = fillHead(sheet, sheetInfo);
            if (MapUtils.isEmpty(bodyCellStyleMap)) {
                exportResult.addMessage(MessageFormat.format(ResManager.loadKDString("{0}标题行为空，请检查。",  "ExcelHelper_5", "sit-sitbp-business", new Object[0]), sheetInfo.getName()));
            }
            sheetInfo.setBodyCellStyleMap(bodyCellStyleMap);
            sheetInfo.setNeedFillHead(false);
        } else {
            bodyCellStyleMap = sheetInfo.getBodyCellStyleMap();
        }
        // Unlike the provider path, an exception from writing the rows is not caught here and
        // reaches the caller as a KDBizException.
        fillContent(sheet, sheetInfo, dataBatch, bodyCellStyleMap, exportResult);
        return wb;
    }

    /**
     * Writes the header cells and returns a map from each content column's position flag to its
     * body CellStyle. It returns null when the sheet has no header bar.
     */
    private static Map<String, CellStyle> fillHead(Sheet sheet, SheetInfo sheetInfo) {
        HeadCellBar headCellBar = sheetInfo.getHeadCellBar();
        if (headCellBar == null) {
            return null;
        }
        int row = sheetInfo.getHeadRow();
        int headSize = headCellBar.size();
        Workbook workbook = sheet.getWorkbook();
        // The bar-level default head and body styles are built once, and every header without a
        // special style shares them.
        CellStyle defaultHeadCellStyle = CellStyleFactory.generateCellStyle(workbook, null, headCellBar.getHeadCellStyleName());
        CellStyle defaultBodyCellStyle = CellStyleFactory.generateCellStyle(sheet.getWorkbook(), null, headCellBar.getBodyCellStyleName());
        List<HeadCellInfo> headCellInfoList = headCellBar.getHeadCellInfoList();
        Map<String, CellStyle> result = new HashMap<>(headSize);
        for (HeadCellInfo cellInfo : headCellInfoList) {
            // Content columns get a body style even when header writing is skipped below. That
            // keeps the body styled when a template already supplies the header text.
            if (cellInfo.isContent()) {
                if (cellInfo.needBodySpecialStyle()) {
                    CellStyle bodyCellStyle = CellStyleFactory.generateCellStyle(workbook, cellInfo.getBodyStyleParam(), cellInfo.getBodyStyleName(), headCellBar.getBodyCellStyleName());
                    result.put(cellInfo.getPosFlag(), bodyCellStyle);
                    // Setting the column default style also applies the style to cells in that
                    // column that no body row ever writes.
                    sheet.setDefaultColumnStyle(cellInfo.getColNum(), bodyCellStyle);
                } else {
                    result.put(cellInfo.getPosFlag(), defaultBodyCellStyle);
                    sheet.setDefaultColumnStyle(cellInfo.getColNum(), defaultBodyCellStyle);
                }
            }
            // The flag is set by newWorkbook when a template stream is loaded, so header text,
            // comments, sizes and drop-downs are left to the template in that case.
            Boolean useTemplate = (Boolean) GlobalParam.getOrDefault("useTemplate", Boolean.FALSE);
            if ((useTemplate != null && useTemplate) || !headCellBar.isHeadShouldWritten()) {
                continue;
            }
            // Header positions are relative to the sheet's head row; for example, head row 1 plus
            // a cell rowNum of 2 puts the cell on sheet row 3 before any vertical swap.
            int realRow = row + cellInfo.getRowNum();
            CellStyle headCellStyle = defaultHeadCellStyle;
            if (cellInfo.needHeadSpecialStyle()) {
                headCellStyle = CellStyleFactory.generateCellStyle(workbook, cellInfo.getHeadStyleParam(), cellInfo.getHeadStyleName(), headCellBar.getHeadCellStyleName());
            }
            // newCell swaps rows and columns for a vertical bar, so realRow and colNum are logical
            // positions here.
            Cell cell = newCell(sheet, realRow, cellInfo.getColNum(),
                    cellInfo.getRowSpan(), cellInfo.getColSpan(), cellInfo, headCellBar.isHorizontal(), headCellStyle);
            // 设值
            String headValueWrapper = cellInfo.getHeadValueWrapper();
            // With no wrapper the localized description is written as is; otherwise it passes
            // through the named ValueWrapper as a String first.
            if (StringUtils.isEmpty(headValueWrapper)) {
                cell.setCellValue(cellInfo.getI18nDesc());
            } else {
                cell.setCellValue(ValueWrapper.wrapWith(cellInfo.getI18nDesc(), String.class, headValueWrapper));
            }
            // 添加批注
            String comment = cellInfo.getComment();
            if (!StringUtils.isEmpty(comment)) {
                // The note is attached to the header cell, so it shows on hover over the header.
                addCellComment(cell, comment);
            }
            // 设置行宽/列高
            setWidthAndHeight(sheet, headCellBar, cellInfo, realRow);
            // 添加下拉框
            List<String> dropDownVals = cellInfo.getDropDownVals();
            if (!CollectionUtils.isEmpty(dropDownVals)) {
                // Only header cells that configure values get a drop-down, and it applies to the
                // body cells below that header.
                setCellValidation(sheet, cell, dropDownVals);
            }
        }
        return result;
    }

    /**
     * Consumer loop for one sheet. It polls the provider for the sheet's data key until
     * hasNextData reports none left, writes each non-empty batch, and always counts the latch down
     * once at the end.
     */
    private static void fillContent(DataProvider dataProvider, ExportResult exportResult, CountDownLatch latch, SheetInfo sheetInfo, Sheet finalSheet, Map<String, CellStyle> bodyCellStyleMap) {
        try {
            RequestContext ctx = RequestContext.get();
            while (dataProvider.hasNextData(sheetInfo.getDataKey())) {
                DataBatch<?> dataBatch = dataProvider.getNextData(sheetInfo.getDataKey());
                // A null or empty batch means nothing is ready yet, so the loop sleeps 500 ms and
                // polls again. An interrupt during the sleep is swallowed and the loop just
                // continues.
                if (dataBatch == null || !dataBatch.hasData()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException ignored) {}
                } else {
                    // The context is set again before each batch, so every batch is written under
                    // a copy of the context captured at entry.
                    RequestContext.copyAndSet(ctx);
                    try {
                        fillContent(finalSheet, sheetInfo, dataBatch, bodyCellStyleMap, exportResult);
                    } catch (Exception e) {
                        exportResult.addMessage(ResManager.loadKDString("数据填充出现异常。",  "ExcelHelper_6", "sit-sitbp-business", new Object[0]));
                        LOGGER.warn("Error occurs when fillContent", e);
                    } finally {
                        // completeBatch runs whether the write succeeded or failed, so the
                        // provider is told about every batch it handed out.
                        dataProvider.completeBatch(dataBatch);
                    }
                }
            }
        } catch (Exception e) {
            // Catches errors raised by the provider itself, such as from hasNextData or
            // getNextData. These stop this sheet's loop but do not affect other sheets.
            LOGGER.warn("Error occurs when fillSheet", e);
            exportResult.addMessage(ResManager.loadKDString("数据填充出现异常。",  "ExcelHelper_6", "sit-sitbp-business", new Object[0]));
        } finally {
            // Counting down in finally makes sure each sheet releases its count exactly once on
            // every path, including failures.
            latch.countDown();
        }
    }

    /**
     * Writes one batch's items as consecutive body rows, one cell per content column. It counts
     * each finished item in exportResult.
     */
    private static void fillContent(Sheet sheet, SheetInfo sheetInfo, DataBatch dataBatch,
                                    Map<String, CellStyle> bodyCellStyleMap, ExportResult exportResult) {
        HeadCellBar headCellBar = sheetInfo.getHeadCellBar();
        List<?> dataList = dataBatch.getDataList();
        // A sheet without a header bar or a batch without data writes nothing and counts nothing.
        if (headCellBar == null || CollectionUtils.isEmpty(dataList)) {
            return;
        }
        List<HeadCellInfo> contentHeadList = headCellBar.getContentHeadCellInfoList();
        if (CollectionUtils.isEmpty(contentHeadList)) {
            return;
        }
        // 注意此处的 row 和 col 不是指 HeadCellInfo 对应的 row和col，而是实际写入的 Cell 所在的行和列
        int baseRow = dataBatch.getStartIndex() + sheetInfo.getBodyRow();
        int currRow = baseRow;
        int contentRowHeight = headCellBar.getContentRowHeight();
        // 由于存在 mergeByRow，所以“行”拓展成“列（二维的列）”，因为不同列的合并起始行一般不同
        Map<Integer, Integer> startRowOfCol = new HashMap<>(4);
        // A fresh sentinel object that equals no data value, so the last item of a batch always
        // closes its column's run.
        final Object notEqualValue = new Object();
        // A merge run never crosses into the next batch, because startRowOfCol and the sentinel
        // are local to this call.
        for (int i = 0, dataSize = dataList.size(); i < dataSize; i++) {
            Object data = dataList.get(i);
            for (HeadCellInfo headCellInfo : contentHeadList) {
                try {
                    int colNum = headCellInfo.getColNum();
                    String valueProp = headCellInfo.getValueProp();
                    Object currValue = BaseDataConverter.getValueByProp(data, valueProp);
                    //获取 cellStyle
                    CellStyle bodyCellStyle = bodyCellStyleMap.get(headCellInfo.getPosFlag());

                    //根据控件属性判断是否合并单元格
                    if (headCellInfo.isMergeRowWithSameValue()) {
                        //比较当前数据的值与下一条数据的值是否相同
                        Object latestValue = (i < dataSize - 1) ?
                                BaseDataConverter.getValueByProp(dataList.get(i + 1), valueProp) : notEqualValue;
                        //若不相同，则合并
                        if (!ObjectUtils.nullSafeEquals(currValue, latestValue)) {
                            // A merged region spans from the run's start row to the current row,
                            // so the span is currRow - startRowNew + 1.
                            Integer startRow = startRowOfCol.get(colNum);
                            int startRowNew = startRow == null ? baseRow : startRow;
                            Cell cell = newCell(sheet, startRowNew, colNum, currRow - startRowNew + 1,
                                    headCellInfo.getColSpan(), headCellInfo, headCellBar.isHorizontal(), bodyCellStyle);
                            setCellValue(cell, currValue, headCellInfo);
                            // The next run in this column starts on the row after the one just
                            // closed.
                            startRowOfCol.put(colNum, currRow + 1);
                        }
                    } else {
                        // Ordinary columns always write one cell per item, spanning only the
                        // configured column span.
                        Cell cell = newCell(sheet, currRow, colNum,
                                1, headCellInfo.getColSpan(), headCellInfo, headCellBar.isHorizontal(), bodyCellStyle);
                        setCellValue(cell, currValue, headCellInfo);
                    }
                } catch (Exception e) {
                    // Any failure in one cell, such as property lookup or conversion, stops the
                    // whole batch and is rethrown with the cause message.
                    LOGGER.debug(JSONObject.toJSONString(headCellInfo) + " error By Morgan " + JSONObject.toJSONString(data), e);
                    throw new KDBizException(ResManager.loadKDString("写数据异常：{0}",  "ExcelHelper_7", "sit-sitbp-business", new Object[] { e.getMessage() }));
                }
            }
            // In vertical layout the logical row is a sheet column, so the configured height is
            // applied as a column width instead.
            if (contentRowHeight > 0) {
                if (headCellBar.isHorizontal()) {
                    Row contentRow = sheet.getRow(currRow);
                    if (contentRow == null) {
                        contentRow = sheet.createRow(currRow);
                    }
                    contentRow.setHeight((short) contentRowHeight);
                } else {
                    sheet.setColumnWidth(currRow, contentRowHeight);
                }
            }
            currRow++;
            // Counted per item after all its columns are written, so the total reflects completed
            // items only.
            exportResult.incrementAndGet();
        }
    } // fill content end

    /**
     * Adds a list drop-down on the header cell's column, from the row below the header down to
     * sheet row 10000. For example, a header at row 0, column 3 covers rows 1 to 10000 of column
     * 3.
     */
    private static void setCellValidation(Sheet sheet, Cell cell, List<String> dropDownVals) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        int lastCellNum = cell.getColumnIndex();
        CellRangeAddressList addressList = new CellRangeAddressList(cell.getRowIndex() + 1, 10000, lastCellNum, lastCellNum);
        DataValidationConstraint constraint = helper.createExplicitListConstraint(dropDownVals.toArray(new String[dropDownVals.size()]));
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // For XSSF validations, setSuppressDropDownArrow(true) is what shows the in-cell arrow,
        // because POI inverts the flag for that format. The error box rejects values not in the
        // list.
        if(dataValidation instanceof XSSFDataValidation){
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        }else{
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Applies the configured header width and height. For a vertical bar the two swap roles,
     * because that bar's logical columns are sheet rows.
     */
    private static void setWidthAndHeight(Sheet sheet, HeadCellBar headCellBar, HeadCellInfo cellInfo, int realRow) {
        int width = cellInfo.getWidth();
        short height = cellInfo.getHeight();
        if (headCellBar.isHorizontal()) {
            if (width > 0) {
                sheet.setColumnWidth(cellInfo.getColNum(), width);
            }
            if (height > 0) {
                sheet.getRow(realRow).setHeight(height);
            }
        } else {
            if (width > 0) {
                // The width is converted to short with a default of 0; width has already been
                // checked to be positive.
                sheet.getRow(cellInfo.getColNum()).setHeight(BaseDataConverter.convert(width, Short.class, (short) 0));
            }
            if (height > 0) {
                sheet.setColumnWidth(realRow, height);
            }
        }
    }

    /**
     * Gets or creates the cell at the given position. When cellStyle is non-null it also styles
     * the cell and merges any span greater than one.
     */
    private static Cell newCell(Sheet sheet, int rowNum, int colNum, int rowSpan, int colSpan
            , HeadCellInfo headCellInfo, boolean horizontal, CellStyle cellStyle) {
        // A vertical layout transposes the sheet: logical row and column swap, and so do their
        // spans. For example, row 2, column 5 with colSpan 3 becomes row 5, column 2 spanning rows
        // 5 to 7.
        if (!horizontal) {
            int temp = rowNum;
            rowNum = colNum;
            colNum = temp;
            temp = rowSpan;
            rowSpan = colSpan;
            colSpan = temp;
        }
        Row row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        Cell cell = row.getCell(colNum);
        if (cell == null) {
            cell = row.createCell(colNum);
        }
        // Merging only happens when a style is given, so a cell with no style is never merged
        // whatever its spans.
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
            if (rowSpan > 1 || colSpan > 1) {
                CellRangeAddress region = new CellRangeAddress(rowNum, rowNum + rowSpan - 1, colNum, colNum + colSpan - 1);
                sheet.addMergedRegion(region);
                // A merged region only carries the top-left cell's style, so its borders are
                // copied onto the whole region's edges.
                setRangeStyle(region, cellStyle, sheet);
            }
        }
        return cell;
    }

    /**
     * Writes a value after optional wrapping, choosing the Excel type from the column's dataType
     * name.
     */
    private static void setCellValue(Cell cell, Object value, HeadCellInfo cellInfo) {
        String dataType = cellInfo.getDataType();
        // A wrapper object on the header takes priority over a wrapper name; the name is resolved
        // against the main class of dataType.
        if (cellInfo.getBodyValueWrapperObj() != null) {
            value = cellInfo.getBodyValueWrapperObj().wrap(value);
        } else if (StringUtils.isNotEmpty(cellInfo.getBodyValueWrapper())) {
            value = ValueWrapper.wrapWith(value, BaseDataConverter.mainClassOf(dataType), cellInfo.getBodyValueWrapper());
        }
        // Without a dataType every value is written as text.
        if (StringUtils.isEmpty(dataType)) {
            cell.setCellValue(BaseDataConverter.toString(value));
        } else {
            switch (dataType) {
                case "DATE":
                case "DATE_TIME": {
                    Date convert = BaseDataConverter.convert(value, Date.class);
                    // When conversion yields null the cell is left untouched, so it keeps whatever
                    // value and style it already had.
                    if (convert != null) {
                        cell.setCellValue(convert);
                    }
                    break;
                }
                case "LOCAL_DATE": {
                    LocalDate convert = BaseDataConverter.convert(value, LocalDate.class);
                    if (convert != null) {
                        cell.setCellValue(convert);
                    }
                    break;
                }
                case "LOCAL_DATE_TIME": {
                    LocalDateTime convert = BaseDataConverter.convert(value, LocalDateTime.class);
                    if (convert != null) {
                        cell.setCellValue(convert);
                    }
                    break;
                }
                // All numeric types, including long and BigDecimal, are stored as a Double,
                // because Excel holds numbers that way.
                case "LONG":
                case "INTEGER":
                case "SHORT":
                case "DOUBLE":
                case "BIG_DECIMAL": {
                    Double convert = BaseDataConverter.convert(value, Double.class);
                    if (convert != null) {
                        cell.setCellValue(convert);
                    }
                    break;
                }
                case "BOOLEAN": {
                    Boolean convert = BaseDataConverter.convert(value, Boolean.class);
                    if (convert != null) {
                        cell.setCellValue(convert);
                    }
                    break;
                }
                // Unknown dataType names fall back to text, just like an empty dataType.
                default:
                    String string = BaseDataConverter.toString(value);
                    if (string != null) {
                        cell.setCellValue(string);
                    }
            }
        }
    }

    /**
     * Copies the style's four border styles and colours onto the outer edges of the region, one
     * RegionUtil call each.
     */
    private static void setRangeStyle(CellRangeAddress region, CellStyle cellStyle, Sheet sheet) {
        RegionUtil.setBorderBottom(cellStyle.getBorderBottom(), region, sheet);
        RegionUtil.setBorderTop(cellStyle.getBorderTop(), region, sheet);
        RegionUtil.setBorderLeft(cellStyle.getBorderLeft(), region, sheet);
        RegionUtil.setBorderRight(cellStyle.getBorderRight(), region, sheet);
        RegionUtil.setBottomBorderColor(cellStyle.getBottomBorderColor(), region, sheet);
        RegionUtil.setTopBorderColor(cellStyle.getTopBorderColor(), region, sheet);
        RegionUtil.setLeftBorderColor(cellStyle.getLeftBorderColor(), region, sheet);
        RegionUtil.setRightBorderColor(cellStyle.getRightBorderColor(), region, sheet);
    }

    /**
     * Sets the text of the cell's hover note, creating the note first if the cell has none.
     */
    private static void addCellComment(Cell cell, String comment) {
        Comment cellComment = cell.getCellComment();
        if (cellComment == null) {
            Drawing<?> drawing = cell.getSheet().createDrawingPatriarch();
            ClientAnchor clientAnchor = cell.getSheet().getWorkbook().getCreationHelper().createClientAnchor();
            clientAnchor.setDx1(0);
            clientAnchor.setDy1(0);
            clientAnchor.setDx2(0);
            clientAnchor.setDy2(0);
            // The anchor sizes the note box to a single cell, starting at the annotated cell with
            // zero offsets.
            clientAnchor.setCol1(cell.getColumnIndex());
            clientAnchor.setRow1(cell.getRowIndex());
            clientAnchor.setCol2(cell.getColumnIndex() + 1);
            clientAnchor.setRow2(cell.getRowIndex() + 1);
            cellComment = drawing.createCellComment(clientAnchor);
            // The note stays hidden until the cell is hovered.
            cellComment.setVisible(false);
            cell.setCellComment(cellComment);
        }
        RichTextString richTextString = cell.getSheet().getWorkbook().getCreationHelper().createRichTextString(comment);
        cellComment.setString(richTextString);
        cellComment.setAuthor("kd");

    }

    /**
     * Returns the workbook cached on WorkbookInfo if one exists. Otherwise it creates one, caches
     * it and returns it, so every later call works on that same workbook.
     */
    private static Workbook newWorkbook(InputStream inputStream, WorkbookInfo workbookInfo) {
        if (workbookInfo.getWorkbook() != null) {
            return workbookInfo.getWorkbook();
        }
        Workbook workbook = null;
        if (inputStream == null) {
            // No template: a streaming workbook with a one-row window. Each sheet then widens its
            // own window in newSheet.
            workbook = new SXSSFWorkbook(1);
            GlobalParam.set("useTemplate", Boolean.FALSE);
            workbookInfo.setWorkbook(workbook);
            return workbook;
        }
        try {
            // 是否使用模板
            GlobalParam.set("useTemplate", Boolean.TRUE);
            workbook = WorkbookFactory.create(inputStream);
            if (workbook instanceof XSSFWorkbook) {
                workbookInfo.ofVersion2007();
                // An xlsx template is wrapped for streaming with a window of 10. The template's
                // existing rows stay in the XSSF model, and new rows are streamed.
                workbook = new SXSSFWorkbook((XSSFWorkbook) workbook, 10);
                workbookInfo.setWorkbook(workbook);
                return workbook;
            } else {
                // A non-XSSF workbook, such as xls, is used directly without streaming.
                workbookInfo.ofVersion2003();
                workbookInfo.setWorkbook(workbook);
                return workbook;
            }
        } catch (IOException e) {
            // When the template can't be read, the export goes on with an empty streaming workbook
            // sized by the info's row access window, instead of failing.
            LOGGER.error("Template file read fail when ExcelHelper.newWorkbook", e);
            GlobalParam.set("useTemplate", Boolean.FALSE);
            workbook = new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
            workbookInfo.setWorkbook(workbook);
            return workbook;
        } finally {
            // The template stream is closed on every path, so the caller can't reuse it after this
            // call.
            if (inputStream != null) {
                StreamUtil.closeSafely(inputStream);
            }
        }
    }

    /**
     * Returns the sheet cached on SheetInfo, or else a template sheet with the same name, or else
     * a new sheet renamed to that name.
     */
    private static Sheet newSheet(Workbook wb, SheetInfo sheetInfo) {
        if (sheetInfo.getSheet() != null) {
            return sheetInfo.getSheet();
        }
        Sheet sheet = wb.getSheet(sheetInfo.getName());
        if (sheet == null) {
            sheet = wb.createSheet();
            int sheetIndex = wb.getSheetIndex(sheet);
            wb.setSheetName(sheetIndex, sheetInfo.getName());
        }
        // A window of 1000 keeps recent rows in memory, so writing rows, adding merges over
        // earlier rows and setting row heights can still reach rows already written.
        if (sheet instanceof SXSSFSheet) {
            ((SXSSFSheet) sheet).setRandomAccessWindowSize(1000);
        }
        sheetInfo.setSheet(sheet);
        return sheet;
    }

    /**
     * Serialises the workbook in memory and saves it to the temp file cache, returning the URL
     * from saveAsUrl. Any failure becomes a KDBizException.
     */
    public static String writeFile(Workbook wb, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when writeFile", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}",  "ExcelHelper_8", "sit-sitbp-business", new Object[] { e.getMessage() }));
        } finally {
            // The workbook is closed whether or not saving succeeded, so it can't be written again
            // afterwards.
            StreamUtil.closeSafely(outStream, inStream);
            try {
                disposeAndClose(wb);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Writes each workbook as a zip entry named by its map key, then hands the archive bytes to
     * StreamUtil.writeFile and returns its result.
     */
    public static String writeZipFile(Map<String, Workbook> wbMap, String fileName) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        try {
            for (Map.Entry<String, Workbook> entry : wbMap.entrySet()) {
                // Map keys are unique, so entry names never repeat within the archive.
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                entry.getValue().write(zos);
                zos.closeEntry();
            }
            // finish writes the zip's central directory, which must happen before the byte array
            // is read.
            zos.finish();
            return StreamUtil.writeFile(fileName, new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (IOException e) {
            LOGGER.warn("Error occurs when writeZipFile", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}",  "ExcelHelper_8", "sit-sitbp-business", new Object[] { e.getMessage() }));
        } finally {
            StreamUtil.closeSafely(zos, outputStream);
            // Every workbook in the map is closed, even after a failure, so none can be reused.
            for (Workbook wb : wbMap.values()) {
                try {
                    disposeAndClose(wb);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Same archive layout as writeZipFile, but the bytes are stored through StreamUtil.storeFile.
     * That URL is then passed through SWCURLHelper.getSafeUrl for the given app and entity.
     */
    public static String writeZipFileAndGetSafeURL(String appNumber, String entityNumber, Map<String, Workbook> wbMap, String fileName) {
        String uploadUrl = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        try {
            for (Map.Entry<String, Workbook> entry : wbMap.entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                entry.getValue().write(zos);
                zos.closeEntry();
            }
            zos.finish();
            // uploadUrl is only set on success; any IOException throws before the return below.
            uploadUrl = StreamUtil.storeFile(fileName, new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (IOException e) {
            LOGGER.warn("Error occurs when writeZipFileAndGetSafeURL", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}",  "ExcelHelper_8", "sit-sitbp-business", new Object[] { e.getMessage() }));
        } finally {
            StreamUtil.closeSafely(zos, outputStream);
            for (Workbook wb : wbMap.values()) {
                try {
                    disposeAndClose(wb);
                } catch (Exception ignored) {
                }
            }
        }
        return SWCURLHelper.getSafeUrl(appNumber, entityNumber, uploadUrl);
    }


    /**
     * Closes the workbook. Disposing a streaming workbook first deletes the temporary files that
     * hold its flushed rows, which close alone does not do. The thread's export parameters are
     * released too, so no later work on this thread reads them.
     */
    private static void disposeAndClose(Workbook wb) throws IOException {
        GlobalParam.clear();
        if (wb instanceof SXSSFWorkbook) {
            ((SXSSFWorkbook) wb).dispose();
        }
        wb.close();
    }

    /**
     * Serialises one workbook and stores it through StreamUtil.storeFile, returning the stored
     * file's URL. It always releases the workbook afterwards.
     */
    public static String storeFile(Workbook wb, String fileName) {
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                return StreamUtil.storeFile(fileName, inStream);
            }
        } catch (Exception e) {
            LOGGER.warn("Error occurs when storeFile", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}",  "ExcelHelper_8", "sit-sitbp-business", new Object[] { e.getMessage() }));
        } finally {
            if (null != wb) {
                try {
                    disposeAndClose(wb);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Stores the workbook as storeFile does, then passes the URL through SWCURLHelper.getSafeUrl
     * for the given app and entity.
     */
    public static String storeFileAndGetSafeURL(String appNumber, String entityNumber, Workbook wb, String fileName) {
        String uploadUrl = storeFile(wb, fileName);
        return SWCURLHelper.getSafeUrl(appNumber, entityNumber, uploadUrl);
    }

    /**
     * Builds the same zip as writeZipFile and returns the URL from StreamUtil.storeFile. Every
     * workbook in the map is closed afterwards.
     */
    public static String storeZipFile(Map<String, Workbook> wbMap, String fileName) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        try {
            for (Map.Entry<String, Workbook> entry : wbMap.entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                entry.getValue().write(zos);
                zos.closeEntry();
            }
            zos.finish();
            return StreamUtil.storeFile(fileName, new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (IOException e) {
            LOGGER.warn("Error occurs when storeZipFile", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}",  "ExcelHelper_8", "sit-sitbp-business", new Object[] { e.getMessage() }));
        } finally {
            StreamUtil.closeSafely(zos, outputStream);
            for (Workbook wb : wbMap.values()) {
                try {
                    disposeAndClose(wb);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
