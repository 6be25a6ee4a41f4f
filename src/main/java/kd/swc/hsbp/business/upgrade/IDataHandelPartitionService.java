/*
 * Runs a business callback over a large entity in batches, using keyset paging on id. Each query
 * fetches rows whose id is greater than the last id seen and copies them into an in-memory data
 * set. It then closes the database result and passes the copy to the IHandleBizData callback, with
 * the row count and a shared extension map. The map carries the batch size under CUSTOM_BATCH_SIZE
 * and the stop flag END_NEXT, which the callback may change between batches. getDbConnection
 * performs each ordered, size-limited query.
 */
package kd.swc.hsbp.business.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 描述：<br>
 *      升级时，影响数据较多的对象，校验以及升级操作分批处理
 */
public interface IDataHandelPartitionService {
    Log log = LogFactory.getLog(IDataHandelPartitionService.class);

    /**
     * Batch size used when the extension map gives none, or gives zero or less.
     */
    int DEFAULT_TOP_SIZE = 100000;

    String CUSTOM_BATCH_SIZE = "customBatchSize";

    /**
     * The callback must set this key to Boolean.TRUE to stop after the current batch; any other
     * value, including the string "true", keeps paging.
     */
    String END_NEXT = "end_next";

    /**
     * 查询大数据量的对象,升级时,需要捞出对象数据进行数据校验
     * @param entityName
     * @param selectFields;数据查询字段
     */
    static void queryBigDataAndHandelBiz(String entityName, QFilter inFilter, String selectFields, Map<String, Object> inExtMap, IHandleBizData iHandleBizData) throws KDBizException {
        // A blank field list means there is nothing to query, so the method returns without
        // calling the callback.
        if (selectFields == null || selectFields.trim().length() == 0) {
            return;
        }
        Map<String, Object> extMap = inExtMap;
        if (extMap == null) {
            extMap = new HashMap<>(4);
        }
        final String[] fieldArr = selectFields.split(",");
        // Splits on commas, trims, drops empty pieces and removes duplicates through a set; for
        // "name, number" the set is {name, number}, then id is added, in no guaranteed order.
        final Set<String> fields = Arrays.stream(fieldArr).map(String::trim).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
        if (fields.isEmpty()) {
            return;
        }
        // id is always selected because the paging step reads each row's id to build the next
        // filter.
        fields.add("id");
        final String selectFieldsFinal = String.join(",", fields);

        Long pkId = 0L;
        QFilter sqlQFilter = new QFilter("id", ">", pkId);
        sqlQFilter.and(inFilter);
        try {
            while (true) {
                int size = 0;

                // 从db捞数据
                DataSet ds = null;
                DataSetBuilder dsBuilder = null;
                sqlQFilter = new QFilter("id", ">", pkId);
                sqlQFilter.and(inFilter);

                // Read again on every pass, so a callback can change the size of later batches;
                // the value must be an Integer, or the cast fails and is rethrown as
                // KDBizException.
                int customBatchSize = (int) extMap.getOrDefault(CUSTOM_BATCH_SIZE, 0);
                if (customBatchSize <= 0) {
                    customBatchSize = DEFAULT_TOP_SIZE;
                }
                try {
                    ds = getDbConnection(entityName, selectFieldsFinal, sqlQFilter, customBatchSize);
                    final RowMeta rowMeta = ds.getRowMeta();
                    dsBuilder = Algo.create(IDataHandelPartitionService.class.getName() + entityName + ".query")
                            .createDataSetBuilder(rowMeta);
                    // Rows arrive in ascending id order, so after this loop pkId holds the batch's
                    // largest id; ids 5, 9 and 12 leave pkId at 12, and the next query asks for id
                    // > 12.
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        pkId = row.getLong("id");
                        dsBuilder.append(row);
                        size++;
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                // An empty batch means every matching row has already been handed over, which ends
                // the loop.
                if (size == 0 || dsBuilder == null) {
                    return;
                }
                // 处理业务
                try (final DataSet innerDataSet = dsBuilder.build()) {
                    iHandleBizData.operate(innerDataSet, size, extMap);
                }
                if (Boolean.TRUE.equals(extMap.get(END_NEXT))) {
                    log.info("IDataHandelPartitionService.queryBigDataAndHandelBiz, end next operate.");
                    return;
                }
                sqlQFilter = new QFilter("id", ">", pkId);
                sqlQFilter.and(inFilter);
            }
        } catch (Throwable e) {
            log.error("IDataHandelPartitionService.queryBigDataAndHandelBiz error: ", e);

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 数据库查询
     * @param entityName 实体名称
     * @param selectFieldsFinal 查询字段
     * @param sqlQFilter 过滤条件
     * @return 数据集
     */
    static DataSet getDbConnection(String entityName, String selectFieldsFinal, QFilter sqlQFilter, int customBatchSize) {
        // Orders by id ascending and caps the result at customBatchSize rows; the paging loop
        // relies on both.
        return HRBaseServiceHelper.create(entityName)
                .queryDataSet(IDataHandelPartitionService.class.getName() + "." + entityName, selectFieldsFinal, sqlQFilter.toArray(), "id asc", customBatchSize);
    }

    /**
     * Called once per non-empty batch; the data set it receives is closed as soon as operate
     * returns, so it should not be kept.
     */
    @FunctionalInterface
    interface IHandleBizData {

        /**
         * @param size 数据量
         * @param extMap 扩展字段
         */
        void operate(DataSet ds, int size, Map<String, Object> extMap);
    }
}
