/*
 * Builds a failure report for salary pay-setting updates as a streamed Excel workbook and uploads
 * it to the temporary file cache. getUploadUrl drives the flow: it creates a sheet whose row 0 is
 * the header, writes each error map as a row from row 1, then serializes the workbook and returns
 * the cache URL. Both the header pass and the content pass flatten the same key-to-title map into
 * an ordered list, so column positions line up. Within one content pass, content styles are cached
 * by data type, field key and error level.
 */
package kd.swc.hsbp.business.paysetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 薪资发放设置对象导出帮助类
 *
 */
public class PaySalarySettingExportHelper {
    /**
     * Shared logger for parse failures and for the progress steps of the upload flow.
     */
    private static Log logger = LogFactory.getLog(PaySalarySettingExportHelper.class);
    /**
     * These type tags are compared against dataType in the style, value and cell-type helpers;
     * createContentColumn only ever picks "text" or "date".
     */
    private static final String TEXT = "text";
    private static final String NUM = "num";
    private static final String AMOUNT = "amount";
    private static final String DATE = "date";
    // 失败原因
    private static final String ERROR_MESSAGE = "errorMsg";



/**
 * 将excel表头写入到原表中；写完后sheet中只有一行，就是表头
 *
 * @param sheet
 * @param headData 需要导出的表头信息
 */
    public static void write2ExportHead(SXSSFSheet sheet, Map<String, String> headData) {
        // Column i of the sheet matches entry i of this list, with any "id" key already removed.
        List<Map<String, String>> headList = headMapToListMap(headData);
        // Widens each header column to four times its current width, so a column of width w
        // becomes 4w. Only the first headList.size() columns change.
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        // Always writes into row 0, so call this before any content rows are created.
        createHeadColumn(sheet.getWorkbook(), sheet, headList);
    }

    /**
     * 将excel的统计数据项写入到原表中
     *
     * @param sheet 要写入的sheet
     * @param beginIndex 内容从哪一行开始，一般表头占一行所以beginIndex=1
     * @param exportDataList 将要导出数据的列表,每一条就是一行，行里面的列存在map中
     * @param headData 需要导出的表头信息
     */
    public static void write2ExportContent(SXSSFSheet sheet, Integer beginIndex,
        List<Map<String, Object>> exportDataList, Map<String, String> headData) {
        // Rebuilds the same ordered list the header used, so value columns line up with their
        // titles as long as the same map is passed to both.
        List<Map<String, String>> headList = headMapToListMap(headData);
        createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList);
    }

    /**
     * 将map的每一项都转换成map节点加入到list中
     *
     * @param headData
     * @return
     */
    public static List<Map<String, String>> headMapToListMap(Map<String, String> headData) {
        // Order follows the map's own iteration order, which is why callers pass a LinkedHashMap;
        // a HashMap would shuffle the columns.
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        for (Map.Entry<String, String> entry : headData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The "id" field is never exported as a column, and the remaining entries shift left
            // to fill its place.
            if ("id".equals(key)) {
                continue;
            }
            // Each entry becomes a two-key map: "key" holds the field name used to look up row
            // values, and "value" holds the column title.
            Map<String, String> temp = new HashMap<String, String>();
            temp.put("key", key);
            temp.put("value", value);
            list.add(temp);
        }
        return list;
    }

    /**
     * 获取单元格样式的缓存键
     *
     * @param dataType 单元格值所属类型
     * @param key 字段key
     * @param level 预警级别
     * @return
     */
    private static String getCellStyleKey(String dataType, String key, String level) {
        // Example: dataType "text", key "errorMsg", level "Warning" gives "text#errorMsg#Warning".
        // A null level gives a trailing "#".
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(dataType);
        keyBuilder.append('#');
        keyBuilder.append(key);
        keyBuilder.append('#');
        keyBuilder.append((level != null) ? level : "");
        return keyBuilder.toString();
    }

    /**
     * 解析单元格值
     */
    private static void parseCellValue(SXSSFCell cell, Object value, String dataType) throws ParseException {
        // Any exception thrown here is caught by createContentColumn, which falls back to writing
        // value.toString().
        if (SWCStringUtils.equals(dataType, TEXT)) {
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, DATE)) {
            String fmt = "yyyy-MM-dd";
            // Dates are written as yyyy-MM-dd text, not as Excel date serials, which is why
            // getCellType maps DATE to STRING.
            if (value instanceof Date) {
                String dateStr = SWCDateTimeUtils.format((Date)value, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof Number) {
                // A Number is read as epoch milliseconds through its toString. An integral value
                // such as 0 formats as the epoch date. A value like 1.5 makes Long.parseLong
                // throw, so the caller writes the raw text instead.
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof String) {
                String valueStr = (String)value;
                cell.setCellValue(valueStr);
            } else {
                cell.setCellValue(value.toString());
            }
        } else if (SWCStringUtils.equals(dataType, NUM) || SWCStringUtils.equals(dataType, AMOUNT)) {
            // Non-numeric text makes Double.parseDouble throw, and the caller then writes the text
            // unchanged.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else {
            // Unknown types, including null or empty dataType, are written as text.
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * 获取单元格类型
     *
     * @param dataType
     * @return
     */
    public static CellType getCellType(String dataType) {
        // An empty or null tag counts as text, matching the fallback in parseCellValue.
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        }
        if (SWCStringUtils.equals(dataType, NUM)) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, DATE)) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, AMOUNT)) {
            return CellType.NUMERIC;
        }
        return CellType.STRING;
    }

    // 日期单元格
    private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        // Centered date style with a yyyy-MM-dd display format; the cell values themselves are
        // already formatted strings.
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        String styleStr = "yyyy-MM-dd";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    // 字符串单元格
    private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        // "@" is Excel's text format, so strings that look like numbers stay as typed.
        String styleStr = "@";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    // 数字单元格
    private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        // With scale 0 the format is "#,##0"; with scale 2 it becomes "#,##0.00".
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    // 金额单元格
    private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
        if (SWCStringUtils.isEmpty(sign)) {
            sign = "";
        }
        DataFormat format = wb.createDataFormat();
        // The sign is placed before the grouping pattern, and an empty or null sign leaves
        // "#,##0".
        String styleStr = sign + "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * 创建表头列
     */
    private static void createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList) {
        // The header always sits in row 0, which is why content begins at row 1.
        int row = 0;// excel表头占一行
        SXSSFRow headRow = sheet.createRow(row);
        int headSize = headList.size();
        for (int i = 0; i < headSize; i++) {
            // Null entries leave that column without a header cell, while later columns keep their
            // index.
            if (null != headList.get(i)) {
                SXSSFCell cell = headRow.createCell(i);
                String headString = headList.get(i).get("value"); // 表头字符串在map的value中存储
                cell.setCellValue(headString);
                // A new style object is created for every header cell; these are not cached.
                CellStyle headColumnStyle = getHeadColumnStyle(wb);
                String headKey = headList.get(i).get("key");
                cell.setCellStyle(headColumnStyle);
            }
        }
    }

        /**
     * 获取数据单元格的默认样式
     */
    private static CellStyle getDefaultCellStyle(String dataType, SXSSFWorkbook wb, String key,
            Map<String, Object> exportDataMap) {
        // Scale is fixed at 0, so numeric and amount formats here have no decimal places.
        int scale = 0;
        // Each call creates a new workbook style. createContentColumn caches the result so that
        // the count grows with distinct style keys, not with cells.
        CellStyle cellStyle = wb.createCellStyle();
        if (SWCStringUtils.equals(dataType, NUM)) {
            getNumberCellStyle(wb, cellStyle, scale);
        } else if (SWCStringUtils.equals(dataType, DATE)) {
            getDateCellStyle(wb, cellStyle);
        } else if (SWCStringUtils.equals(dataType, AMOUNT)) {
            getAmountCellStyle(wb, cellStyle, dataType, scale);
        } else {
            getStringCellStyle(wb, cellStyle);
        }
        // 设置颜色
        if (ERROR_MESSAGE.equals(key)) {
            Font font = wb.createFont();
            // The color depends on this row's errorLevel. That is why createContentColumn puts the
            // level into the cache key: rows at different levels must not share the errorMsg
            // style.
            Object errorLevel = exportDataMap.get("errorLevel");
            // Matches either the enum constant or the string "Warning"; any other level, including
            // a missing one, falls to the else branch.
            if (ErrorLevel.Warning == errorLevel || ("Warning").equals(errorLevel)) {
                // 橙色
                font.setColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
            } else {
                // 默认红色
                font.setColor((short)10);
            }
            // Only the errorMsg column gets a colored font; other columns keep the workbook's
            // default font.
            cellStyle.setFont(font);
        }
        return cellStyle;
    }

    /**
     * 表头单元格格式
     *
     * @param wb
     * @return
     */
    private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // 创建表头样式
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // Solid light-grey fill with thin borders on all sides, centered both ways.
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 创建excel表格数据内容
     */
    public static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex,
        List<Map<String, Object>> exportDataList, List<Map<String, String>> headList) {
        // An empty list writes nothing. Note that the header row still exists if it was written
        // earlier.
        if (exportDataList.isEmpty()) {
            return;
        }

        // The style cache lives only for this call, because styles belong to the workbook passed
        // in.
        Map<String, CellStyle> cellStyleMap = new HashMap<String, CellStyle>(16);
        // 循环数据行列表，每一行中的map内有头数据
        for (int rowIndex = beginIndex; rowIndex < (exportDataList.size() + beginIndex); rowIndex++) {
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            Map<String, Object> exportDataMap = exportDataList.get(rowIndex - beginIndex);
            // Every header column gets a cell, even when the row map has no value for it.
            for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = headList.get(columnIndex).get("key");
                if (null != key) {
                    Object value = exportDataMap.get(key);
                    // A missing or null value leaves the cell blank and unstyled.
                    if (null != value) {
                        // A present rowSeq value is replaced by the sheet row index. Because the
                        // header occupies row 0, the first data row shows 1.
                        if ("rowSeq".equals(key)) {
                            value = rowIndex;
                        }
                        // 根据字段key获取类型
                        String dataType = "text";
                        // Only the "bsed" field is treated as a date; every other field is written
                        // as text.
                        if ("bsed".equals(key)) {
                            dataType = "date";
                        }
                        Object errorLevel = exportDataMap.get("errorLevel");
                        // An ErrorLevel enum is turned into a string so it can be part of the
                        // cache key. A missing level becomes the string "null".
                        if (errorLevel instanceof ErrorLevel) {
                            errorLevel = errorLevel.toString();
                        }
                        String errorLevelString = String.valueOf(errorLevel);
                        // 单元格样式
                        String cellStyleKey = getCellStyleKey(dataType, key, errorLevelString);
                        // Reuses a style when the type, field and level all match, so a sheet of
                        // many rows needs only a few styles.
                        CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                        if (defaultStyle == null) {
                            defaultStyle = getDefaultCellStyle(dataType, wb, key, exportDataMap);
                            cellStyleMap.put(cellStyleKey, defaultStyle);
                        }
                        columnCell.setCellStyle(defaultStyle);
                        try {
                            parseCellValue(columnCell, value, dataType);
                        } catch (Exception e) {
                            // Fallback for any parse failure: the raw text is kept and the error
                            // is logged, so one bad value never aborts the export.
                            columnCell.setCellValue(value.toString());
                            logger.error("parseCellValue error:", e);
                        }
                        // 设置单元格的类型
                        columnCell.setCellType(getCellType(dataType));
                    }
                }
            }
        }
    }

    public static String getUploadUrl(List<Map<String, Object>> errorList) {
        // The workbook's temporary files are disposed and the workbook closed by try-with-resources
        // after writeFile has produced the URL.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(100); AutoCloseable tempFiles = wb::dispose) {
            String exportSheetName = ResManager
                .loadKDString("更新发放设置失败详情", "PaySettingUpdateProgressPlugin_8", "swc-hsas-formplugin");
            // The header map's insertion order sets the column order, with the failure message in
            // the first column.
            LinkedHashMap<String, String> errorExportHeaders = getExportErrorHeader();
            logger.info("PaySettingUpdateProgressPlugin createExportSheet begin 6-1");
            // Writes the header into row 0; this must happen before the content written at row 1
            // below.
            SXSSFSheet exportSheet = createExportSheet(wb, errorExportHeaders, exportSheetName);

            logger.info("PaySettingUpdateProgressPlugin write2ExportContent begin 6-2");
            // Each error map supplies values under the header keys, plus an optional "errorLevel"
            // entry that only picks the message color and is not a column.
            PaySalarySettingExportHelper.write2ExportContent(exportSheet, 1, errorList, errorExportHeaders);
            String exportFileName = getExportErrorFileName();
            logger.info("PaySettingUpdateProgressPlugin writeFile begin 6-3");
            return writeFile(wb, exportFileName);
        } catch (Exception e) {
            logger.error("PaySettingUpdateProgressPlugin uploadErrorInfo error 6-4", e);
            // Every checked or unchecked failure is wrapped in a RuntimeException, so callers get
            // no checked exception.
            throw new RuntimeException(e);
        }
    }

    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is serialized into memory before upload, so file size is bounded
            // by available heap.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + ".xlsx";
            // The ".xlsx" extension is appended here, so callers pass a bare name. The third
            // argument, 10000, is passed to saveAsUrl unchanged.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } catch (Exception e) {
            // Only the message is logged here; the exception is rethrown, and getUploadUrl logs it
            // again with its stack trace.
            logger.info(e.getMessage());
            throw e;
        } finally {
            // Both streams are closed even when writing or uploading fails.
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * 异常任务明细信息
     */
    private static LinkedHashMap<String, String> getExportErrorHeader() {
        LinkedHashMap<String, String> errorExportHeaders = new LinkedHashMap<>(16);
        // The "errorMsg" key matches ERROR_MESSAGE, which is what gives that column its
        // level-based font color.
        errorExportHeaders.put("errorMsg",
            ResManager.loadKDString("失败原因/预警提醒",
                "PaySettingUpdateProgressPlugin_11", "swc-hsas-formplugin"));
        errorExportHeaders.put("employeeName",
            ResManager.loadKDString("姓名", "PaySettingUpdateProgressPlugin_12", "swc-hsas-formplugin"));
        errorExportHeaders.put("employeeNumber",
            ResManager.loadKDString("工号", "PaySettingUpdateProgressPlugin_13", "swc-hsas-formplugin"));
        errorExportHeaders.put("salaryFileNumber",
            ResManager.loadKDString("档案编号", "PaySettingUpdateProgressPlugin_14", "swc-hsas-formplugin"));
        return errorExportHeaders;
    }

    /**
     * 导出异常文件名
     */
    private static String getExportErrorFileName() {
        // Today's date as yyyyMMdd is placed into the localized "%s" pattern, giving a name that
        // ends in "_" plus the date.
        String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        return String.format(Locale.ROOT,
            ResManager.loadKDString("更新发放设置失败详情_%s", "PaySettingUpdateProgressPlugin_9", "swc-hsas-formplugin"),
                dateStr);
    }

    /**
     * 创建sheet
     */
    private static SXSSFSheet createExportSheet(SXSSFWorkbook wb, Map<String, String> errorExportHeaders,
            String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // A window size of -1 keeps every row in memory instead of flushing older rows to disk, so
        // rows already written remain reachable.
        sheet.setRandomAccessWindowSize(-1);
        PaySalarySettingExportHelper.write2ExportHead(sheet, errorExportHeaders);
        return sheet;
    }
}
