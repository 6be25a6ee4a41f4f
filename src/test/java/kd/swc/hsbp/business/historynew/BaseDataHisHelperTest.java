/*
 * Exercises BaseDataHisHelper on hsas_formula rows that model current records and their versions,
 * linked by boid. It covers filters that split current rows from versions, version creation
 * through the history service, mapping between the two, disabling, page and list markers on form
 * views, and the edit mutex check. The data test clears the entity first because its assertions
 * count every matching row. The mutex test switches the request's user and restores it in finally
 * so later tests run as the original user.
 */
package kd.swc.hsbp.business.historynew;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;

class BaseDataHisHelperTest {

    private static final String ENTITY = "hsas_formula";

    /**
     * Every row starts enabled with status C. Extra pairs are appended after the defaults, so
     * passing enable again sends that key twice with the new value last.
     */
    private static DynamicObject formula(String number, boolean current, String dataStatus, Object... more) {
        List<Object> keyValues = new ArrayList<>(Arrays.asList("number", number, "iscurrentversion", current, "datastatus", dataStatus, "enable", "1", "status", "C"));
        keyValues.addAll(Arrays.asList(more));
        return save(ENTITY, keyValues.toArray());
    }

    private static Set<String> numbers(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, "number", new QFilter[] {filter}).stream().map(row -> row.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void splitsCurrentRecordsFromVersionsAndKeepsVersionsThroughTheHistoryService() {
        // Clears all rows so the filters and lookups below see only these.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "!=", 0L)});
        DynamicObject current = formula("H1", true, "1");
        formula("H2", true, "-1");
        long boId = current.getLong("id");
        formula("H1-v1", false, "1", "boid", boId);
        formula("H1-v2", false, "2", "boid", boId, "enable", "0");
        formula("H1-v3", false, "-3", "boid", boId);

        QFilter currFilter = new QFilter("number", "like", "H%");
        // Both add methods change the given filter in place. The current filter keeps H1 and drops
        // H2, a current row with datastatus -1.
        BaseDataHisHelper.addHisCurrFilter(currFilter);
        assertEquals(Collections.singleton("H1"), numbers(currFilter));
        QFilter verFilter = new QFilter("number", "like", "H%");
        // The version filter keeps non-current rows whatever their datastatus.
        BaseDataHisHelper.addHisVerFilter(verFilter);
        assertEquals(new HashSet<>(Arrays.asList("H1-v1", "H1-v2", "H1-v3")), numbers(verFilter));
        // Of the three versions, only H1-v1, enabled with datastatus 1, is returned as effective.
        List<String> effective = Arrays.stream(BaseDataHisHelper.getAllVersionByBoId(ENTITY, Arrays.asList(boId)))
                .map(version -> QueryServiceHelper.queryOne(ENTITY, "number", new QFilter[] {new QFilter("id", "=", version.getLong("id"))}).getString("number"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("H1-v1"), effective);

        // A version is stored as a copy pointing back to the current record, which points to it.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(boId, ENTITY);
        // The new version copies the current record's number, points back through boid, is not
        // current, and gets datastatus -3.
        long versionId = BaseDataHisHelper.saveTimeVersion(new DynamicObject[] {loaded}, true).getData().getVersionIds().get(0);
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, ENTITY);
        assertEquals("H1", version.getString("number"));
        assertEquals(boId, version.getLong("boid"));
        assertEquals("-3", version.getString("datastatus"));
        assertFalse(version.getBoolean("iscurrentversion"));
        // The current record now maps to the new version, and the version maps back to it.
        assertEquals(Collections.singletonMap(boId, versionId), BaseDataHisHelper.getVersionOfCurrent(ENTITY, Arrays.asList(boId)));
        assertEquals(Collections.singletonMap(versionId, boId), BaseDataHisHelper.getCurrentOfVersion(ENTITY, Arrays.asList(versionId)));
        // An empty list makes createDataVersions return null.
        assertNull(BaseDataHisHelper.createDataVersions(Collections.emptyList(), null));

        long disabled = formula("H3", true, "1").getLong("id");
        // Both ids are usable until disableBo sets enable to 0 on the second.
        assertEquals(new HashSet<>(Arrays.asList(boId, disabled)), BaseDataHisHelper.getUsableId(ENTITY, Arrays.asList(boId, disabled)));
        assertTrue(BaseDataHisHelper.disableBo(Arrays.asList(BusinessDataServiceHelper.loadSingle(disabled, ENTITY))).isSuccess());
        assertEquals(Collections.singleton(boId), BaseDataHisHelper.getUsableId(ENTITY, Arrays.asList(boId, disabled)));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(disabled, ENTITY).getString("enable"));
    }

    @Test
    void readsAndWritesTheHistoryPageMarkers() {
        FormView view = new FormView(new FormShowParameter());
        // A form opened without custom parameters counts as both a current page and a current
        // list.
        assertTrue(BaseDataHisHelper.isCurrPage(view));
        assertTrue(BaseDataHisHelper.isCurrList(view));
        // Setting listFilterType to by_version makes the view a history list.
        view.getFormShowParameter().setCustomParam("listFilterType", "by_version");
        assertTrue(BaseDataHisHelper.isHisList(view));

        // Opens the version list: the shown parameter uses the tree list form for the entity, is
        // parented to this view and filters by boid and iscurrentversion.
        BaseDataHisHelper.openHisListPage(view, ENTITY, 7L, true, "Versions");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hsbp_adminorgtreelist", list.getFormId());
        assertEquals(ENTITY, list.getBillFormId());
        assertEquals(view.getPageId(), list.getParentPageId());
        assertEquals(Arrays.asList("boid", "iscurrentversion"),
                list.getListFilterParameter().getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toList()));
        FormView listView = new FormView(list);
        assertTrue(BaseDataHisHelper.isHisPage(listView));
        assertTrue(BaseDataHisHelper.isHisList(listView));
        // With a null id, a false flag and a null caption, only one filter is added.
        assertEquals(1, BaseDataHisHelper.getOpenHisListPageParam(view, ENTITY, null, false, null).getListFilterParameter().getQFilters().size());

        // Only the full datastatus set is removed, and only on a version list that asks for it.
        QFilter all = new QFilter("datastatus", "in", new HashSet<>(Arrays.asList("0", "1", "2", "-3")));
        QFilter some = new QFilter("datastatus", "in", new HashSet<>(Arrays.asList("0", "1")));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(all, some, null));
        // Without the removeHrDatastatusFilter parameter the list is left as it is.
        BaseDataHisHelper.removeDefaultHRQFilter(listView, filters);
        assertEquals(3, filters.size());
        // The list view is built on this parameter object, so setting the parameter here turns
        // removal on. Only the filter on exactly 0, 1, 2 and -3 is removed, and the null entry
        // stays.
        list.setCustomParam("removeHrDatastatusFilter", true);
        BaseDataHisHelper.removeDefaultHRQFilter(listView, filters);
        assertEquals(Arrays.asList(some, null), filters);

        Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(BaseDataHistoryHelper.getDefBsled());
        // The default end date falls in year 2999.
        assertEquals(2999, maxDate.get(Calendar.YEAR));
    }

    @Test
    void refusesWhileAnotherHoldsTheEditMutex() {
        long userId = RequestContext.get().getCurrUserId();
        FormView view = new FormView(new FormShowParameter());
        // With no lock held, the check returns false.
        assertFalse(BaseDataHisHelper.checkMutexLock(view, ENTITY, "901"));
        // Switches to a saved user named Alice so the lock is held under a known name.
        RequestContext.get().setCurrUserId(save("bos_user", "number", "u1", "name", "Alice").getLong("id"));
        try {
            assertTrue(MutexHelper.require(ENTITY, "901", "modify", true, new StringBuilder()));
            // While the lock is held, the check returns true and adds one tip naming the holder.
            assertTrue(BaseDataHisHelper.checkMutexLock(view, ENTITY, "901"));
            assertEquals(1, view.getTipNotifications().size());
            assertTrue(view.getTipNotifications().get(0).contains("Alice"));
        } finally {
            // Releases the lock and restores the original user even if an assertion fails, after
            // which the check is false again.
            MutexHelper.release(ENTITY, "modify", "901");
            RequestContext.get().setCurrUserId(userId);
        }
        assertFalse(BaseDataHisHelper.checkMutexLock(view, ENTITY, "901"));
    }
}
