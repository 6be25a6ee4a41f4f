/*
 * Answers permission questions for the current request user or a given user, and turns the answers
 * into org id sets, dimension value sets, query filters or messages on a form. Most calls end in
 * the platform PermissionServiceHelper or PermissionService. The others call remote HR services by
 * name through SWCMServiceUtils.invokeHRMPService and cast the untyped result to
 * AuthorizedOrgResult, DimValueResult, QFilter or List. Across the Set-returning methods, null
 * means every value is permitted and an empty set means none. Before a check, the app id comes
 * from form metadata, from the dev-portal unit relation, or from a show parameter or operation
 * option. The form-view checks record lost rights on the FormShowParameter and then either throw
 * or show a confirm box.
 */
package kd.swc.hsbp.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.utils.DbTypeConverter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.common.enums.SWCErrorInfoEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * SWC 权限相关的服务类
 */
public class SWCPermissionServiceHelper {

    /**
     * Shared logger. It records failed remote dimension calls, missing show parameters or options,
     * and the data-rule filters that were returned.
     */
    private static final Log logger = LogFactory.getLog(SWCPermissionServiceHelper.class);
    /**
     * The option variable read by the validator and operation-plugin overloads of
     * getCheckRightAppId. An app stored under any other key is not seen by them.
     */
    public static final String CURR_BIZ_APP_ID_KEY = "currbizappid";

    /**
     * 判断是否为超级管理员
     */
    final static public boolean isSuperUser() {

        // Reads the user from the thread's RequestContext, so the answer is only ever about the
        // user of the current request.
        long currUserId = RequestContext.get().getCurrUserId();
        return SuperUserCache.isSuperUser(currUserId);
    }

    /**
     * 判断指定用户在指定组织下是否有权限
     * @param userId 用户id
     * @param orgId 组织id
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @param permItemId 权限id
     * @return 是否有权限
     */
    public static boolean hasPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // The org view type comes from getEntityOrAppFuncId, so which orgs count depends on the
        // entity or app classification, not on a fixed view.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, getEntityOrAppFuncId(appId, entityNum),
            appId, entityNum, permItemId);
        // An all-org grant returns true before the list is read, so the given orgId does not
        // matter in that case.
        if (result.hasAllOrgPerm()) {
            return true;
        }
        List<Long> orgIds = result.getHasPermOrgs();
        // Otherwise membership is tested with List.contains, which compares the boxed Long values
        // by equals.
        return orgIds.contains(orgId);
    }

    /**
     * 返回当前用户拥有的权限组织
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @param permItemId 权限id
     * @return 有权限的组织集合
     */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNum, String permItemId){
        // Resolves the view type from the entity or app configuration, then delegates to the
        // four-argument overload for the request user.
        return getPermOrgs(getEntityOrAppFuncId(appId, entityNum), appId, entityNum, permItemId);


    }

    /**
     * 返回当前用户拥有的权限组织
     *
     * @param orgViewType 分类控制类型标识
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @param permItemId 权限id
     * @return 有权限的组织集合
     */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNum, String permItemId){
        long userId = RequestContext.get().getCurrUserId();
        // The caller's orgViewType is used as given, with no fallback. Only the overloads without
        // it call getEntityOrAppFuncId.
        return PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
    }

    /**
     * 返回当前用户拥有的权限组织
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @return 有权限的组织集合
     */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNum){
        long userId = RequestContext.get().getCurrUserId();
        // Same lookup as the overloads above, but with a fixed permission item id. The other
        // default-item overloads in this class use the same literal.
        return PermissionServiceHelper.getAllPermOrgs(userId, getEntityOrAppFuncId(appId, entityNum),
            appId, entityNum, "47150e89000000ac");
    }

    /**
     * Resolves the org view type in three tiers: an entity binding in hrcs_entityspecfunc, then
     * the app's business type, then a literal default. Example: an entity with no row there and an
     * app with an enabled, status C business type returns that type's control function id. If
     * neither exists, "11" is returned. The result is never empty.
     */
    public static String getEntityOrAppFuncId(String appId, String entityNum) {
        // 按实体配置分类
        HRBaseServiceHelper specfuncHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        QFilter filter = new QFilter("entity.number", QCP.equals, entityNum);
        // queryOne selects only bucafunc.number for the entity. A null row leaves orgViewType null
        // so the next tier runs.
        DynamicObject specfuncDy = specfuncHelper.queryOne("bucafunc.number", new QFilter[] {filter});

        String orgViewType = null;
        if (specfuncDy != null) {
            orgViewType = specfuncDy.getString("bucafunc.number");
        }
        // 按应用场景配置分类
        if (SWCStringUtils.isEmpty(orgViewType)) {
            // Reached both when no entity row exists and when the row's bucafunc.number is empty.
            orgViewType = getAppFuncId(appId);
        }
        // 按默认配置分类
        if (SWCStringUtils.isEmpty(orgViewType)) {
            // Last fallback, so getAllPermOrgs always receives a non-empty view type from this
            // method.
            orgViewType = "11";
        }
        return orgViewType;
    }

    /**
     * Matches only business type rows for the app with enable "1" and status "C". Returns null
     * when none exists, which sends the caller on to its default.
     */
    private static String getAppFuncId(String appId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        QFilter[] qFilters = {new QFilter("app", QCP.equals, appId), new QFilter("enable", QCP.equals, "1"),
            new QFilter("status", QCP.equals, "C")};
        DynamicObject dyno = helper.queryOne("businesstype.controlfuntype", qFilters);
        if (dyno == null) {
            return null;
        }
        return dyno.getString("businesstype.controlfuntype.id");
    }

    /**
     * 返回指定用户拥有的权限组织
     * @param userId 用户id
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @return 有权限的组织集合
     */
    public static HasPermOrgResult getPermOrgs(Long userId, String appId, String entityNum){
        // Same as getPermOrgs(appId, entityNum), but for an explicit user instead of the request
        // user.
        return PermissionServiceHelper.getAllPermOrgs(userId, getEntityOrAppFuncId(appId, entityNum),
            appId, entityNum, "47150e89000000ac");
    }

    /**
     * 返回指定用户拥有的权限组织
     * @param userId 用户id
     * @return 有权限的组织集合（null表示有全部组织的权限）
     */
    public static List<Long> getUserHasPermOrgs(Long userId){
        // This overload takes only the user id, with no app, entity or permission item.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        if(result.hasAllOrgPerm()){
            // null stands for all orgs, so callers must test for null before reading the list. A
            // non-null list is passed through as the platform returns it.
            return null;
        }else{
            return result.getHasPermOrgs();
        }
        
    }

    /**
     * 判断用户是否有操作对应实体的权限
     * @param userId 用户标识
     * @param entityName 实体编码
     * @param permItemNum 权限项编码
     * @return 是否有权限
     */
    public static boolean hasPermByPermItemNum (long userId, String entityName, String permItemNum) {
        // 1.获取当前FormId
        String bizAppId = "";
        QFilter[] filters = { new QFilter("number", QCP.equals, entityName) };
        // Loads the form metadata by number from the cache. An unknown entity name throws a
        // KDBizException that names it, instead of returning false.
        DynamicObject formDy = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid", filters);
        if (formDy == null) {
            throw new KDBizException(ResManager.loadKDString("{0}页面不存在。", "SWCPermissionServiceHelper_0", "swc-hsbp-business", new Object[] {entityName}));
        }
        String formId = formDy.getString("id");
        bizAppId = formDy.getString("bizappid");

        //表单没有AppId，从关联关系中取
        if (SWCStringUtils.isEmpty(bizAppId)) {
            // A form without a bizappid takes its app from the dev-portal unit-to-form relation.
            bizAppId = getOriginalAppIdByFormId(formId);
        }

        // 2.获取权限项ID
        String permItemId = "";
        QFilter[] permItemFilters = { new QFilter("number", QCP.equals, permItemNum) };
        // The item number is turned into an item id because hasPerm and the platform check take
        // ids. An unknown number throws rather than returning false.
        DynamicObject permItemDy = BusinessDataServiceHelper.loadSingleFromCache("perm_permitem", "id", permItemFilters);
        if (permItemDy == null) {
            throw new KDBizException(ResManager.loadKDString("{0}权限项不存在。", "SWCPermissionServiceHelper_1", "swc-hsbp-business", new Object[] {permItemNum}));
        }
        permItemId = permItemDy.getString("id");
        // 3.校验权限
        return hasPerm(userId, bizAppId, entityName, permItemId);
    }

    /**
     * 判断用户是否有操作实体权限，采用实体编码、权限项ID判定
     * @param userId 用户标识
     * @param entityName 实体编码
     * @param permItemId 权限项ID
     * @return 是否有权限
     */
    public static boolean hasPerm(long userId, String entityName, String permItemId) {
        // The app id comes from form metadata first, so this overload throws KDBizException when
        // entityName has no bos_formmeta row.
        String bizAppId = getOriginalAppIdByEntity(entityName);
        return hasPerm(userId, bizAppId, entityName, permItemId);
    }

    /**
     * Resolves an app id in two steps: bizappid from bos_formmeta, or else the dev-portal
     * relation. An unknown entity throws instead of returning null.
     */
    public static String getOriginalAppIdByEntity(String entityName) {
        // 1.获取当前FormId
        String bizAppId = "";
        QFilter[] filters = { new QFilter("number", QCP.equals, entityName) };
        DynamicObject formDy = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid", filters);
        if (formDy == null) {
            throw new KDBizException(ResManager.loadKDString("{0}页面不存在。", "SWCPermissionServiceHelper_0", "swc-hsbp-business", new Object[] {entityName}));
        }
        bizAppId = formDy.getString("bizappid");

        //表单没有AppId，从关联关系中取
        if (SWCStringUtils.isEmpty(bizAppId)) {
            // The form id is read only when the fallback needs it.
            String formId = formDy.getString("id");
            bizAppId = getOriginalAppIdByFormId(formId);
        }
        return bizAppId;
    }

    /**
     * 通过实体ID获取AppId
     * @param formId 实体ID
     * @return 应用ID
     */
    private static String getOriginalAppIdByFormId(String formId) {
        // Takes the first unit-relation row linking this form to a business app and returns its
        // bizapp value.
        QFilter[] filters = { new QFilter("form", QCP.equals, formId) };
        DynamicObject unitRelForm = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", filters);
        return unitRelForm == null ? null : unitRelForm.getString("bizapp");
    }


    /**
     * 判断用户是否有操作对应实体的权限
     * @param userId 用户标识
     * @param appId 应用ID
     * @param entityName 实体编码
     * @param permItemNum 权限项编码
     * @return 是否有权限
     */
    public static boolean hasPermByPermItemNum (long userId, String appId, String entityName, String permItemNum) {
        // 1.获取权限项ID
        String permItemId = "";
        // Same item-number lookup as the other hasPermByPermItemNum, but the caller supplies
        // appId, so no form metadata is read.
        QFilter[] permItemFilters = { new QFilter("number", QCP.equals, permItemNum) };
        DynamicObject permItemDy = BusinessDataServiceHelper.loadSingleFromCache("perm_permitem", "id", permItemFilters);
        if (permItemDy == null) {
            throw new KDBizException(ResManager.loadKDString("{0}权限项不存在。", "SWCPermissionServiceHelper_1", "swc-hsbp-business", new Object[] {permItemNum}));
        }
        permItemId = permItemDy.getString("id");
        // 2.校验权限
        return hasPerm(userId, appId, entityName, permItemId);
    }

    /**
     * 判断用户是否拥有对应的权限
     * @param userId 操作人员的ID
     * @param appId 应用ID
     * @param entityName 实体标识
     * @param permItemId 权限ID
     * @return 是否有权限
     */
    public static boolean hasPerm(long userId, String appId, String entityName, String permItemId) {
        // Every hasPerm and hasPermByPermItemNum variant ends here. The answer is the platform's
        // specific-permission check for this user, app, entity and item.
        return PermissionServiceHelper.hasSpecificPerm(userId, appId, entityName, permItemId);
    }

    /**
     * 判断当前用户是否拥有对应的权限
     * @param appId 应用ID
     * @param entityName 实体标识
     * @param permItemId 权限ID
     * @return 是否有权限
     */
    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        // Binds the check to the request user. Use the long-userId overload to check on behalf of
        // another user.
        long userId = RequestContext.get().getCurrUserId();
        return hasPerm(userId, appId, entityName, permItemId);
    }

    /**
     *
     * @param opName 操作名称
     * @return 返回提示信息
     */
    @Deprecated
    public static String getNoPermTips(String opName) {
        // An empty operation name gives the generic message. Otherwise the pattern is filled with
        // String.format under Locale.ROOT, so every translation must keep its %s placeholder.
        if (SWCStringUtils.isEmpty(opName)) {
            return ResManager.loadKDString("无操作权限，请联系管理员。", "SWCPermissionServiceHelper_2",
                "swc-hsbp-business");
        }
        return String.format(Locale.ROOT, ResManager.loadKDString("无“%s”操作权限，请联系管理员。", "SWCPermissionServiceHelper_3",
            "swc-hsbp-business"), opName);
    }


    /**
     * 获取无权限提示
     * @param entityName 实体名称 （通过EntityMetadataCache工具类获取 DisplayName）
     * @param opName 操作名称
     * @return 返回提示信息
     */
    public static String getNoPermTips(String entityName, String opName) {
        // Both names are required. If either is empty the generic message is returned, so a
        // half-filled text never appears.
        if (SWCStringUtils.isEmpty(entityName) || SWCStringUtils.isEmpty(opName)) {
            return ResManager.loadKDString("无操作权限，请联系管理员。", "SWCPermissionServiceHelper_2",
                "swc-hsbp-business");
        }
        // {0} takes entityName and {1} takes opName. MessageFormat treats single quotes specially,
        // so translations of this pattern must not add bare apostrophes.
        return MessageFormat.format(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "SWCPermissionServiceHelper_4",
            "swc-hsbp-business"), entityName, opName);
    }

    /**
     * 判断有没有查看权限（组织）
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     */
    public static boolean hasViewPermission(String appId, String entityNum) {
        // Delegates to the platform view check for the request user. No org view type or
        // permission item is passed.
        return PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(),
            appId, entityNum);
    }

    /**
     * 获取指定权限项下有数据权限的组织信息
     */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String propKey) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Shortcut for the request user. The result follows the userId overload: null for all
        // orgs, a set otherwise.
        return getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, propKey);
    }

    /**
     * 获取指定权限项下有数据权限的组织信息
     */
    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Calls the remote hrcs service by method name and casts the untyped result. The argument
        // array's order is the order in which the values reach getAuthorizedAdminOrgSet.
        AuthorizedOrgResult result = (AuthorizedOrgResult) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getAuthorizedAdminOrgSet", new Object[] {userId, appId, entityNumber, permItemId, propKey});
        // Returns null for an all-org grant and an empty set when the service lists no orgs, so
        // the two cases stay distinct.
        if (result.isHasAllOrgPerm()) {
            return null;
        } else {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            if (hasPermOrgs != null) {
                // The service list is copied into a new HashSet, which merges duplicate ids and
                // gives constant-time lookups to callers.
                return new HashSet<>(hasPermOrgs);
            }
            return new HashSet<>(16);
        }
    }

    /**
     * 获取F7下有数据权限的组织信息
     */
    public static Set<Long> getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Same contract as getAdminOrgSetByPermItem, but asks the service's
        // getAuthorizedAdminOrgsF7 method.
        AuthorizedOrgResult result = (AuthorizedOrgResult) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getAuthorizedAdminOrgsF7", new Object[] {userId, appId, entityNumber, permItemId, propKey});
        if (result.isHasAllOrgPerm()) {
            return null;
        } else {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            if (hasPermOrgs != null) {
                return new HashSet<>(hasPermOrgs);
            }
            return new HashSet<>(16);
        }
    }

    /**
     * 获取指定权限项下有数据权限的组织信息，包含是否有所有组织的权限标识
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entityNumber, String permItemId, String propKey) {

        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Returns the raw service result, so callers read isHasAllOrgPerm themselves instead of
        // relying on the null-means-all rule of the Set variants.
        return (AuthorizedOrgResult) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getAuthorizedAdminOrgSet", new Object[] {userId, appId, entityNumber, permItemId, propKey});
    }

    /**
     * 查询指定用户指定实体对应的维度数据权限信息
     * @param userId 用户id
     * @param appId 应用标识
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     * @param dimNumber 维度标识
     * @return
     * 该接口的返回结果中，isAll标记表示是否有全部数据权限，若有则dimValueIds为null;
     * 否则若dimValueIds为空列表则无数据权限，不为空则表示有限的数据权限，可返回
     */
    public static DimValueResult getDimValueResult(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {

        // Every dimension helper in this class goes through here, differing only in the dimNumber
        // string. A null result reaches getSetFromDimValue, which logs it and treats it as no
        // permission.
        return (DimValueResult) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getEntityDimValue", new Object[] {userId, appId, entityNumber, permItemId, dimNumber});
    }

    /**
     * 获取人力版本应用默认权限项查看权限下的员工组信息
     *
     * @param appId 应用id
     * @param entityNumber 业务单据标识
     * @return
     */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber){
        // Uses the same fixed default permission item literal as getPermOrgs(appId, entityNum).
        return getEmpgrpSetByPermItem(appId, entityNumber, "47150e89000000ac");
    }

    /**
     * 获取人力版本应用有权限的员工组信息
     *
     * @param appId 应用id
     * @param entityNumber 业务单据标识
     * @param permItemId 权限项id
     * @return
     */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        return getEmpgrpSetByPermItem(userId, appId, entityNumber, permItemId);
    }

    /*
     * 获取指定用户人力版本应用有权限的员工组信息
     *
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNumber 业务单据标识
     * @param permItemId 权限项id
     * @return
    */
    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNumber, String permItemId) {

        // Asks for the empgroup dimension. A null set back means all employee groups are
        // permitted.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "empgroup");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取应用有权限的员工组信息
     * @param appNumber 业务应用编码
     * @param appId 应用id
     * @param entityNumber 业务单据标识
     * @return 有权限的员工组集合（null表示应用下没有员工组）
     */
    public static Set<Long> getEmpgrpSetByPermItemAndApp(String appNumber, String appId, String entityNumber){
        //获取对应应用的员工组
        List<Long> appEmpGroupIdList = getEmpgroupByAppNumber(appNumber);
        // Here null means the app has no employee groups, which is not the all-permitted meaning
        // of the other Set methods. Callers must read this method's null differently.
        if (CollectionUtils.isEmpty(appEmpGroupIdList)) {
            return null;
        }
        // Made into a set so the intersection below tests membership in constant time.
        Set<Long> appEmpGroupIdSet = Sets.newHashSet(appEmpGroupIdList);
        //获取有权限的员工组
        Set<Long> empGroupSet = getEmpgrpSetByPermItem(appId, entityNumber, "47150e89000000ac");
        // An all-groups grant leaves the app's own groups as the answer. Otherwise the permitted
        // groups are intersected with them: permitted {1,2,3} and app groups {2,3,4} give {2,3}.
        if (empGroupSet == null) {
            return appEmpGroupIdSet;
        }
        //取交集
        return empGroupSet.stream().filter(id -> appEmpGroupIdSet.contains(id)).collect(Collectors.toSet());
    }

    /**
     * 获取指定权限项下薪资发放组有数据权限的薪资信息
     */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Payroll group dimension. As with every dimension helper, null means all values and an
        // empty set means none.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "payrollgrp");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下计薪场景有数据权限的薪资信息
     */
    public static Set<Long> getPayrollSceneSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Payroll scene dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "payrollscene");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下对应日历有数据权限的薪资信息
     */
    public static Set<Long> getPayrollCalSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Payroll calendar dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "payrollcal");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下对应国家有数据权限的薪资信息
     */
    public static Set<Long> getCountrySetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Country dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "country");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下对应薪酬项目有数据权限的薪资信息
     */
    public static Set<Long> getBizItemSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Pay item dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "bizitem");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下对应薪酬项目分类有数据权限的薪资信息
     */
    public static Set<Long> getBizItemCategorySetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Pay item category dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "bizitemcategory");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 获取指定权限项下对应薪酬项目组有数据权限的薪资信息
     */
    public static Set<Long> getBizItemGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Pay item group dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "bizitemgroup");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * Turns a DimValueResult into this class's Set convention. isAll gives null, listed ids are
     * parsed to Long, and an empty list or a null result gives an empty set. Example: ids {" 12",
     * null, "34"} become {12, 34}, because nulls are skipped and each string is trimmed before
     * parsing.
     */
    private static Set<Long> getSetFromDimValue(DimValueResult dimValueResult) {
        if (dimValueResult != null) {
            if (dimValueResult.isAll()) {
                return null;
            } else {
                Set<String> dimValueIds = dimValueResult.getDimValueIds();
                if (dimValueIds != null && !dimValueIds.isEmpty()) {
                    // A non-numeric id makes Long.parseLong throw NumberFormatException, which
                    // reaches the caller.
                    return dimValueIds.stream().filter(id -> id != null).map(id -> Long.parseLong(id.trim())).collect(Collectors.toSet());
                } else {
                    return new HashSet<>();
                }
            }
        }
        // Reached only when the remote call returned nothing. The failure is logged and treated as
        // no permission instead of being thrown.
        logger.error("call IHRCSBizDataPermissionService.getEntityDimValue API error!");
        return new HashSet<>();
    }

    /**
     * 根据应用编号获取员工组信息
     */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {

        // Unchecked cast of the remote hbss result. A null or empty list makes
        // getEmpgrpSetByPermItemAndApp return null.
        return (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
            "getEmpgroupByAppNumber", new Object[] {appNumber});
    }

    /**
     * 根据部门有权限获取公司ID
     */
    public static Set<Long> getAllCompanyByDpt(String appId, String entityNumber, String permItemId, String propKey) {
        // 当前操作人、操作应用、实体标识、权限项标识、权限字段
        Set<Long> adminOrgIds = getAdminOrgSetByPermItem(appId, entityNumber, permItemId, propKey);
        // Reads the company field of each permitted admin org from haos_adminorghrf7.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghrf7");
        QFilter filter = adminOrgIds == null ? new QFilter("1", "=", 1) : new QFilter("id", QCP.in, adminOrgIds);
        DynamicObjectCollection dyColl = helper.queryOriginalCollection("company", new QFilter[] {filter});
        Set<Long> companyIds = Sets.newHashSet();
        for (DynamicObject dynamicObject : dyColl) {
            long companyId = dynamicObject.getLong("company");
            // An org without a company reads as 0 and is skipped, so only real company ids are
            // kept. The set merges orgs that share a company.
            if (companyId != 0) {
                companyIds.add(companyId);
            }
        }
        return companyIds;
    }

    /**
     * 根据组织不同使用关系生成基础资料导航过滤条件
     * @param entityID  数据实体编码
     * @param orgID  组织ID
     * @return 基础资料过滤条件语句
     */
    public static QFilter getBaseDataFilter(String entityID, Long orgID) {
        // Pure pass-through to BaseDataServiceHelper with the same arguments.
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgID);
    }

    /**
     * 根据组织不同使用关系生成基础资料导航过滤条件
     * @param entityID  数据实体编码
     * @param orgIDList 组织ID集合
     * @param isRemoveDup  是否需要进行组织去重，true:需要，则一个组织ID只会出现一次
     * @return 基础资料过滤条件语句
     */
    public static QFilter getBaseDataFilter(String entityID, List<Long> orgIDList, boolean isRemoveDup) {
        // isRemoveDup is passed on unchanged. Per the parameter doc, true makes each org id appear
        // only once.
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIDList, isRemoveDup);
    }

    /**
     * 获取有效的基础资料ID集合
     * @param inputEntityDies 业务实体集合
     * @param orgFieldId 组织字段
     * @param refField 引用字段
     * @param entryEntity 单据体标识，为空表示不在单据体上
     * @return 有效的基础资料ID集合
     */
    public static Set<Long> getValidBaseDataEntityIds(Collection<DynamicObject> inputEntityDies,
                                                      String orgFieldId, String refField,String entryEntity) {
        // Null or empty input gives an empty set, never null.
        if (inputEntityDies == null || inputEntityDies.size() == 0) {
            return new HashSet<>(0);
        }
        boolean isEntryEntity = HRStringUtils.isNotEmpty(entryEntity);
        // Only the first object's type is inspected, so this check holds for the others only if
        // all inputs share one DynamicObjectType.
        DynamicObject entityDy = inputEntityDies.iterator().next();
        DataEntityPropertyCollection properties = entityDy.getDynamicObjectType().getProperties();
        // If the org field, or the named entry entity, is missing from that type, no ids are
        // returned. The grouping and reads below would otherwise ask for properties that are not
        // there.
        boolean isValid = properties.containsKey(orgFieldId) && (!isEntryEntity || properties.containsKey(entryEntity));
        if (!isValid) {
            return new HashSet<>(0);
        }
        // Groups inputs by org id so that base data usage is queried once per org, not once per
        // object.
        Map<Long, List<DynamicObject>> inputEntityDyGroupByOrg = inputEntityDies
                .stream().collect(Collectors.groupingBy(inputEntityDy -> inputEntityDy.getLong(orgFieldId + ".id")));
        Set<Long> validBaseDataIds = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> inputEntityDyGroupByOrgEntry : inputEntityDyGroupByOrg.entrySet()) {
            Set<Long> subValidBaseDataIds = getSubValidBaseDataIds(isEntryEntity, inputEntityDyGroupByOrgEntry.getKey(),
                    inputEntityDyGroupByOrgEntry.getValue(), refField, entryEntity);
            // Union across orgs: an id found valid for any org group is in the result.
            validBaseDataIds.addAll(subValidBaseDataIds);
        }
        return validBaseDataIds;
    }

    /**
     * For one org, gathers the referenced base data objects, from entry rows or from the header.
     * It then keeps the ids that a query, limited by the org's base data filter, still finds.
     * Example: references with ids 5 and 7, where only 5 is usable by the org, return {5}.
     */
    private static Set<Long> getSubValidBaseDataIds(boolean isEntryEntity, Long orgId,
                                                    List<DynamicObject> subInputEntityDies,
                                                    String refField, String entryEntity) {
        if (orgId == null || subInputEntityDies == null || subInputEntityDies.isEmpty()) {
            return new HashSet<>(0);
        }
        List<DynamicObject> refEntities;
        if (isEntryEntity) {
            // The entry-entity case flattens every row of every header into one stream. Rows whose
            // reference is null or has id 0 are dropped.
            refEntities = subInputEntityDies.stream()
                    .flatMap(inputEntityDy -> inputEntityDy.getDynamicObjectCollection(entryEntity).stream())
                    .filter(entityEntityDy -> entityEntityDy.getDynamicObject(refField) != null &&
                            entityEntityDy.getLong(refField + ".id") != 0)
                    .map(tmpEntityDy -> tmpEntityDy.getDynamicObject(refField))
                    .collect(Collectors.toList());
        } else {
            refEntities = subInputEntityDies.stream()
                    .filter(tmpEntityDy -> tmpEntityDy.getDynamicObject(refField) != null
                            && tmpEntityDy.getLong(refField + ".id") != 0)
                    .map(tmpEntityDy -> tmpEntityDy.getDynamicObject(refField))
                    .collect(Collectors.toList());
        }
        // Without a single valid reference there is nothing to query.
        if (refEntities.size() == 0) {
            return new HashSet<>(0);
        }
        // The entity to query is named by the first reference, so refField must point to one base
        // data type across all rows.
        String refEntityName = refEntities.get(0).getDynamicObjectType().getName();
        List<Long> refEntityIds = refEntities
                .stream().map(refEntity -> refEntity.getLong("id")).collect(Collectors.toList());
        QFilter orgBaseDataFilter = getBaseDataFilter(refEntityName, orgId);
        QFilter entityFilter = new QFilter("id", QCP.in, refEntityIds);
        // The org base data filter is ANDed onto the id filter before both go to the query as an
        // array.
        entityFilter.and(orgBaseDataFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(refEntityName);
        List<DynamicObject> entityDys = helper.queryOriginalCollection("id", entityFilter.toArray());
        if (entityDys == null || entityDys.size() == 0) {
            return new HashSet<>(0);
        }
        return entityDys.stream().map(tmpEntityDy -> tmpEntityDy.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取根据组织权限过滤的基础资料查询语句
     * @param permEntityNumber  权限实体业务标识（单据实体）
     * @param permItemId 需要校验的权限项
     * @param baseDataEntity  基础资料业务标识
     */
    public static QFilter getOrgFilterByOrgPerm(String appId, String permEntityNumber,
                                                String permItemId, String baseDataEntity) {
        // null means no extra filter is needed because the user holds all orgs.
        HasPermOrgResult permOrgResult = getPermOrgs(appId, permEntityNumber, permItemId);
        if (permOrgResult.hasAllOrgPerm()) {
            return null;
        }
        List<Long> orgIDList = permOrgResult.getHasPermOrgs();
        // A null org list gives the always-false filter 1 != 1, so the query returns nothing.
        if (orgIDList == null) {
            return new QFilter("1", "!=", 1);
        }
        // The filter applies to the main org property declared in the base data entity's metadata,
        // not to a field named by the caller.
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseDataEntity);
        String mainOrg = type.getMainOrg();
        return new QFilter(mainOrg, QCP.in, orgIDList);
    }

    /**
     * 获取权限项（存在某操作上）
     * @param entityNumber 实体编码
     * @param opKey 操作标识
     * @return 权限项ID
     */
    public static String getPermissionOfDataEntityOperate(String entityNumber, String opKey){
        // An empty opKey returns null at once, without reading metadata.
        if (HRStringUtils.isEmpty(opKey)){
            return null;
        }
        try {
            Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityNumber, opKey);
            String permissionItemId = null;
            if (operateMetaMap != null) {
                // The permission item id is stored under the "permission" key of the operation's
                // metadata map. An operation without it gives null.
                permissionItemId = (String) operateMetaMap.get("permission");
            }
            return permissionItemId;
        } catch (Exception ex) {
            logger.error("SWCPermissionServiceHelper.getPermissionOfDataEntityOperate, error info is: ", ex);
            // Any metadata failure is logged and rethrown inside a KDBizException that keeps the
            // cause.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * 获取用户对应该实体在当前操作下的数据行权过滤器
     * @param appId 应用标识
     * @param entityNumber 实体标识
     * @param opKey 操作标识
     * @return 过滤器列表
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId,
                                                                    String entityNumber, String opKey){
        String permissionItemIdOfOpKey = null;
        try {
            // The catch below only logs and rethrows, so the exception still reaches the caller.
            permissionItemIdOfOpKey = getPermissionOfDataEntityOperate(entityNumber, opKey);
        } catch (Exception ex) {
            logger.error("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey, error info is: ", ex);
            throw ex;
        }
        // A null item id, for an empty opKey or an operation without a permission item, is passed
        // on unchanged.
        return  SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                RequestContext.get().getCurrUserId(), appId, entityNumber, permissionItemIdOfOpKey);
    }

    /**
     * 获取用户对应该实体在当前权限项下的数据行权过滤器
     * @param appId 应用标识
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     * @return 过滤器列表
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId){
        return getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(), appId,
                entityNumber, permItemId);
    }

    /**
     * 获取对应用户对应该实体在当前权限项下的数据行权过滤器
     * @param userId 用户主键Id
     * @param appId 应用标识
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     * @return 过滤器列表，无权限时返回null
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId,
                                                             String entityNumber, String permItemId){
        // Only a capacity hint; the list never holds more than one filter.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        if (PermissionServiceHelper.isSuperUser(userId)) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            // Super users get the always-true filter 1 = 1, not null, so callers can apply the
            // list without a special case.
            qFilters.add(new QFilter("1", "=", 1));
            return qFilters;
        }
        // Without the functional permission the method returns null rather than an empty list.
        // Callers must tell null (no access) apart from a list (access, possibly unrestricted).
        if (!SWCPermissionServiceHelper.hasPerm(userId, appId, entityNumber,
                permItemId)) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user does not have any permission.");
            return null;
        }
        // Asks hrcs for the row-level data rule. An empty HashMap fills the last argument of the
        // remote call.
        QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[] {userId, appId, entityNumber, permItemId, new HashMap<>()});
        // A missing rule means no row restriction, written as 1 = 1.
        if (qFilter == null) {
            qFilter = new QFilter("1", "=", 1);
        }
        logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
        qFilters.add(qFilter);
        return qFilters;
    }

    /**
     * 根据基础资料（字段）全名，获取数据权限行权规则
     * @return
     */
    public static QFilter getDataRuleForBdProp(String appId, String parentEntityNumber, String propFullKey){
        // Uses the request user and a fixed permission item literal, which differs from the one
        // used by the org and group helpers.
        return getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, parentEntityNumber,
               propFullKey, "47156aff000000ac");
    }

    /**
     * 根据基础资料（字段）全名，获取数据权限行权规则
     * @return
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber,
                                               String propFullKey, String permItemId){
        // Returns the remote rule as it comes, possibly null. Unlike getAuthorizedDataRuleQFilter,
        // no default filter is put in its place.
        return (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRuleForBdProp",
                new Object[] {userId, appId, parentEntityNumber, propFullKey, permItemId, new HashMap<>()});
    }

    /**
     * 获取指定权限项下有数据权限的主体信息
     */
    public static Set<Long> getTaxUnitSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Request-user shortcut for the taxunit dimension.
        return getTaxUnitSetByPermItem(userId, appId, entityNumber, permItemId);
    }

    /**
     * 获取指定权限项下有数据权限的主体信息
     */
    public static Set<Long> getTaxUnitSetByPermItem(Long userId, String appId, String entityNumber, String permItemId) {

        // Tax unit dimension: null means all tax units, an empty set means none.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "taxunit");

        return getSetFromDimValue(dimValueResult);
    }
    /**
     * 校验数据权限和功能权限
     *
     * @param iFormView
     * @param fillEntityName
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView iFormView, boolean fillEntityName) {
        // || short-circuits, so if function rights were lost and a prompt was shown, the data
        // check is skipped and at most one prompt appears. fillEntityName only affects the
        // function message.
        return checkCancelFunctionRight(iFormView, fillEntityName, false) || checkCancelDataRight(iFormView, false);
    }

    /**
     * 校验数据权限和功能权限
     *
     * @param iFormView
     * @param fillEntityName
     */
    public static boolean checkCancelDataAndFunctionRightWithException(IFormView iFormView, boolean fillEntityName) throws KDBizException {
        // In exception mode the function check throws first. The data check runs only while
        // function rights are intact.
        return checkCancelFunctionRight(iFormView, fillEntityName, true) || checkCancelDataRight(iFormView, true);
    }

    /**
     * 校验功能权限
     * @param iFormView
     * @param fillEntityName
     * @return
     */
    public static boolean checkCancelFunctionRight(IFormView iFormView, boolean fillEntityName, boolean withException) {
        // A null view or null show parameter counts as rights intact.
        if (iFormView != null) {

            FormShowParameter formShowParameter = iFormView.getFormShowParameter();
            // cancelRight ！=0表示失权了
            if (formShowParameter != null && formShowParameter.getCancelRight() != 0) {
                final FormConfig config = formShowParameter.getFormConfig();
                // The caption is quoted into the message only when fillEntityName is true.
                // Otherwise an empty name is passed.
                final String formName = fillEntityName ? "\"" + config.getCaption().toString() + "\"" : "";
                // Throwing comes before the confirm box, so exception mode never shows any UI.
                if (withException) {
                    throw new KDBizException(SWCErrorInfoEnum.COMMON_FUNCTION_RIGHT_CHANGED.getErrInfo(formName));
                }
                iFormView.showConfirm(SWCErrorInfoEnum.COMMON_FUNCTION_RIGHT_CHANGED.getErrInfo(formName), MessageBoxOptions.OK,
                        ConfirmTypes.Default, new ConfirmCallBackListener(SWCErrorInfoEnum.COMMON_FUNCTION_RIGHT_CHANGED.getErrCode()));

                // true tells the caller that rights were lost and a prompt is already on screen.
                return true;
            }
        }
        return false;
    }

    /**
     * 校验数据权限
     *
     * @param iFormView
     * @return
     */
    public static boolean checkCancelDataRight(IFormView iFormView, Boolean withException) {
        // A null view counts as data rights intact.
        if (iFormView == null) {
            return false;
        }
        // 父页面失权则子页面也失权；否则校验当前页面数据是否仍有数据权限
        FormShowParameter parentViewParameter = SessionManager.getCurrent()
                .getFormShowParameter(iFormView.getFormShowParameter().getParentPageId());
        // A loss inherited from the parent page skips the per-record check.
        boolean isCancelDataRight = parentViewParameter != null && parentViewParameter.isCancelDataRight();
        if (!isCancelDataRight) {
            // The current record is checked with checkHasDataPerm only while the parent still has
            // its rights.
            boolean hasDataPerm = checkHasDataPerm(iFormView.getFormShowParameter());
            if (!hasDataPerm) {
                isCancelDataRight = true;
            }
        }
        if (isCancelDataRight) {
            // The loss is stored on the show parameter before throwing or prompting. Pages opened
            // later with this page as parent find isCancelDataRight set and inherit it.
            iFormView.getFormShowParameter().setCancelDataRight(true);
            if (withException) {
                throw new KDBizException(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo());
            }
            iFormView.showConfirm(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(), MessageBoxOptions.OK,
                    ConfirmTypes.Default, new ConfirmCallBackListener(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
            return isCancelDataRight;
        }
        return isCancelDataRight;
    }


    /**
     * 校验是否丢失数据权限
     *
     * @param showParameter 表单参数
     * @return boolean true:是符合数据权限;false:当前用户不拥有此数据的数据权限
     */
    private static boolean checkHasDataPerm(FormShowParameter showParameter) {
        // Returns false only when a data rule rejects a saved record. With no record to check, or
        // with a matching rule, it returns true.
        String entityTypeId = getEntityTypeId(showParameter);
        String permItem = showParameter.getPermissionItemId();
        String appId = showParameter.getCheckRightAppId();
        long userId = RequestContext.get().getCurrUserId();
        String bizAppId;
        // Without a check-right app id, the app is found from the form config's business app
        // number, or from the form number when the config has none.
        if (StringUtils.isBlank(appId)) {
            FormConfig fc = FormMetadataCache.getFormConfig(entityTypeId);
            if (StringUtils.isBlank(fc.getBizAppNumber())) {
                bizAppId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
            } else {
                bizAppId = BizAppServiceHelp.getAppIdByAppNumber(fc.getBizAppNumber());
            }
        } else {
            // 根据授权应用取得授权的应用id
            bizAppId = AppMetadataCache.getAppInfo(appId).getId();
        }
        Object pkId = null;
        // Only bill pages carry a record key. List and other pages leave pkId null, so no data
        // rule is checked for them.
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billParam = (BillShowParameter) showParameter;
            String entityId = billParam.getFormConfig().getEntityTypeId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            int dbType = entityType.getPrimaryKey().getDbType();
            // The page's key is converted to the primary key's database type, so the existence
            // query and the id filter match that column.
            pkId = DbTypeConverter.safeConvert(dbType, billParam.getPkId());
            if (pkId != null) {
                boolean exists = QueryServiceHelper.exists(entityTypeId, pkId);
                if (!exists) {// 数据尚未保存时不校验数据权限
                    pkId = null;
                }
            }
        }
        boolean hasPerm = true;
        if (pkId != null) {
            QFilter[] qfilters = {new QFilter("id", QCP.equals, pkId)};
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            // The platform decides by matching the user's data rules against a filter on this
            // record's id alone.
            hasPerm = permissionService.matchDataRule(userId, bizAppId, entityTypeId, permItem, qfilters);
            if (!hasPerm) {
                return hasPerm;
            }
            // 按配置追加校验特殊数据规则
            boolean specialDataRuleDisable = Boolean.parseBoolean(ConfigurationUtil.getString("specialDataRuleDisable.on", "false"));
            // The operation-rule check runs only when the configuration key
            // specialDataRuleDisable.on parses as true. When the key is absent it defaults to
            // "false" and the check is skipped.
            if (specialDataRuleDisable) {
                hasPerm = matchSpecialDataRule(permItem, entityTypeId, bizAppId, pkId, permissionService);
                if (!hasPerm) {
                    return hasPerm;
                }
            }
        }
        return hasPerm;
    }

    /**
     * Chooses the entity behind the page. A list uses its bill form's entity, or its own form id
     * when no bill form is set. Bill and mobile pages use the form config's entity, and any other
     * page uses its form id.
     */
    private static String getEntityTypeId(FormShowParameter showParameter) {
        String entityTypeId = null;
        if (showParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter) showParameter).getBillFormId();
            if (StringUtils.isBlank(formId)) {
                entityTypeId = showParameter.getFormId();
            } else {
                entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            }
        } else if (showParameter instanceof BillShowParameter
                || showParameter instanceof MobileFormShowParameter) {
            entityTypeId = (showParameter.getFormConfig()).getEntityTypeId();
        } else {
            entityTypeId = showParameter.getFormId();
        }
        return entityTypeId;
    }

    /**
     * Checks the operation rule for one record: the modify rule for one fixed item id, the view
     * rule otherwise. With no rule the record passes. With a rule it passes only if a query
     * combining the rule and the id finds the row.
     */
    private static boolean matchSpecialDataRule(String permItem, String entityTypeId, String bizAppId, Object pkId,
            PermissionService permissionService) {
        StringBuilder sbNotMatchTips = new StringBuilder();
        String operationKey = "view";
        // Only this exact item id switches to modify. Every other item, including null, checks
        // view.
        if ("4715a0df000000ac".equals(permItem)) {
            operationKey = "modify";
        }
        QFilter specialDataPermFilter = permissionService.getOperationRuleFilter(bizAppId, entityTypeId, operationKey,
                sbNotMatchTips);
        if (specialDataPermFilter != null) {
            List<QFilter> allFilterList = new ArrayList<>();
            allFilterList.add(specialDataPermFilter);
            allFilterList.add(new QFilter("id", "=", pkId));
            return QueryServiceHelper.exists(entityTypeId, allFilterList.toArray(new QFilter[0]));
        }
        return true;
    }

    /**
     * 校验数据权限
     *
     * @param iFormView
     * @return
     */
    public static boolean checkCancelDataRight(IFormView iFormView) {
        // Defaults to prompting rather than throwing.
        return checkCancelDataRight(iFormView, false);
    }

    public static Set<Long> getStdScmSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // stdscm dimension, read through getSetFromDimValue like the other dimension helpers.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "stdscm");

        return getSetFromDimValue(dimValueResult);
    }

    public static Set<Long> getSalayStructureSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // salaystructure dimension, read the same way.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "salaystructure");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * 校验实体操作权限
     * 			提示文言：无“员工”的“查看”权限，请联系管理员。
     *
     * @param view			当前页面对象
     * @param entityNumber	单据标识
     */
    public static boolean checkEntityOperatePerm(IFormView view, String appId,
                                                 String entityNumber, String operateNumber) {

        String permItemId = null;

        // Reads the operation's metadata map. A missing operation throws instead of returning
        // false.
        Map<String, Object> entityOperate =
                EntityMetadataCache.getDataEntityOperate(entityNumber, operateNumber);

        if(entityOperate == null){
            throw new KDBizException(ResManager.loadKDString("实体{0}的操作{1}对应的元数据不存在。",
                    "SWCPermissionServiceHelper_5", "swc-hsbp-business", new Object[]{entityNumber, operateNumber}));
        }

        permItemId = MapUtils.getString(entityOperate, "permission");

        // An operation without a permission item is open to all users, so true is returned without
        // asking the permission service.
        if(StringUtils.isBlank(permItemId)){
            return true;
        }

        long userId = RequestContext.get().getCurrUserId();

        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, appId, entityNumber, permItemId);

        if(!hasPerm){

            // The entity's display name goes into the message. If the entity type is not found, an
            // empty name is used.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

            String permEntityName = "";
            if(mainType != null){
                permEntityName = mainType.getDisplayName().getLocaleValue();
            }

            // The operation name map is keyed by language name, and the request language picks the
            // label. A missing entry leaves that message argument null.
            Map<String, String> permOperateName = MapUtils.getMap(entityOperate, "name", new HashMap<>(0));

            String permOperateLocaleName = MapUtils.getString(permOperateName,
                    RequestContext.get().getLang().name());

            // The error shows as a notification on the view, not a confirm box. The method then
            // returns false so callers can stop the operation.
            view.showErrorNotification(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。",
                    "SWCPermissionServiceHelper_4", "swc-hsbp-business",
                    new Object[]{permEntityName, permOperateLocaleName}));

            return false;
        }

        return true;
    }

    /**
     * 获取用户在某业务单据实体下具备某权限的组织
     * @param orgViewType 分类控制类型标识
     * @param appId 业务单据标识
     * @param entityNum 实体标识
     * @param permItemId 权限id
     * @return 存在则返回当前用户所在组织，不存在返回0L
     */
    public static Long getCurUserHasPermOrg(String orgViewType, String appId, String entityNum,
                                            String permItemId) {

        // The candidate is the request's current org. The method answers only for this org and
        // never substitutes another permitted org.
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult permOrgs = getPermOrgs(orgViewType, appId, entityNum, permItemId);

        if(!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();

            // Unless the user has all orgs, the current org must be in the permitted list. A null
            // or empty list returns 0.
            if (hasPermOrgs == null || hasPermOrgs.isEmpty() || !hasPermOrgs.contains(orgId)) {
                return 0L;
            }
        }

        // 获取 分类控制类型基础资料中的组织
        Object viewID = PermCommonUtil.getViewIdByNumber(orgViewType);
        // Even with permission, the org must also belong to the view's structure. Example:
        // permitted org 100 with no row for that view in bos_org_structure gives 0.
        DynamicObjectCollection orgsCol = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
                new QFilter("view", QCP.equals, viewID) });

        // Scans every org row of the view and returns on the first match.
        for (DynamicObject orgDy : orgsCol) {
            if (orgId == orgDy.getLong("org")) {
                return orgId;
            }
        }
        return 0L;
    }

    /**
     * 基础资料使用组织
     * @param entityNumber
     * @param orgId
     * @param baseDataIdSet
     * @return
     */
    public static Set<Long> queryBaseDataUseOrgSet(String entityNumber, Long orgId, Set<Long> baseDataIdSet) {
        // An empty entity number returns Collections.emptySet, which is immutable, so callers must
        // not add to it.
        if (SWCStringUtils.isEmpty(entityNumber)) {
            return Collections.emptySet();
        }

        // A null id set means no id limit, written as 1 = 1, so every base data row usable by
        // orgId is returned.
        QFilter qFilter = baseDataIdSet == null ? new QFilter("1", "=", 1) : new QFilter("id", QCP.in, baseDataIdSet);
        DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityNumber, orgId, qFilter, "id");
        // Only ids are selected, so the result is the part of baseDataIdSet, or of all ids, that
        // orgId may use.
        Set<Long> queryIdSet = queryBaseData.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());

        return queryIdSet == null ?  new HashSet<>(0) : queryIdSet;
    }

    /**
     * 获取用户的有权限的薪资计发项
     *
     * @param appId       应用标识
     * @param entityNumber 实体标识
     * @param permItemId  权限项
     * @return 有权限的薪资计发项集合（null表示有全部数据权限）
     */
    public static Set<Long> getPayrollCdmSetByPermItem(String appId, String entityNumber, String permItemId) {
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();

        // payrollcdm dimension: null means all pay calculation and distribution items, an empty
        // set means none.
        DimValueResult dimValueResult = getDimValueResult(userId, appId, entityNumber, permItemId, "payrollcdm");

        return getSetFromDimValue(dimValueResult);
    }

    /**
     * Each overload reads a check-right app value from a different source and normalises it
     * through getAppIdByAppIdOrAppNumber. defaultValue is used when the result is empty.
     */
    public static String getCheckRightAppId(FormShowParameter fsp, String defaultValue) {
        // A missing show parameter is logged and answered with the default instead of throwing.
        if (fsp == null) {
            logger.error("getCheckRightAppId error for FormShowParameter is null.");
            return defaultValue;
        }
        String checkRightAppNumber = fsp.getCheckRightAppId();
        return getAppIdByAppIdOrAppNumber(checkRightAppNumber, defaultValue);
    }

    public static String getCheckRightAppId(IFormView pageView, String defaultValue) {
        // A missing view or show parameter is logged and answered with the default.
        if (pageView == null || pageView.getFormShowParameter() == null) {
            logger.error("getCheckRightAppId error for pageView's FormShowParameter is null.");
            return defaultValue;
        }
        String checkRightAppNumber = pageView.getFormShowParameter().getCheckRightAppId();
        return getAppIdByAppIdOrAppNumber(checkRightAppNumber, defaultValue);
    }

    public static String getCheckRightAppId(AbstractValidator validator, String defaultValue) {
        if (validator == null || validator.getOption() == null) {
            logger.error("getCheckRightAppId error for validator\u2019s OperateOption is null.");
            return defaultValue;
        }
        // The option variable itself defaults to defaultValue, so an unset variable is resolved as
        // if it were an app id or number.
        String checkRightAppNumber = validator.getOption().getVariableValue(CURR_BIZ_APP_ID_KEY, defaultValue);
        return getAppIdByAppIdOrAppNumber(checkRightAppNumber, defaultValue);
    }

    public static String getCheckRightAppId(AbstractOperationServicePlugIn opPlugin, String defaultValue) {
        if (opPlugin == null || opPlugin.getOption() == null) {
            logger.error("getCheckRightAppId error for opPlugin\u2019s OperateOption is null.");
            return defaultValue;
        }
        // Same lookup as the validator overload, read from the operation plugin's option.
        String checkRightAppNumber = opPlugin.getOption().getVariableValue(CURR_BIZ_APP_ID_KEY, defaultValue);
        return getAppIdByAppIdOrAppNumber(checkRightAppNumber, defaultValue);
    }

    /**
     * An empty or null result lets the default win. A non-empty result always replaces it.
     */
    private static String getAppIdByAppIdOrAppNumber(String appIdOrAppNumber, String defaultValue) {
        String appId = getAppIdByAppIdOrAppNumber(appIdOrAppNumber);
        return SWCStringUtils.isNotEmpty(appId) ? appId : defaultValue;
    }

    /**
     * Accepts either an app id or an app number and lets PermCommonUtil map it to an id.
     */
    public static String getAppIdByAppIdOrAppNumber(String appIdOrAppNumber) {
        return PermCommonUtil.getAppIdFromSuspectedAppNum(appIdOrAppNumber);
    }

    /**
     * 获取实体上所有数据权限控制方式为功能维度的组织字段
     *
     * @param entityNumber
     * @return
     */
    public static List<String> getOrgPermissionFields(final String entityNumber) {
        // Always returns a mutable list. It is empty when the entity is unknown or not
        // org-controlled.
        final List<String> orgPermissionFields = new ArrayList<>(4);
        final MainEntityType refEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (refEntityType == null) {
            return orgPermissionFields;
        }
        PermissionControlType pct = refEntityType.getPermissionControlType();
        // Only entities whose permission control is functional with dimension DIM_ORG add fields:
        // the main dimension field first, then the assist field, each only when non-empty.
        if (pct != null && pct.isControlFunction() && "DIM_ORG".equals(pct.getDimension())) {
            String mainField = pct.getDataDimensionField();
            if (SWCStringUtils.isNotEmpty(mainField)) {
                orgPermissionFields.add(mainField);
            }
            String assistField = pct.getDataAssistDimensionField();
            if (SWCStringUtils.isNotEmpty(assistField)) {
                orgPermissionFields.add(assistField);
            }
        } else {
            return orgPermissionFields;
        }
        return orgPermissionFields;
    }

}
