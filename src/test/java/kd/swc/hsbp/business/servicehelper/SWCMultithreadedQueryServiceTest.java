/*
 * Checks that SWCMultithreadedQueryService returns the same ordered rows whatever batch or page
 * size it is given. Before any test runs, 250 "hsbs_schplanbiz" rows sharing the name "mtq" are
 * saved once, numbered mtq-000 to mtq-249. Because every call sorts on "number", the results can
 * be compared with index ranges. expected rebuilds a range of numbers, and numbers pulls them out
 * of the returned objects, so each assertion is a plain array comparison.
 */
package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SWCMultithreadedQueryServiceTest {

    private static final String ENTITY = "hsbs_schplanbiz";
    /**
     * Selects every row saved by saveRows and nothing from the other tests.
     */
    private static final QFilter[] ROWS = new QFilter("name", "=", "mtq").toArray();

    @BeforeAll
    static void saveRows() {
        DynamicObject[] rows = new DynamicObject[250];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Three-digit zero padding makes string order equal numeric order, so "mtq-099" sorts
            // before "mtq-100" and the expected ranges line up with the sort on number.
            rows[i].set("number", String.format("mtq-%03d", i));
            rows[i].set("name", "mtq");
        }
        SaveServiceHelper.save(rows);
    }

    private static String[] numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(row -> row.getString("number")).toArray(String[]::new);
    }

    private static String[] expected(int from, int to) {
        return IntStream.range(from, to).mapToObj(i -> String.format("mtq-%03d", i)).toArray(String[]::new);
    }

    @Test
    void batchOverloadReturnsEveryRowOnceInOrder() throws InterruptedException {
        SWCMultithreadedQueryService service = SWCMultithreadedQueryService.getInstance();
        // The sizes cover batches that leave a remainder: 100 gives 3 batches with 50 in the last,
        // and 7 gives 36 batches with 5 in the last. They also cover one exact batch (250) and a
        // batch larger than the data (1000). Each must still give all 250 rows once, in order.
        for (int batchSize : new int[]{100, 7, 250, 1000}) {
            assertArrayEquals(expected(0, 250), numbers(service.getData(ENTITY, "number", ROWS, "number", batchSize)));
        }
        // A filter that matches nothing gives an empty array, not null.
        assertEquals(0, service.getData(ENTITY, "number", new QFilter("name", "=", "none").toArray(), "number", 100).length);
    }

    @Test
    void pageOverloadReturnsTheCallersPage() throws InterruptedException {
        SWCMultithreadedQueryService service = SWCMultithreadedQueryService.getInstance();
        // The page overload takes a page index and a page size. Page 1 of size 200 starts at
        // offset 200 and holds only the 50 rows left.
        assertArrayEquals(expected(200, 250), numbers(service.getData(ENTITY, "number", ROWS, "number", 1, 200)));
        assertArrayEquals(expected(0, 250), numbers(service.getData(ENTITY, "number", ROWS, "number", 0, 250)));
        // Page 2 of size 50 starts at offset 100, giving mtq-100 to mtq-149.
        assertArrayEquals(expected(100, 150), numbers(service.getData(ENTITY, "number", ROWS, "number", 2, 50)));
        assertArrayEquals(expected(0, 100), numbers(service.getData(ENTITY, "number", ROWS, "number", 0, 100)));
        // Page 3 of size 100 would start at offset 300, past the 250 rows, so it is empty.
        assertEquals(0, service.getData(ENTITY, "number", ROWS, "number", 3, 100).length);
    }
}
