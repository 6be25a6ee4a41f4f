/*
 * Loads business items, marks each row as category BS and turns them into a tree. getTreeNodeList
 * narrows the rows with findDataBySearch, groups them by classification and business type into a
 * table of leaf lists plus a map of type nodes, then wires these under one ALL_@_BS root. When
 * isEnableWtcInte reports the integration as on, the type nodes sit under two intermediate nodes,
 * one for ordinary items and one for attendance items; otherwise classification 0 types hang
 * directly under the root. An empty search result, or a root that ends up with no children, yields
 * an empty list.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.AttBizItemtypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class BizItemTreeServiceImpl extends BaseItemTreeService {
	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
			String orderBys) {

		List<Map<String, Object>> itemMapList = CalItemHelper.getItemMapList(entityName, selectFields, filter, orderBys);
		// Rows are changed in place, so the list from CalItemHelper must hold mutable maps.
		itemMapList.forEach(data->data.put("itemcategory", "BS"));
		return itemMapList;
	}
	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		List<Map<String, Object>> dataBySearch = findDataBySearch(searchText, dataList);
		List<TreeNode> nodeList = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(dataBySearch)) {
			return nodeList;
		}

		// 创建 节点
		TreeNode node = new TreeNode("", "ALL_@_BS",
				ResManager.loadKDString("业务项目-BS", "BizItemTreeServiceImpl_0", "swc-hsbp-business"));
		// The root is built before grouping and is added to the result only at the end, once its
		// children are known.
		node.setExpend(isExpend);
		node.setIsOpened(isExpend);

		// Rows are grouped by the pair (classification, type code), and each pair holds the leaf
		// nodes of its items.
		HashBasedTable<String, String, List<TreeNode>> bsNodeTable = HashBasedTable.create();
		// Type nodes are kept per classification in insertion order, so groups appear in the order
		// their first item arrives.
		Map<String, Map<String, TreeNode>> bsClassNodeMap = new LinkedHashMap<>(16);
		for (Map<String, Object> bsItem : dataBySearch) {
			// 业务类别编码
			String bizTypNumber = MapUtils.getString(bsItem, "bizitemcategory.number");
			// 业务类别名称
			String bizTypName = MapUtils.getString(bsItem, "bizitemcategory.name");
			// 业务项目分类（0=业务项目、1=考勤业务项目）
			String classification = MapUtils.getString(bsItem, "classification");

			// For attendance items (classification 1), the grouping key comes from attitemtype and
			// the display name from AttBizItemtypeEnum, replacing the category values read above.
			if ("1".equals(classification)) {
				bizTypNumber = MapUtils.getString(bsItem, "attitemtype");
				bizTypName = AttBizItemtypeEnum.getDesc(bizTypNumber);
			}

			// Rows without a type code or classification are dropped and appear nowhere in the
			// tree.
			if (SWCStringUtils.isEmpty(bizTypNumber) || SWCStringUtils.isEmpty(classification)) {
				continue;
			}

			// The leaf's id is the item's uniquecode. Its parent id, for example 0_@_T01_@_BS for
			// classification 0 and type T01, equals the id of the type node created below.
			TreeNode bsNode = new TreeNode(
					classification + "_@_" + bizTypNumber
							+ "_@_" + "BS",
							String.valueOf(bsItem.get("uniquecode")),
							MapUtils.getString(bsItem, "name"), bsItem);
			bsNode.setLeaf(true);
			List<TreeNode> treeNodes = bsNodeTable.get(classification, bizTypNumber);

			// The leaf list for a pair is created on first use and appended to afterwards.
			if (treeNodes == null) {
				treeNodes = new ArrayList<>(10);
				bsNodeTable.put(classification, bizTypNumber, treeNodes);
			}
			treeNodes.add(bsNode);
			Map<String, TreeNode> bsTypeNodeMap = bsClassNodeMap.computeIfAbsent(classification,
					key -> new LinkedHashMap<>(16));
			// Only the first item of a type creates the type node, so that row supplies the node's
			// name and attached data.
			if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
				bsTypeNodeMap.put(bizTypNumber,
						new TreeNode("ALL_@_BS",
								classification + "_@_" + bizTypNumber
								+ "_@_" + "BS",
								bizTypName, bsItem));
			}
		}

		// With the integration on, ordinary and attendance groups each get their own intermediate
		// node between the root and the type nodes.
		if (isEnableWtcInte()) {
			List<TreeNode> childrenList = new ArrayList<>(10);

			Map<String, TreeNode> bizBsTypeNodeMap = bsClassNodeMap.get("0");
			if (bizBsTypeNodeMap != null) {
				// This node's id _@_BS becomes the parent id of every classification 0 type node,
				// replacing the ALL_@_BS given at creation.
				TreeNode bizItemNode = new TreeNode("ALL_@_BS", "_@_" + "BS",
						ResManager.loadKDString("业务项目", "BizItemTreeServiceImpl_1",
								"swc-hsbp-business"));
				bizItemNode.setExpend(isExpend);
				bizItemNode.setIsOpened(isExpend);
				childrenList.add(bizItemNode);
				bizBsTypeNodeMap.forEach((bizTypNumber, treeNode) -> {
					List<TreeNode> treeNodeList = bsNodeTable.get("0", bizTypNumber);
					treeNode.setParentid("_@_" + "BS");
					treeNode.setExpend(isExpend);
					treeNode.setIsOpened(isExpend);
					treeNode.setChildren(treeNodeList);
				});
				bizItemNode.setChildren(new ArrayList<>(bizBsTypeNodeMap.values()));
			}

			Map<String, TreeNode> attBsTypeNodeMap = bsClassNodeMap.get("1");
			if (attBsTypeNodeMap != null) {
				// ATT_@_BS likewise becomes the parent id of every attendance type node.
				TreeNode attItemNode = new TreeNode("ALL_@_BS", "ATT" + "_@_" + "BS",
						ResManager.loadKDString("考勤业务项目", "BizItemTreeServiceImpl_2",
								"swc-hsbp-business"));
				attItemNode.setExpend(isExpend);
				attItemNode.setIsOpened(isExpend);
				childrenList.add(attItemNode);
				attBsTypeNodeMap.forEach((bizTypNumber, treeNode) -> {
					List<TreeNode> treeNodeList = bsNodeTable.get("1", bizTypNumber);
					treeNode.setParentid("ATT" + "_@_" + "BS");
					treeNode.setExpend(isExpend);
					treeNode.setIsOpened(isExpend);
					treeNode.setChildren(treeNodeList);
				});
				attItemNode.setChildren(new ArrayList<>(attBsTypeNodeMap.values()));
			}

			// If neither classification produced type nodes, the root gets an empty child list and
			// is discarded below.
			node.setChildren(childrenList);
		} else {
			// Without the integration, classification 1 groups built above are never attached, so
			// attendance items do not appear in the tree.
			Map<String, TreeNode> bizBsTypeNodeMap = bsClassNodeMap.get("0");
			if (bizBsTypeNodeMap != null) {
				bizBsTypeNodeMap.forEach((bizTypNumber, treeNode) -> {
					List<TreeNode> treeNodeList = bsNodeTable.get("0", bizTypNumber);
					treeNode.setExpend(isExpend);
					treeNode.setIsOpened(isExpend);
					treeNode.setChildren(treeNodeList);
				});
				// Here the type nodes keep parent id ALL_@_BS, which matches the root.
				node.setChildren(new ArrayList<>(bizBsTypeNodeMap.values()));
			}
		}
		// If every row was skipped, no children were set and the result stays empty.
		if (!CollectionUtils.isEmpty(node.getChildren())) {
			nodeList.add(node);
		}
		return nodeList;
	}
	
	/**
	 * The integration counts as enabled only when the wtcinte salary parameter exists, its
	 * enableWtcInte flag is true, and its scheme equals FIELD_SCHEME_ONE or FIELD_SCHEME_TWO.
	 */
	private boolean isEnableWtcInte() {
		Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
		boolean enableWtcInte = false;
		if (paramMap != null) {
			// MapUtils.getBoolean gives null for a missing flag, and Boolean.TRUE.equals treats
			// that null as false.
			Boolean wtcinte = MapUtils.getBoolean(paramMap, "enableWtcInte");
			// A missing scheme falls back to FIELD_SCHEME_THREE; a stored scheme that is not an
			// Integer makes the cast throw ClassCastException.
			Integer scheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
			if (Boolean.TRUE.equals(wtcinte) && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)
					|| WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
				enableWtcInte = true;
			}
		}
		return enableWtcInte;
	}
}
