/*
 * Tests ExcelReadHelper against .xlsx, .xls and .csv uploads that are built in memory and saved to
 * the temp file cache, with each test reading back through the returned URL. upload and cache turn
 * an in-memory workbook or raw bytes into that URL. The tests check sheet names, preview rows, the
 * emptiness and import-result checks of checkFile, and the cache-based checkFileFromCache. They
 * also check how the helper behaves when the file is missing or a sheet holds only a header.
 */
package kd.swc.hsbp.business.customimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

class ExcelReadHelperTest {

    /** Writes the rows into the named sheets of a workbook and puts it into the temp file cache. */
    static String upload(Workbook wb, String fileName, String[]... sheetsThenRows) throws IOException {
        // Rows go into the current sheet, so the first array must be a "#" sheet marker.
        Sheet sheet = null;
        for (String[] row : sheetsThenRows) {
            // A one-element array starting with "#" opens a new sheet named by the rest, so
            // {"#Pay"} creates sheet "Pay".
            if (row.length == 1 && row[0].startsWith("#")) {
                sheet = wb.createSheet(row[0].substring(1));
                continue;
            }
            // The next row index is the count of rows created so far, so rows are appended in the
            // order given.
            Row r = sheet.createRow(sheet.getPhysicalNumberOfRows());
            for (int c = 0; c < row.length; c++) {
                // A null entry creates no cell, which leaves a gap in the row that is read back.
                if (row[c] != null) {
                    r.createCell(c).setCellValue(row[c]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return cache(fileName, out.toByteArray());
    }

    /**
     * Returns the URL that every ExcelReadHelper call in these tests reads from.
     */
    static String cache(String fileName, byte[] bytes) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(bytes), 600);
    }

    @Test
    void readsSheetsPreviewsAndChecksAnUpload() throws IOException {
        // The first header cell of sheet "Done" holds the import-result description, so only that
        // sheet reports an import-result column.
        String result = HSBPErrInfoEnum.COMMON_DESC_IMPORT_RESULT.getDesc();
        String url = upload(new XSSFWorkbook(), "pay.xlsx",
                new String[]{"#Pay"}, new String[]{"Name", "Amount"}, new String[]{"Ann", "10"}, new String[]{"Bob", "20"},
                new String[]{"#Done"}, new String[]{result, "Name"}, new String[]{"", "Cid"});

        assertEquals(Arrays.asList("Pay", "Done"), ExcelReadHelper.readSheet(url));

        // With a preview limit of 2, sheet "Pay" yields the header and "Ann", and "Bob" is cut
        // off.
        ExcelReadHelper.SheetAndPreviewResult all = ExcelReadHelper.readSheetNamesAndPreviewRows(url, 2, "pay.xlsx");
        assertEquals(Arrays.asList("Pay", "Done"), all.getSheetNames());
        List<Map<Integer, String>> pay = all.getAllSheetPreviewRows().get(0);
        assertEquals(2, pay.size());
        assertEquals("Ann", pay.get(1).get(0));
        assertEquals(result, all.getAllSheetPreviewRows().get(1).get(0).get(0));

        // With a limit of 10, all three rows of sheet 0 come back, and row index 2 is "Bob" with
        // "20" in column 1.
        List<Map<Integer, String>> rows = ExcelReadHelper.readPreviewRows(url, 0, 10, "pay.xlsx");
        assertEquals(3, rows.size());
        assertEquals("20", rows.get(2).get(1));

        // The second argument picks the sheet, and the fourth moves the start row, so start 1
        // reaches "Ann" and "Bob".
        ExcelReadHelper.FileCheckResult check = ExcelReadHelper.checkFile(url, 0, 0, 1, 5, "pay.xlsx");
        assertFalse(check.isEmpty());
        assertFalse(check.isHasImportResultCol());
        assertTrue(ExcelReadHelper.checkFile(url, 1, 0, 1, 5, "pay.xlsx").isHasImportResultCol());
        // the check window lies past the data rows
        assertTrue(ExcelReadHelper.checkFile(url, 0, 0, 3, 5, "pay.xlsx").isEmpty());

        // Checks the preview rows already read instead of reopening the file.
        ExcelReadHelper.FileCheckResult cached = ExcelReadHelper.checkFileFromCache(all.getAllSheetPreviewRows().get(1), 0, 1, 5);
        assertTrue(cached.isHasImportResultCol());
        assertFalse(cached.isEmpty());
        // rows past the preview limit cannot clear the empty flag
        assertTrue(ExcelReadHelper.checkFileFromCache(pay, 0, 2, 5).isEmpty());
    }

    @Test
    void readsXlsAndCsvUploads() throws IOException {
        // HSSFWorkbook writes the older .xls format.
        String xls = upload(new HSSFWorkbook(), "old.xls", new String[]{"#Old"}, new String[]{"Name"}, new String[]{"Ann"});
        assertEquals(Arrays.asList("Old"), ExcelReadHelper.readSheet(xls));
        assertEquals("Ann", ExcelReadHelper.readPreviewRows(xls, 0, 5, "old.xls").get(1).get(0));
        assertFalse(ExcelReadHelper.checkFile(xls, 0, 0, 1, 5, "old.xls").isEmpty());

        // CSV bytes are cached directly, and the overload that takes a file name reports a single
        // sheet named "Sheet1".
        String csv = cache("list.csv", "Name,Amount\nAnn,10\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Sheet1"), ExcelReadHelper.readSheet(csv, "list.csv"));
        ExcelReadHelper.SheetAndPreviewResult all = ExcelReadHelper.readSheetNamesAndPreviewRows(csv, 5, "list.csv");
        assertEquals("10", all.getAllSheetPreviewRows().get(0).get(1).get(1));
        assertFalse(ExcelReadHelper.checkFile(csv, 0, 0, 1, 5, "list.csv").isEmpty());
    }

    @Test
    void missingFileAndEmptySheet() throws IOException {
        // The URL points at a temp file id that was never saved.
        String gone = "http://localhost/tempfile/download.do?configKey=tempfile&id=gone";
        KDBizException e = assertThrows(KDBizException.class, () -> ExcelReadHelper.readSheet(gone));
        assertTrue(e.getMessage().contains("请重新上传"));
        assertThrows(KDBizException.class, () -> ExcelReadHelper.readSheetNamesAndPreviewRows(gone, 5, "a.xlsx"));
        assertThrows(KDBizException.class, () -> ExcelReadHelper.checkFile(gone, 0, 0, 1, 5, "a.xlsx"));
        // Unlike the three calls above, readPreviewRows returns an empty list for a missing file
        // instead of throwing.
        assertTrue(ExcelReadHelper.readPreviewRows(gone, 0, 5, "a.xlsx").isEmpty());

        // The sheet has only a header row, so a check starting at row 1 finds no data.
        String empty = upload(new XSSFWorkbook(), "empty.xlsx", new String[]{"#Empty"}, new String[]{"Name"});
        assertTrue(ExcelReadHelper.checkFile(empty, 0, 0, 1, 5, "empty.xlsx").isEmpty());
    }
}
