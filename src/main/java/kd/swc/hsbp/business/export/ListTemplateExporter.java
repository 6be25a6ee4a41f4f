/*
 * Builds an import template sheet for one entity on a streaming workbook. The constructor writes
 * three fixed information rows above the multi-level field headers. It marks required columns with
 * an asterisk and red font, attaches configured notes, sets column alignment and text format, and
 * adds inline dropdown lists for combo fields. Data rows start at templateHeadHeight, and every
 * dropdown covers the configured row count, or 1000 rows when that count is zero.
 * addConstraintInfo can be called later to place lookup values on a hidden sheet and point column
 * dropdowns at ranges there.
 */
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.util.ReflectUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 模板导出
 */
public class ListTemplateExporter extends ListExporter {

    // 模板固定行数
    private static final int templateFixedRowNum = 3;

    /**
     * Maps a zero-based column index on the constraint sheet to its letter; columns past Z are
     * named from these letters by getColName.
     */
    private static final String[] dataColArr = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Zero-based index of the first data row; the constructor replaces this default with the real
     * header height before any dropdown range is built.
     */
    protected int templateHeadHeight = 4;

    /**
     * Returns the workbook that holds the template sheet and any constraint sheet added later.
     */
    public SXSSFWorkbook getWb() {
        return wb;
    }

    /**
     * The order of fieldCaptions sets the column order used by every later step, including the
     * dropdown columns.
     */
    public ListTemplateExporter(List<EntryColumnContainer> container, EntityType entryType, ImportConfig importConfig) {
        // 创建Bill sheet
        sheet = wb.createSheet(entryType.getDisplayName().getLocaleValue());
        styles = new ExportSheetStyle(wb);
        this.entryType = entryType;
        this.importConfig = importConfig;

        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(container);

        fieldCaptions = new ArrayList<>(captions.values());

        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(container);

        // For example, a header depth of 2 and 6 captions gives a 5 × 6 array: rows 0–2 hold the
        // fixed information and rows 3–4 the field titles, which start at column 0.
        // templateHeadHeight becomes 5, the first data row.
        String[][] headArray = new String[headHeight + templateFixedRowNum][captions.size()];

        // 模板固定头高度
        templateHeadHeight = headArray.length;
        // 填充固定行
        SWCExportEntryHelper.fillTemplateFixedInfo(headArray, importConfig.getTemplateCaption(), importConfig.getTemplateWarningInfo(), fieldCaptions);
        //填充单据头 和单据体 标题
        SWCExportEntryHelper.fillSheetHeadArray(container, headArray, templateFixedRowNum, 0);
        // 设置固定行
        SWCExportEntryHelper.setTemplateFixedInfoCell(sheet, headArray, styles, wb);
        // Creates and merges the header cells from the filled array; the code below reads the last
        // header row back from the sheet, so this call must come first.
        SWCExportEntryHelper.setAndMergeHeadCell(sheet, headArray, styles, templateFixedRowNum, container);
        // 设置最大列宽，防止有超长文本出现。
        int[] colLenArray = getMaxColWidth(headArray, templateFixedRowNum);
        setColumnWidth(colLenArray, container);
        // 设置表头边框线
        setBorderStyle(styles.getTitleStyle());
        // The bottom header row holds one title cell per caption, in the same index order as
        // fieldCaptions.
        SXSSFRow lastFieldRow = sheet.getRow(headArray.length - 1);
        // 设置必填， 遍历所有单据体、单据头字段的必录属性
        // 获取字段集合
        List<EntryColumnContainer> fieldContainer = getFieldContainer(container);
        // 设置单元格格式为文本格式
        XSSFCellStyle colStyle = wb.getXSSFWorkbook().createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        // "@" is the built-in text format; it is applied below to left-aligned columns that are
        // not dates, so values typed into them keep their typed form.
        colStyle.setDataFormat(dataFormat.getFormat("@"));

        // 增加单据头备注功能
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // Collects the caption keys seen so far in this loop; the _name fallback below depends on
        // it.
        Set<String> keySet = new HashSet<>(16);
        Set<String> mustInputFields = importConfig.getMustInputFields();
        Set<String> notMustInputFields = importConfig.getNotMustInputFields();
        for (int i = 0; i < fieldCaptions.size(); i++) {
            KeyValue keyValue = fieldCaptions.get(i);
            DynamicProperty property = entryType.getProperty(keyValue.key);
            keySet.add(keyValue.key);
            String keyOrg = keyValue.key.replace("_name", "");
            // A key such as org_name with no property of its own falls back to org, unless a
            // caption org came earlier, in which case property stays null. replace strips every
            // occurrence of _name, not just the suffix.
            if (property == null && keyValue.key.endsWith("_name") && !keySet.contains(keyOrg)) {
                property = entryType.getProperty(keyOrg);
            }
            // The required flag starts from the property's mustInput field, then the configured
            // sets override it: mustInputFields forces true, and notMustInputFields, checked last,
            // forces false, so a key in both sets ends up optional.
            Object value = ReflectUtils.getFieldValue("mustInput", property);
            boolean isMustInput = false;
            if (value != null) {
                isMustInput = (Boolean) value;
            }
            if (mustInputFields != null && mustInputFields.contains(keyValue.key)) {
                isMustInput = true;
            }
            if (notMustInputFields != null && notMustInputFields.contains(keyValue.key)) {
                isMustInput = false;
            }
            // 取最后一行的标题单元格
            SXSSFCell cell = lastFieldRow.getCell(i);
            // Each column gets its own style object, so the red font and alignment set below
            // affect only this header cell.
            XSSFCellStyle borderStyle = SWCExportEntryHelper.createBorderStyle(wb.getXSSFWorkbook());
            // 设置列的对齐方式
            setCellOtherStyle(borderStyle, i, fieldContainer);
            cell.setCellStyle(borderStyle);
            // 设置必录字段
            if (isMustInput) {
                String original = cell.getStringCellValue();
                cell.setCellValue("*" + original);
                // The style is already attached to the cell, and this font change still applies
                // because it modifies that same object.
                borderStyle.setFont(styles.getRedFont());
            }
            // 设置字段注释信息
            Map<String, String> fieldAnnotation = importConfig.getFieldAnnotation();
            if (fieldAnnotation != null) {
                String annotationStr = fieldAnnotation.get(keyValue.key);
                // 如果配置了字段注释信息，则添加批注
                if (StringUtils.isNotEmpty(annotationStr)) {
                    // The note box is anchored from this cell to one column right and two rows
                    // down.
                    Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(),
                            cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2,
                            cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1,
                            cell.getRowIndex() + 2));
                    comment.setString(new XSSFRichTextString(annotationStr));
                    comment.setAuthor("exporter");
                    cell.setCellComment(comment);

                }
            }
            // 左对齐且不是日期列时，设置文本格式
            boolean isDateProp = property instanceof DateProp;
            // Only left-aligned columns get text format, and date columns are skipped so dates
            // entered there are not stored as text. The alignment comes from setCellOtherStyle
            // above, so those two calls must stay in this order.
            if (HorizontalAlignment.LEFT.equals(borderStyle.getAlignment()) && !isDateProp) {
                sheet.setDefaultColumnStyle(i, colStyle);
            }
        }

        // 设置下拉信息
        setConstraintInfo(templateHeadHeight);
    }

    /**
     * 获取字段的集合
     *
     * @param container
     * @return
     */
    private List<EntryColumnContainer> getFieldContainer(List<EntryColumnContainer> container) {
        return SWCExportEntryHelper.getFieldContainer(container);
    }

    /**
     * 设置列的对齐方式
     *
     * @param borderStyle
     * @param index
     * @param containers
     */
    private void setCellOtherStyle(XSSFCellStyle borderStyle, int index, List<EntryColumnContainer> containers) {
        // When the first container is the rk column, which has no caption, caption i maps to
        // container i + 1; for example, caption 0 reads containers.get(1).
        int isHasRk = 0;
        if (containers != null && containers.size() >= 1 && "rk".equals(containers.get(0).getKey())) {
            isHasRk = 1;
        }
        // If no container matches the index, the style keeps the alignment it already had.
        if (containers != null && containers.size() > index + isHasRk) {
            EntryColumnContainer entryColumn = containers.get(index + isHasRk);
            String textAlign = entryColumn.getTextAlign();
            // Any textAlign other than "left" or "right", including null, centres the column.
            HorizontalAlignment alignment = HorizontalAlignment.CENTER;
            if ("left".equals(textAlign)) {
                alignment = HorizontalAlignment.LEFT;
                borderStyle.setAlignment(alignment);
            } else if ("right".equals(textAlign)) {
                alignment = HorizontalAlignment.RIGHT;
            }
            borderStyle.setAlignment(alignment);
        }
    }

    private void setConstraintInfo(int startRow) {
        // Rows startRow through lastRow − 1 get the list, which is exactly the configured row
        // count; startRow 5 with a row count of 0 covers rows 5 to 1004.
        int lastRow = startRow + importConfig.getRowCount();
        //如果没有传入则默认只构建1000行
        if (importConfig.getRowCount() == 0) {
            lastRow = startRow + 1000;
        }
        String errorBoxMsg = ResManager.loadKDString("请选择下拉框中的数据。", "ListTemplateExporter_0", "swc-hsbp-business");
        String promptBoxTip = ResManager.loadKDString("提示", "ListTemplateExporter_1", "swc-hsbp-business");

        String promptBoxMsg = ResManager.loadKDString("请选择下拉框中的数据。", "ListTemplateExporter_2", "swc-hsbp-business");
        for (int i = 0; i < fieldCaptions.size(); i++) {
            KeyValue keyValue = fieldCaptions.get(i);
            // Unlike the constructor, this tries no _name fallback, so only captions whose own key
            // is a combo property get a list.
            DynamicProperty property = entryType.getProperty(keyValue.key);
            // 如果是下拉字段
            if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                // Only visible combo items are offered, shown by their localized names.
                String[] textlist = comboItems.stream().filter(ValueMapItem::isItemVisible)
                        .map(item -> item.getName().getLocaleValue()).toArray(String[]::new);
                //加载下拉列表内容
                XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(textlist);
                //设置数据有效性加载在哪个单元格上,起始行、终止行、起始列、终止列
                CellRangeAddressList regions = new CellRangeAddressList(startRow, lastRow - 1, i, i);
                //数据有效性对象
                DataValidationHelper help = new XSSFDataValidationHelper(wb.getXSSFWorkbook().getSheet(sheet.getSheetName()));
                // The helper is built on the underlying XSSF sheet with the same name, because
                // XSSFDataValidationHelper takes that sheet type rather than the streaming
                // wrapper.
                DataValidation validation = help.createValidation(constraint, regions);
                // 设置显示提示框
                validation.setShowPromptBox(true);
                // 设置显示错误框
                validation.setShowErrorBox(true);
                // 创建错误信息框，前一个代表标题，后一个代表内容
                validation.createErrorBox("Error", errorBoxMsg);
                // 设置选中时显示的信息
                validation.createPromptBox(promptBoxTip, promptBoxMsg);
                //把validation加入到数据有效性中
                sheet.addValidationData(validation);
            }
        }
    }

    /**
     * 构建常量表格
     *
     * @param sheetName     表名
     * @param constraintMap 常量参数
     */
    public void addConstraintSheet(String sheetName, Map<String, String[]> constraintMap) {
        // Lays the map out as columns of a hidden sheet, in map iteration order: the key goes in
        // row 0 and the values run from row 1 down.
        SXSSFSheet sheetNew = wb.createSheet(sheetName);
        // 隐藏常量sheet
        wb.setSheetHidden(wb.getSheetIndex(sheetNew), true);
        CellStyle cellStyle = wb.createCellStyle();
        setBorderStyle(cellStyle);

        // 填充数据，设置列宽
        String align = "default";
        // 第一行存放字段key，数据从第二行开始
        int rowIndex = 0;
        SXSSFRow keyRow = sheetNew.createRow(rowIndex++);
        // colIndex advances only for columns actually written; each one is 5 * 1024 units of 1/256
        // character wide, about 20 characters.
        int colIndex = 0;
        for (Map.Entry<String, String[]> entry : constraintMap.entrySet()) {
            String[] dataArr = entry.getValue();
            // 如果字段对应的常量表对象为空则跳过该列
            if (dataArr == null || dataArr.length == 0) {
                // A skipped entry takes no column, so each column's letter reflects its position
                // among the non-empty entries only.
                continue;
            }

            // 设置列宽
            sheetNew.setColumnWidth(colIndex, 5 * 1024);
            // 设置key
            SXSSFCell fieldKeyCell = keyRow.createCell(colIndex);
            fieldKeyCell.setCellStyle(cellStyle);
            fieldKeyCell.setCellValue(entry.getKey());

            // 设置数据
            for (int j = 0; j < dataArr.length; j++) {
                String value = dataArr[j];
                // Value j goes on row j + 1, beneath the key, and null values are written as empty
                // strings.
                createCell(wb, getRow(sheetNew, j + rowIndex), colIndex, styles.getTextStyle(align)).setCellValue(value == null ? "" : value);
            }
            colIndex++;
        }
    }

    /**
     * 新增新的sheet用于存放常量数据
     *
     * @param constraintMap
     */
    public void addConstraintInfo(Map<String, String[]> constraintMap) {
        // Uses a fixed sheet name, builds the hidden sheet and links the dropdowns to it in a
        // single call.
        String sheetName = "dropdown_items_sheet";
        addConstraintSheet(sheetName, constraintMap);
        addConstraintInfo(sheetName, constraintMap);
    }

    /**
     * 设置单元格下拉变为直接选择产品
     *
     * @param sheetName     表名
     * @param constraintMap 常量参数
     */
    public void addConstraintInfo(String sheetName, Map<String, String[]> constraintMap) {
        // Uses the same row span as setConstraintInfo: from templateHeadHeight for the configured
        // row count, or for 1000 rows when that count is zero.
        int lastRow = templateHeadHeight + importConfig.getRowCount();
        //如果没有传入则默认只构建1000行
        if (importConfig.getRowCount() == 0) {
            lastRow = templateHeadHeight + 1000;
        }
        String errorBoxMsg = ResManager.loadKDString("请选择下拉框中的数据。", "ListTemplateExporter_0", "swc-hsbp-business");
        String promptBoxTip = ResManager.loadKDString("提示", "ListTemplateExporter_1", "swc-hsbp-business");

        String promptBoxMsg = ResManager.loadKDString("请选择下拉框中的数据。", "ListTemplateExporter_2", "swc-hsbp-business");

        int dataColIndex = 0;
        for (int i = 0; i < fieldCaptions.size(); i++) {
            KeyValue keyValue = fieldCaptions.get(i);
            DynamicProperty property = entryType.getProperty(keyValue.key);
            if (property == null) {
                // A caption with no property of its own falls back to its key with _name removed,
                // and the value list is then looked up by that property's name.
                property = entryType.getProperty(keyValue.key.replace("_name", ""));
            }
            if (property != null) {
                String[] textlist = constraintMap.get(property.getName());
                // The column position is the key's index among the non-empty entries in the map's
                // iteration order, tried first with the caption key and then with the property name.
                dataColIndex = getConstraintColIndex(constraintMap, keyValue.key);
                if (dataColIndex <= -1) {
                    dataColIndex = getConstraintColIndex(constraintMap, property.getName());
                }
                //存在对应的常量参数
                if (textlist != null && textlist.length >= 1 && dataColIndex > -1) {
                    //将具体的数据来源设置成为constraint_sheet 所获取第constraint_index列的数据范围，从第2行到n行
                    String strFormula = sheetName + "!$" + getColName(dataColIndex) + "$2:$" + getColName(dataColIndex)
                            + "$" + (textlist.length + 1);
                    // Example: sheet dropdown_items_sheet, index 2 and three values give
                    // dropdown_items_sheet!$C$2:$C$4. Formula rows count from 1, so this covers
                    // rows 1 to 3 as written by addConstraintSheet.
                    XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(DataValidationConstraint.ValidationType.LIST, strFormula);
                    //设置数据有效性加载在哪个单元格上,起始行、终止行、起始列、终止列
                    CellRangeAddressList regions = new CellRangeAddressList(templateHeadHeight, lastRow - 1, i, i);
                    //数据有效性对象
                    DataValidationHelper help = new XSSFDataValidationHelper(wb.getXSSFWorkbook().getSheet(sheet.getSheetName()));
                    DataValidation validation = help.createValidation(constraint, regions);
                    // 设置显示提示框
                    validation.setShowPromptBox(true);
                    // 设置显示错误框
                    validation.setShowErrorBox(true);
                    // 创建错误信息框，前一个代表标题，后一个代表内容
                    validation.createErrorBox("Error", errorBoxMsg);
                    // 设置选中时显示的信息
                    validation.createPromptBox(promptBoxTip, promptBoxMsg);
                    //把validation加入到数据有效性中
                    sheet.addValidationData(validation);
                }
            }
        }
    }

    private int getConstraintColIndex(Map<String, String[]> constraintMap, String key) {
        int index = 0;
        for (Map.Entry<String, String[]> entry : constraintMap.entrySet()) {
            String[] dataArr = entry.getValue();
            if (dataArr == null || dataArr.length == 0) {
                continue;
            }
            if (StringUtils.equals(entry.getKey(), key)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private static String getColName(int index) {
        String name = dataColArr[index % dataColArr.length];
        int rest = index / dataColArr.length;
        return rest == 0 ? name : getColName(rest - 1) + name;
    }
}
