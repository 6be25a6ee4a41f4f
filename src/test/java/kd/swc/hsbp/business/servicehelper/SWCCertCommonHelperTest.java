/*
 * Checks SWCCertCommonHelper's licence handling for one business form bound to a licence group.
 * The binding row is saved once before all tests. With no licence granted, the verify and update
 * calls for that form are expected to refuse, while checkHasCert still reports the form as under
 * licence. Stored hsbs_certdetail rows can still be queried, released, counted, paged and
 * deduplicated. The save and set helpers come from SWCPermissionServiceHelperTest.
 */
package kd.swc.hsbp.business.servicehelper;

import static kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelperTest.save;
import static kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelperTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class SWCCertCommonHelperTest {

    private static final String APP = "/US+X3ECAB+C";
    private static final String FORM = "hsas_calpayrolltask";

    /**
     * Runs once before all tests, so both tests see the form bound to group "518" with the group
     * name "Payroll".
     */
    @BeforeAll
    static void bindLicenceGroup() {
        save("hbss_certgroupbizobj", "bizappid", APP, "bizobjid", FORM, "groupid", "518", "groupname", "Payroll");
    }

    @Test
    void licenceUseIsRefused() throws InterruptedException {
        // A refusal returns result false and isforbidden true, and gives back the requested ids as
        // a set under datas.
        Map<String, Object> verified = SWCCertCommonHelper.verifyCert(APP, FORM, Arrays.asList(8101L, 8102L));
        assertEquals(false, verified.get("result"));
        assertEquals(true, verified.get("isforbidden"));
        assertEquals(set(8101L, 8102L), verified.get("datas"));
        assertEquals(false, SWCCertCommonHelper.verifyCertForApply(APP, FORM, Collections.singletonList(8101L)).get("result"));
        assertEquals("forbidden", SWCCertCommonHelper.verifyCertCount(APP, FORM).get("infoType"));

        // The update throws with the group name in its message and writes no hsbs_certdetail row
        // for the id.
        KDBizException noQuota = assertThrows(KDBizException.class,
                () -> SWCCertCommonHelper.updateCert(APP, FORM, Collections.singletonList(8103L)));
        assertTrue(noQuota.getMessage().contains("Payroll"));
        assertTrue(details(8103L).isEmpty());
        // A detail row is stored with a plain text value in shastr. Updating it is expected to
        // fail with the fixed licence-error message.
        save("hsbs_certdetail", "pid", 8104L, "groupid", "518", "shastr", "copied");
        KDBizException forged = assertThrows(KDBizException.class,
                () -> SWCCertCommonHelper.updateCert(APP, FORM, Collections.singletonList(8104L)));
        assertEquals("“Payroll”许可校验异常，请联系管理员。", forged.getMessage());
        // Re-signing stored rows runs in the background and stops at the licence check: the row keeps its signature.
        SWCCertCommonHelper.updateCertDetail("518");
        // Waits half a second for the background work before reading the row back.
        Thread.sleep(500);
        assertEquals("copied", QueryServiceHelper.queryOne("hsbs_certdetail", "shastr",
                new QFilter[] {new QFilter("pid", "=", 8104L)}).getString("shastr"));

        // A bound form reports that it is under licence (the group lookup is product data, not a pass);
        // the same form's use is refused above. An unbound form is refused at the lookup.
        assertTrue(SWCCertCommonHelper.checkHasCert(APP, FORM));
        assertThrows(KDBizException.class, () -> SWCCertCommonHelper.checkHasCert(APP, "hsas_unlicensed"));
        // showWarningOrErrorTip is expected to open a form on the view whose noticeType custom
        // parameter is "forbidden", the same value verifyCertCount gives as infoType.
        FormView view = new FormView(new FormShowParameter());
        SWCCertCommonHelper.showWarningOrErrorTip(APP, FORM, view);
        assertEquals("forbidden", view.getShownForms().get(0).getCustomParam("noticeType"));
    }

    @Test
    void storedDetailsAreReleasedReportedAndCleared() {
        // Two detail rows for two person ids. The first has payroll and hcdm scene rows, the
        // second only payroll.
        long kept = save("hsbs_certdetail", "pid", 8201L, "groupid", "518");
        long released = save("hsbs_certdetail", "pid", 8202L, "groupid", "518");
        save("hsbs_certscenedetail", "certdetail", kept, "scene", "payroll");
        save("hsbs_certscenedetail", "certdetail", kept, "scene", "hcdm");
        save("hsbs_certscenedetail", "certdetail", released, "scene", "payroll");
        assertEquals(2, SWCCertCommonHelper.queryCertDetail(APP, FORM, Arrays.asList(8201L, 8202L)).length);
        // Releasing for this form is expected to delete the payroll scene rows. A detail left with
        // no scene is deleted, and the one that keeps hcdm stays.
        SWCCertCommonHelper.releaseCert(APP, FORM, Arrays.asList(8201L, 8202L));
        assertEquals(Collections.singletonList(kept), details(8201L, 8202L));
        assertEquals(Collections.singletonList("hcdm"), QueryServiceHelper.query("hsbs_certscenedetail", "scene",
                new QFilter[] {new QFilter("certdetail", "in", Arrays.asList(kept, released))})
                .stream().map(row -> row.getString("scene")).collect(Collectors.toList()));

        // Three employee rows match E83%, one flagged deleted. The count filtered through the
        // employee fields is therefore 2 by default.
        long current = save("hsbs_employee", "empnumber", "E8301", "name", "Ann", "iscurrentversion", true, "isdeleted", false);
        long deleted = save("hsbs_employee", "empnumber", "E8302", "name", "Bob", "iscurrentversion", true, "isdeleted", true);
        long other = save("hsbs_employee", "empnumber", "E8303", "name", "Cid", "iscurrentversion", true, "isdeleted", false);
        save("hsbs_certdetail", "pid", current, "groupid", "518");
        save("hsbs_certdetail", "pid", deleted, "groupid", "518");
        save("hsbs_certdetail", "pid", other, "groupid", "518");
        Map<String, Object> param = new HashMap<>();
        param.put("groupId", "518");
        param.put("qFilters", Collections.singletonList(new QFilter("hsbs_employee.empnumber", "like", "E83%")));
        assertEquals(2, SWCCertCommonHelper.getCertCount(param).get("data"));
        // With the test parameter on, deleted employees count too.
        long testParam = save("bos_customparam", "number", "SWC_HSAS_CERT_TEST_NO_EMP_FILTER", "value", "TRUE");
        assertEquals(3, SWCCertCommonHelper.getCertCount(param).get("data"));
        // The parameter row is deleted again, so the paging call below sees only non-deleted
        // employees and later tests do not see the parameter.
        DeleteServiceHelper.delete("bos_customparam", new QFilter[] {new QFilter("id", "=", testParam)});
        // start and limit page the rows. The first row carries the employee number as number and a
        // sequence number starting at 1.
        param.put("start", 0);
        param.put("limit", 10);
        DynamicObjectCollection rows = (DynamicObjectCollection) SWCCertCommonHelper.getCertData(param).get("data");
        assertEquals(2, rows.size());
        assertEquals("E8301", rows.get(0).getString("number"));
        assertEquals(1, rows.get(0).getInt("seqnumber"));

        // Two detail rows share one person id. Clearing is expected to leave one of them: a
        // surviving row keeps its scene rows, and a removed row loses them.
        long first = save("hsbs_certdetail", "pid", 8401L, "groupid", "518");
        long twin = save("hsbs_certdetail", "pid", 8401L, "groupid", "518");
        save("hsbs_certscenedetail", "certdetail", twin, "scene", "payroll");
        SWCCertCommonHelper.clearCertDate(APP);
        List<Long> left = details(8401L);
        assertEquals(1, left.size());
        assertTrue(left.contains(first) || left.contains(twin));
        assertEquals(left.contains(twin), QueryServiceHelper.exists("hsbs_certscenedetail",
                new QFilter[] {new QFilter("certdetail", "=", twin)}));
    }

    /**
     * Returns the ids of the detail rows for the given person ids, in query order.
     */
    private static List<Long> details(Long... pids) {
        return QueryServiceHelper.query("hsbs_certdetail", "id", new QFilter[] {new QFilter("pid", "in", Arrays.asList(pids))})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
