/*
 * Loads support items (hsbs_supportitem), marks each row as category SP and shows them as leaves under one
 * _@_SP root. An empty search result gives an empty list.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class SupportItemServiceImpl extends BaseItemTreeService {
	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
			String orderBys) {
		return getItemDataList(entityName, selectFields, filter, orderBys, "SP");
	}

	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		return getLeafTreeNodeList(isExpend, searchText, dataList, "SP",
				ResManager.loadKDString("辅助项目-SP", "SupportItemServiceImpl_0", "swc-hsbp-business"));
	}
}
