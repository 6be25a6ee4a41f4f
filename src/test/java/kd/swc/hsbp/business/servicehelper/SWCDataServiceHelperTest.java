/*
 * Runs one SWCDataServiceHelper bound to "test_databill" through save, several kinds of read, and
 * delete. A parameter-config row is saved first so the bill can reference it. The bill and its two
 * entry rows are built from the helper's empty-object factories and saved in one call. Every later
 * check finds the bill through the same filter on number "B-1" or through the returned key.
 */
package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SWCDataServiceHelperTest {

    @Test
    void savesLoadsQueriesAndDeletesOneEntity() {
        // The referenced config is saved before the bill so that its key exists, and
        // "paramcfg.number" can be resolved when the bill is loaded again.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryparamcfg");
        cfg.set("number", "cfg-data");
        SaveServiceHelper.save(new DynamicObject[] {cfg});

        SWCDataServiceHelper helper = new SWCDataServiceHelper("test_databill");
        DynamicObject bill = helper.generateEmptyDynamicObject();
        bill.set("number", "B-1");
        bill.set("amount", new BigDecimal("12.50"));
        bill.set("paramcfg", cfg.getPkValue());
        // Rows added to this collection belong to the bill and are saved with it by saveOne, which
        // is why the reload sees two entries.
        DynamicObjectCollection rows = helper.generateEmptyEntryCollection(bill, "entryentity");
        for (int qty = 1; qty <= 2; qty++) {
            // Each row is created from the same bill and entry name, so it matches the collection
            // it is added to; qty runs 1 then 2.
            DynamicObject row = helper.generateEmptyEntryDynamicObject(bill, "entryentity");
            row.set("qty", qty);
            rows.add(row);
        }
        Object pk = helper.saveOne(bill);

        DynamicObject loaded = helper.queryOne(pk);
        assertEquals("cfg-data", loaded.getString("paramcfg.number"));
        assertEquals(2, loaded.getDynamicObjectCollection("entryentity").size());
        QFilter byNumber = new QFilter("number", "=", "B-1");
        assertEquals(pk, helper.loadOne("id,amount", byNumber.toArray()).getPkValue());

        // One flat row comes back per entry row, with header fields repeated. Two entries give
        // size 2, the alias "cfg" names the joined config number, and the test expects the second
        // row to carry qty 2.
        DynamicObjectCollection flat = helper.queryOriginalCollection("number,paramcfg.number cfg,entryentity.qty", byNumber.toArray());
        assertEquals(2, flat.size());
        assertEquals("cfg-data", flat.get(0).getString("cfg"));
        assertEquals(2, flat.get(1).getInt("entryentity.qty"));
        // The bill is counted once for the number filter even though it has two entry rows.
        assertEquals(1, helper.count("test_databill", "number", byNumber.toArray(), WithDistinctable.get()));
        assertTrue(helper.isExists(pk));
        // try-with-resources closes the DataSet. The amount is compared with compareTo because
        // BigDecimal.equals also compares scale, and 12.5 is not equal to 12.50.
        try (DataSet ds = helper.queryDataSet("amount", byNumber.toArray(), null, WithDistinctable.get())) {
            Row row = ds.next();
            assertEquals(0, new BigDecimal("12.5").compareTo(row.getBigDecimal("amount")));
            assertFalse(ds.hasNext());
        }

        // After deleting by the same filter, isExists turns false and queryOne returns null rather
        // than throwing.
        helper.deleteByFilter(byNumber.toArray());
        assertFalse(helper.isExists(pk));
        assertNull(helper.queryOne(pk));
    }
}
