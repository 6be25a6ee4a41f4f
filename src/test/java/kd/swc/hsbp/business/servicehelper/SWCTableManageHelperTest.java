/*
 * Exercises copying an entity's tables from its database route to the route of another entity.
 * getTableNames lists the main, localized, attachment, user and entry tables that the copy works
 * on. createObjectiveEntityName then creates the tables the target lacks and adds missing columns
 * to the ones it already has, carrying over indexes, the primary key and column comments.
 * createObjectiveTable repeats the copy for a single named table. A row, two indexes and a column
 * comment are put on the source before the copy, so what the target holds afterwards can only have
 * come from the copy.
 */
package kd.swc.hsbp.business.servicehelper;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexInfo;

class SWCTableManageHelperTest {

    private static final String SOURCE = "hsas_archcalrecord";
    private static final String ENTRY = "t_hsas_archcalrecord_entryentity";

    /**
     * Lowercases with the root locale, so the lists compare equal whatever case the database
     * reports and whatever the default locale is.
     */
    private static List<String> columns(DBRoute route, String table) {
        return TableManager.get().getColumns(route, table).stream().map(c -> c.getColumnName().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private static List<String> indexes(DBRoute route, String table) {
        // Names are kept as the database reports them, which is why the assertions below expect
        // uppercase.
        return MetaFactory.getMeta(route).queryIndexInfos(route, table).stream().map(IndexInfo::getIndexName).collect(Collectors.toList());
    }

    @Test
    void copiesTheTablesOfAnEntityToAnotherRoute() throws Exception {
        assertEquals(Arrays.asList("t_hsas_archcalrecord", "t_hsas_archcalrecord_l", "t_hsas_archcalrecord_r3", "t_hsas_archcalrecord_a",
                "t_hsas_archcalrecord_users", ENTRY, ENTRY + "_l"), SWCTableManageHelper.getTableNames(SOURCE));
        DBRoute source = SWCTableManageHelper.getDBRoute(SOURCE);
        DBRoute target = SWCTableManageHelper.getDBRoute("hsas_archcalrecord_arch");
        assertEquals("hr", source.getRouteKey());
        // The source and the origin route share a database while the target does not, so the copy
        // has to move definitions across databases.
        assertFalse(SWCTableManageHelper.isSameDB(source, target));
        assertTrue(SWCTableManageHelper.isSameDB(source, SWCTableManageHelper.getOriginRoute()));

        save(SOURCE, "number", "R1");
        DB.execute(source, "CREATE INDEX idx_archcal_number ON t_hsas_archcalrecord (fnumber)");
        DB.execute(source, "CREATE INDEX idx_archcal_person ON " + ENTRY + " (fid, fcalpersonid)");
        DB.execute(source, "COMMENT ON COLUMN " + ENTRY + ".fcalpersonid IS 'Calculation person'");
        // The target route already holds an older main table with fewer columns.
        assertEquals(Arrays.asList("fid", "fnumber"), columns(target, "t_hsas_archcalrecord"));
        assertFalse(SWCTableManageHelper.existTable(target, ENTRY));

        SWCTableManageHelper.createObjectiveEntityName(SOURCE, "hsas_archcalrecord_arch");
        // After the copy these three tables match the source column for column, in the same order.
        for (String table : Arrays.asList("t_hsas_archcalrecord_a", "t_hsas_archcalrecord_users", ENTRY)) {
            assertEquals(columns(source, table), columns(target, table));
        }
        // The localized main table is listed by getTableNames, yet the copy does not create it on
        // the target.
        assertFalse(SWCTableManageHelper.existTable(target, "t_hsas_archcalrecord_l"));
        // The existing main table keeps its two columns in place and gains only fcalcount at the
        // end.
        assertEquals(Arrays.asList("fid", "fnumber", "fcalcount"), columns(target, "t_hsas_archcalrecord"));
        assertEquals(Arrays.asList("IDX_ARCHCAL_NUMBER"), indexes(target, "t_hsas_archcalrecord"));
        assertEquals(Arrays.asList("IDX_ARCHCAL_PERSON"), indexes(target, ENTRY));
        // The entry table's primary key is FENTRYID, taken over from the source definition.
        assertEquals(Arrays.asList("FENTRYID"), MetaFactory.getMeta(target).queryPkInfo(target, ENTRY).getColumns());
        Column person = TableManager.get().getColumns(target, ENTRY).stream().filter(c -> "FCALPERSONID".equals(c.getColumnName())).findFirst().get();
        assertEquals("Calculation person", person.getColumnComment());

        // A later copy adds only what the target lacks.
        DB.execute(source, "ALTER TABLE " + ENTRY + " ADD COLUMN fnote VARCHAR(50)");
        // Copies one table by name after the source gains fnote. The target picks up the new
        // column, and the index made by the first copy is not created a second time.
        SWCTableManageHelper.createObjectiveTable(source, target, ENTRY, ENTRY);
        assertEquals(columns(source, ENTRY), columns(target, ENTRY));
        assertEquals(Arrays.asList("IDX_ARCHCAL_PERSON"), indexes(target, ENTRY));
    }
}
