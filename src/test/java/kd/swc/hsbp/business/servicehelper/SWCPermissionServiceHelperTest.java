/*
 * Drives SWCPermissionServiceHelper against permission rows written directly with save. A business
 * app, form metadata for BILL and one permission item are registered once; each test then writes
 * grants per org, dimension-value grants or data rules, and checks that the helper's answers
 * follow those rows. Each test uses its own user ids, so rows from one test do not meet another
 * test's assertions. Tests switch the current user and org on the shared RequestContext, and
 * restoreRequest puts back the captured values after every test.
 */
package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SWCPermissionServiceHelperTest {

    private static final String BILL = "test_permbill";
    /**
     * Permission item ids. A VIEW_ITEM grant is what makes hasViewPermission true, and MODIFY_ITEM
     * is the item that the "modify" operation of BILL maps to, as idsAreResolvedFromMetadata
     * asserts.
     */
    private static final String VIEW_ITEM = "47150e89000000ac";
    private static final String MODIFY_ITEM = "4715a0df000000ac";

    /**
     * The ids are kept as strings because the helper takes app and item ids as strings;
     * registerForm sets both once for all tests.
     */
    private static String app;
    private static String item;

    /**
     * Captured when JUnit creates the test instance, before the test body changes the context;
     * restoreRequest writes these values back.
     */
    private final long user = RequestContext.get().getCurrUserId();
    private final long org = RequestContext.get().getOrgId();

    @BeforeAll
    static void registerForm() {
        // The app is saved first because the unit-relation row needs its id. The form row leaves
        // bizappid empty, so the form is tied to the app only through that relation row, which
        // getOriginalAppIdByEntity is expected to resolve.
        app = String.valueOf(save("bos_devportal_bizapp", "number", "swcpermtest"));
        long form = save("bos_formmeta", "number", BILL, "bizappid", "");
        save("bos_devportal_unitrelform", "form", String.valueOf(form), "bizapp", app);
        item = String.valueOf(save("perm_permitem", "number", "swcperm_modify"));
    }

    @AfterEach
    void restoreRequest() {
        // Without this, a switched user or org would carry over into the tests that run next.
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setOrgId(org);
    }

    @Test
    void permissionChecksFollowGrants() {
        // User 9101 holds item for org 501 only. The org-aware hasPermission therefore passes for
        // 501 and fails for 502, while 9102, with no grant, fails the checks that take no org.
        grant(9101, item, 501);
        assertTrue(SWCPermissionServiceHelper.hasPermByPermItemNum(9101L, BILL, "swcperm_modify"));
        assertFalse(SWCPermissionServiceHelper.hasPermByPermItemNum(9102L, BILL, "swcperm_modify"));
        assertTrue(SWCPermissionServiceHelper.hasPerm(9101L, BILL, item));
        assertTrue(SWCPermissionServiceHelper.hasPermission(9101L, 501L, app, BILL, item));
        assertFalse(SWCPermissionServiceHelper.hasPermission(9101L, 502L, app, BILL, item));
        // An unknown form number raises KDBizException instead of returning false.
        assertThrows(KDBizException.class, () -> SWCPermissionServiceHelper.hasPermByPermItemNum(9101L, "no_such_form", "swcperm_modify"));

        // A perm_superuser row lets 9103 pass for org 999, which was never granted, and makes
        // isSuperUser true once 9103 is the current user.
        save("perm_superuser", "user", 9103L);
        assertTrue(SWCPermissionServiceHelper.hasPermission(9103L, 999L, app, BILL, item));
        RequestContext.get().setCurrUserId(9103L);
        assertTrue(SWCPermissionServiceHelper.isSuperUser());

        RequestContext.get().setCurrUserId(9101L);
        assertFalse(SWCPermissionServiceHelper.isSuperUser());
        // Holding item is not enough for view; only the VIEW_ITEM grant below turns this true for
        // the current user.
        assertFalse(SWCPermissionServiceHelper.hasViewPermission(app, BILL));
        grant(9101, VIEW_ITEM, 501);
        assertTrue(SWCPermissionServiceHelper.hasViewPermission(app, BILL));
    }

    @Test
    void permittedOrgsAreTheGrantedOnesOrAll() {
        long o1 = save("bos_org", "number", "swcperm-o1");
        long o2 = save("bos_org", "number", "swcperm-o2");
        long a1 = save("haos_adminorghrf7", "number", "a1", "company", o1);
        long a2 = save("haos_adminorghrf7", "number", "a2");
        // 9201 gets item on the org o1 and on the admin orgs a1 and a2. 9202 instead gets one row
        // with allorg set.
        for (long granted : new long[] {o1, a1, a2}) {
            grant(9201, item, granted);
        }
        save("perm_userpermitem", "user", 9202L, "bizapp", app, "entity", BILL, "permitem", item, "allorg", true);

        RequestContext.get().setCurrUserId(9201L);
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs(app, BILL, item);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(set(o1, a1, a2), new HashSet<>(orgs.getHasPermOrgs()));
        assertEquals(set(o1, a1, a2), new HashSet<>(SWCPermissionServiceHelper.getUserHasPermOrgs(9201L)));
        // For an all-org user, null is returned rather than a set of every org; the same holds for
        // getAdminOrgSetByPermItem.
        assertNull(SWCPermissionServiceHelper.getUserHasPermOrgs(9202L));
        assertEquals(set(o1, a1, a2), SWCPermissionServiceHelper.getAdminOrgSetByPermItem(9201L, app, BILL, item, "org"));
        assertNull(SWCPermissionServiceHelper.getAdminOrgSetByPermItem(9202L, app, BILL, item, "org"));
        // A user with no grant gets an empty result, not null.
        assertTrue(SWCPermissionServiceHelper.getAuthorizedAdminOrgsF7(9209L, app, BILL, item, "org").isEmpty());
        assertFalse(SWCPermissionServiceHelper.getAuthorizedAdminOrgs(app, BILL, item, "org").isHasAllOrgPerm());
        // The expected {o1} is the company of a1, the one admin org saved with a company; a2 has
        // none.
        assertEquals(set(o1), SWCPermissionServiceHelper.getAllCompanyByDpt(app, BILL, item, "org"));

        long view = save("bos_org_viewschema", "number", "swcperm-view");
        // o1 is placed in view schema "swcperm-view". With o1 as the current org, that org is
        // returned; with o2, which is outside the view, the result is 0L rather than null.
        save("bos_org_structure", "org", o1, "view", view);
        RequestContext.get().setOrgId(o1);
        assertEquals(Long.valueOf(o1), SWCPermissionServiceHelper.getCurUserHasPermOrg("swcperm-view", app, BILL, item));
        RequestContext.get().setOrgId(o2);
        assertEquals(Long.valueOf(0L), SWCPermissionServiceHelper.getCurUserHasPermOrg("swcperm-view", app, BILL, item));

        save(BILL, "number", "t2-1", "org", o1);
        save(BILL, "number", "t2-2", "org", o2);
        // The filter keeps bills of granted orgs, so of t2-1 (o1) and t2-2 (o2) only t2-1 passes.
        // The all-org user 9202 gets null, meaning no restriction.
        QFilter orgFilter = SWCPermissionServiceHelper.getOrgFilterByOrgPerm(app, BILL, item, BILL);
        assertEquals(set("t2-1"), billNumbers("t2-", orgFilter));
        RequestContext.get().setCurrUserId(9202L);
        assertNull(SWCPermissionServiceHelper.getOrgFilterByOrgPerm(app, BILL, item, BILL));
    }

    @Test
    void allOrgGrantYieldsEveryAdminOrgCompany() {
        long c1 = save("bos_org", "number", "swcperm-c1");
        long c2 = save("bos_org", "number", "swcperm-c2");
        save("haos_adminorghrf7", "number", "allorg-a1", "company", c1);
        save("haos_adminorghrf7", "number", "allorg-a2", "company", c2);
        save("perm_userpermitem", "user", 9203L, "bizapp", app, "entity", BILL, "permitem", item, "allorg", true);

        RequestContext.get().setCurrUserId(9203L);
        Set<Long> companies = SWCPermissionServiceHelper.getAllCompanyByDpt(app, BILL, item, "org");
        // containsAll is used because admin orgs saved by other tests may add more companies; the
        // set is printed if the check fails.
        assertTrue(companies.containsAll(set(c1, c2)), String.valueOf(companies));
    }

    @Test
    void dimensionValuesAreTheGrantedOnesOrAll() {
        // 9301 holds empgroup 11 and 12 under both item and VIEW_ITEM, taxunit 31 under item only,
        // and payrollgrp with allvalue set.
        for (long value : new long[] {11L, 12L}) {
            dimGrant(9301, item, "empgroup", value);
            dimGrant(9301, VIEW_ITEM, "empgroup", value);
        }
        dimGrant(9301, item, "taxunit", 31L);
        save("perm_dimgrant", "user", 9301L, "bizapp", app, "entity", BILL, "permitem", item, "dimension", "payrollgrp", "allvalue", true);
        save("hbss_empgroupapp", "empgroup", 12L, "appnumber", "swcperm-app");
        save("hbss_empgroupapp", "empgroup", 13L, "appnumber", "swcperm-app");

        RequestContext.get().setCurrUserId(9301L);
        assertEquals(set(11L, 12L), SWCPermissionServiceHelper.getEmpgrpSetByPermItem(app, BILL, item));
        assertEquals(set(31L), SWCPermissionServiceHelper.getTaxUnitSetByPermItem(app, BILL, item));
        // allvalue yields null, meaning every value. A dimension with no grant (country), or a
        // user with no grants (9302), yields an empty set.
        assertNull(SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(app, BILL, item));
        assertTrue(SWCPermissionServiceHelper.getCountrySetByPermItem(app, BILL, item).isEmpty());
        assertTrue(SWCPermissionServiceHelper.getDimValueResult(9302L, app, BILL, item, "empgroup").getDimValueIds().isEmpty());

        // Returned as a List in the order asserted, 12 then 13, the two empgroups linked to
        // "swcperm-app".
        assertEquals(Arrays.asList(12L, 13L), SWCPermissionServiceHelper.getEmpgroupByAppNumber("swcperm-app"));
        // The app's groups {12, 13} are intersected with the user's granted groups {11, 12},
        // giving {12}. An app number with no linked groups gives null.
        assertEquals(set(12L), SWCPermissionServiceHelper.getEmpgrpSetByPermItemAndApp("swcperm-app", app, BILL));
        assertNull(SWCPermissionServiceHelper.getEmpgrpSetByPermItemAndApp("swcperm-none", app, BILL));
    }

    @Test
    void dataRulesAndBaseDataFiltersKeepThePermittedRows() {
        save(BILL, "number", "t4-1");
        save(BILL, "number", "t4-2");
        // 9401 and 9402 both hold item with no org (0); only 9401 gets data rules. A rule with an
        // empty prop applies to the whole entity, while the "payitem" rule applies to that
        // base-data property.
        grant(9401, item, 0);
        grant(9402, item, 0);
        grant(9401, MODIFY_ITEM, 0);
        rule(9401, item, "", new QFilter("number", "=", "t4-1"));
        rule(9401, MODIFY_ITEM, "", new QFilter("number", "=", "t4-2"));
        rule(9401, item, "payitem", new QFilter("number", "=", "t4-p1"));

        RequestContext.get().setCurrUserId(9401L);
        // Only the first returned filter is used; 9401's item rule narrows the t4- bills to t4-1.
        assertEquals(set("t4-1"), billNumbers("t4-", SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(app, BILL, item).get(0)));
        // The op key "modify" maps to MODIFY_ITEM, so the rule stored under that item, t4-2,
        // applies.
        assertEquals(set("t4-2"), billNumbers("t4-", SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(app, BILL, "modify").get(0)));
        RequestContext.get().setCurrUserId(9402L);
        // With a grant but no rule, the filter lets both bills through.
        assertEquals(set("t4-1", "t4-2"), billNumbers("t4-", SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(app, BILL, item).get(0)));
        // A user with no grant gets null.
        assertNull(SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(9409L, app, BILL, item));

        long p1 = save("test_payitem", "number", "t4-p1");
        long p2 = save("test_payitem", "number", "t4-p2");
        long p3 = save("test_payitem", "number", "t4-p3");
        // 9401's property rule keeps only t4-p1 of the three pay items; 9402 has no property rule,
        // so null is returned.
        QFilter propRule = SWCPermissionServiceHelper.getDataRuleForBdProp(9401L, app, BILL, "payitem", item);
        assertEquals(1, QueryServiceHelper.query("test_payitem", "id", new QFilter[] {propRule}).size());
        assertNull(SWCPermissionServiceHelper.getDataRuleForBdProp(9402L, app, BILL, "payitem", item));

        long o1 = save("bos_org", "number", "t4-o1");
        long o2 = save("bos_org", "number", "t4-o2");
        // p1 is assigned to use-org o1 and p2 to o2; p3 gets no use-org row.
        save("bos_bd_useorg", "entity", "test_payitem", "dataid", p1, "useorg", o1);
        save("bos_bd_useorg", "entity", "test_payitem", "dataid", p2, "useorg", o2);
        // Only p1 is usable by o1. queryBaseDataUseOrgSet narrows the given candidate ids, and
        // with null candidates it checks all data of the entity, so o2 yields {p2}.
        assertEquals(1, QueryServiceHelper.query("test_payitem", "id",
                SWCPermissionServiceHelper.getBaseDataFilter("test_payitem", o1).toArray()).size());
        assertEquals(set(p1), SWCPermissionServiceHelper.queryBaseDataUseOrgSet("test_payitem", o1, set(p1, p2)));
        assertEquals(set(p2), SWCPermissionServiceHelper.queryBaseDataUseOrgSet("test_payitem", o2, null));

        // b1 (o1, p1) is valid. b2 pairs o1 with p2, which only o2 may use, and b3 pairs o2 with
        // p3, which has no use-org; so only p1 is returned.
        long b1 = save(BILL, "number", "t4-b1", "org", o1, "payitem", p1);
        long b2 = save(BILL, "number", "t4-b2", "org", o1, "payitem", p2);
        long b3 = save(BILL, "number", "t4-b3", "org", o2, "payitem", p3);
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "number,org,payitem",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(b1, b2, b3))});
        assertEquals(set(p1), SWCPermissionServiceHelper.getValidBaseDataEntityIds(Arrays.asList(bills), "org", "payitem", null));
    }

    @Test
    void formChecksRecordLostRightsAndTellTheUser() {
        FormShowParameter lost = new FormShowParameter();
        // A nonzero cancel-right marks the form as having lost its rights. The check returns true
        // and queues a confirm message quoting the form caption; the WithException variant throws
        // KDBizException instead.
        lost.setCancelRight(1);
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString("Payroll"));
        lost.setFormConfig(config);
        FormView lostView = new FormView(lost);
        assertTrue(SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(lostView, true));
        assertTrue(lostView.getConfirmMessages().get(0).contains("\"Payroll\""));
        assertThrows(KDBizException.class, () -> SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(lostView, true));

        long bill = save(BILL, "number", "t5-1");
        grant(9501, item, 0);
        grant(9502, item, 0);
        // 9501's only rule matches no bill, so the saved bill t5-1 falls outside its data rights.
        // The check returns true, sets the cancel-data-right flag on the parameter and adds one
        // message.
        rule(9501, item, "", new QFilter("number", "=", "t5-other"));
        RequestContext.get().setCurrUserId(9501L);
        FormView billView = new FormView(billParameter(bill));
        assertTrue(SWCPermissionServiceHelper.checkCancelDataRight(billView));
        assertTrue(billView.getFormShowParameter().isCancelDataRight());
        assertEquals(1, billView.getConfirmMessages().size());
        RequestContext.get().setCurrUserId(9502L);
        FormView keptView = new FormView(billParameter(bill));
        // 9502 holds item with no rule, so the bill is still visible: false, and no message is
        // added.
        assertFalse(SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(keptView, true));
        assertTrue(keptView.getConfirmMessages().isEmpty());

        // Without MODIFY_ITEM, "modify" is refused with an error notification built from the form
        // caption and the operation name. "view" passes, and after the grant "modify" passes as
        // well.
        assertFalse(SWCPermissionServiceHelper.checkEntityOperatePerm(keptView, app, BILL, "modify"));
        assertEquals("无“Test permission bill”的“修改”权限，请联系管理员。", keptView.getErrorNotifications().get(0));
        assertTrue(SWCPermissionServiceHelper.checkEntityOperatePerm(keptView, app, BILL, "view"));
        grant(9502, MODIFY_ITEM, 0);
        assertTrue(SWCPermissionServiceHelper.checkEntityOperatePerm(keptView, app, BILL, "modify"));
        // An operation key the form does not define raises KDBizException.
        assertThrows(KDBizException.class, () -> SWCPermissionServiceHelper.checkEntityOperatePerm(keptView, app, BILL, "nosuchop"));
        // getNoPermTips puts the given form name and operation name into a fixed message.
        assertEquals("无“单据”的“删除”权限，请联系管理员。", SWCPermissionServiceHelper.getNoPermTips("单据", "删除"));
    }

    @Test
    void idsAreResolvedFromMetadata() {
        assertEquals(app, SWCPermissionServiceHelper.getOriginalAppIdByEntity(BILL));
        // The app number and the app id both resolve to the id.
        assertEquals(app, SWCPermissionServiceHelper.getAppIdByAppIdOrAppNumber("swcpermtest"));
        assertEquals(app, SWCPermissionServiceHelper.getAppIdByAppIdOrAppNumber(app));
        FormShowParameter fsp = new FormShowParameter();
        // With no check-right app id on the parameter, the given default is returned unchanged.
        assertEquals("dflt", SWCPermissionServiceHelper.getCheckRightAppId(fsp, "dflt"));
        fsp.setCheckRightAppId("swcpermtest");
        // The app id is read from the view's show parameter, or from the validator option under
        // CURR_BIZ_APP_ID_KEY. In both cases the app number stored there is turned into the id.
        assertEquals(app, SWCPermissionServiceHelper.getCheckRightAppId(new FormView(fsp), "dflt"));
        AbstractValidator validator = new AbstractValidator() { };
        validator.setOption(OperateOption.create());
        validator.getOption().setVariableValue(SWCPermissionServiceHelper.CURR_BIZ_APP_ID_KEY, "swcpermtest");
        assertEquals(app, SWCPermissionServiceHelper.getCheckRightAppId(validator, "dflt"));

        String otherApp = String.valueOf(save("bos_devportal_bizapp", "number", "swcpermtest2"));
        // An app with no business-type setup gets the fixed value "11".
        assertEquals("11", SWCPermissionServiceHelper.getEntityOrAppFuncId(otherApp, "test_payitem"));
        long appView = save("bos_org_viewschema", "number", "swcperm-appview");
        long type = save("hbss_businesstype", "number", "bt", "controlfuntype", appView);
        // An enabled app business type with status "C" makes its type's controlfuntype view id the
        // answer.
        save("hbss_appbusinesstype", "app", otherApp, "enable", true, "status", "C", "businesstype", type);
        assertEquals(String.valueOf(appView), SWCPermissionServiceHelper.getEntityOrAppFuncId(otherApp, "test_payitem"));
        long entity = save("bos_entityobject", "number", "test_payitem");
        // An entity-specific function row takes precedence over the app's business type, and the
        // view's number is returned rather than its id.
        save("hrcs_entityspecfunc", "entity", entity, "bucafunc", save("bos_org_viewschema", "number", "swcperm-entityview"));
        assertEquals("swcperm-entityview", SWCPermissionServiceHelper.getEntityOrAppFuncId(otherApp, "test_payitem"));

        // BILL's org permission fields come back as org then useorg; bos_org has none.
        assertEquals(Arrays.asList("org", "useorg"), SWCPermissionServiceHelper.getOrgPermissionFields(BILL));
        assertTrue(SWCPermissionServiceHelper.getOrgPermissionFields("bos_org").isEmpty());
        assertEquals(MODIFY_ITEM, SWCPermissionServiceHelper.getPermissionOfDataEntityOperate(BILL, "modify"));
        // An empty operation key maps to no permission item and gives null.
        assertNull(SWCPermissionServiceHelper.getPermissionOfDataEntityOperate(BILL, ""));
    }

    /**
     * The parameter points at the saved bill and carries item and app, so the cancel-right checks
     * run against that item within that app.
     */
    private static BillShowParameter billParameter(long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        parameter.setPermissionItemId(item);
        parameter.setCheckRightAppId(app);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(BILL);
        parameter.setFormConfig(config);
        return parameter;
    }

    /**
     * The prefix confines the query to one test's bills, and the two filters in the array must
     * both hold.
     */
    private static Set<String> billNumbers(String prefix, QFilter filter) {
        return QueryServiceHelper.query(BILL, "number", new QFilter[] {new QFilter("number", "like", prefix + "%"), filter})
                .stream().map(row -> row.getString("number")).collect(Collectors.toSet());
    }

    private static void grant(long user, String permItem, long org) {
        save("perm_userpermitem", "user", user, "bizapp", app, "entity", BILL, "permitem", permItem, "org", org);
    }

    private static void dimGrant(long user, String permItem, String dimension, long value) {
        save("perm_dimgrant", "user", user, "bizapp", app, "entity", BILL, "permitem", permItem, "dimension", dimension,
                "dimvalue", value);
    }

    private static void rule(long user, String permItem, String prop, QFilter rule) {
        save("perm_datarule", "user", user, "bizapp", app, "entity", BILL, "permitem", permItem, "prop", prop,
                "rule", rule.toSerializedString());
    }

    /**
     * fieldValues alternate field name and value. The id is read after saving, because the save
     * assigns it.
     */
    static long save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object.getLong("id");
    }

    @SafeVarargs
    static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
