/*
 * Loads accumulators (hsas_accumulator), marks each row as category AC and shows them as leaves under one
 * _@_AC root. An empty search result gives an empty list.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class AccuMulatorServiceImpl extends BaseItemTreeService {
	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
			String orderBys) {
		return getItemDataList(entityName, selectFields, filter, orderBys, "AC");
	}

	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		return getLeafTreeNodeList(isExpend, searchText, dataList, "AC",
				ResManager.loadKDString("累加器-AC", "AccuMulatorServiceImpl_0", "swc-hsbp-business"));
	}
}
