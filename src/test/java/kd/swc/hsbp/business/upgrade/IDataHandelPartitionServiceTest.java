/*
 * Checks that the partitioned query helper hands its callback the rows matching a filter in
 * ascending id order, one batch per call, and stops early when the callback sets the end flag in
 * the map it receives. A one-time setup saves 25 records of one entity under a shared name, and
 * each run filters on that name. The callback records the ids it reads and the size of each batch,
 * and the tests compare these with the saved ids sorted ascending.
 */
package kd.swc.hsbp.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class IDataHandelPartitionServiceTest {

    private static final List<Long> IDS = new ArrayList<>();

    @BeforeAll
    static void saveRows() {
        DynamicObject[] rows = new DynamicObject[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("hsbs_schplanbiz");
            rows[i].set("number", "part-" + i);
            rows[i].set("name", "part");
        }
        SaveServiceHelper.save(rows);
        // Keys are read only after the save call, so the test relies on save to fill each object's
        // primary key.
        Arrays.stream(rows).forEach(row -> IDS.add((Long) row.getPkValue()));
        // A null comparator sorts in natural Long order, which is the ascending id order the
        // batches must arrive in.
        IDS.sort(null);
    }

    /**
     * Returns the row count passed to each callback call. A stopAfter of 0 never stops the helper,
     * because batches.size() is at least 1 once a size has been added.
     */
    private static List<Integer> run(Map<String, Object> extMap, List<Long> seen, int stopAfter) {
        List<Integer> batches = new ArrayList<>();
        IDataHandelPartitionService.queryBigDataAndHandelBiz("hsbs_schplanbiz", new QFilter("name", "=", "part"),
                "number, name,number", extMap, (ds, size, map) -> {
                    for (Row row : ds) {
                        seen.add(row.getLong("id"));
                    }
                    batches.add(size);
                    if (batches.size() == stopAfter) {
                        // The callback asks the helper to fetch no further batch by putting
                        // END_NEXT into the map it is given.
                        map.put(IDataHandelPartitionService.END_NEXT, Boolean.TRUE);
                    }
                });
        return batches;
    }

    @Test
    void callbackGetsEveryRowOnceInIdOrderByBatch() {
        Map<String, Object> extMap = new HashMap<>();
        extMap.put(IDataHandelPartitionService.CUSTOM_BATCH_SIZE, 10);
        List<Long> seen = new ArrayList<>();
        // With a batch size of 10, the 25 rows split into 10, 10 and 5.
        assertEquals(Arrays.asList(10, 10, 5), run(extMap, seen, 0));
        assertEquals(IDS, seen);

        seen.clear();
        // A null option map sets no batch size, and all 25 rows are expected in a single call.
        assertEquals(Arrays.asList(25), run(null, seen, 0));
        assertEquals(IDS, seen);
    }

    @Test
    void endNextStopsAfterTheCurrentBatch() {
        Map<String, Object> extMap = new HashMap<>();
        extMap.put(IDataHandelPartitionService.CUSTOM_BATCH_SIZE, 10);
        List<Long> seen = new ArrayList<>();
        // Stopping after the second call leaves the last 5 rows unread, so seen holds only the 20
        // lowest ids.
        assertEquals(Arrays.asList(10, 10), run(extMap, seen, 2));
        assertEquals(IDS.subList(0, 20), seen);
    }
}
