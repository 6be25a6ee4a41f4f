/*
 * Tests that useSnap sets usestatus to "1" on the listed snapshot detail rows and on the relation
 * rows that point at them, and that it does so all or nothing. The setup seeds three snapshot
 * settings, each linking a source entity to a relation entity and a detail entity;
 * snapshotSettings is read back keyed by source entity. Each snap call saves a detail row and a
 * relation row referring to it under the same snap id. This lets the test show that only the
 * listed detail id and its relation change, while a sibling under the same snap id and a row under
 * another snap id keep "0".
 */
package kd.swc.hsbp.business.snapshot;

import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class SWCSnapshotHelperTest {

    private static final String DET = "hsbs_employeetaxcnsndet";
    private static final String REL = "hsbs_employeetaxcnsnrel";

    /**
     * The same string serves as id and number, so settings point to entities by the name used
     * elsewhere in the test.
     */
    private static DynamicObject entity(String number) {
        return save("bos_entityobject", "id", number, "number", number);
    }

    @BeforeAll
    static void settings() {
        // This is the enabled setting that the test reads back for hsbs_employeetaxcn. It uses REL
        // as relation and DET as detail.
        save("hsbs_empsnapset", "snapsource", entity("hsbs_employeetaxcn"), "snaprel", entity(REL), "snapdet", entity(DET),
                "empfield", "employee", "enable", true);
        save("hsbs_empsnapset", "snapsource", entity("hsbs_percre"), "snaprel", entity("hsbs_nosnaprel"), "snapdet", entity(DET),
                "empfield", "employee", "enable", false);
        // This enabled setting names hsbs_pereduexp as detail and hsbs_nosnaprel as relation,
        // which the failing call below relies on.
        save("hsbs_empsnapset", "snapsource", entity("hsbs_percontact"), "snaprel", entity("hsbs_nosnaprel"),
                "snapdet", entity("hsbs_pereduexp"), "empfield", "employee", "enable", true);
    }

    /**
     * Returns {detail id, relation id}, both saved with usestatus "0".
     */
    private static long[] snap(long snapId) {
        DynamicObject det = save(DET, "snapid", snapId, "usestatus", "0");
        DynamicObject rel = save(REL, "snapid", snapId, "snapdet", det, "usestatus", "0");
        return new long[] {id(det), id(rel)};
    }

    private static String status(String entity, long id) {
        return QueryServiceHelper.queryOne(entity, "usestatus", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("id", "=", id)}).getString("usestatus");
    }

    @Test
    void marksListedSnapshotRowsUsedInOneTransaction() {
        assertEquals(REL, SWCSnapshotHelper.getInstance().snapshotSettings().get("hsbs_employeetaxcn", "relEntity"));
        assertEquals("employee", SWCSnapshotHelper.getInstance().snapshotSettings().get("hsbs_employeetaxcn", "empField"));
        // A nanosecond value keeps this snap id apart from rows left by other runs, and snapId + 1
        // gives a second snapshot.
        long snapId = System.nanoTime();
        long[] used = snap(snapId);
        long[] sameSnapOther = snap(snapId);
        long[] otherSnap = snap(snapId + 1);
        // Shape: detail entity name, then snap id, then the detail row ids to mark as used.
        Map<String, Map<Long, List<Long>>> dataMap = new LinkedHashMap<>();
        dataMap.put(DET, Collections.singletonMap(snapId, Collections.singletonList(used[0])));

        Map<String, Object> result = SWCSnapshotHelper.getInstance().useSnap(dataMap);
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("1", status(DET, used[0]));
        assertEquals("1", status(REL, used[1]));
        for (long[] untouched : Arrays.asList(sameSnapOther, otherSnap)) {
            assertEquals("0", status(DET, untouched[0]));
            assertEquals("0", status(REL, untouched[1]));
        }

        // the second detail entity's relation entity cannot be read: nothing of the call stays
        dataMap.put(DET, Collections.singletonMap(snapId, Collections.singletonList(sameSnapOther[0])));
        // Adds the detail entity whose setting names hsbs_nosnaprel as relation. The call reports
        // failure in its result map instead of throwing, and the DET row listed first is still "0"
        // afterwards.
        dataMap.put("hsbs_pereduexp", Collections.singletonMap(snapId, Collections.singletonList(1L)));
        Map<String, Object> failed = SWCSnapshotHelper.getInstance().useSnap(dataMap);
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertNotNull(failed.get("errorMsg"));
        assertEquals("0", status(DET, sameSnapOther[0]));
        assertEquals("0", status(REL, sameSnapOther[1]));
    }
}
