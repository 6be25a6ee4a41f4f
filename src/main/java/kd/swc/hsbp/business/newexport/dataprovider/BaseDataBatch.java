/*
 * Holds one batch of rows together with its position and the key of the data set it belongs to. A
 * data provider hands the batch out and receives it back on completion. Every field can be changed
 * through setters, and the batch reports data only while its list is non-null.
 */
package kd.swc.hsbp.business.newexport.dataprovider;

import java.util.List;

import kd.swc.hsbp.business.api.DataBatch;

/**
 * @description 单个批次的数据
 */
public class BaseDataBatch<T> implements DataBatch<T> {

    private List<T> dataList;

    private int batchIndex;

    private int startIndex;


    /**
     * 用于打标识，标识某个数据批次属于哪个数据集合
     */
    private String dataKey;

    public BaseDataBatch(List<T> dataList, int startIndex, String dataKey) {
        // With this constructor the batch index is the same as the start index.
        this(dataList, startIndex, startIndex, dataKey);
    }

    public BaseDataBatch(List<T> dataList, int startIndex, int batchIndex, String dataKey) {
        this.dataList = dataList;
        this.startIndex = startIndex;
        this.dataKey = dataKey;
        this.batchIndex = batchIndex;
    }

    @Override
    public boolean hasData() {
        // An empty list that is not null still counts as having data.
        return dataList != null;
    }

    @Override
    public int getBatchIndex() {
        return batchIndex;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    @Override
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }
}
