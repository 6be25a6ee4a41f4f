/*
 * Checks TaxDirectTaskRecordHelper: genDirectTaskRecord writes one hsas_taxdirecttaskrecord per
 * API task and task type. updateDirectTaskRecords then closes the records of accepted tasks as
 * done and those of failing tasks as failed with a message. Records are read back ordered by id,
 * so index 0 is the earliest record of a task.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import static kd.swc.hsbp.business.testdata.Rows.id;
import static kd.swc.hsbp.business.testdata.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TaxDirectTaskRecordHelperTest {

    private static DynamicObject[] records(DynamicObject task) {
        // Selects by the taxcalapitask reference and sorts by id, which gives the order in which
        // the records were written.
        return QueryServiceHelper.query("hsas_taxdirecttaskrecord",
                "id,tasknumber,reciveid,tasktype,taxunit.id,belongperiod,taskstatus,description,starttime,endtime,creator_id",
                new QFilter[] {new QFilter("taxcalapitask.id", "=", id(task))}, "id").toArray(new DynamicObject[0]);
    }

    @Test
    void recordsTaskCallsAndClosesThem() {
        DynamicObject unit = save("hsbs_taxunit", "number", "U1");
        // Both tasks start with an empty acceptid, and the first record of accepted has a null
        // reciveid.
        DynamicObject accepted = save("hsas_taxcalapitask", "taxunit", unit, "yearmonth", "202612", "acceptid", "");
        DynamicObject failing = save("hsas_taxcalapitask", "taxunit", unit, "yearmonth", "202612", "acceptid", "");
        TaxDirectTaskRecordHelper.genDirectTaskRecord(Arrays.asList(accepted, failing), TaxDirectTaskRecordHelper.TASKTYPE_CREATE);

        DynamicObject first = records(accepted)[0];
        // A new record starts with taskstatus "0", and TASKTYPE_CREATE is written as tasktype "1",
        // TASKTYPE_QUERY as "2".
        assertEquals("0", first.getString("taskstatus"));
        assertEquals("1", first.getString("tasktype"));
        assertEquals(id(unit), first.getLong("taxunit.id"));
        assertEquals("202612", first.getString("belongperiod"));
        assertFalse(first.getString("tasknumber").isEmpty());
        // The creator is the current request user, and starttime is filled when the record is
        // written.
        assertEquals(RequestContext.get().getCurrUserId(), first.getLong("creator_id"));
        assertNotNull(first.getDate("starttime"));
        assertNull(first.getString("reciveid"));

        // a later call with an acceptance id writes it onto the earlier record as well
        accepted.set("acceptid", "ACC-9");
        // Once acceptid is set, the next call stores it on the new record and on the earlier one
        // of the same task.
        TaxDirectTaskRecordHelper.genDirectTaskRecord(Collections.singletonList(accepted), TaxDirectTaskRecordHelper.TASKTYPE_QUERY);
        DynamicObject[] acceptedRecords = records(accepted);
        assertEquals(2, acceptedRecords.length);
        assertEquals("ACC-9", acceptedRecords[0].getString("reciveid"));
        assertEquals("ACC-9", acceptedRecords[1].getString("reciveid"));
        assertEquals("2", acceptedRecords[1].getString("tasktype"));
        // Each record gets its own task number, even for the same task.
        assertFalse(acceptedRecords[0].getString("tasknumber").equals(acceptedRecords[1].getString("tasknumber")));

        Map<Long, String> messages = new HashMap<>();
        StringBuilder longMessage = new StringBuilder();
        // Thirty ten-digit blocks make a 300-character message.
        for (int i = 0; i < 30; i++) {
            longMessage.append("0123456789");
        }
        messages.put(id(failing), longMessage.toString());
        // Every record of a succeeded task gets taskstatus "1" and an endtime, a failed task's
        // record gets "2", and its description is cut to the first 255 characters.
        TaxDirectTaskRecordHelper.updateDirectTaskRecords(Collections.singletonList(id(accepted)),
                Collections.singletonList(id(failing)), messages);
        for (DynamicObject record : records(accepted)) {
            assertEquals("1", record.getString("taskstatus"));
            assertNotNull(record.getDate("endtime"));
        }
        DynamicObject failed = records(failing)[0];
        assertEquals("2", failed.getString("taskstatus"));
        assertEquals(longMessage.substring(0, 255), failed.getString("description"));
    }
}
