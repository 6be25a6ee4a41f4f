/*
 * Loads support items (hsbs_supportitem), marks each row as category SP and shows them as leaves under one
 * _@_SP root. An empty search result gives an empty list.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;

import org.apache.commons.collections.MapUtils;

public class SupportItemServiceImpl extends BaseItemTreeService {
	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
			String orderBys) {
		List<Map<String, Object>> itemMapList = CalItemHelper.getItemMapList(entityName, selectFields, filter, orderBys);
		itemMapList.forEach(data -> data.put("itemcategory", "SP"));
		return itemMapList;
	}

	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		List<Map<String, Object>> dataBySearch = findDataBySearch(searchText, dataList);
		List<TreeNode> nodeList = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(dataBySearch)) {
			return nodeList;
		}
		TreeNode node = new TreeNode("", "_@_" + "SP",
				ResManager.loadKDString("辅助项目-SP", "SupportItemServiceImpl_0", "swc-hsbp-business"));
		node.setExpend(isExpend);
		node.setIsOpened(isExpend);
		nodeList.add(node);
		List<TreeNode> children = new ArrayList<>(dataBySearch.size());
		for (Map<String, Object> item : dataBySearch) {
			TreeNode treeNode = new TreeNode("_@_" + "SP", String.valueOf(item.get("uniquecode")),
					MapUtils.getString(item, "name"), item);
			treeNode.setLeaf(true);
			children.add(treeNode);
		}
		node.setChildren(children);
		return nodeList;
	}
}
