/*
 * Starts background generation of tax person submission records. The calling thread builds the
 * parameter map, seeds a progress entry in the hsas app cache and queues a one-shot pool worker.
 * The worker adds last-month tax person record ids for the tax period, raises the cached total and
 * sets the page size, then runs GenTaxDeclareAsyncTask with the same map. Pollers must use the key
 * built from the calculation task id and uuId.
 */
package kd.swc.hsbp.business.cntax.taxpersonrecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.task.GenTaxDeclareAsyncTask;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税人员报送记录表生成
 */

public class TaxPersonRecordService {

    private static final Log LOGGER = LogFactory.getLog(TaxPersonRecordService.class);

    public static final int BATCH_SIZE = 500;

    /**
     * 生成人员信息表-人员信息采集
     */
    @Deprecated
    public void asyncGenTaxPersonData(List<Long> calPersonIds, List<Long> lastTaxPerRecordIds, Long calTaskId, String uuId) {
        asyncGenTaxPersonData(calPersonIds, calTaskId, uuId, null, null, null, null);
    }

    @Deprecated
    public void asyncGenTaxPersonData(List<Long> calPersonIds, Long calTaskId, String uuId, Date taxStartDate, Date payrollDate, IFormView view) {
        asyncGenTaxPersonData(calPersonIds, calTaskId, uuId, taxStartDate, payrollDate, view, null);
    }

    /**
     * Returns once the work is handed to the pool; progress is followed through the cache entry
     * seeded here, and trdTaxCalMethod is passed through even when null.
     */
    public void asyncGenTaxPersonData(List<Long> calPersonIds, Long calTaskId, String uuId, Date taxStartDate, Date payrollDate, IFormView view, String trdTaxCalMethod) {
        Map<String, Object> genTaxDeclareParams = new HashMap<>(16);
        genTaxDeclareParams.put("calPersonIdList", calPersonIds);
        genTaxDeclareParams.put("calTaskId", calTaskId);
        genTaxDeclareParams.put("uuId", uuId);
        genTaxDeclareParams.put("trdTaxCalMethod", trdTaxCalMethod);
        // A null person list counts as zero, though the null list itself still goes into the
        // parameters.
        int initTotal = calPersonIds == null ? 0 : calPersonIds.size();
        TaxDeclareGenProgressInfo progress = new TaxDeclareGenProgressInfo();
        progress.setTotal(initTotal);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        // Generated up front so the cached progress and the task parameters carry the same record
        // detail id.
        Long detailId = DB.genLongId("hsas_taxrecorddetail");
        progress.setRecordDetailId(detailId);
        // Seeded with status 0 on the calling thread, so the entry exists before the worker reads
        // it back under the same key.
        SWCAppCache.get("hsas").put(
                TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                        "cache_gentaxpersonrecord_key_%s",
                        uuId),
                progress);
        genTaxDeclareParams.put("detailId", detailId);

        // Request context is thread-bound, so it is captured here and copied into the worker
        // before any cache or database call.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("GENTAXPERSONRECORD_POOL_ASYNC",
                () -> {
                    try {
                        RequestContext.copyAndSet(ctx);
                        TaxDeclareGenProgressInfo progressInfo = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId),
                                TaxDeclareGenProgressInfo.class);

                        List<Long> lastTaxPerRecordIds = new TaxDeclareHelper().queryLastMonthTaxPersonRecordIdByTaxPeriod(taxStartDate, payrollDate, view);
                        if (!CollectionUtils.isEmpty(lastTaxPerRecordIds)) {
                            LOGGER.info("[taxgendata]TaxPersonRecordService asyncGenTaxPersonData lastTaxPerRecordIds.size:{}", lastTaxPerRecordIds.size());
                            genTaxDeclareParams.put("lastTaxPerRecordIdList", lastTaxPerRecordIds);
                            // The total covers both sources. For example, 120 calculation persons
                            // plus 30 last-month records gives 150; with no last-month records the
                            // seeded total stays.
                            progressInfo.setTotal(initTotal + lastTaxPerRecordIds.size());
                        }
                        LOGGER.info("[taxgendata]asyncGenTaxPersonData progressInfo.total:{}.", progressInfo.getTotal());
                        progressInfo.setPageSize(BATCH_SIZE);
                        // Written back under the same key so pollers see the new total and page
                        // size before the task starts.
                        SWCAppCache.get("hsas")
                                .put(
                                        TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                                                "cache_gentaxpersonrecord_key_%s",
                                                uuId),
                                        progressInfo);
                        GenTaxDeclareAsyncTask task = new GenTaxDeclareAsyncTask();
                        task.execute(genTaxDeclareParams);
                    } catch (Exception e) {
                        LOGGER.error("\u4e2a\u7a0e\u4eba\u5458\u62a5\u9001\u6570\u636e\u751f\u6210\u62a5\u9519", e);
                        // Logged, then wrapped with the original exception text as the error
                        // message and rethrown on the worker thread.
                        throw new KDBizException(e, new ErrorCode("", e.toString()));
                    } finally {
                        // Runs on success and failure alike, so the declare log for this task and
                        // uuId is always added.
                        TaxDeclareHelper.addTaxDeclareLog(calTaskId,
                                "cache_gentaxpersonrecord_key_%s",
                                uuId);
                    }
                });
    }
}
