/*
 * Supplies data in batches per data key: callers check hasNextData, fetch with getNextData, then
 * hand the batch back through completeBatch.
 */
package kd.swc.hsbp.business.api;

public interface DataProvider {
    public static final String DEF_DATA_KEY = "defaultData";

    /**
     * 是否还有数据
     */
    boolean hasNextData(String dataKey);

    /**
     * 获取下一批数据
     */
    DataBatch<?> getNextData(String dataKey);

    /**
     * 数据处理完成
     */
    void completeBatch(DataBatch<?> batch);

}
