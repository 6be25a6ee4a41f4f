/*
 * Checks the failure report that PaySalarySettingExportHelper.getUploadUrl builds from a list of
 * error maps. The test passes two rows, reads the returned URL back through the temp-file cache,
 * and opens that stream as a POI workbook. It then checks the sheet name, the header texts and
 * grey header fill, and the width of the first column. It also checks each row's message and file
 * number, the font colour chosen by error level, the text format of the second column, and that no
 * row follows the data.
 */
package kd.swc.hsbp.business.paysetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.validate.ErrorLevel;

class PaySalarySettingExportHelperTest {

    /**
     * Builds one error row with the keys the export reads. The employee number and salary-file
     * number are derived from the name, so a name "X" gives "X-01" and "SF-X", and an assertion
     * can find a row by its derived values.
     */
    private static Map<String, Object> error(String msg, String name, Object level) {
        Map<String, Object> row = new HashMap<>();
        row.put("errorMsg", msg);
        row.put("employeeName", name);
        row.put("employeeNumber", name + "-01");
        row.put("salaryFileNumber", "SF-" + name);
        row.put("errorLevel", level);
        return row;
    }

    @Test
    void uploadsFailureReport() throws Exception {
        // The first row carries the ErrorLevel enum and the second a plain string, so both forms
        // of the level value are covered. The list order puts them in sheet rows 1 and 2, under
        // the header in row 0.
        List<Map<String, Object>> errors = Arrays.asList(error("Bank card missing", "Ann", ErrorLevel.Warning),
                error("No pay setting", "Bob", "Error"));
        String url = PaySalarySettingExportHelper.getUploadUrl(errors);

        // Try-with-resources closes both the cache stream and the workbook. WorkbookFactory works
        // out the file format from the stream itself.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheet("更新发放设置失败详情");
            Row head = sheet.getRow(0);
            assertEquals("失败原因/预警提醒", head.getCell(0).getStringCellValue());
            assertEquals("档案编号", head.getCell(3).getStringCellValue());
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), head.getCell(0).getCellStyle().getFillForegroundColor());
            // POI measures column width in 1/256 of a character. The expected value is four times
            // the default width: a default of 8 characters gives 4 * 8 * 256 = 8192 units.
            assertEquals(4 * sheet.getDefaultColumnWidth() * 256, sheet.getColumnWidth(0));
            Row ann = sheet.getRow(1);
            assertEquals("Bank card missing", ann.getCell(0).getStringCellValue());
            assertEquals("SF-Ann", ann.getCell(3).getStringCellValue());
            // A Warning row is expected in an orange font. The row whose level is the string
            // "Error" is expected in a different font colour, checked by its index on the next
            // line.
            assertEquals(HSSFColor.HSSFColorPredefined.ORANGE.getIndex(), book.getFontAt(ann.getCell(0).getCellStyle().getFontIndex()).getColor());
            assertEquals(10, book.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getColor());
            // "@" is the spreadsheet text format, so values in column 1 are kept as typed and are
            // not read as numbers.
            assertEquals("@", ann.getCell(1).getCellStyle().getDataFormatString());
            // Two input rows plus the header fill rows 0 to 2, so a null row 3 shows nothing is
            // written after the data.
            assertNull(sheet.getRow(3));
        }
    }
}
