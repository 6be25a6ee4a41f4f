/*
 * Generates personal income tax reporting data for one payroll calculation task. Person,
 * previous-period tax record and latest snapshot relation ids are split into batches of 500. Each
 * batch runs on a thread pool in its own new transaction and produces either withholding
 * declaration data or tax person records. Per-batch progress is merged into the app cache under a
 * lock. After all batches finish, or 120 minutes pass, the cached progress is marked finished and
 * a record detail is written. In record mode with calculation method "2", changed records are then
 * handed to a tax API task.
 */
package kd.swc.hsbp.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hsas.business.internal.spi.ITaxApiTaskOpService;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.GenTaxPersonRecordService;
import kd.swc.hsbp.business.cntax.taxwithhold.GenTaxWithholdDclService;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxPersonRecordChangeEnums;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 个税报送数据生成
 */
public class GenTaxDeclareAsyncTask {

    private static final Log log = LogFactory.getLog(GenTaxDeclareAsyncTask.class);

    /**
     * Pairs one sublist of ids with the entity they belong to. The worker uses the entity name
     * both to load the objects and to choose how they are rebuilt into calculated-person objects.
     */
    private class BatchInfo {
        /**
         * 要查询的ID集合
         */
        private final List<Long> idList;
        /**
         * 对应实体名称
         */
        private final String entityName;

        public BatchInfo(List<Long> idList, String entityName) {
            this.idList = idList;
            this.entityName = entityName;
        }

        public List<Long> getIdList() {
            return idList;
        }

        public String getEntityName() {
            return entityName;
        }
    }

    /**
     * The arg map is read by key. calPersonIdList must be non-null because it is always
     * partitioned, while the other two id lists may be null or empty and are then skipped. The
     * same map is also passed into every batch for detailId, taxCategoryIds and isZeroDcl.
     */
    public void execute(Map<String, Object> arg) throws KDException, InterruptedException {
        log.info("[taxgendata]GenTaxDeclareAsyncTask execute satrt...");
        // 计算人员id
        List<Long> calPersonIdList = (List<Long>) arg.get("calPersonIdList");
        // 上期个税档案记录
        List<Long> lastTaxPerRecordIdList = (List<Long>) arg.get("lastTaxPerRecordIdList");
        // 最新快照关系Id
        List<Long> empTaxCnSnapRelIds = (List<Long>) arg.get("empTaxCnSnapRelIds");
        // 算薪任务id
        Long calTaskId = (Long) arg.get("calTaskId");
        // 唯一标识
        String uuId = (String) arg.get("uuId");
        // 算薪任务 累计计算方法
        String trdTaxCalMethod = (String) arg.get("trdTaxCalMethod");
        // 是否生成个税申报数据
        boolean isWithhold = "withhold".equals(MapUtils.getString(arg, "dataType"));
        // 查询算薪任务信息
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loaded once on the calling thread and shared read-only by every batch task.
        DynamicObject calTakObj = taskHelper.queryOne("id,name,number,taxstartdate,taxenddate,calrulev.trdtaxcalmethod", calTaskId);

        // 保存请求上下文
        RequestContext ctx = RequestContext.get();
        // 批次信息
        List<BatchInfo> batchInfoList = Lists.newArrayListWithCapacity(10);
        // 填充算薪人员表
        List<List<Long>> calPersonPartList = Lists.partition(calPersonIdList, 500);
        // Guava partition yields consecutive views of the list. For example, 1200 ids become
        // batches of 500, 500 and 200, each tagged as a calculated-person batch.
        calPersonPartList.forEach(subList -> batchInfoList.add(new BatchInfo(subList, "hsas_calperson")));
        // 填充上期个税档案记录表
        if (!CollectionUtils.isEmpty(lastTaxPerRecordIdList)) {
            List<List<Long>> lastRecordPartList = Lists.partition(lastTaxPerRecordIdList, 500);
            lastRecordPartList.forEach(subList -> batchInfoList.add(new BatchInfo(subList, "hsas_taxpersonrecord")));
        }
        // 填充最新快照关系表
        if (!CollectionUtils.isEmpty(empTaxCnSnapRelIds)) {
            List<List<Long>> snapRelPartList = Lists.partition(empTaxCnSnapRelIds, 500);
            snapRelPartList.forEach(subList -> batchInfoList.add(new BatchInfo(subList, "hsbs_employeetaxcnsnrel")));
        }
        // A plain list shared by all workers, so it is only appended to inside the synchronized
        // block below.
        List<Long> allTaxPersonRecordIdList = new ArrayList<>(10);
        // 创建计数器
        CountDownLatch countDownLatch = new CountDownLatch(batchInfoList.size());
        // 获取线程池
        ThreadPool threadPool = this.getThreadPool(isWithhold);
        // 批次处理
        for (BatchInfo batchInfo : batchInfoList) {
            // The caller's request context, captured above, is copied onto the pool thread before
            // any data access, because pool threads do not carry it.
            threadPool.execute(() -> {
                try {
                    // 进度 异常信息保存器
                    Map<String, SWCOperationResult> result = new HashMap<>(2);
                    // 恢复请求上下文
                    RequestContext.copyAndSet(ctx);
                    log.info("[taxgendata]GenTaxDeclareAsyncTask execute batchInfo satrt size :{}", batchInfo.getIdList().size());
                    // 开启事务
                    TXHandle txHandle = TX.requiresNew();
                    // The transaction is requiresNew, so each batch commits or rolls back on its
                    // own without affecting other batches.
                    List<DynamicObject> newSubCalPersonList;
                    try {
                        List<DynamicObject> subCalPersonList = TaxDeclareHelper.getTargetDynamicObjects(batchInfo.getIdList(), batchInfo.getEntityName());
                        // 重新构建 临时的算薪人员集合
                        newSubCalPersonList = this.rebuildCalpersonList(subCalPersonList);
                    } catch (Exception loadExp) {
                        txHandle.markRollback();
                        txHandle.close();
                        throw loadExp;
                    }
                    List<Long> taxPersonRecordIdList = new ArrayList<>(newSubCalPersonList.size());
                    boolean isSuccess = true;
                    try {
                        // If generation throws, the batch's writes are marked for rollback. Its
                        // progress entry is then replaced with the batch size, 0, and a map from
                        // every person id in the batch to the exception message. For example, a
                        // failed 500-person batch reports all 500 ids with the same message.
                        result = this.batchGenerateDeclareData(isWithhold, newSubCalPersonList, calTakObj, arg, taxPersonRecordIdList);
                    } catch (Exception exp) {
                        log.error("生成个税报送信息报错：", exp);
                        txHandle.markRollback();
                        isSuccess = false;
                        Map<Long, String> failMap = new HashMap<>(newSubCalPersonList.size());
                        for (DynamicObject calPerson : newSubCalPersonList) {
                            failMap.put(calPerson.getLong("id"), exp.getMessage());
                        }
                        result.put("genTaxPersonRecord", new SWCOperationResult(newSubCalPersonList.size(), 0, failMap));
                    } finally {
                        // Closed in finally so the transaction ends on both the success and the
                        // failure path.
                        txHandle.close();
                    }
                    // 记录数量、失败数量和失败信息提到缓存中
                    synchronized (this) {
                        // The lambda's this is the task instance, so all batches serialize their
                        // cache update and list append. Record ids are kept only for a successful
                        // batch, since a rolled-back batch's records are discarded.
                        TaxDeclareHelper.setProgressToCache(calTaskId, result, uuId);
                        if (isSuccess) {
                            allTaxPersonRecordIdList.addAll(taxPersonRecordIdList);
                        }
                    }
                    log.info("[taxgendata]GenTaxDeclareAsyncTask execute batchInfo end...");
                } catch (Exception exp) {
                    log.error("[taxgendata]个数报送数据生成进度失败：", exp);
                } finally {
                    // fail 不要影响其他批次执行
                    countDownLatch.countDown();
                }
            });
        }
        // 设置超时时间
        boolean await = countDownLatch.await(120, TimeUnit.MINUTES);
        if (!await) {
            log.error("[taxgendata]个税人员报送数据生成超时：{}", calTaskId);
        }
        // Reads the same cache key, formatted from calTaskId and uuId, that the batches update.
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(
                TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId),
                TaxDeclareGenProgressInfo.class);
        // 更新运行状态为结束：2
        progress.setStatus(2);
        SWCAppCache.get("hsas").put(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                "cache_gentaxpersonrecord_key_%s", uuId), progress);
        // 生成记录
        Long detailId = progress.getRecordDetailId();
        // 是否生成零申报
        boolean isZeroDcl = MapUtils.getBooleanValue(arg, "isZeroDcl", false);
        //操作类型，1-个税档案记录生成，2-工资缴纳个税申报表数据生成，3-零申报表数据生成
        String operateType = isWithhold ? isZeroDcl ? "3" : "2" : "1";
        Long userId = RequestContext.get().getCurrUserId();
        TaxDeclareUtils.genTaxRecordDetail(detailId, calTaskId, new Date(), userId, progress.getTotal(), progress.getSuccess(), progress.getFail(), operateType);

        // 调用云平台接口生成个税报送数据
        if (!isWithhold && SWCStringUtils.isNotEmpty(trdTaxCalMethod) && "2".equals(trdTaxCalMethod)) {
            List<Long> recordIdList;
            synchronized (this) {
                recordIdList = new ArrayList<>(allTaxPersonRecordIdList);
            }
            invokeTaxCloudInteface(recordIdList, calTaskId, calTakObj.getDate("taxstartdate"), uuId);
        }
        log.info("[taxgendata]GenTaxDeclareAsyncTask execute end...");
    }

    /**
     * Keeps only collected records whose change type is not UNCHANGE. If none remain, the send
     * progress is set to zeros and nothing is submitted. Otherwise the send progress is reset with
     * a total equal to the remaining count, and a PERSON_REPORT API task is created with those
     * records and the parameter map.
     */
    private void invokeTaxCloudInteface(List<Long> allTaxPersonRecordIdList, Long calTaskId, Date taxStartDate, String personDataGenId) {
        log.info("invokeTaxCloudInteface start,calTaskId = {}", calTaskId);
        // 生成个税报送数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("id", "in", allTaxPersonRecordIdList);
        filter.and(new QFilter("changetype", "!=", TaxPersonRecordChangeEnums.UNCHANGE.getCode()));
        DynamicObjectCollection personRecordList = helper.queryOriginalCollection("id,taxunit.id", new QFilter[]{filter});
        if (personRecordList == null || personRecordList.isEmpty()) {
            log.info("No tax person records found for tax cloud interface invocation.");
            TaxDeclareHelper.updateTaxPersonSendProgress(calTaskId, personDataGenId, 0, 0, 0);
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("calTaskId", calTaskId);
        param.put("taxStartDate", taxStartDate);
        param.put("total", personRecordList.size());
        param.put("personDataGenId", personDataGenId);
        // 重置报送进度
        TaxDeclareHelper.updateTaxPersonSendProgress(calTaskId, personDataGenId, 0, 0, personRecordList.size());
        ITaxApiTaskOpService taxApiTaskOpService = ITaxApiTaskOpService.getInstance();
        taxApiTaskOpService.createTaskApiTask(TaxApiTaskTypeEnum.PERSON_REPORT, personRecordList, param);
        log.info("invokeTaxCloudInteface end,calTaskId = {}", calTaskId);
    }

    /**
     * 重新构建算薪人员集合
     * 不同入口需要构建的字段信息不同
     * @param subCalPersonList 子算薪人员list
     * @return List<DynamicObject>
     */
    private List<DynamicObject> rebuildCalpersonList(List<DynamicObject> subCalPersonList) {
        // 判断是那个入口进来的
        String entityCode = subCalPersonList.get(0).getDataEntityType().getName();
        // The batch's entity type is read from its first object; a batch always holds a single
        // entity, because BatchInfo carries one entity name.
        if (StringUtils.equals(entityCode, "hsas_taxpersonrecord")) {
            return this.rebuildFromTaxPersonRecord(subCalPersonList);
        } else if (StringUtils.equals(entityCode, "hsbs_employeetaxcnsnrel")) {
            return this.rebuildFromEmpTaxCnSnapRel(subCalPersonList);
        }

        // Calculated-person objects are used as loaded.
        return subCalPersonList;
    }

    /**
     * 根据上期个税档案重新构建算薪人员集合
     * @param subCalPersonList 上期个税档案
     * @return List<DynamicObject>
     */
    private List<DynamicObject> rebuildFromTaxPersonRecord(List<DynamicObject> subCalPersonList) {
        // Builds in-memory calculated-person objects from previous-period tax records. All ids are
        // generated in one call and assigned by index, so object i gets resultIds[i]. The objects
        // are not saved here.
        List<DynamicObject> newSubCalPersonList = Lists.newArrayListWithCapacity(subCalPersonList.size());
        // 生成算薪人员id
        ORM orm = ORM.create();
        long[] resultIds = orm.genLongIds("hsas_calperson", subCalPersonList.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_calperson");
        for (int i = 0; i < subCalPersonList.size(); i++) {
            DynamicObject taxPersonRecordDyn = subCalPersonList.get(i);
            DynamicObject calPersonDyn = helper.generateEmptyDynamicObject();
            calPersonDyn.set("employee", taxPersonRecordDyn.get("employee"));
            // The employee version is taken from the employee's sourcevid.
            calPersonDyn.set("employeev", taxPersonRecordDyn.get("employee.sourcevid"));
            calPersonDyn.set("employeetaxcnsndet", taxPersonRecordDyn.get("employeetaxcnsndet"));
            calPersonDyn.set("id", resultIds[i]);
            newSubCalPersonList.add(calPersonDyn);
        }
        return newSubCalPersonList;
    }

    /**
     * 根据最新快照关系重新构建算薪人员集合
     * @param subCalPersonList 最新快照关系
     * @return List<DynamicObject>
     */
    private List<DynamicObject> rebuildFromEmpTaxCnSnapRel(List<DynamicObject> subCalPersonList) {
        // Same pattern as the record path, but the employee comes through the snapshot detail, the
        // snapshot id is also set, and no employee version is set.
        List<DynamicObject> newSubCalPersonList = Lists.newArrayListWithCapacity(subCalPersonList.size());
        // 生成算薪人员id
        ORM orm = ORM.create();
        long[] resultIds = orm.genLongIds("hsas_calperson", subCalPersonList.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_calperson");
        for (int i = 0; i < subCalPersonList.size(); i++) {
            DynamicObject snapRelDyn = subCalPersonList.get(i);
            DynamicObject calPersonDyn = helper.generateEmptyDynamicObject();
            calPersonDyn.set("employee", snapRelDyn.get("snapdet.employee"));
            calPersonDyn.set("employeetaxcnsndet", snapRelDyn.get("snapdet"));
            calPersonDyn.set("employeetaxcnsnapid", snapRelDyn.get("snapid"));
            calPersonDyn.set("id", resultIds[i]);
            newSubCalPersonList.add(calPersonDyn);
        }
        return newSubCalPersonList;
    }

    private Map<String, SWCOperationResult> batchGenerateDeclareData(boolean isWithhold, List<DynamicObject> calPersonList,
                                                                     DynamicObject calTask, Map<String, Object> args,
                                                                     List<Long> taxPersonRecordIdList) {
        // detailId links the generated data to the record detail written after all batches finish.
        Long detailId = MapUtils.getLong(args, "detailId");
        if (isWithhold) {
            // 生成个税申报数据
            Set<Long> taxCategoryIds = (Set<Long>) args.get("taxCategoryIds");
            boolean isZeroDcl = MapUtils.getBooleanValue(args, "isZeroDcl", false);
            GenTaxWithholdDclService genTaxWithholdDclService = new GenTaxWithholdDclService();
            // The withholding path does not touch taxPersonRecordIdList.
            return genTaxWithholdDclService.batchGenTaxWithholdData(calPersonList, taxCategoryIds, calTask, detailId, isZeroDcl);
        } else {
            // 生成个税档案数据
            GenTaxPersonRecordService genTaxPersonRecordService = new GenTaxPersonRecordService();
            // A new service instance per call keeps each batch's collected record ids separate
            // across threads. They are read back after the batch call and added to the caller's
            // list.
            Map<String, SWCOperationResult> result = genTaxPersonRecordService.batchGenTaxPersonRecord(calPersonList, calTask, detailId);
            taxPersonRecordIdList.addAll(genTaxPersonRecordService.getTaxPersonRecordIdList());
            return result;
        }
    }

    /**
     * Withholding and record generation run on different pools.
     */
    private ThreadPool getThreadPool(boolean isWithhold) {
        if (isWithhold) {
            return SWCThreadPoolFactory.getTaxWithholdDclThreadPool();
        } else {
            return SWCThreadPoolFactory.genTaxPersonRecordThreadPool();
        }
    }

}
