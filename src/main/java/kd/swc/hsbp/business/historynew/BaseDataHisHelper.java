/*
 * Builds query filters that split current records from historical versions, and reads a form's
 * custom parameters to tell a history page or version list from a normal one. Versions are created
 * and records are disabled by filling history-model parameter objects and passing them to
 * HisModelServiceHelper. getOpenHisListPageParam writes the same hisPage marker that isHisPage and
 * isHisList later read back, so a list opened here is recognised as a version list. The helper
 * also checks the modify mutex lock before editing. Its single-query lookups map current records,
 * versions and boid values to each other.
 */
package kd.swc.hsbp.business.historynew;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BaseDataHisHelper {
    private static final Log logger = LogFactory.getLog(BaseDataHisHelper.class);

    /**
     * Matches current-version rows whose datastatus is not one of the values from
     * SWCHisBaseConstants.getInValidStatus().
     */
    public static QFilter getHisCurrFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and("datastatus", "not in", SWCHisBaseConstants.getInValidStatus());
        return filter;
    }

    /**
     * Unlike getHisCurrFilter, keeps current versions in any data status.
     */
    public static QFilter getAllHisCurrFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        return filter;
    }

    /**
     * A null filter is ignored. The result of and is not kept, so this relies on and adding the
     * condition to the filter object passed in.
     */
    public static void addHisCurrFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        filter.and(getHisCurrFilter());
    }

    /**
     * Matches only rows whose iscurrentversion is false. It compares with Boolean.FALSE, while the
     * current-version filters compare with "1".
     */
    public static QFilter getHisVerFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.FALSE);
    }

    public static void addHisVerFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        filter.and(getHisVerFilter());
    }

    /**
     * Any page that isHisPage rejects counts as current, including one with no hisPage parameter
     * at all.
     */
    public static boolean isCurrPage(IFormView view) {
        return (!isHisPage(view));
    }

    public static boolean isHisPage(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Object fromPage = params.get("hisPage");
        // A missing hisPage or the NOT_HIS_PAGE value means a normal page. Any other value, such
        // as the marker set by getOpenHisListPageParam, means a history page.
        if ((fromPage == null) || (HisPageEnum.NOT_HIS_PAGE.getPage().equals(fromPage))) {
            return false;
        }
        return true;
    }

    public static boolean isCurrList(IFormView view) {
        return (!isHisList(view));
    }

    public static boolean isHisList(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Object fromPage = params.get("hisPage");
        // Either marker makes it a version list. listFilterType is read only when hisPage is not
        // "versionListPage".
        if ("versionListPage".equals(fromPage)) {
            return true;
        }

        Object listFilterType = params.get("listFilterType");
        if ("by_version".equals(listFilterType)) {
            return true;
        }

        return false;
    }

    public static HrApiResponse<HisCreateVersionReturnData> saveTimeVersion(DynamicObject[] hisDyns,
                                                                            boolean effImmediately) {
        // Wraps the array and delegates with no attach info. An empty array gets null back from
        // createDataVersions; a null array throws in Arrays.asList.
        return createDataVersions(Arrays.asList(hisDyns), null);
    }

    public static HrApiResponse<HisCreateVersionReturnData> createDataVersions(List<DynamicObject> dataList,
                                                                               List<HisModelAttachInfo> attachList) {
        // Returns null instead of a response for a null or empty list, so callers must null-check
        // the result.
        if ((dataList == null) || (dataList.isEmpty())) {
            return null;
        }
        HisCreateVersionParam param = new HisCreateVersionParam();
        // The entity number comes from the first element only, so every element must be of the
        // same entity type.
        param.setEntityNumber(dataList.get(0).getDataEntityType().getName());

        if ((attachList != null) && (!attachList.isEmpty())) {
            param.setHisModelAttachInfoList(attachList);
        }
        // Each object is changed in place before the call: datastatus becomes "-3" and
        // iscurrentversion false. The caller's objects keep these values afterwards.
        for (DynamicObject hisDyn : dataList) {
            hisDyn.set("datastatus", "-3");
            hisDyn.set("iscurrentversion", Boolean.FALSE);
        }
        param.setDataList(dataList);
        return HisModelServiceHelper.createDataVersions(param);
    }

    public static void openHisListPage(IFormView view, String formId,
                                       Long boId,
                                       boolean isLeftTree,
                                       String caption) {
        ListShowParameter showParam = getOpenHisListPageParam(view, formId, boId, isLeftTree, caption);
        view.showForm(showParam);
    }

    public static ListShowParameter getOpenHisListPageParam(IFormView view, String formId,
                                                            Long boId,
                                                            boolean isLeftTree,
                                                            String caption) {
        ListShowParameter showParam = new ListShowParameter();
        // Opens in a new main tab, with the calling view as parent page.
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.setParentPageId(view.getPageId());
        showParam.setBillFormId(formId);
        // Picks the tree-list form or the plain list form. The bill form stays formId either way.
        if (isLeftTree) {
            showParam.setFormId("hsbp_adminorgtreelist");
        } else {
            showParam.setFormId("bos_list");
        }
        // isHisPage and isHisList read this value, so the opened list is handled as a version
        // list.
        showParam.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());

        showParam.setCustomParam("option", "hisversioninfo");
        showParam.setCustomParam("hisinfolist", "hisinfolist");
        showParam.setCustomParam("notOpenDefaultHyperLink", "number");
        // With a boId, only that boid's rows are listed. With null, no boid filter is added.
        if (boId != null) {
            showParam.setCustomParam("boid", boId);
            QFilter qFilter1 = new QFilter("boid", "=", boId);
            showParam.getListFilterParameter().getQFilters().add(qFilter1);
        }
        // Always added, so only non-current versions appear whatever boId is.
        QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParam.getListFilterParameter().getQFilters().add(qFilter2);
        if (caption != null) {
            showParam.setCaption(caption);
        }
        return showParam;
    }

    /**
     * Returns true when a lock is found, false otherwise. The mutex is closed by
     * try-with-resources, and an IOException is rethrown unchecked.
     */
    public static boolean checkMutexLock(IFormView formView, String entityId, String pkId) {
        // The group id is for the modify operation, so only locks in that group are looked up.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = getMutexLockInfo(entityId, pkId, groupId, dataMutex);
            // Any non-empty lock info counts as blocking, even when showMutexNotification ends up
            // showing nothing.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                showMutexNotification(lockInfo, formView);
                return true;
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        return false;
    }

    private static Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex dataMutex) {
        return dataMutex.getLockInfo(pkId, groupId, entityId);
    }

    private static void showMutexNotification(Map<String, String> lockInfo, IFormView formView) {
        String userId = lockInfo.get("userid");
        String operateKey = lockInfo.get("opkey");

        // No tip is shown when the lock has no user id or its opkey is not "modify", but
        // checkMutexLock still returns true.
        if (SWCStringUtils.isEmpty(userId) || !SWCStringUtils.equals(operateKey, "modify")) {
            return;
        }
        // userid must parse as a long, otherwise a NumberFormatException propagates out of
        // checkMutexLock.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
        if (null == userInfo) {
            return;
        }
        String userName = (String) userInfo.get("name");
        // Names the user holding the lock when a name is found, otherwise falls back to a generic
        // message.
        if (!SWCStringUtils.isEmpty(userName)) {
            formView.showTipNotification(ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。",
                    "BaseDataHisHelper_0",
                    "swc-hsbp-formplugin",
                    new Object[]{userName}));
        } else {
            formView.showTipNotification(ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。",
                    "SWCHisBlockBaseDataEdit_1",
                    "swc-hsbp-formplugin",
                    new Object[0]));
        }
    }

    public static Set<Long> getUsableId(String entityNumber, Collection<Long> pkIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Keeps only ids whose record has enable "1" and status "C"; other ids are simply absent.
        // For example, pkIds {1,2,3} with record 2 disabled yields {1,3}.
        DynamicObject[] objArr = helper.query("id,enable,status", new QFilter[]{
                new QFilter("id", "in", pkIds),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")
        });

        return Arrays.stream(objArr).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    public static Map<Long, Long> getVersionOfCurrent(String entityNumber, Collection<Long> pkIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] currObjArr = helper.query("id,sourcevid", new QFilter[]{
                new QFilter("id", "in", pkIds),
        });
        // Maps each found id to its sourcevid; ids not found have no key. If a duplicate id
        // occurs, the merge function keeps the later value.
        return Arrays.stream(currObjArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("sourcevid"), (o1, o2) -> o2));
    }

    public static Map<Long, Long> getCurrentOfVersion(String entityNumber, Collection<Long> vids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] currObjArr = helper.query("id,boid", new QFilter[]{
                new QFilter("id", "in", vids),
        });
        // Reverse lookup: maps each given id to its boid, with the same absent-key and merge
        // behaviour as getVersionOfCurrent.
        return Arrays.stream(currObjArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("boid"), (o1, o2) -> o2));
    }

    public static DynamicObject[] getAllVersionByBoId(String entityNumber, Collection<Long> boIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Returns rows of the given boids with enable "1", status "C" and datastatus "1", "2" or
        // "0". A row whose own id is one of the boids is excluded. For boIds {100}, rows with ids
        // 100, 101 and 102 under boid 100 give only 101 and 102.
        return helper.query("bsled,bsed,id,boid", new QFilter[]{
                new QFilter("boid", "in", boIds),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("id", "not in", boIds),
                new QFilter("datastatus", "in", new String[]{"1","2","0"})
        });
    }

    /**
     * 移除默认的HR过滤条件，移除单据状态条件，使得在版本列表界面，所有类型的历史数据都显示
     */
    public static void removeDefaultHRQFilter(IFormView formView, List<QFilter> qFilters) {
        // Acts only on a version list opened with removeHrDatastatusFilter set; otherwise the list
        // is unchanged.
        if (isHisList(formView) && formView.getFormShowParameter().getCustomParam("removeHrDatastatusFilter") != null) {
            // Removes through the iterator, so the caller's list is changed during the loop
            // without a ConcurrentModificationException.
            Iterator<QFilter> it = qFilters.iterator();
            while (it.hasNext()) {
                QFilter filter = it.next();
                if(filter == null){
                    continue;
                }
                Object valObj = filter.getValue();
                // Only a datastatus "in" filter whose value is a Set is examined. Other
                // conditions, including datastatus with another operator, are kept.
                if ("datastatus".equals(filter.getProperty()) && "in".equals(filter.getCP()) && valObj instanceof Set) {
                    Set valSet = (Set) valObj;
                    // The Set must hold exactly "0", "1", "2" and "-3". A set with a fifth value
                    // or a missing one stays in the list.
                    if (valSet.size() == 4 && valSet.contains("0") && valSet.contains("1") && valSet.contains("2") && valSet.contains("-3")) {
                        it.remove();
                    }
                }

            }
        }

    }

    public static HrApiResponse<HisEnableDisableReturnData> disableBo(List<DynamicObject> dataList){
        HrApiResponse<HisEnableDisableReturnData> response;
        // Returns null rather than a response for a null or empty list.
        if(CollectionUtils.isEmpty(dataList)){
            return null;
        }
        HisEnableDisableParam param = new HisEnableDisableParam();
        // The entity number comes from the first element. The operate date is today with the time
        // part removed.
        param.setEntityNumber(dataList.get(0).getDataEntityType().getName());
        param.setOperateDate(SWCDateTimeUtils.getTodayDateWithoutTime());
        param.setDataList(dataList);
        response = HisModelServiceHelper.disableBo(param);

        response.isSuccess();
        return response;
    }

}
