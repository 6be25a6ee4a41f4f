/*
 * Starts background generation of withholding declaration data. The calling thread fills the
 * parameter map, including the withhold data type, tax categories and zero-declaration flag. It
 * then seeds a progress entry in the hsas cache and queues a one-shot worker. For a zero
 * declaration the worker adds the latest employee tax snapshot relation ids that have no
 * calculation person in the payroll period and pass the user's data permission. Those ids raise
 * the progress total before GenTaxDeclareAsyncTask runs and a declare log is always written.
 */
package kd.swc.hsbp.business.cntax.taxwithhold;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.task.GenTaxDeclareAsyncTask;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.TaxDeclareTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 个税扣缴申报服务类
 */
public class TaxWithholdDclService {

    private static final Log LOGGER = LogFactory.getLog(TaxWithholdDclService.class);

    /**
     * 生成个税扣缴申报数据的单批次数量
     */
    public static final int BATCH_SIZE = 500;

    public void asyncGenTaxWithholdData(List<Long> calPersonIdList, Set<Long> taxCategoryIds, Long calTaskId, String uuId) {
        // With isZeroDcl false, the dates and view are never read.
        asyncGenTaxWithholdData(calPersonIdList, taxCategoryIds, calTaskId, uuId, false, null, null, null, null);
    }

    /**
     * calPersonIdList must not be null, because its size is read on the calling thread before
     * anything is queued.
     */
    public void asyncGenTaxWithholdData(List<Long> calPersonIdList, Set<Long> taxCategoryIds, Long calTaskId, String uuId, boolean isZeroDcl, Date taxStartDate, Date taxEndDate, Date payrollDate, IFormView pageView) {
        Map<String, Object> genTaxDeclareParams = new HashMap<>(16);
        genTaxDeclareParams.put("calPersonIdList", calPersonIdList);
        genTaxDeclareParams.put("calTaskId", calTaskId);
        genTaxDeclareParams.put("uuId", uuId);
        genTaxDeclareParams.put("dataType", "withhold");

        genTaxDeclareParams.put("taxCategoryIds", taxCategoryIds);
        genTaxDeclareParams.put("isZeroDcl", isZeroDcl);
        TaxDeclareGenProgressInfo progress = new TaxDeclareGenProgressInfo();
        progress.setTotal(calPersonIdList.size());
        progress.setStartDate(new Date());
        progress.setStatus(0);
        // Generated up front so the cached progress and the task parameters carry the same record
        // detail id.
        Long detailId = DB.genLongId("hsas_taxrecorddetail");
        progress.setRecordDetailId(detailId);
        // Seeded with status 0 on the calling thread, so the worker's read under the key from
        // calTaskId and uuId finds it.
        SWCAppCache.get("hsas").put(
                TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                        "cache_gentaxpersonrecord_key_%s",
                        uuId),
                progress);

        genTaxDeclareParams.put("detailId", detailId);
        // Request context is thread-bound; it is captured here and copied into the worker before
        // any cache or database call.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("GENTAXWITHHOLDDCL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                LOGGER.info("[taxgendata]asyncGenTaxWithholdData start...");
                TaxDeclareGenProgressInfo progressInfo = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId),
                        TaxDeclareGenProgressInfo.class);
                if (isZeroDcl) {
                    // 计算"员工个税采集信息快照关系"的个数
                    List<Long> empTaxCnSnapRelIds = queryEmpTaxCnSnapRelIds(taxStartDate, taxEndDate, payrollDate, pageView);
                    if (!CollectionUtils.isEmpty(empTaxCnSnapRelIds)) {
                        LOGGER.info("[taxgendata]TaxWithholdDclService asyncGenTaxWithholdData empTaxCnSnapRelIds.size:{}", empTaxCnSnapRelIds.size());
                        genTaxDeclareParams.put("empTaxCnSnapRelIds", empTaxCnSnapRelIds);
                        // For example, 200 calculation persons and 40 snapshot relation ids give a
                        // total of 240. A null or empty lookup leaves the seeded total.
                        progressInfo.setTotal(calPersonIdList.size() + empTaxCnSnapRelIds.size());
                    }
                }
                LOGGER.info("[taxgendata]asyncGenTaxWithholdData progressInfo.total:{}.", progressInfo.getTotal());
                progressInfo.setPageSize(BATCH_SIZE);
                // Written back so pollers see the final total and page size before the task
                // starts.
                SWCAppCache.get("hsas").put(
                        TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId),
                        progressInfo);
                GenTaxDeclareAsyncTask genTaxDeclareAsyncTask = new GenTaxDeclareAsyncTask();
                genTaxDeclareAsyncTask.execute(genTaxDeclareParams);
                LOGGER.info("[taxgendata]asyncGenTaxWithholdData end...");
            } catch (Exception exp) {
                LOGGER.error("[taxgendata]\u4e2a\u7a0e\u6263\u7f34\u7533\u62a5\u6570\u636e\u751f\u6210\u9519\u8bef\uff1a", exp);
                // Wrapped with the original exception text as the error message and rethrown on
                // the worker thread; the finally block still writes the log.
                throw new KDBizException(exp, new ErrorCode("", exp.toString()));
            } finally {
                TaxDeclareHelper.addTaxDeclareLog(calTaskId, TaxDeclareTypeEnum.TAXWITHHOLD.getCode(), uuId);
            }
        });
    }

    /**
     * 查询个税更新的员工
     * @param taxStartDate 开始日期
     * @param taxEndDate 结束日期
     * @param payrollDate 所属期
     * @param pageView 当前页面
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> queryEmpTaxCnSnapRelIds(Date taxStartDate, Date taxEndDate, Date payrollDate, IFormView pageView) {
        // taxStartDate is only null-checked; the query itself filters on payrollDate and
        // taxEndDate.
        if (taxStartDate == null || taxEndDate == null || payrollDate == null) {
            return Collections.emptyList();
        }
        // 先取员工采集最新的记录，然后再取权限范围内的员工采集快照关系
        String querySql = "SELECT det.fsourceid,rel.fid FROM t_hsbs_employeetaxcnsnrel rel INNER JOIN t_hsbs_employeetaxcnsndet det ON rel.fsnapdetid = det.fid " +
                "LEFT JOIN t_hsas_calperson cp ON det.femployeeid = cp.femployeeid AND det.ftaxunitid = cp.ftaxunitid AND cp.fbelongperiod = ? " +
                "WHERE det.ftaxstatus = '1' AND det.fissnapdelete = '0' AND rel.flatest = '1' AND det.fstartdate <= ? AND det.fenddate >= ? " +
                "AND (cp.fid IS NULL OR cp.fid = 0) ORDER BY det.femployeeid, det.fstartdate DESC";
        // The parameters fill the placeholders in order: payrollDate for the belong period, then
        // taxEndDate for both validity bounds. The left join with the null-or-zero test keeps only
        // details whose employee and tax unit have no calculation person in that period.
        Map<Long, Long> sourceIdToSnapRelIdMap = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[]{payrollDate, taxEndDate, taxEndDate}, rs -> {
            Map<Long, Long> sourceToSnapRelIdMap = Maps.newHashMapWithExpectedSize(16);
            while (rs.next()) {
                // Keyed by source id, so when rows share a source id the first one read, the
                // newest, is kept.
                sourceToSnapRelIdMap.putIfAbsent(rs.getLong(1), rs.getLong(2));
            }
            return sourceToSnapRelIdMap;
        });
        if (MapUtils.isEmpty(sourceIdToSnapRelIdMap)) {
            return Collections.emptyList();
        }
        LOGGER.info("TaxWithholdDclService queryEmpTaxCnSnapRelIds sourceIdToSnapRelIdMap.size:{}", sourceIdToSnapRelIdMap.size());
        SWCDataServiceHelper snapRelHelper = new SWCDataServiceHelper("hsas_employeetaxcnqueryconfig");
        // Permission is checked on the source ids, the map keys, against the query config entity.
        QFilter filter = new QFilter("id", "in", sourceIdToSnapRelIdMap.keySet());
        // 获取管理员查询类权限过滤信息
        List<QFilter> authFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(SWCPermissionServiceHelper.getCheckRightAppId(pageView, "/UHMBBGZQ65X"), "hsas_employeetaxcnqueryconfig", "47150e89000000ac");
        // 鉴权规则内无数据时，直接返回
        if (authFilters == null) {
            // A null rule list means no data is permitted. The caller's isEmpty check treats this
            // null as empty, so no ids are added.
            return null;
        }
        // Every rule filter is ANDed onto the id filter, so a source id must satisfy all of them.
        for (QFilter qf : authFilters) {
            filter.and(qf);
        }
        DynamicObject[] filtered = snapRelHelper.queryOriginalArray("id", new QFilter[]{filter});
        Set<Long> authorizedSourceIds = Arrays.stream(filtered).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Maps authorized source ids back to their snapshot relation ids; list order follows the
        // hash map, not the SQL ordering.
        return sourceIdToSnapRelIdMap.entrySet().stream().filter(entry -> authorizedSourceIds.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
    }
}
