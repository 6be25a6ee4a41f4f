/*
 * Exercises how export values are handled. BaseDataConverter converts, prints and formats values
 * and reads property values off saved platform objects and maps. HeadCellInfoHelper fills a header
 * cell's data type, format, scale and rounding, either from form property metadata or from a saved
 * salary item, and then checks and converts imported text with those settings. Objects are saved
 * through the platform's service helpers and loaded back before they are read.
 */
package kd.swc.hsbp.business.newexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.business.newexport.valuewrapper.ValueWrapper;

class ValueFormatTest {

    @Test
    void convertsPrintsAndFormatsEveryRegisteredType() throws Exception {
        assertEquals("12", BaseDataConverter.convert(12, String.class));
        // The padded text " 12 " is expected to convert to 12, and 7.0 below to the Long 7.
        assertEquals(Integer.valueOf(12), BaseDataConverter.convert(" 12 ", Integer.class));
        assertEquals(Long.valueOf(7), BaseDataConverter.convert(7.0, Long.class));
        assertEquals(Short.valueOf((short) 3), BaseDataConverter.convert("3", Short.class));
        assertEquals(Byte.valueOf((byte) 4), BaseDataConverter.convert(4L, Byte.class));
        assertEquals(Double.valueOf(2.5), BaseDataConverter.convert("2.5", Double.class));
        assertEquals(new BigDecimal("1.50"), BaseDataConverter.convert("1.50", BigDecimal.class));
        // "Y" is expected to read as true, and the int 0 as false even for the primitive boolean
        // target.
        assertEquals(Boolean.TRUE, BaseDataConverter.convert("Y", Boolean.class));
        assertEquals(Boolean.FALSE, BaseDataConverter.convert(0, boolean.class));
        // Slash-separated date text gives the same Date as the dash form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), BaseDataConverter.convert("2024/03/05", Date.class));
        // A type name string such as "DATE_TIME" can stand in for the target class.
        Date dateTime = BaseDataConverter.convert("2024-03-05 08:30:00", "DATE_TIME");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 08:30:00"), dateTime);
        assertEquals(LocalDate.of(2024, 3, 5), BaseDataConverter.convert(dateTime, LocalDate.class));
        assertEquals(LocalDateTime.of(2024, 3, 5, 8, 30), BaseDataConverter.convert(dateTime, LocalDateTime.class));
        // Non-numeric text for a number type is expected to throw, but a target type with no
        // conversion (Object[]) gives null.
        assertThrows(RuntimeException.class, () -> BaseDataConverter.convert("x1", Integer.class));
        assertNull(BaseDataConverter.convert("1", Object[].class));
        // The third argument is returned when the input is null.
        assertEquals(Integer.valueOf(9), BaseDataConverter.convert(null, Integer.class, 9));

        // A Date is printed with seconds, and a LocalDate as the date alone.
        assertEquals("2024-03-05 08:30:00", BaseDataConverter.toString(dateTime));
        assertEquals("2024-03-05", BaseDataConverter.toString(LocalDate.of(2024, 3, 5)));
        assertEquals("true", BaseDataConverter.toString(true));
        assertEquals("1,234.50", BaseDataConverter.formats(1234.5, "#,##0.00"));
        // "7" is converted to Integer first and then formatted with "000", giving "007".
        assertEquals("007", BaseDataConverter.formats("7", Integer.class, "000"));
        assertEquals("2024/03/05", BaseDataConverter.formats(dateTime, "DATE", "yyyy/MM/dd"));
        assertEquals(LocalDate.class, BaseDataConverter.mainClassOf("LOCAL_DATE"));
        // An unknown type name falls back to String.
        assertEquals(String.class, BaseDataConverter.mainClassOf("NO_SUCH"));
        assertEquals("SHORT", BaseDataConverter.dataTypeOf(Short.class));
        assertTrue(BaseDataConverter.canApplyFor(int.class));
        // The wrapper names are applied around "A". The expected "* A *" shows the unknown name
        // leaving the value as it was.
        assertEquals("* A *", ValueWrapper.wrapWith("A", String.class, "preStar", "noSuchWrapper", "postStar"));
    }

    @Test
    void readsValuesOffStoredObjectsAndMaps() {
        DynamicObject employee = BusinessDataServiceHelper.newDynamicObject("hsbs_employee");
        employee.set("name", "Ann");
        SaveServiceHelper.save(new DynamicObject[] {employee});
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("number", "SF-1");
        file.set("employee", employee);
        SaveServiceHelper.save(new DynamicObject[] {file});
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "hsas_salaryfile");

        assertEquals("SF-1", BaseDataConverter.getValueByProp(loaded, "number"));
        // Both forms of the path, separate names and a dotted "employee.name", reach the
        // referenced employee's name.
        assertEquals("Ann", BaseDataConverter.getValueByProp(loaded, "employee", "name"));
        assertEquals("Ann", BaseDataConverter.getValueByProp(loaded, "employee.name"));
        // The "#NULL" property gives null, while an unknown field name throws a KDBizException.
        assertNull(BaseDataConverter.getValueByProp(loaded, "#NULL"));
        assertThrows(KDBizException.class, () -> BaseDataConverter.getValueByProp(loaded, "nosuchfield"));
        // A LocaleString value in a map is expected to read as its plain text "Bob".
        assertEquals("Bob", BaseDataConverter.getValueByProp(Collections.singletonMap("title", new LocaleString("Bob")), "title"));
    }

    /**
     * Saves base data with a fixed id, so salaryItem can refer to the data type, rounding and
     * precision records by the ids the assertions expect.
     */
    private static DynamicObject basedata(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("number", entity + id);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A salary item of the given data type, saved and loaded back. */
    private static DynamicObject salaryItem(long dataType, long round, long precision, int amtPrecision, int length) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        // The currency's amount precision sets the amount cell's decimals. With 2, the expected
        // format is "0.00".
        currency.set("amtprecision", amtPrecision);
        SaveServiceHelper.save(new DynamicObject[] {currency});
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryitem");
        item.set("datatype", basedata("hsbs_datatype", dataType));
        item.set("dataround", basedata("hsbs_dataround", round));
        item.set("dataprecision", basedata("hsbs_dataprecision", precision));
        item.set("outputcurrency", currency);
        item.set("datalength", length);
        SaveServiceHelper.save(new DynamicObject[] {item});
        // The helper gets the item as loaded from storage, not the in-memory object that was
        // saved.
        return BusinessDataServiceHelper.loadSingle(item.getPkValue(), "hsbs_salaryitem");
    }

    private static HeadCellInfo salaryCell(DynamicObject item) {
        HeadCellInfo cell = new HeadCellInfo();
        cell.setDefaultDesc("Item");
        // Fills the cell's data type, value property, format, scale and rounding mode from the
        // salary item, as the assertions below check.
        HeadCellInfoHelper.fillStyleInfoBySalItemDyn(cell, item);
        return cell;
    }

    @Test
    void fillsCellFormatsAndParsesImportedText() throws Exception {
        // from form properties
        MainEntityType exrate = EntityMetadataCache.getDataEntityType("bd_exrate");
        HeadCellInfo rate = new HeadCellInfo("excval");
        HeadCellInfoHelper.fillStyleInfoByProp(rate, exrate.getProperty("excval"));
        assertEquals("DOUBLE", rate.getDataType());
        // Ten decimal places are expected, so "1.00000000001" becomes the BigDecimal 1.0000000000
        // with the eleventh digit dropped.
        assertEquals("0.0000000000", rate.fullFormat());
        assertEquals(new BigDecimal("1.0000000000"), HeadCellInfoHelper.formatValue("1.00000000001", rate));
        HeadCellInfo day = new HeadCellInfo("effdate");
        HeadCellInfoHelper.fillStyleInfoByProp(day, exrate.getProperty("effdate"));
        assertEquals("DATE", day.getDataType());
        // Single-digit month and day with slashes still parse to a Date for a DATE cell.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), HeadCellInfoHelper.formatValue("2024/3/5", day));
        HeadCellInfo flag = new HeadCellInfo("indirect");
        HeadCellInfoHelper.fillStyleInfoByProp(flag, exrate.getProperty("indirect"));
        // The "indirect" property is expected to export as a string.
        assertEquals("STRING", flag.getDataType());

        // amount item: currency precision 2, rounding down, stored as text
        DynamicObject amountItem = salaryItem(1020L, 1020L, 1010L, 2, 0);
        HeadCellInfo amount = salaryCell(amountItem);
        assertEquals("CURRENCY", amount.getDataType());
        // The cell's value property is the salary item's id as text.
        assertEquals(amountItem.getString("id"), amount.getValueProp());
        assertEquals("0.00", amount.fullFormat());
        // The result is text, not a number. "3.149" rounded down to two places gives "3.14".
        assertEquals("3.14", HeadCellInfoHelper.formatValue("3.149", amount));
        // Scientific notation is accepted and written out in full at the cell's scale: "1E+3"
        // gives "1000.00".
        assertEquals("1000.00", HeadCellInfoHelper.formatValue("1E+3", amount));
        KDBizException badAmount = assertThrows(KDBizException.class, () -> HeadCellInfoHelper.formatValue("3,1", amount));
        // The error for "3,1" must name the field by the cell's default description "Item".
        assertTrue(badAmount.getMessage().contains("金额字段“Item”"));

        // numeric item: precision id 1050 is four places, unknown rounding id rounds half up
        HeadCellInfo number = salaryCell(salaryItem(1010L, 1099L, 1050L, 0, 0));
        assertEquals(4, number.getScale());
        assertEquals(RoundingMode.HALF_UP, number.getDataRoundMode());
        // Rounding half up at four places gives 2.34565 → 2.3457, since the dropped digit is 5.
        assertEquals("2.3457", HeadCellInfoHelper.formatValue("2.34565", number));

        HeadCellInfo integer = salaryCell(salaryItem(1050L, 1010L, 1010L, 0, 0));
        assertEquals("12", HeadCellInfoHelper.formatValue("12", integer));
        // This item type accepts "12" but rejects "1.5".
        assertThrows(KDBizException.class, () -> HeadCellInfoHelper.formatValue("1.5", integer));

        HeadCellInfo text = salaryCell(salaryItem(1030L, 1010L, 1010L, 0, 5));
        assertEquals("abcde", HeadCellInfoHelper.formatValue("abcde", text));
        // With datalength 5, five characters pass and six are rejected, while empty text comes
        // back as an empty string.
        assertThrows(KDBizException.class, () -> HeadCellInfoHelper.formatValue("abcdef", text));
        assertEquals("", HeadCellInfoHelper.formatValue("", text));

        HeadCellInfo taxDate = new HeadCellInfo();
        // Filled through the helper's other salary-item method, fillStyleInfoByTrdItemDyn.
        HeadCellInfoHelper.fillStyleInfoByTrdItemDyn(taxDate, salaryItem(1040L, 1010L, 1010L, 0, 0));
        // Date-time text is accepted and the time is dropped, giving "2024-03-05", but the dotted
        // day-first form "05.03.2024" is rejected.
        assertEquals("2024-03-05", HeadCellInfoHelper.formatValue("2024-03-05 10:00:00", taxDate));
        assertThrows(KDBizException.class, () -> HeadCellInfoHelper.formatValue("05.03.2024", taxDate));
    }
}
