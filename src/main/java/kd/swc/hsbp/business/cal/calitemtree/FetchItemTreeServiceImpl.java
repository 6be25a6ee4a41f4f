/*
 * Loads fetch items, leaving out the LONG data type when a filter is supplied, and marks each row
 * as category FT. getTreeNodeList then builds a two-level tree: one _@_FT root, one group node per
 * fetchitemgroupid number, and the items as leaves. Two maps share the group number as their key,
 * one holding leaf lists and one holding group nodes, and the final pass joins them.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.apache.commons.collections.MapUtils;

public class FetchItemTreeServiceImpl extends BaseItemTreeService {
	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
                                                        String orderBys) {
		// With a null filter the LONG data-type exclusion is not applied.
		if (filter != null) {
			filter.and(new QFilter("datatype.id", "!=", Long.valueOf(DataTypeEnum.LONG.getDbId())));
		}

		List<Map<String, Object>> itemMapList = CalItemHelper.getItemMapList(entityName, selectFields, filter, orderBys);
		itemMapList.forEach(data->data.put("itemcategory", "FT"));
		return itemMapList;
	}

	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		List<Map<String, Object>> dataBySearch = findDataBySearch(searchText, dataList);
		List<TreeNode> nodeList = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(dataBySearch)) {
			return nodeList;
		}

		// 创建 取数项目 节点
		TreeNode node = new TreeNode("", "_@_" + "FT",
				ResManager.loadKDString("取数项目-FT", "FetchItemTreeServiceImpl_0", "swc-hsbp-business"));
		node.setExpend(isExpend);
		node.setIsOpened(isExpend);
		// Once the search result is non-empty, the root is always returned, because every row
		// lands in some group.
		nodeList.add(node);
		// 取数组分类map
		Map<String, List<TreeNode>> ftNodeMap = new HashMap<>(16);
		Map<String, TreeNode> ftGroupNodeMap = new LinkedHashMap<>(16);
		for (Map<String, Object> ftItem : dataBySearch) {

			String ftItemGroupNumber = MapUtils.getString(ftItem,
					"fetchitemgroupid" + ".number");
			// Items without a group number share the key null, which both map types accept; their
			// leaves then get the parent id null_@_FT.
			List<TreeNode> ftNodeList = ftNodeMap.computeIfAbsent(ftItemGroupNumber, key -> new ArrayList<>(10));
			TreeNode treeNode = new TreeNode(ftItemGroupNumber + "_@_" + "FT",
					String.valueOf(ftItem.get("uniquecode")),
					MapUtils.getString(ftItem, "name"), ftItem);
			treeNode.setLeaf(true);
			ftNodeList.add(treeNode);
			ftNodeMap.put(ftItemGroupNumber, ftNodeList);
			// The first item of each group supplies the group's display name, and groups keep the
			// order in which they first appear.
			if (!ftGroupNodeMap.containsKey(ftItemGroupNumber)) {
				ftGroupNodeMap.put(ftItemGroupNumber,
						new TreeNode("_@_" + "FT",
								ftItemGroupNumber + "_@_" + "FT",
								MapUtils.getString(ftItem, "fetchitemgroupid" + ".name")));
			}
		}
		// The lookup always finds a list, because both maps were filled with the same keys in the
		// loop above.
		ftGroupNodeMap.forEach((ftItemGroupNumber, treeNode) -> {
			List<TreeNode> treeNodeList = ftNodeMap.get(ftItemGroupNumber);
			treeNode.setExpend(isExpend);
			treeNode.setIsOpened(isExpend);
			treeNode.setChildren(treeNodeList);
		});
		node.setChildren(new ArrayList<>(ftGroupNodeMap.values()));
		return nodeList;
	}
}
