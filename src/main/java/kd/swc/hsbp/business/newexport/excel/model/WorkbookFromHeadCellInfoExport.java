/*
 * Builds a one-sheet, template-free WorkbookInfo from a caller-supplied list of HeadCellInfo
 * titles plus a sheet name and a file name, all read from the param map under the KEY_ constants.
 * The sheet is marked to have its head filled from a HeadCellBar that carries the list and two
 * fixed style names. Readiness is computed before the result is returned.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>根据{@link HeadCellInfo}导出的{@link WorkbookInfo}<br>
 *     参数：<br>
 *     <ol>
 *      <li>{@link #KEY_SHEET_NAME} SHEET_NAME</li>
 *      <li>{@link #KEY_FILE_NAME} FILE_NAME</li>
 *      <li>{@link #KEY_HEAD_CELL_INFO_LIST} 标题行列表</li>
 *     </ol>
 * </p>
 *
 */
public class WorkbookFromHeadCellInfoExport implements WorkbookInfoGenerator {

    /**
     * 生成器标识
     * */
    public static final String WORKBOOK_CODE = "fromHeadCellInfoExport";
    /**
     * sheetName
     * */
    public static final String KEY_SHEET_NAME = "sheetName";
    /**
     * fileName
     * */
    public static final String KEY_FILE_NAME = "fileName";
    /**
     * 标题行列表
     * */
    public static final String KEY_HEAD_CELL_INFO_LIST = "headCellInfoList";

    /**
     * 根据标题行列表生成单个工作表的工作簿信息，正文从第4行开始
     * */
    @SuppressWarnings("unchecked")
    @Override
    public WorkbookInfo generate(Map<String, Object> param) {

        // The cast only checks that the value is a List, so a wrong element type surfaces later,
        // where the elements are read; a missing key yields null.
        List<HeadCellInfo> list = (List<HeadCellInfo>) param.get(KEY_HEAD_CELL_INFO_LIST);
        String sheetName = MapUtils.getString(param, KEY_SHEET_NAME);
        String fileName = MapUtils.getString(param, KEY_FILE_NAME);
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName(sheetName);
        sheetInfo.setNeedFillHead(true);
        sheetInfo.setBodyRow(4);
        HeadCellBar headCellBar = new HeadCellBar();
        headCellBar.setHeadCellInfoList(list);
        headCellBar.setHeadCellStyleName("importHead");
        headCellBar.setBodyCellStyleName("importBody");
        sheetInfo.setHeadCellBar(headCellBar);
        // Collections.singletonList is immutable, so later code cannot add sheets to this list.
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        // The boolean result is dropped, but the same outcome stays in the ready flag for callers
        // to read through isReady().
        workbookInfo.ready();
        return workbookInfo;
    }
}
