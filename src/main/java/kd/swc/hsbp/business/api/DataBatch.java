/*
 * Describes one batch from a DataProvider: its data key, batch and start positions, and the list
 * of items.
 */
package kd.swc.hsbp.business.api;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * dataprovider提供的数据单元
 */
public interface DataBatch<T> {

	/**
	 * 返回数据标示key
	 */
	String getDataKey();

	/**
	 * 批次索引
	 */
	int getBatchIndex();

	/**
	 * 起始索引
	 */
	int getStartIndex();

	/**
	 * 设置起始索引
	 */
	void setStartIndex(int startIndex);

	/**
	 * 数据集合
	 */
	List<T> getDataList();

	/**
	 * 是否有数据
	 */
	default boolean hasData() {
		// A null list counts as empty, so hasData returns false.
		return !CollectionUtils.isEmpty(getDataList());
	}

}
