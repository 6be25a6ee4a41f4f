/*
 * Checks whether the current user may use each base-data record referenced by imported rows, and
 * marks failing field results with errorType BASEDATA_NO_PERMISSION without building messages.
 * check narrows the cached field metadata to real, non-derived, header-level basedata or
 * mulbasedata fields. For each field it gathers the referenced ids from all rows and routes to one
 * strategy: control-parameter filtering per row organization, OrgPermFields filtering by permitted
 * organizations, or a data-rule filter intersected with a functional-layer check. Every strategy
 * returns a permitted-id set where null means "no restriction on this dimension" and an empty set
 * means "nothing permitted"; markNoPermission then compares each row's ids against it. The
 * ImportContext is shared state: its extParam switches and ids are read throughout, and its
 * mainOrgFieldKey may be filled in here.
 */
package kd.swc.hsbp.business.customimport.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 基础资料组织维度权限校验器。
 * <p>
 * 对基础资料类型字段（fieldtype=basedata 或 mulbasedata），遍历所有数据行，
 * 收集引用的基础资料ID，批量查询并校验用户是否有权使用这些基础资料。
 * 组织维度分支：
 * <ul>
 *   <li>超级管理员 → 非控参字段跳过校验，控参字段仍做基础资料CTRL权限过滤</li>
 *   <li>控参字段（isBaseDataCtrl） → 基础资料CTRL权限，按数据行组织ID过滤</li>
 *   <li>BU字段 → 通过getPermOrgs获取有权限组织，按OrgPermFields组织过滤</li>
 *   <li>非BU字段 → 数据规则过滤，与功能层组织权限取交集</li>
 *   <li>收紧：tightenCrossFuncPerm参数，默认0不收紧，1和2为收紧模式</li>
 * </ul>
 * 权限校验结果通过 FieldValueResult#setValid(false) + errorType 标记。
 * </p>
 */
public class BaseDataPermissionChecker {

    private static final Log log = LogFactory.getLog(BaseDataPermissionChecker.class);

    private BaseDataPermissionChecker() {
        // utility class, no instantiation
    }

    /**
     * 入口方法：校验基础资料组织维度权限。
     * 超级管理员只校验控参字段。
     */
    public static void check(ImportContext context, List<SWCImportBillData> billDataList) {
        // Empty input returns before any permission service is called.
        if (billDataList == null || billDataList.isEmpty()) {
            return;
        }

        // 总开关：extParam标记(disablePermCheck=true) 跳过所有权限校验
        Object disableFlag = context.getExtParam("disablePermCheck");
        // Only a Boolean TRUE disables checking; a String "true" fails Boolean.TRUE.equals, so
        // checking still runs.
        if (Boolean.TRUE.equals(disableFlag)) {
            return;
        }

        // Resolved once per call and passed down, so every field is judged with the same answer.
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();

        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        // Without field metadata no basedata field can be identified, so nothing is checked.
        if (fieldMetaCache == null || fieldMetaCache.isEmpty()) {
            return;
        }

        // 确保mainOrgFieldKey可用（兜底路径中需要）
        if (SWCStringUtils.isEmpty(context.getMainOrgFieldKey())
                && SWCStringUtils.isNotEmpty(context.getTargetEntity())) {
            // Filled in before any field is checked because resolveRowOrgId uses mainOrgFieldKey
            // as its last organization source; the value is written into the shared context, so
            // later readers see it too.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(context.getTargetEntity());
            if (entityType != null) {
                context.setMainOrgFieldKey(entityType.getMainOrg());
            }
        }

        // 读取调用方跳过的字段（如当前操作组织字段，无需二次权限校验）
        @SuppressWarnings("unchecked")
        Set<String> skipFields = (Set<String>) context.getExtParam("skipPermCheckFieldKeys");

        // 哪些字段需要组织维度权限校验
        List<FieldMetaDto> permCheckFields = collectPermCheckFields(fieldMetaCache, skipFields);
        // No qualifying field means the row maps below are never built.
        if (permCheckFields.isEmpty()) {
            return;
        }

        // 预构建 billData -> fieldResultsByFieldKey 的映射（用于取组织字段值）
        Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap = new HashMap<>(billDataList.size());
        // Values keyed by import field key; resolveRowOrgId reads organization fields from this
        // map.
        for (SWCImportBillData billData : billDataList) {
            billDataToFieldKeyMap.put(billData, billData.getFieldResultsByFieldKey());
        }

        // 预构建 billData -> fieldResultsByFieldId 的映射（用于取基础资料字段值并标记权限无效）
        Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap = new HashMap<>(billDataList.size());
        // Values keyed by field id; basedata values are read from here, and markNoPermission
        // invalidates these same result objects.
        for (SWCImportBillData billData : billDataList) {
            billDataToFieldIdMap.put(billData, billData.getFieldResultsByFieldId());
        }

        // 逐字段校验权限
        for (FieldMetaDto fieldMeta : permCheckFields) {
            // Fields are checked one after another against the same rows; each field looks only at
            // the validity of its own result, so a row already failed on another field is still
            // checked here.
            checkFieldPermission(fieldMeta, context, billDataList, billDataToFieldKeyMap, billDataToFieldIdMap, superUser);
        }
    }

    /**
     * 从字段缓存中收集需要组织维度权限校验的基础资料字段。
     * 筛选条件：
     * - 非派生字段（!isDerived）
     * - 不在 skipPermCheckFieldKeys 中（由调用方指定跳过）
     * - 非分录内字段（entrykey为空）
     * - 实体类字段（isRealField）
     * - fieldtype为 basedata 或 mulbasedata
     */
    private static List<FieldMetaDto> collectPermCheckFields(
            Map<String, FieldMetaDto> fieldMetaCache,
            Set<String> skipFields) {
        List<FieldMetaDto> result = new ArrayList<>(fieldMetaCache.size());
        for (FieldMetaDto dto : fieldMetaCache.values()) {
            if (dto.isDerived()) {
                continue;
            }
            // Skip keys are matched against importfield, so callers must pass import field keys
            // rather than field ids.
            if (skipFields != null && skipFields.contains(dto.getImportfield())) {
                continue;
            }
            // Any field with a non-empty entrykey is excluded, so only header-level fields are
            // checked.
            if (SWCStringUtils.isNotEmpty(dto.getEntrykey())) {
                continue;
            }
            if (!dto.isRealField()) {
                continue;
            }
            String fieldType = dto.getFieldtype();
            // Only these two type strings pass; any other type, including null, is dropped.
            if (!"basedata".equals(fieldType) && !"mulbasedata".equals(fieldType)) {
                continue;
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * 对单个基础资料字段进行权限校验。
     * <p>非超级管理员分支：</p>
     * <ul>
     *   <li>BU字段：控参字段走基础资料CTRL权限，否则按有权限组织过滤</li>
     *   <li>非BU字段：数据规则与功能层权限取交集，同功能取掌握权限，跨功能走信任机制</li>
     * </ul>
     */
    private static void checkFieldPermission(
            FieldMetaDto fieldMeta,
            ImportContext context,
            List<SWCImportBillData> billDataList,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap,
            boolean superUser) {

        // Step 1: 获取字段关联的基础资料实体
        String entityObject = fieldMeta.getEntityobject();
        // Without a referenced entity there is nothing to query, so the field is left unmarked.
        if (SWCStringUtils.isEmpty(entityObject)) {
            return;
        }

        String fieldId = fieldMeta.getId();

        // Step 2: 收集所有数据行中该基础资料字段的ID
        // idToBillDataMap: ID -> 所属billData列表
        Map<Long, List<SWCImportBillData>> idToBillDataMap = new HashMap<>(16);

        for (SWCImportBillData billData : billDataList) {
            Map<String, FieldValueResult> fieldMap = billDataToFieldIdMap.getOrDefault(billData, Collections.emptyMap());
            FieldValueResult result = fieldMap.get(fieldId);
            // Missing, already invalid or null results are skipped, so values that failed earlier
            // conversion are not examined again.
            if (result == null || !result.isValid() || result.getValue() == null) {
                continue;
            }
            // Zero and non-numeric ids are dropped; a mulbasedata value [3, 0, "x"] contributes
            // only 3.
            collectIds(result.getValue(), billData, idToBillDataMap);
        }

        // No usable id in any row means no query and no marking for this field.
        if (idToBillDataMap.isEmpty()) {
            return;
        }

        // A fresh copy of the keys, which are the candidate ids passed to every query below.
        Set<Long> allMatchedIds = new HashSet<>(idToBillDataMap.keySet());

        Set<Long> permittedIds;
        if (superUser) {
            // 超级管理员分支：
            // - 非控参字段 → 跳过权限校验
            // - 控参字段（isBaseDataCtrl=true）→ 基础资料CTRL权限，按数据行组织ID过滤
            if (fieldMeta.isBaseDataCtrl()) {
                // For a super user only control-parameter fields are restricted; the control
                // filter regroups ids by row organization itself, so the pooled id set is not
                // passed.
                permittedIds = applyCtrlBaseDataFilter(fieldMeta, context, entityObject, billDataList, billDataToFieldIdMap, fieldId, null, billDataToFieldKeyMap);
            } else {
                // Non-control fields are accepted as imported for a super user.
                return;
            }
        } else {
            // Step 3: BU字段和非BU字段分别处理
            if (fieldMeta.isBuField()) {
                permittedIds = checkBuFieldPermission(fieldMeta, context, entityObject,
                        allMatchedIds, billDataList, billDataToFieldKeyMap, billDataToFieldIdMap, fieldId);
            } else {
                permittedIds = checkNonBuFieldPermission(fieldMeta, context, entityObject,
                        allMatchedIds, billDataList, billDataToFieldKeyMap, billDataToFieldIdMap, fieldId);
            }
        }

        // Step 4: 标记无权限的数据行
        if (permittedIds != null) {
            // Null means no dimension restricted the field, so no row is marked; an empty set
            // marks every row that holds a value.
            markNoPermission(billDataList, fieldId, permittedIds, billDataToFieldIdMap);
        }
    }

    /**
     * BU字段权限校验。
     * <p>
     * 分支逻辑：
     * <ol>
     *   <li>控参字段 → 基础资料CTRL权限，按数据行组织ID过滤</li>
     *   <li>非控参字段 → 通过getPermOrgs获取有权限组织列表，按OrgPermFields组织过滤</li>
     * </ol>
     * </p>
     */
    private static Set<Long> checkBuFieldPermission(
            FieldMetaDto fieldMeta,
            ImportContext context,
            String entityObject,
            Set<Long> allMatchedIds,
            List<SWCImportBillData> billDataList,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap,
            String fieldId) {

        // prevPermittedIds is null, so the result is the control-parameter set alone.
        if (fieldMeta.isBaseDataCtrl()) {
            // 控参字段：以数据行关联的组织为权限组织，有基础资料显示控制权限的才可选；未关联组织的不受控参影响。
            return applyCtrlBaseDataFilter(fieldMeta, context, entityObject, billDataList,
                    billDataToFieldIdMap, fieldId, null, billDataToFieldKeyMap);
        } else {
            // 非控参字段：直接走OrgPermFields组织过滤
            return applyOrgPermFieldsFilter(entityObject, allMatchedIds, context);
        }
    }

    /**
     * 根据实体的OrgPermFields元数据字段，通过getPermOrgs校验组织维度权限。
     * <p>
     * 当实体配置了OrgPermFields时：
     * <ul>
     *   <li>获取用户在当前功能下有权限的组织列表（hasPermOrgs）</li>
     *   <li>用 OrgPermFields[0] ∈ hasPermOrgs 过滤基础资料</li>
     *   <li>如果用户拥有全部组织权限（hasAllOrgPerm），跳过校验</li>
     * </ul>
     * 当实体未配置OrgPermFields时，跳过校验。
     * </p>
     */
    private static Set<Long> applyOrgPermFieldsFilter(
            String entityObject,
            Set<Long> allMatchedIds,
            ImportContext context) {

        // 检查实体是否有组织维度权限字段
        List<String> orgPermFields = SWCPermissionServiceHelper.getOrgPermissionFields(entityObject);
        // An entity without organization permission fields has no organization restriction here.
        if (orgPermFields.isEmpty()) {
            return null; // 未配置OrgPermFields，跳过组织维度权限校验
        }

        String checkRightAppId = context.getCheckRightAppId();
        String targetEntity = context.getTargetEntity();
        String permissionItemId = context.getPermissionItemId();

        // getPermOrgs needs all three ids to scope the lookup; if any is missing this dimension is
        // skipped.
        if (SWCStringUtils.isEmpty(checkRightAppId)
                || SWCStringUtils.isEmpty(targetEntity)
                || SWCStringUtils.isEmpty(permissionItemId)) {
            return null;
        }

        // 获取用户在当前功能下有权限的组织列表
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, targetEntity, permissionItemId);
        // A null result and full organization permission both count as no restriction.
        if (permOrgResult == null || permOrgResult.hasAllOrgPerm()) {
            return null; // 有全部组织权限，跳过校验
        }

        List<Long> orgIds = permOrgResult.getHasPermOrgs();
        if (orgIds == null || orgIds.isEmpty()) {
            // No permitted organization returns an empty set, so every row holding a value for
            // this field is marked.
            return Collections.emptySet();
        }

        // 用第一个OrgPermFields字段做组织维度权限过滤
        String orgField = orgPermFields.get(0);
        QFilter orgFilter = new QFilter(orgField, "in", orgIds);

        // Ids whose organization field is outside orgIds do not come back from the query and are
        // therefore unpermitted.
        return queryPermittedIds(entityObject, allMatchedIds, Collections.singletonList(orgFilter));
    }

    /**
     * 非BU基础资料字段权限校验。
     * <p>
     * 分支逻辑：
     * <ol>
     *   <li>实体无MainOrg → 只做数据规则过滤</li>
     *   <li>主功能id != 归属基础资料实体功能id → 信任机制</li>
     *   <li>主功能id == 归属基础资料实体功能id → 掌握业务单据所在组织权限</li>
     * </ol>
     * 最终与数据规则结果取交集（数据规则为叠加维度）。
     * </p>
     */
    private static Set<Long> checkNonBuFieldPermission(
            FieldMetaDto fieldMeta,
            ImportContext context,
            String entityObject,
            Set<Long> allMatchedIds,
            List<SWCImportBillData> billDataList,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap,
            String fieldId) {

        // Step 1: 数据规则过滤（所有实体都做）
        Set<Long> dataRulePermittedIds = applyDataRuleFilter(fieldMeta, context, entityObject, allMatchedIds);

        // Step 2: 功能层权限分支判断
        MainEntityType refEntityType = EntityMetadataCache.getDataEntityType(entityObject);
        // Without metadata for the referenced entity the functional layer cannot be decided, so
        // the data-rule result, possibly null, stands alone.
        if (refEntityType == null) {
            return dataRulePermittedIds;
        }

        String refMainOrg = refEntityType.getMainOrg();
        // Entities without a main organization carry no organization dimension, so only the data
        // rule applies.
        if (SWCStringUtils.isEmpty(refMainOrg)) {
            // 实体无mainOrg → 无组织属性 → 只做数据规则
            return dataRulePermittedIds;
        }

        // 获取当前功能id
        String targetEntity = context.getTargetEntity();
        String checkRightAppId = context.getCheckRightAppId();
        if (SWCStringUtils.isEmpty(targetEntity) || SWCStringUtils.isEmpty(checkRightAppId)) {
            // Both ids are needed to resolve the main function id below.
            return dataRulePermittedIds;
        }

        // The referenced entity's function id is resolved with its original app when one is found,
        // otherwise with checkRightAppId, so the comparison below uses the same helper on both
        // sides.
        String mainFuncId = SWCPermissionServiceHelper.getEntityOrAppFuncId(checkRightAppId, targetEntity);
        // 归属实体的 appId：取原始归属应用，取不到则退回当前应用
        String refAppId = SWCPermissionServiceHelper.getOriginalAppIdByEntity(entityObject);
        String refFuncId = SWCPermissionServiceHelper.getEntityOrAppFuncId(
                SWCStringUtils.isEmpty(refAppId) ? checkRightAppId : refAppId,
                entityObject);
        // If either function id is unknown, the branch cannot be chosen, so only the data rule
        // applies.
        if (SWCStringUtils.isEmpty(mainFuncId) || SWCStringUtils.isEmpty(refFuncId)) {
            // 无法获取功能id → 兜底只走数据规则
            return dataRulePermittedIds;
        }

        // Step 3: 功能层权限
        Set<Long> orgPermittedIds;
        // Plain string equality chooses the branch; the branch result is then intersected with the
        // data-rule set, e.g. {1,2,3} and {2,3,4} give {2,3}, and a null on either side leaves the
        // other unchanged.
        if (mainFuncId.equals(refFuncId)) {
            // 分支 A：同功能 → 掌握权限
            orgPermittedIds = checkSameFuncPermission(fieldMeta, context, entityObject, allMatchedIds, billDataList, billDataToFieldKeyMap, billDataToFieldIdMap, fieldId);
        } else {
            // 分支 B：跨功能 → 信任机制
            orgPermittedIds = checkDiffFuncPermission(context, entityObject, allMatchedIds);
        }

        // Step 4: 叠加维度取交集
        return intersect(dataRulePermittedIds, orgPermittedIds);
    }

    /**
     * 分支 A：同功能时的权限逻辑
     * - isBaseDataCtrl=true → 调用 getBaseDataFilter 基础资料显示控制权限
     * - 否则 → 按有权限组织（getPermOrgs）过滤
     */
    private static Set<Long> checkSameFuncPermission(
            FieldMetaDto fieldMeta,
            ImportContext context,
            String entityObject,
            Set<Long> allMatchedIds,
            List<SWCImportBillData> billDataList,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap,
            String fieldId) {

        // Control-parameter fields use per-row organization filtering, the same path as BU control
        // fields.
        if (fieldMeta.isBaseDataCtrl()) {
            return applyCtrlBaseDataFilter(fieldMeta, context, entityObject, billDataList, billDataToFieldIdMap, fieldId, null, billDataToFieldKeyMap);
        }

        // 非控参：用归属实体的 OrgPermFields 组织维度过滤
        return applyOrgPermFieldsFilter(entityObject, allMatchedIds, context);
    }

    /**
     * 分支 B：跨功能时的权限逻辑（信任机制）
     * 默认不收紧：跨功能仅信任数据规则（即 checker 不额外加权限过滤）
     * 收紧模式：0=不收紧，1=只用 crossFuncEntityAppIDs 中的配置，2=配置缺失时取原始归属应用及主功能权限项
     */
    @SuppressWarnings("unchecked")
    private static Set<Long> checkDiffFuncPermission(
            ImportContext context,
            String entityObject,
            Set<Long> allMatchedIds) {

        // Only Number values are read; an absent value or a String "1" leaves mode at 0. Any
        // non-zero mode other than 2 ends up behaving like 1, because missing config then reaches
        // the empty checks below and returns null.
        Object modeObj = context.getExtParam("tightenCrossFuncPerm");
        int mode = 0;
        if (modeObj instanceof Number) {
            mode = ((Number) modeObj).intValue();
        }

        // Null leaves the data-rule result untouched in the later intersection.
        if (mode == 0) {
            // 默认不收紧 → 只做数据规则（已在 applyDataRuleFilter 里做过）
            return null;
        }

        // 收紧模式：根据配置决定使用哪个功能id
        Map<String, Map<String, String>> entityConfigMap =
                (Map<String, Map<String, String>>) context.getExtParam("crossFuncEntityAppIDs");
        // The config is keyed by the referenced entity, each entry holding "appId" and
        // "permissionItemId".
        Map<String, String> entityConfig = entityConfigMap != null ? entityConfigMap.get(entityObject) : null;

        // 获取 appId：优先取 entityConfig，模式2 兜底取原始归属应用
        String refAppId = entityConfig != null ? entityConfig.get("appId") : null;
        // In mode 2 a missing appId falls back to the entity's original app; in mode 1 a missing
        // appId means no tightening.
        if (SWCStringUtils.isEmpty(refAppId)) {
            if (mode == 2) {
                refAppId = SWCPermissionServiceHelper.getOriginalAppIdByEntity(entityObject);
            } else if (mode == 1) {
                return null;
            }
        }

        if (SWCStringUtils.isEmpty(refAppId)) {
            return null;
        }

        // 获取 permissionItemId：优先取 entityConfig，模式2 兜底取主功能的
        String permissionItemId = entityConfig != null ? entityConfig.get("permissionItemId") : null;
        // In mode 2 a missing permissionItemId falls back to the context's own; mode 1 again
        // returns null.
        if (SWCStringUtils.isEmpty(permissionItemId)) {
            if (mode == 2) {
                permissionItemId = context.getPermissionItemId();
            } else if (mode == 1) {
                return null;
            }
        }

        if (SWCStringUtils.isEmpty(permissionItemId)) {
            return null;
        }

        List<String> orgPermFields = SWCPermissionServiceHelper.getOrgPermissionFields(entityObject);
        // No organization permission field on the referenced entity means there is nothing to
        // tighten on.
        if (orgPermFields.isEmpty()) {
            return null;
        }

        // Permitted organizations are looked up for the referenced entity under the chosen app and
        // permission item, not for the import target.
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(refAppId, entityObject, permissionItemId);
        if (permOrgResult == null || permOrgResult.hasAllOrgPerm()) {
            return null;
        }

        List<Long> orgIds = permOrgResult.getHasPermOrgs();
        if (orgIds == null || orgIds.isEmpty()) {
            // Tightened with no permitted organization, every referenced id is rejected.
            return Collections.emptySet();
        }

        // As in applyOrgPermFieldsFilter, only the first organization permission field filters.
        String orgField = orgPermFields.get(0);
        QFilter orgFilter = new QFilter(orgField, "in", orgIds);
        return queryPermittedIds(entityObject, allMatchedIds, Collections.singletonList(orgFilter));
    }

    /**
     * 数据规则过滤：通过 getDataRuleForBdProp 获取数据规则 filter，查询有权限的ID集合。
     */
    private static Set<Long> applyDataRuleFilter(
            FieldMetaDto fieldMeta,
            ImportContext context,
            String entityObject,
            Set<Long> allMatchedIds) {

        QFilter dataRuleFilter = buildDataRuleFilter(fieldMeta, context);
        if (dataRuleFilter == null) {
            // Null means no data rule applies; the intersection then keeps the other dimension's
            // result.
            return null; // 无数据规则方案，不做过滤，全部视为有权限
        }

        // The data rule is combined with "id in" the candidate ids, so only referenced records are
        // loaded.
        return queryPermittedIds(entityObject, allMatchedIds, Collections.singletonList(dataRuleFilter));
    }

    /**
     * 构建数据规则过滤条件。
     * 通过 getDataRuleForBdProp 获取当前用户对该基础资料字段的数据规则过滤条件。
     */
    private static QFilter buildDataRuleFilter(FieldMetaDto fieldMeta, ImportContext context) {
        String checkRightAppId = context.getCheckRightAppId();
        String targetEntity = context.getTargetEntity();
        String permissionItemId = context.getPermissionItemId();
        // Without all three ids no rule can be looked up, which counts as no rule.
        if (SWCStringUtils.isEmpty(checkRightAppId)
                || SWCStringUtils.isEmpty(targetEntity)
                || SWCStringUtils.isEmpty(permissionItemId)) {
            return null;
        }

        String importfield = fieldMeta.getImportfield();
        // The rule is looked up per import field, so a field without an import key gets none.
        if (SWCStringUtils.isEmpty(importfield)) {
            return null;
        }

        // The rule is resolved for the user of the current request; a null filter from the helper
        // again means no rule.
        long userId = RequestContext.get().getCurrUserId();
        return SWCPermissionServiceHelper.getDataRuleForBdProp(
                userId, checkRightAppId, targetEntity, importfield, permissionItemId);
    }

    /**
     * 控参字段权限过滤：以数据行关联的组织为权限组织。
     * <ul>
     *   <li>按数据行组织ID分组，每组调 getBaseDataFilter 取基础资料显示控制过滤条件</li>
     *   <li>无法确定组织的数据行不受控参影响</li>
     * </ul>
     */
    private static Set<Long> applyCtrlBaseDataFilter(
            FieldMetaDto fieldMeta,
            ImportContext context,
            String entityObject,
            List<SWCImportBillData> billDataList,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap,
            String fieldId,
            Set<Long> prevPermittedIds,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap) {

        // 1. 按数据行的控参组织ID分组收集基础资料ID
        String orgProp = fieldMeta.getOrgProp();
        // Candidate ids grouped by the organization of the row that references them; fallbackIds
        // collects ids from rows whose organization cannot be resolved.
        Map<Long, Set<Long>> orgIdToBaseDataIds = new HashMap<>();
        Set<Long> fallbackIds = new HashSet<>();
        Map<Long, List<SWCImportBillData>> orgIdToBillData = new HashMap<>();

        for (SWCImportBillData billData : billDataList) {
            Map<String, FieldValueResult> fieldMap = billDataToFieldIdMap.getOrDefault(billData, Collections.emptyMap());
            FieldValueResult fieldResult = fieldMap.get(fieldId);
            // Same skip rule as the collection step, so only rows that contributed ids are
            // grouped.
            if (fieldResult == null || !fieldResult.isValid() || fieldResult.getValue() == null) {
                continue;
            }

            Set<Long> rowIds = extractIds(fieldResult.getValue());
            if (rowIds.isEmpty()) {
                continue;
            }

            Long orgId = resolveRowOrgId(billData, orgProp, context, billDataToFieldKeyMap);
            // A zero organization id is treated like a missing one and sends the row's ids to the
            // fallback group.
            if (orgId == null || orgId == 0L) {
                fallbackIds.addAll(rowIds);
            } else {
                orgIdToBaseDataIds.computeIfAbsent(orgId, k -> new HashSet<>()).addAll(rowIds);
                orgIdToBillData.computeIfAbsent(orgId, k -> new ArrayList<>()).add(billData);
            }
        }

        // No ids at all returns prevPermittedIds unchanged, which is null at every call site, so
        // nothing is marked.
        if (orgIdToBaseDataIds.isEmpty() && fallbackIds.isEmpty()) {
            return prevPermittedIds;
        }

        // 2. 分组权限校验
        Set<Long> ctrlPermittedIds = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : orgIdToBaseDataIds.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> idsInGroup = entry.getValue();

            // One filter lookup and one query per distinct organization; rows in org 100 holding
            // {5,6} and in org 200 holding {7} cause two lookups, and the permitted ids of both
            // are added to one set.
            QFilter ctrlFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityObject, orgId);
            if (ctrlFilter == null) {
                // 无控参过滤条件，该组基础资料全部允许
                ctrlPermittedIds.addAll(idsInGroup);
                continue;
            }

            Set<Long> groupPermitted = queryPermittedIds(entityObject, idsInGroup, Collections.singletonList(ctrlFilter));
            // Rows of this organization are judged against this organization's result alone.
            markNoPermission(orgIdToBillData.get(orgId), fieldId, groupPermitted, billDataToFieldIdMap);
            ctrlPermittedIds.addAll(groupPermitted);
        }

        // fallback 组：无法确定组织 → 放行
        if (!fallbackIds.isEmpty()) {
            // Ids from rows without an organization are added unfiltered.
            ctrlPermittedIds.addAll(fallbackIds);
        }

        // With a null prevPermittedIds this returns the control set itself.
        return intersect(prevPermittedIds, ctrlPermittedIds);
    }

    /**
     * 解析数据行的组织ID：先从注入的上下文参数取（如当前操作组织），
     * 再取字段的 orgProp 组织字段，再取主表组织字段（mainOrgFieldKey）。
     * 均为空则返回 null（由调用方走 fallback 放行）。
     */
    private static Long resolveRowOrgId(
            SWCImportBillData billData,
            String orgProp,
            ImportContext context,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldKeyMap) {

        // 1. 注入的上下文参数（如当前操作组织ID）
        Object useOrgObj = context.getExtParam("useOrgId");
        // A numeric useOrgId overrides every row, so all rows fall into one group and orgProp and
        // the main organization are never read; a non-Number value is ignored.
        if (useOrgObj instanceof Number) {
            Long orgId = (Long) ObjectConverter.convert(useOrgObj, Long.class, false);
            if (orgId != null && orgId != 0L) {
                return orgId;
            }
        }

        Map<String, FieldValueResult> fieldKeyMap = billDataToFieldKeyMap.getOrDefault(billData, Collections.emptyMap());

        // 2. 字段的 orgProp 组织字段
        if (SWCStringUtils.isNotEmpty(orgProp)) {
            // orgProp is looked up in the field-key map, so it must name an import field key.
            Long orgId = extractOrgIdFromFieldResult(fieldKeyMap.get(orgProp));
            if (orgId != null) {
                return orgId;
            }
        }

        // 3. 主表组织字段（保底）
        String mainOrgFieldKey = context.getMainOrgFieldKey();
        // Skipped when it equals orgProp, since that key was already tried above.
        if (SWCStringUtils.isNotEmpty(mainOrgFieldKey) && !mainOrgFieldKey.equals(orgProp)) {
            Long orgId = extractOrgIdFromFieldResult(fieldKeyMap.get(mainOrgFieldKey));
            if (orgId != null) {
                return orgId;
            }
        }

        // Null sends the row's ids to the fallback group, where they are accepted.
        return null;
    }

    /**
     * 取两个权限集合的交集。任一为 null 表示不做该维度过滤，返回另一方。
     */
    private static Set<Long> intersect(Set<Long> set1, Set<Long> set2) {
        // Null means "no restriction on this dimension", so the other side is returned as-is.
        if (set1 == null) {
            return set2;
        }
        if (set2 == null) {
            return set1;
        }
        // retainAll changes set1 in place; callers pass sets freshly built by queryPermittedIds or
        // null.
        set1.retainAll(set2);
        return set1;
    }

    /**
     * 从字段值结果中提取组织ID，仅处理数值类型的值。
     */
    private static Long extractOrgIdFromFieldResult(FieldValueResult orgResult) {
        if (orgResult == null || !orgResult.isValid() || orgResult.getValue() == null) {
            return null;
        }

        // Non-numeric organization values, such as strings, give null, so resolution moves to the
        // next source.
        if (orgResult.getValue() instanceof Number) {
            Long orgId = (Long) ObjectConverter.convert(orgResult.getValue(), Long.class, false);
            return (orgId != null && orgId != 0L) ? orgId : null;
        }

        return null;
    }

    /**
     * 从字段值中收集ID，支持单个ID（Long）和批量ID（Collection）。
     */
    private static void collectIds(
            Object value,
            SWCImportBillData billData,
            Map<Long, List<SWCImportBillData>> idToBillDataMap) {

        // Single ids and collections are handled; values of any other type add nothing.
        if (value instanceof Number) {
            Long id = (Long) ObjectConverter.convert(value, Long.class, false);
            if (id != null && id != 0L) {
                // An id used by several rows lists each of those rows.
                idToBillDataMap.computeIfAbsent(id, k -> new ArrayList<>()).add(billData);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof Number) {
                    Long id = (Long) ObjectConverter.convert(item, Long.class, false);
                    if (id != null && id != 0L) {
                        idToBillDataMap.computeIfAbsent(id, k -> new ArrayList<>()).add(billData);
                    }
                }
            }
        }
    }

    /**
     * 从字段值中提取ID集合（不关心Bill归属），支持单个ID（Long）和批量ID（Collection）。
     */
    private static Set<Long> extractIds(Object value) {
        // Same filtering as collectIds, but only the ids are kept.
        Set<Long> ids = new HashSet<>();
        if (value instanceof Number) {
            Long id = (Long) ObjectConverter.convert(value, Long.class, false);
            if (id != null && id != 0L) {
                ids.add(id);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof Number) {
                    Long id = (Long) ObjectConverter.convert(item, Long.class, false);
                    if (id != null && id != 0L) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 查询有权限的ID集合：以 id in 收集的ID 结合权限过滤条件，一次性批量查询。
     */
    private static Set<Long> queryPermittedIds(
            String entityObject,
            Set<Long> allMatchedIds,
            List<QFilter> permFilters) {

        List<QFilter> filters = new ArrayList<>(permFilters.size() + 1);
        // The "id in" condition limits the result to referenced records; an id with no matching
        // record also comes back absent and is treated as unpermitted.
        filters.add(new QFilter("id", "in", allMatchedIds));
        filters.addAll(permFilters);

        // Only the id property is loaded, since membership is all the callers need.
        DynamicObject[] results = BusinessDataServiceHelper.load(entityObject, "id",
                filters.toArray(new QFilter[0]));

        Set<Long> permittedIds = new HashSet<>();
        if (results != null) {
            for (DynamicObject dy : results) {
                permittedIds.add(dy.getLong("id"));
            }
        }
        return permittedIds;
    }

    /**
     * 标记无权限的数据行：对所有数据行中该字段值不在permittedIds中的，
     * 通过 fieldResult.setValid(false) + fieldResult.setErrorType("BASEDATA_NO_PERMISSION") 标记。
     * 此处只负责标记状态，不直接生成错误信息。
     */
    private static void markNoPermission(
            List<SWCImportBillData> billDataList,
            String fieldId,
            Set<Long> permittedIds,
            Map<SWCImportBillData, Map<String, FieldValueResult>> billDataToFieldIdMap) {

        for (SWCImportBillData billData : billDataList) {
            Map<String, FieldValueResult> fieldMap = billDataToFieldIdMap.getOrDefault(billData, Collections.emptyMap());
            FieldValueResult result = fieldMap.get(fieldId);
            // Rows skipped while collecting ids are skipped here too, so only checked values can
            // be marked.
            if (result == null || !result.isValid() || result.getValue() == null) {
                continue;
            }

            Object value = result.getValue();
            if (value instanceof Number) {
                Long id = (Long) ObjectConverter.convert(value, Long.class, false);
                // A single id outside permittedIds invalidates the result.
                if (id != null && id != 0L && !permittedIds.contains(id)) {
                    result.setValid(false);
                    result.setErrorType("BASEDATA_NO_PERMISSION");
                }
            } else if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (item instanceof Number) {
                        Long id = (Long) ObjectConverter.convert(item, Long.class, false);
                        if (id != null && id != 0L && !permittedIds.contains(id)) {
                            result.setValid(false);
                            result.setErrorType("BASEDATA_NO_PERMISSION");
                            // One unpermitted id invalidates the whole multi-value result, so the
                            // loop stops at the first one.
                            break;
                        }
                    }
                }
            }
        }
    }

}
