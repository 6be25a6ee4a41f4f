/*
 * Builders for test data: each saves a new record of the named entity through the platform's save
 * service and returns it or its primary key. Field values are given as alternating key/value
 * varargs and set in order, so a later pair for the same key overwrites an earlier one.
 * importField uses that order to let its extra pairs replace its defaults.
 */
package kd.swc.hsbp.business.customimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data of the import tests, saved through the platform's API. */
final class ImportFixtures {

    /**
     * The entity whose import is under test. It serves as the importentity of import fields and
     * configurations.
     */
    static final String TARGET = "hsbs_bizimpbill";

    private ImportFixtures() {
    }

    static void clear(String... entities) {
        for (String entity : entities) {
            // Passes an empty filter array, so every record of the entity is deleted, which is
            // what the tests rely on before saving their own data.
            DeleteServiceHelper.delete(entity, new QFilter[0]);
        }
    }

    /**
     * Keys must be Strings at even positions, and an odd-length array runs past its end. The
     * returned object is the same instance that was passed to save.
     */
    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static long id(DynamicObject object) {
        // Assumes the entity's primary key is a Long; any other key type fails the cast.
        return (Long) object.getPkValue();
    }

    static DynamicObject entityObject(String number) {
        // Saves a new entity-object record on each call, with id, number and name all set to the
        // given number.
        return save("bos_entityobject", "id", number, "number", number, "name", number);
    }

    /** An import field of the target entity; id 0 lets the store pick one. */
    static long importField(long id, String name, String importfield, Object... more) {
        // The defaults come first and the extra pairs after them, so an extra "horizonlongtype" or
        // "enable" replaces the default when the record is saved.
        Object[] base = {"id", id, "number", importfield, "name", name, "importfield", importfield,
                "importentity", entityObject(TARGET), "horizonlongtype", "0", "enable", true};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return id(save("hsbs_bizdataimpfield", all));
    }

    static long employee(String number, String name) {
        return id(save("hrpi_employee", "empnumber", number, "name", name, "iscurrentversion", true, "isdeleted", false));
    }

    /** An employment of the employee, kept on the salary side's copy of the employee (same id). */
    static void hired(long employee, Date start) {
        // The salary-side employee copy is created only once per id. Each call still adds a new
        // hired employment starting at start.
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("hsbs_employee", employee)) {
            save("hsbs_employee", "id", employee);
        }
        save("hsbs_empentrel", "employee", employee, "startdate", start, "ishired", true);
    }

    static long salaryItem(String number, String name) {
        return id(save("hsbs_salaryitem", "number", number, "name", name, "status", "C", "enable", "1"));
    }

    /** An .xlsx with one sheet holding the rows (null cells stay empty). */
    static byte[] workbook(List<String[]> rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Data");
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).length; c++) {
                    // Null entries create no cell, so the row has a gap at that column instead of
                    // an empty string.
                    if (rows.get(r)[c] != null) {
                        row.createCell(c).setCellValue(rows.get(r)[c]);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }
}
