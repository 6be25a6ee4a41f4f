/*
 * Tracks per-person license use for salary applications. Each licensed person gets a detail row in
 * a group-specific entity. The row carries a signature built from the person id, the license group
 * and the current account, and the person also gets one scene row for each scene that uses the
 * license. verifyCert and verifyCertForApply only check: they stop on a forbidden group, re-derive
 * every stored signature through checkForged, and report the persons who have no detail row.
 * updateCert then consumes quota and writes detail and scene rows in one transaction, while
 * releaseCert removes this scene's rows and drops details left with no scene at all. Report
 * methods count and page details through query entities, and updateCertDetail and clearCertDate
 * are maintenance jobs that re-sign or deduplicate detail rows.
 */
package kd.swc.hsbp.business.servicehelper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 授权许可common类
 */
@SuppressWarnings("all")
public final class SWCCertCommonHelper {
    private static final Log logger = LogFactory.getLog(SWCCertCommonHelper.class);
    /**
     * Row type for report pages; it is used both for filled pages and for the typed empty
     * collections returned when nothing is found.
     */
    private static final String KEY_ENTITYNAME_CERRGROUPMEMBER = "hbss_certmember";
    private final static String PAYROLL_CERTENTITY = "hsbs_certdetail";
    private final static String PAYROLL_CERTSCENEENTITY = "hsbs_certscenedetail";
    private final static String HCDM_CERTENTITY = "hcdm_certdetail";
    private final static String HCDM_CERTSCENEENTITY = "hcdm_certscenedetail";
    /**
     * Custom system parameter key; when its value is "true" (case-insensitive), report filters
     * drop the employee current-version and deletion conditions.
     */
    private static final String SYS_PARAM_CERT_TEST_NO_EMP_FILTER =
            "SWC_HSAS_CERT_TEST_NO_EMP_FILTER";
    private static final ExecutorService UPDATEBIZASSIGNDATA_POOL = ThreadPools
            .newExecutorService("SWC_UPDATEBIZASSIGNDATA_POOL", 2);
    // 应用id -> (许可明细实体, 许可场景明细实体)
    private static final Map<String, Pair<String, String>> appToCertEntityMap =
            ImmutableMap.<String, Pair<String, String>>builder()
                    .put("/US+X3ECAB+C", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("0B1N=ELCC71V", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("1ANC8T4UC434", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("/UHLXNRR9KPZ", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("0NXW1VOPH+QV", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("/UHMBBGZQ65X", Pair.of(PAYROLL_CERTENTITY, PAYROLL_CERTSCENEENTITY))
                    .put("0VO5EV13=I9W", Pair.of(HCDM_CERTENTITY, HCDM_CERTSCENEENTITY)).build();
    // 应用id -> 场景
    private static final Map<String, String> appToSceneMap = ImmutableMap.<String, String>builder()
            .put("/US+X3ECAB+C", "payroll")
            .put("0B1N=ELCC71V", "payroll").put("1ANC8T4UC434", "payroll").put("/UHLXNRR9KPZ", "payroll")
            .put("0NXW1VOPH+QV", "payroll").put("/UHMBBGZQ65X", "payroll").put("0VO5EV13=I9W", "hcdm").build();
    // 许可组 -> 许可明细实体
    private static final Map<String, String> groupToCertEntityMap = ImmutableMap.<String, String>builder()
            .put("518", PAYROLL_CERTENTITY)
            .put("580", HCDM_CERTENTITY).build();

    /**
     * 检校“人员条数”
     *
     * @param appId  应用id
     * @param formId 单据标识
     * @param pids   人员id
     * @return 校验结果
     */
    public static Map<String, Object> verifyCert(String appId, String formId, List<Long> pids) {
        // Passing true makes checkWhiteList return at once, so no caller stack check happens here;
        // every shown call passes true.
        checkWhiteList(true);
        // Duplicates in pids collapse here, so the all-covered test below compares distinct
        // persons; for example [1,1,2] becomes {1,2}.
        Set<Long> pidSet = Sets.newHashSet(pids);
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(appId, formId);
        logger.info("verifyCert: {}", map);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(5);
        // A forbidden group short-circuits before any detail lookup: every requested person is
        // reported back, and showMessageType "1" marks the message as blocking.
        if (StringUtils.equals(map.get("infoType"), HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            resultMap.put("result", false);
            resultMap.put("datas", pidSet);
            resultMap.put("msg", map);
            map.put("showMessageType", "1");
            resultMap.put("isforbidden", true);
            logger.info("verifyCertresultMap1: {}", resultMap);
            return resultMap;
        }
        String groupId = getGroupId(appId, formId);
        // checkForged throws if any stored signature for these persons fails to match, so reaching
        // the next line means every returned pid has a valid row.
        Set<Long> hasCertPid = checkForged(appId, formId, Lists.newArrayList(pidSet), groupId);
        //判断是否存在没有‘许可’或没有分配‘许可’的人员
        if (hasCertPid.size() == pidSet.size()) {
            // Every person already holds a valid detail, so no ids are returned, and the message
            // type follows the quota state; for example WARNING gives "2".
            resultMap.put("result", true);
            resultMap.put("datas", Collections.emptyList());
            map.put("showMessageType", calcShowMessageTypeWithInfoType(map.get("infoType")));
            resultMap.put("msg", map);
            resultMap.put("isforbidden", false);
        } else {
            // For example pidSet {1,2,3} with hasCertPid {1} leaves [2,3], which are reported and
            // block the operation; this method never consumes quota, which is left to updateCert.
            @SuppressWarnings("unchecked")
            Collection<Long> collection = ListUtils.removeAll(pidSet, hasCertPid);
            resultMap.put("result", false);
            resultMap.put("datas", collection);
            map.put("showMessageType", "1");
            // The group name fills the {0} placeholder of the localized text, so the user sees
            // which license is missing.
            String errorMessage = MessageFormat.format(
                    ResManager.loadKDString("存在相关人员没有分配“{0}”许可，请联系管理员。", "SWCCertCommonHelper_1", "swc-hsbp-business",
                            new Object[0]),
                    HRCertCommonHelper.getGroupName(groupId));
            map.put("message", errorMessage);
            map.put("showMessage", "true");
            resultMap.put("msg", map);
            resultMap.put("isforbidden", true);
            resultMap.put("isunallocatedlicense", true);
        }
        logger.info("verifyCertresultMap2: {}", resultMap);
        return resultMap;
    }

    /**
     * The resolved group both filters detail queries and is part of the signature salt, so it must
     * be the same group that was used when the rows were written.
     */
    private static String getGroupId(String appId, String formId) {
        return HRCertCommonHelper.getGroupIdByBizObjID(appId, formId);
    }

    /**
     * 获取授权许可相关信息
     *
     * @param appId  应用id
     * @param formId 单据标识
     * @return 授权许可相关信息
     */
    public static Map<String, String> verifyCertCount(String appId, String formId) {
        return HRCertCommonHelper.verifyCertCount(appId, formId);
    }

    /**
     * 检校“人员条数”，只对尚未分配许可的人员校验剩余条数
     *
     * @param appId  应用id
     * @param formId 单据标识
     * @param pids   人员id
     * @return 校验结果
     */
    public static Map<String, Object> verifyCertForApply(String appId, String formId, List<Long> pids) {
        checkWhiteList(true);
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(appId, formId);
        logger.info("verifyCertForApply1: {}", map);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(5);
        if (StringUtils.equals(map.get("infoType"), HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            resultMap.put("result", false);
            resultMap.put("datas", pids);
            resultMap.put("msg", map);
            map.put("showMessageType", "1");
            resultMap.put("isforbidden", true);
            logger.info("verifyCertForApplyresultMap1: {}", resultMap);
            return resultMap;
        }
        String groupId = getGroupId(appId, formId);
        // Unlike verifyCert, pids is not deduplicated, so removeAll keeps repeats; for example
        // pids [1,2,2] with hasCertPid {1} gives [2,2], which asks for two slots.
        Set<Long> hasCertPid = checkForged(appId, formId, pids, groupId);
        //计算尚未分配许可的人员
        @SuppressWarnings("unchecked")
        List<Long> collection = ListUtils.removeAll(pids, hasCertPid);
        //无需要分配的人
        if (collection.size() == 0) {
            resultMap.put("result", true);
            resultMap.put("datas", collection);
            resultMap.put("msg", map);
            map.put("showMessageType", calcShowMessageTypeWithInfoType(map.get("infoType")));
            resultMap.put("isforbidden", false);
            logger.info("verifyCertForApplyresultMap2: {}", resultMap);
            return resultMap;
        }
        //校验需要分配的人数是否超过剩余的条数
        Map<String, String> checkCountMap = HRCertCommonHelper.verifyCertCount(groupId, collection.size());
        logger.info("verifyCertForApply2: {}", checkCountMap);
        boolean forbidden = StringUtils.equals(checkCountMap.get("infoType"), HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        // result and isforbidden are always opposite here, and msg carries this second count map,
        // not the first one.
        resultMap.put("result", !forbidden);
        resultMap.put("datas", collection);
        resultMap.put("msg", checkCountMap);
        checkCountMap.put("showMessageType", calcShowMessageTypeWithInfoType(checkCountMap.get("infoType")));
        resultMap.put("isforbidden", forbidden);
        logger.info("verifyCertForApplyresultMap3: {}", resultMap);
        return resultMap;
    }

    /**
     * 给人员添加‘人员参数授权许可’
     * 原先没有‘人员参数授权许可’的加进去。 原来有的，校验是否被篡改
     *
     * @param appId  应用id
     * @param formId 单据标识
     * @param pids   人员id
     * @return 处理结果
     */
    public static Map<String, Object> updateCert(String appId, String formId, List<Long> pids) {
        checkWhiteList(true);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(5);
        resultMap.put("result", true);
        resultMap.put("isforbidden", false);
        resultMap.put("datas", Collections.emptyList());
        String groupId = getGroupId(appId, formId);
        // getScene throws for an app id with no scene mapping before anything is read or written.
        String scene = getScene(appId);
        Set<Long> hasCertPid = checkForged(appId, formId, pids, groupId);
        // 已有许可但缺少当前场景数据的，补录场景数据
        insertCertSceneDetail(hasCertPid, appId, formId, scene);
        @SuppressWarnings("unchecked")
        Collection<Long> collection = ListUtils.removeAll(pids, hasCertPid);
        List<Long> leftPidForApply = Lists.newArrayList(collection);
        // When every person already has a detail, no quota is consumed, and the preset success map
        // is returned without a msg entry.
        if (SWCListUtils.isEmpty(leftPidForApply)) {
            return resultMap;
        }
        // The used count is raised by the number of new persons before the rows are written; this
        // call sits outside the transaction below.
        Map<String, String> map = HRCertCommonHelper.updateUsedCertCount(appId, formId, collection.size());
        logger.info("updateCert: {}", map);
        if (!leftPidForApply.isEmpty()) {
            // Detail and scene rows are saved in one required transaction; on any failure it is
            // marked for rollback and the exception is rethrown so the caller sees it.
            try (TXHandle td = TX.required()) {
                try {
                    DynamicObject[] certDetails = generateCertDetail(appId, groupId, leftPidForApply);
                    // The freshly saved details are passed on so that each new scene row points at
                    // a newly generated detail id.
                    generateCertSceneDetail(certDetails, appId, scene);
                } catch (Exception e) {
                    logger.error(e);
                    td.markRollback();
                    throw e;
                }
            }
        }
        resultMap.put("result", true);
        resultMap.put("datas", Collections.emptyList());
        resultMap.put("msg", map);
        map.put("showMessageType", calcShowMessageTypeWithInfoType(map.get("infoType")));
        resultMap.put("isforbidden", false);
        logger.info("updateCertresultMap: {}", resultMap);
        return resultMap;
    }

    /**
     * 缺少场景数据的insert进去，但是本身场景已经存在的跳过
     */
    private static void insertCertSceneDetail(Set<Long> hasCertPid, String appId, String formId, String scene) {
        // Reloads details of the already licensed persons to get their primary keys, which scene
        // rows reference.
        DynamicObject[] certDetails = queryCertDetail(appId, formId, Lists.newArrayList(hasCertPid));
        List<Long> certDetailPkIds = fetchPk(certDetails);
        String certSceneEntity = getCertEntity(appId, false);
        // Loads only rows of the current scene, so rows held in other scenes do not count as
        // present.
        DynamicObject[] certSceneDetailIds = queryCertScene(certSceneEntity, certDetailPkIds, scene);
        //已经存在场景数据的人员
        Set<Long> existSceneOfCertDetail = Arrays.stream(certSceneDetailIds).map(dy -> dy.getLong("certdetail_id"))
                .collect(Collectors.toSet());
        Set<DynamicObject> certDetailOfNeedAdd = Sets.newHashSet();
        for (DynamicObject certDetail : certDetails) {
            // Only details with no row in the current scene get one, so calling this twice for the
            // same persons adds no duplicate scene rows.
            if (!existSceneOfCertDetail.contains(certDetail.getLong("id"))) {
                certDetailOfNeedAdd.add(certDetail);
            }
        }
        if (!certDetailOfNeedAdd.isEmpty()) {
            generateCertSceneDetail(certDetailOfNeedAdd.toArray(new DynamicObject[0]), appId, scene);
        }
    }

    /**
     * Builds one scene row per detail, with ids allocated in one IDService batch and a shared
     * createtime, then saves them all at once; pkIds[i] pairs with certDetails[i].
     */
    private static void generateCertSceneDetail(DynamicObject[] certDetails, String appId, String scene) {
        String certSceneEntity = getCertEntity(appId, false);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(certSceneEntity);
        long[] pkIds = IDService.get().genLongIds(certDetails.length);
        List<DynamicObject> rows = Lists.newArrayListWithExpectedSize(certDetails.length);
        Date now = new Date();
        for (int i = 0; i < certDetails.length; i++) {
            DynamicObject certDetail = certDetails[i];
            long certDetailPkId = certDetail.getLong("id");
            DynamicObject row = new DynamicObject(entityType);
            row.set("scene", scene);
            row.set("createtime", now);
            row.set("certdetail", certDetailPkId);
            row.set("id", pkIds[i]);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));

    }

    private static String getScene(String appId) {
        // Unknown app ids throw a KDBizException instead of writing a null scene.
        String scene = appToSceneMap.get(appId);
        if (scene == null) {
            throw new KDBizException(MessageFormat.format("appToScene config is error, appid={0}", appId));
        }
        return scene;
    }

    /**
     * 释放人员在当前场景下的许可；人员不再存在任何场景时，删除其许可明细
     *
     * @param appId  应用id
     * @param formId 单据标识
     * @param pids   人员id
     */
    public static void releaseCert(String appId, String formId, List<Long> pids) {
        checkWhiteList(true);
        String scene = getScene(appId);
        DynamicObject[] certDetailObjs = queryCertDetail(appId, formId, pids);
        List<Long> certDetailPkIds = fetchPk(certDetailObjs);
        String certSceneEntity = getCertEntity(appId, false);
        // Only scene rows of this app's scene are selected, so rows of other scenes keep their
        // detail alive.
        DynamicObject[] certSceneDetailObjs = queryCertScene(certSceneEntity, certDetailPkIds, scene);
        List<Long> certSceneDetailIds = fetchPk(certSceneDetailObjs);
        // Both delete steps run in one required transaction, so scene and detail removal commit or
        // roll back together.
        try (TXHandle td = TX.required()) {
            try {
                // 释放的时候,将写在目标场景对应的信息表中，删除掉
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(certSceneEntity), certSceneDetailIds.toArray(new Long[0]));
                // 场景详情扣减完，判断当前人员是否还存在场景，不存在则进行删除
                deleteCertDetailBySceneCount(appId, certDetailPkIds);
            } catch (Exception e) {
                logger.error(e);
                td.markRollback();
                throw e;
            }
        }

    }

    private static List<Long> fetchPk(DynamicObject[] certDetailObjs) {
        // Extracts ids in array order; an empty array gives an empty list.
        return Arrays.stream(certDetailObjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    private static DynamicObject[] queryCertScene(String certSceneEntity, List<Long> certDetailPkIds, String scene) {
        // Rows must match both the detail ids and the scene; only id, scene and certdetail are
        // loaded.
        QFilter certDetailFilter = new QFilter("certdetail.id", "in", certDetailPkIds);
        QFilter sceneFilter = new QFilter("scene", "=", scene);
        return BusinessDataServiceHelper.load(certSceneEntity, "id,scene,certdetail", new QFilter[] {certDetailFilter, sceneFilter});
    }

    /**
     * 检查签名是否一致。一致代表数据未经过修改，可以正常使用，不一致代表被人为修改，报错
     *
     * @param appId   应用id
     * @param formId  单据标识
     * @param pids    人员id
     * @param groupId 许可组
     * @return 已经认证的员工id
     */
    @NotNull
    private static Set<Long> checkForged(String appId, String formId, List<Long> pids, String groupId) {
        // Loads detail rows for these persons within the group resolved from appId and formId.
        DynamicObject[] details = queryCertDetail(appId, formId, pids);
        boolean isForged = false;
        Set<Long> hasCertPid = Sets.newHashSetWithExpectedSize(pids.size());
        for (DynamicObject detail : details) {
            long pid = detail.getLong("pid");
            String pidStr = String.valueOf(pid);
            String shaStr = detail.getString("shastr");
            // Re-derives the signature from pid and group with the current account, exactly as
            // generateCertDetail wrote it.
            String signData = getSignData(groupId, pidStr);
            // One row with an empty or mismatched shastr stops the loop and fails the whole call;
            // no partial set is ever returned.
            if (StringUtils.isEmpty(shaStr) || !(StringUtils.equals(signData, shaStr))) {
                isForged = true;
                break;
            }
            // Only valid rows add a pid; a person with no row never appears, which callers treat
            // as not licensed.
            hasCertPid.add(pid);
        }
        if (isForged) {
            String errorMessage = MessageFormat.format(ResManager
                            .loadKDString("“{0}”许可校验异常，请联系管理员。", "SWCCertCommonHelper_0", "swc-hsbp-business", new Object[0]),
                    HRCertCommonHelper.getGroupName(groupId));
            throw new KDBizException(errorMessage);
        }
        return hasCertPid;
    }

    private static String calcShowMessageTypeWithInfoType(String infoType) {
        // The default is "2"; only FORBIDDEN yields "1", while WARNING, EXCEED, null and any other
        // value all yield "2".
        String showMessageType = "2";
        if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.WARNING.getName())
                || StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.EXCEED.getName())) {
            showMessageType = "2";
        }
        if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            showMessageType = "1";
        }
        return showMessageType;
    }

    /**
     * 生成明细数据
     *
     * @return 返回新增的数据
     */
    private static DynamicObject[] generateCertDetail(String appId, String groupId, List<Long> pids) {
        String certEntity = getCertEntity(appId, true);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(certEntity);
        List<DynamicObject> rows = Lists.newArrayListWithExpectedSize(pids.size());
        // One IDService batch supplies all primary keys; pkIds[i] belongs to pids.get(i).
        long[] pkIds = IDService.get().genLongIds(pids.size());
        for (int i = 0; i < pids.size(); i++) {
            Long pid = pids.get(i);
            DynamicObject row = new DynamicObject(entityType);
            String pidStr = String.valueOf(pid);
            // The signature is computed the same way checkForged recomputes it, so these rows pass
            // later checks in the same account.
            String signData = getSignData(groupId, pidStr);
            row.set("pid", pid);
            row.set("shastr", signData);
            row.set("groupid", groupId);
            row.set("id", pkIds[i]);
            rows.add(row);
        }
        DynamicObject[] dynamicObjects = rows.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(dynamicObjects);
        // Returns a new array holding the same saved row objects; callers read their ids to link
        // scene rows.
        return rows.toArray(new DynamicObject[0]);
    }

    private static String getSignData(String groupId, String pidStr) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        // The salt joins pid, group id and account id with hyphens; for example pid 1001, group
        // 518 and account X give "1001-518-X". Changing any of the three changes the signature, so
        // rows carried to another account fail checkForged.
        String salt = MessageFormat.format("{0}-{1}-{2}", pidStr, groupId, accountId);
        return HRBizCertSignHelper.getSignData(pidStr, salt);
    }

    private static void deleteCertDetail(String appId, String groupId, List<Long> pids) {
        String certEntity = getCertEntity(appId, true);
        QFilter pidFilter = new QFilter("pid", "in", pids);
        QFilter groupFilter = new QFilter("groupid", "=", groupId);
        DeleteServiceHelper.delete(certEntity, new QFilter[] {pidFilter, groupFilter});
    }

    /**
     * 删除已没有任何场景数据的许可明细
     *
     * @param appId         应用id
     * @param certDetailIds 许可明细id
     */
    private static void deleteCertDetailBySceneCount(String appId, List<Long> certDetailIds) {
        String certSceneEntity = getCertEntity(appId, false);
        String certEntity = getCertEntity(appId, true);
        // 根据许可明细id，查询还存在场景数据的明细
        QFilter certDetailIdFilter = new QFilter("certdetail.id", "in", certDetailIds);
        // Loads remaining rows of every scene, not only the released one, because any scene keeps
        // a detail in use.
        DynamicObject[] sceneDetail = BusinessDataServiceHelper.load(certSceneEntity, "id,certdetail,scene",
                new QFilter[] {certDetailIdFilter});
        Set<Long> holdDetailIds =
                Arrays.stream(sceneDetail).map(dy -> dy.getLong("certdetail_id")).collect(Collectors.toSet());
        // 取差集，得到要删除的数据
        @SuppressWarnings("unchecked")
        Collection<Long> needDeleteDetailIds = CollectionUtils.removeAll(certDetailIds, holdDetailIds);
        // The delete call is skipped when every detail still has at least one scene row.
        if (!needDeleteDetailIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(certEntity),
                    needDeleteDetailIds.toArray());
        }
    }

    /**
     * 查询人员纪录
     */
    public static DynamicObject[] queryCertDetail(String appId, String formId, List<Long> pids) {
        // Looks up details by group and pid list; checkForged, insertCertSceneDetail and
        // releaseCert all go through here.
        String certEntity = getCertEntity(appId, true);
        String groupId = getGroupId(appId, formId);
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        QFilter pidFilter = new QFilter("pid", "in", pids);
        DynamicObject[] objects =
                BusinessDataServiceHelper.load(certEntity, "id,pid,shastr,", new QFilter[] {groupFilter, pidFilter});
        return objects;
    }

    private static String getCertEntity(String appId, boolean isMainEntity) {
        // Unknown app ids throw rather than return null.
        Pair<String, String> certEntity = appToCertEntityMap.get(appId);
        if (certEntity == null) {
            throw new KDBizException(MessageFormat.format("current appid not found cert entity, appid is {0}", appId));
        }
        // isMainEntity true picks the detail entity, false picks the scene entity.
        return isMainEntity ? certEntity.getLeft() : certEntity.getRight();
    }

    private static void checkWhiteList(boolean ignore) {
        // With ignore true the check is skipped; otherwise it passes only when one listed class
        // appears anywhere on the current thread's stack, and throws KDBizException if none does.
        if (ignore) {
            return;
        }
        List<String> whiteList = Lists.newArrayList("kd.swc.hsas.formplugin.web.guide.CalPayrollTaskCalList",
                "kd.swc.hsas.formplugin.web.calpersonlist.CalPersonCalOperateList",
                "kd.swc.hspp.formplugin.web.login.SalaryPwdInitPlugin");
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        Set<String> stackClass = Arrays.stream(stackTrace).map(StackTraceElement::getClassName).collect(Collectors.toSet());
        boolean exist = false;
        for (String white : whiteList) {
            if (stackClass.contains(white)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            throw new KDBizException(ResManager.loadKDString("HRLicenseManage error: current call is not allowed.",
                    "SWCCertCommonHelper_2", "swc-hsbp-business", new Object[0]));
        }

    }

    // 报表相关
    // 获取人员条目数
    public static Map<String, Object> getCertCount(Map<String, Object> param) {
        // param must hold groupId as a String and qFilters as a List of QFilter; other types raise
        // ClassCastException. The count is returned under the key "data".
        String groupId = (String)param.get("groupId");
        @SuppressWarnings("unchecked")
        List<QFilter> qFilters = (List<QFilter>)param.get("qFilters");
        logger.info("SWCCertCommonHelper.getCertCount...groupId={}...qFilters={}...", groupId, qFilters);

        int count = getCertCountCore(groupId, qFilters);

        Map<String, Object> result = new HashMap<>(16);
        result.put("data", count);
        return result;
    }

    @NotNull
    private static int getCertCountCore(String groupId, List<QFilter> qFilters) {
        // Groups other than 518 and 580 have no query entity and count as 0 without querying.
        String certEntity = getCertDetailQuery(groupId);
        if (certEntity == null) {
            return 0;
        }
        List<QFilter> qFiltersNum = bulidQueryFilters(groupId, qFilters);
        // Counts on the pid field with WithDistinctable.get(), applying the group, employee and
        // caller filters built below.
        return ORM.create().count("BusinessDataServiceHelper_count", certEntity, "pid",
            qFiltersNum.toArray(new QFilter[0]), WithDistinctable.get());
    }

    private static String getCertDetailQuery(String groupId) {
        String certEntity = null;
        // A switch on a null String throws NullPointerException, so groupId must be present.
        switch (groupId) {
            case "518":
            certEntity = "hsbs_certdetailquery";
            break;
            case "580":
            certEntity = "hcdm_certdetailquery";
            break;
            default:
            break;
        }
        return certEntity;
    }

    // 获取人员条目数据
    public static Map<String, Object> getCertData(Map<String, Object> param) {
        String groupId = (String)param.get("groupId");
        @SuppressWarnings("unchecked")
        List<QFilter> qFilters = (List<QFilter>)param.get("qFilters");
        // start and limit must be present Integers; unboxing a missing value throws
        // NullPointerException.
        int start = (Integer)param.get("start");
        int limit = (Integer)param.get("limit");
        logger.info("SWCCertCommonHelper.getData...groupId={}...qFilters={}...start={}...limit={}", groupId, qFilters, start, limit);

        DynamicObjectCollection data = getCertDataCore(groupId, qFilters, start, limit);

        Map<String, Object> result = new HashMap<>(16);
        result.put("data", data);
        return result;
    }

    @NotNull
    private static DynamicObjectCollection getCertDataCore(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        String certEntity = getCertDetailQuery(groupId);
        if (certEntity == null) {
            // An unknown group returns an empty collection typed as the member entity, not the
            // untyped doc.
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        }
        List<QFilter> qFiltersNum = bulidQueryFilters(groupId, qFilters);
        // Selects employee number and name, ordered by employee number and paged by start and
        // limit; the DataSet is closed by try-with-resources.
        try (DataSet dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillVerticalData",
            certEntity, "hsbs_employee.empnumber, hsbs_employee.name",
            qFiltersNum.toArray(new QFilter[0]),
            "hsbs_employee.empnumber", start, limit)) {
            Iterator<Row> iterator = dataSet.iterator();
            // Sequence numbers continue from the page offset: with start 20 the first row gets 21
            // because incrementAndGet runs before the value is used.
            AtomicInteger idx = new AtomicInteger(start);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITYNAME_CERRGROUPMEMBER);
                dObject.set("name", row.getString("hsbs_employee.name"));
                dObject.set("number", row.getString("hsbs_employee.empnumber"));
                dObject.set("seqnumber", idx.incrementAndGet());
                doc.add(dObject);
            }
        }
        // An empty page is replaced by a typed empty collection, the same as for unknown groups.
        if (doc.size() <= 0) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        }
        logger.info("SWCCertCommonHelper.getData...groupId={}...qFilters={}...start={}...limit={}...end", groupId, qFilters, start, limit);
        return doc;
    }

    private static List<QFilter> bulidQueryFilters(String groupId, List<QFilter> qFilters) {
        List<QFilter> qFiltersNum = new ArrayList<>(16);
        // The group filter is always first, so callers' filters can never widen the query to other
        // groups.
        qFiltersNum.add(QFilter.of("groupid=?", groupId));
        // Unless the test parameter is on, only current, undeleted employee versions are counted
        // or listed.
        if (!isCertTestNoEmpFilter()) {
            qFiltersNum.add(new QFilter("hsbs_employee.iscurrentversion", "=", "1"));
            qFiltersNum.add(new QFilter("hsbs_employee.isdeleted", "=", "0"));
        }
        if ((qFilters != null ? qFilters.size() : 0) >= 1) {
            for (QFilter filter : qFilters) {
                // Caller filters are changed in place: a "number" filter with a list value is
                // redirected to the employee number field.
                if ("number".equals(filter.getProperty()) && filter.getValue() instanceof List) {
                    filter.__setProperty("hsbs_employee.empnumber");
                }
                // An ftlike filter with a non-list value has every "number" in its text replaced
                // by the employee number path; getValue must not be null here.
                if ("ftlike".equals(filter.getCP()) && !(filter.getValue() instanceof List)) {
                    filter.__setValue(filter.getValue().toString().replace("number", "hsbs_employee.empnumber"));
                }
            }
            qFiltersNum.addAll(qFilters);
        }
        return qFiltersNum;
    }

    private static boolean isCertTestNoEmpFilter() {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_CERT_TEST_NO_EMP_FILTER);
        // Reads the single custom parameter from cache; a missing key defaults to "false", so
        // employee filtering stays on.
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return "true".equalsIgnoreCase(MapUtils.getString(systemParam, SYS_PARAM_CERT_TEST_NO_EMP_FILTER, "false"));
    }

    public static void updateCertDetail(final String groupId) {
        // Groups without a detail entity mapping are ignored without error.
        String certEntity = groupToCertEntityMap.get(groupId);
        if (certEntity == null) {
            return;
        }
        // Work runs asynchronously with the caller's request and operation context, so getSignData
        // inside sees the caller's account; exceptions are only logged, never thrown to the
        // caller.
        SWCThreadExecutorService.execute(() -> {
            try {
                // 许可未被禁用时，按批重新计算并更新签名
                Map<String, String> checkCountMap = HRCertCommonHelper.verifyCertCount(groupId);
                // Re-signing is skipped when the group is forbidden or no check result comes back.
                if (null == checkCountMap || HRCertPromptInfoTypeEnum.FORBIDDEN.getName()
                        .equals(checkCountMap.get("infoType"))) {
                    logger.error("updateCertDetail verifyCertCount return FORBIDDEN");
                    return;
                }
                // Keyset paging: each batch loads up to 10000 rows with id above the previous
                // batch's highest id, ordered by id, so rows are not reread and the loop ends on
                // the first empty batch.
                Long maxId = 0L;
                while (true) {
                    QFilter groupFilter = QFilter.of("groupid=?", groupId);
                    QFilter idFilter = new QFilter("id", ">", maxId);
                    DynamicObject[] objects = BusinessDataServiceHelper.load(certEntity, "id,pid,shastr,groupid",
                            new QFilter[] {groupFilter, idFilter}, "id", 10000);
                    if (objects == null || objects.length == 0) {
                        break;
                    }
                    maxId = objects[objects.length - 1].getLong("id");
                    for (DynamicObject obj : objects) {
                        // The signature is recomputed from the stored groupid and pid, so
                        // afterwards every row matches checkForged for the current account.
                        String signData = getSignData(obj.getString("groupid"), obj.getString("pid"));
                        obj.set("shastr", signData);
                    }
                    SaveServiceHelper.update(objects);
                }
            } catch (Exception e) {
                logger.error("updateCertDetail error: ", e);
            }
        }, SWCUnifiedTaskTypeEnum.SWC_HSBP_CERTUPDATETASK, RequestContext.get(), OperationContext.get());
    }

    /**
     * 清理规则：同一人员在同一许可组下有多条许可明细时，只保留一条，删除多余的明细及其场景数据
     */
    public static void clearCertDate(String appId) {
        logger.info("clearCertDate...begin");
        String certEntity = getCertEntity(appId, true);
        String certSceneEntity = getCertEntity(appId, false);
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper(certEntity);
        // Loads every detail row of the entity, across all groups and with no filter, into memory
        // at once.
        DynamicObject[] certArr = certHelper.query("id, pid, groupid", null);
        logger.info("clearCertDate...certArr.length={}", certArr.length);

        Map<String, List<DynamicObject>> certMap = new HashMap<>(10000);
        List<Long> waitDelCerts = new ArrayList<>(10);
        for (DynamicObject cert : certArr) {
            // The key joins pid and group, for example "1001|518"; each key collects every detail
            // of that person in that group.
            String ckey = cert.getString("pid") + "|" + cert.getString("groupid");
            List<DynamicObject> certList = certMap.get(ckey);
            if (certList == null) {
                certList = new ArrayList<>(10);
                certMap.put(ckey, certList);
            }
            certList.add(cert);
        }

        for (List<DynamicObject> certs : certMap.values()) {
            if (certs.size() == 1) {
                continue;
            }
            // Index 0, the first row in load order, is kept and the rest are queued; for example
            // three rows under "1001|518" queue two ids.
            for (int i = 1 ; i < certs.size(); i++) {
                waitDelCerts.add(certs.get(i).getLong("id"));
            }
        }

        if (waitDelCerts.isEmpty()) {
            logger.info("clearCertDate...no waitDelCerts");
            return;
        }

        // Uses a new transaction independent of any caller; commit runs only when both deletes
        // succeed, and close in finally always releases the handle.
        TXHandle txHandle = TX.requiresNew();
        try {
            certHelper.delete(waitDelCerts.toArray());
            SWCDataServiceHelper certSceneHelper = new SWCDataServiceHelper(certSceneEntity);
            // Scene rows pointing at the removed details are deleted too, so none reference a
            // missing detail.
            QFilter detailFilter = new QFilter("certdetail", "in", waitDelCerts);
            certSceneHelper.deleteByFilter(new QFilter[] {detailFilter});
            txHandle.commit();
        } finally {
            txHandle.close();
        }

        logger.info("clearCertDate...end");
    }

    /**
     * 根据许可校验结果，弹出预警、超出或禁用提示框
     *
     * @param appId    应用id
     * @param formId   单据标识
     * @param formView 用于弹出提示框的视图
     */
    public static void showWarningOrErrorTip(String appId, String formId, IFormView formView) {
        Map<String, String> map = verifyCertCount(appId, formId);
        String infoType = map.get("infoType");
        // Nothing is shown unless showMessage is exactly "true", whatever the infoType.
        if (!("true".equals(map.get("showMessage")))) {
            return;
        }
        String noticeType = null;
        if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.WARNING.getName())) {
            noticeType = HRCertNoticeTypeEnum.WARNING.getName();
        }
        if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.EXCEED.getName())) {
            noticeType = HRCertNoticeTypeEnum.EXCEED.getName();
        }
        if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            noticeType = HRCertNoticeTypeEnum.FORBIDDEN.getName();
        }
        // Any infoType other than the three above leaves noticeType null, so no form opens.
        if (noticeType != null) {
            formView.showForm(HRCertCommonHelper.getFormShowParameter(noticeType, null, null));
        }
    }

    /**
     * 是否存在许可组，不存在时异常继续抛出
     *
     * @param bizAppID 应用id
     * @param bizObjID 单据标识
     */
    public static boolean checkHasCert(String bizAppID, String bizObjID) {
        boolean hasCert = false;
        try {
            // hasCert becomes true only when the lookup returns normally; any exception is logged
            // and rethrown, so this method never returns false.
            HRCertCommonHelper.getGroupIdByBizObjID(bizAppID, bizObjID);
            hasCert = true;
        } catch (Exception exception) {
            logger.info("has no cert");
            throw exception;
        }
        return hasCert;
    }

}
