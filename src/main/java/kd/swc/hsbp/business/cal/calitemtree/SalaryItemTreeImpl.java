/*
 * Loads salary items, marks each row as category SL and builds a tree under one _@_SL root, with
 * statistics tags nested by their parent tags as inner nodes. getTreeNodeList runs three steps in
 * order: groupItemsByTag fills shared maps of items per tag, tag names and parent links;
 * buildTagTreeHierarchy creates tag nodes and climbs the parent chain; collectRootTagNodes picks
 * the tags that have no parent. Untagged items join the root's children directly, and
 * sortByDepthDesc then orders every level by subtree depth, then by code.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;

import org.apache.commons.collections.MapUtils;

public class SalaryItemTreeImpl extends BaseItemTreeService {

	@Override
	public List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
			String orderBys) {
		List<Map<String, Object>> itemMapList = CalItemHelper.getItemMapList(entityName, selectFields, filter,
				orderBys);
		itemMapList.forEach(data -> data.put("itemcategory", "SL"));
		return itemMapList;
	}

	@Override
	public List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList) {
		List<Map<String, Object>> dataBySearch = findDataBySearch(searchText, dataList);
		List<TreeNode> nodeList = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(dataBySearch)) {
			return nodeList;
		}

		// SL 根节点
		TreeNode itemRoot = new TreeNode("", "_@_" + "SL",
				ResManager.loadKDString("薪酬项目-SL", "SalaryItemTreeImpl_0", "swc-hsbp-business"));
		itemRoot.setExpend(isExpend);
		itemRoot.setIsOpened(isExpend);
		nodeList.add(itemRoot);

		// 第一步：将薪酬项目按标签分组
		Map<String, List<TreeNode>> tagItemNodeMap = new LinkedHashMap<>(16);
		Map<String, String> tagNameMap = new HashMap<>(16);
		Map<String, String> tagParentMap = new HashMap<>(16);
		Map<String, String> tagParentNameMap = new HashMap<>(16);
		List<TreeNode> noTagItems = new ArrayList<>(10);

		// The maps and the list are output parameters that are filled here and read by the next
		// two steps.
		groupItemsByTag(dataBySearch, tagItemNodeMap, tagNameMap, tagParentMap, tagParentNameMap, noTagItems);

		// 第二步：构建标签树形层级结构
		Map<String, TreeNode> tagTreeNodeMap = buildTagTreeHierarchy(tagItemNodeMap, tagNameMap, tagParentMap,
				tagParentNameMap, isExpend);

		// 第三步：收集根节点（无父标签的标签）
		List<TreeNode> rootChildren = collectRootTagNodes(tagTreeNodeMap, tagParentMap);

		// 没有标签的薪酬项目直接挂载到SL下
		rootChildren.addAll(noTagItems);

		// 最深节点排前面，深度相同按id/code升序排列
		sortByDepthDesc(rootChildren);

		// Each child is either a top-level tag node or an untagged item leaf.
		itemRoot.setChildren(rootChildren);

		return nodeList;
	}

	/**
	 * 递归排序：按子树最大深度降序，深度相同按id/code升序（忽略大小写）
	 */
	private void sortByDepthDesc(List<TreeNode> nodes) {
		if (nodes == null || nodes.size() <= 1) {
			return;
		}
		// 先递归排序子节点
		for (TreeNode node : nodes) {
			// Children are sorted first; this does not change their depths, which getNodeDepth
			// recomputes on every comparison.
			sortByDepthDesc(node.getChildren());
		}
		nodes.sort((a, b) -> {
			// 比较子树最大深度，深的排前面
			int depthDiff = getNodeDepth(b) - getNodeDepth(a);
			// For example, a tag holding only items has depth 1 and an untagged item has depth 0,
			// so tags come first; a tag with a subtag has depth 2 and precedes both.
			if (depthDiff != 0) {
				return depthDiff;
			}
			// 深度相同，按id升序（节点id格式为 "tagNumber_@_SL" 或代码，取_@_前的code部分比较）
			String idA = a.getId() != null ? a.getId() : "";
			String idB = b.getId() != null ? b.getId() : "";
			// Tag ids such as T01_@_SL are compared as T01, while item ids without the separator
			// are compared whole, ignoring case.
			String codeA = idA.contains("_@_") ? idA.substring(0, idA.indexOf("_@_")) : idA;
			String codeB = idB.contains("_@_") ? idB.substring(0, idB.indexOf("_@_")) : idB;
			return String.CASE_INSENSITIVE_ORDER.compare(codeA, codeB);
		});
	}

	/**
	 * Depth counts levels down to the deepest leaf: 0 for a node without children, otherwise one
	 * more than its deepest child.
	 */
	private int getNodeDepth(TreeNode node) {
		List<TreeNode> children = node.getChildren();
		if (children == null || children.isEmpty()) {
			return 0;
		}
		int max = 0;
		for (TreeNode child : children) {
			int d = getNodeDepth(child);
			if (d > max) {
				max = d;
			}
		}
		return max + 1;
	}

	/**
	 * 按统计标签分组薪酬项目
	 */
	private void groupItemsByTag(List<Map<String, Object>> dataBySearch,
			Map<String, List<TreeNode>> tagItemNodeMap,
			Map<String, String> tagNameMap,
			Map<String, String> tagParentMap,
			Map<String, String> tagParentNameMap,
			List<TreeNode> noTagItems) {

		for (Map<String, Object> map : dataBySearch) {
			// The statistics tag's number and name come from the row's dotted field keys.
			String tagNum = MapUtils.getString(map, "statisticstag" + ".number");
			String tagName = MapUtils.getString(map, "statisticstag" + ".name");
			// Tagged items point to their tag node's id, for example T01_@_SL, while untagged ones
			// point to the root id _@_SL.
			String parentId = tagNum != null && !tagNum.isEmpty()
					? tagNum + "_@_" + "SL"
					: "_@_" + "SL";
			TreeNode itemNode = new TreeNode(parentId, String.valueOf(map.get("uniquecode")),
					MapUtils.getString(map, "name"), map);
			itemNode.setLeaf(true);

			if (tagNum != null && !tagNum.isEmpty()) {
				tagItemNodeMap.computeIfAbsent(tagNum, k -> new ArrayList<>(10)).add(itemNode);
				// putIfAbsent keeps the first row's name for each tag, so later rows with a
				// different name for the same tag do not change it.
				tagNameMap.putIfAbsent(tagNum, tagName);
				// 获取父标签信息
				String parentNum = MapUtils.getString(map, "statisticstag" + ".parent.number");
				String parentName = MapUtils.getString(map, "statisticstag" + ".parent.name");
				if (parentNum != null && !parentNum.isEmpty()) {
					// Only tags that carry items directly get a parent link, and only the first
					// parent seen for a tag is kept.
					tagParentMap.putIfAbsent(tagNum, parentNum);
					tagParentNameMap.putIfAbsent(parentNum, parentName);
				}
			} else {
				// Untagged items bypass all tag maps and are attached to the root by the caller.
				noTagItems.add(itemNode);
			}
		}
	}

	/**
	 * 构建标签树形层级结构
	 * <p>
	 * 核心思路：从每个有直接项目的标签出发，向上遍历父标签链，确保整条链都被创建并建立父子关系。
	 *
	 * @param tagItemNodeMap
	 * 标签编码 → 该标签下的薪酬项目节点列表
	 * @param tagNameMap
	 * 标签编码 → 标签名称的映射
	 * @param tagParentMap
	 * 标签编码 → 父标签编码的映射
	 * @param tagParentNameMap
	 * 父标签编码 → 父标签名称的映射
	 * @param isExpend
	 * 是否默认展开
	 */
	private Map<String, TreeNode> buildTagTreeHierarchy(Map<String, List<TreeNode>> tagItemNodeMap,
			Map<String, String> tagNameMap,
			Map<String, String> tagParentMap,
			Map<String, String> tagParentNameMap,
			boolean isExpend) {

		// Tag nodes are keyed by tag number, and this map is the shared registry that the later
		// steps read and extend.
		Map<String, TreeNode> tagTreeNodeMap = new LinkedHashMap<>(tagItemNodeMap.size());

		// 第一步：为每个有直接项目的标签创建节点，并将项目挂载为叶子子节点
		for (Map.Entry<String, List<TreeNode>> entry : tagItemNodeMap.entrySet()) {
			String tagNum = entry.getKey();
			// A tag missing from tagNameMap falls back to its number as the display text in
			// getOrCreateTagNode.
			TreeNode tagNode = getOrCreateTagNode(tagNum, tagNameMap.get(tagNum), isExpend, tagTreeNodeMap);
			tagNode.setChildren(entry.getValue());
		}

		// 第二步：向上遍历父标签链，确保所有祖先节点都被创建，并建立父子节点关系
		buildAncestorNodes(tagTreeNodeMap, tagParentMap, tagParentNameMap, isExpend);

		return tagTreeNodeMap;
	}

	/**
	 * 向上遍历父标签链，创建祖先节点并建立父子关系
	 * <p>
	 * 使用逐层BFS向上扩展：每一轮处理当前层的节点，找出它们的父标签，
	 * 为父标签创建节点（已存在则复用）并挂载子节点，未处理过的父标签加入下一轮处理。
	 */
	private void buildAncestorNodes(Map<String, TreeNode> tagTreeNodeMap,
			Map<String, String> tagParentMap,
			Map<String, String> tagParentNameMap,
			boolean isExpend) {

		// 已处理集合：已有节点的标签
		Set<String> processed = new HashSet<>(tagTreeNodeMap.keySet());
		// 当前轮次需要向上扩展的标签
		Set<String> toProcess = new HashSet<>(processed);

		// For example, items tagged C, where C's parent is B: round one attaches C under B, round
		// two finds no recorded parent for B, and the loop ends.
		while (!toProcess.isEmpty()) {
			Set<String> nextProcess = new HashSet<>(16);
			for (String tagNum : toProcess) {
				// Parent links exist only for tags with items of their own, so the climb stops at
				// the first ancestor that has none.
				String parentNum = tagParentMap.get(tagNum);
				if (parentNum == null || parentNum.isEmpty()) {
					continue;
				}
				// 获取或创建父标签节点
				TreeNode parentNode = getOrCreateTagNode(parentNum, tagParentNameMap.get(parentNum), isExpend,
						tagTreeNodeMap);
				// 挂载子标签节点
				TreeNode childNode = tagTreeNodeMap.get(tagNum);
				childNode.setParentid(parentNum + "_@_" + "SL");
				// A parent tag without items of its own gets its child list created here.
				List<TreeNode> parentChildren = parentNode.getChildren();
				if (parentChildren == null) {
					parentChildren = new ArrayList<>(10);
					parentNode.setChildren(parentChildren);
				}
				// The contains check stops the same child from being attached twice.
				if (!parentChildren.contains(childNode)) {
					parentChildren.add(childNode);
				}
				// 父标签加入下一轮继续向上遍历
				if (processed.add(parentNum)) {
					nextProcess.add(parentNum);
				}
			}
			toProcess = nextProcess;
		}
	}

	/**
	 * 收集根节点：tagTreeNodeMap 中没有父标签（不在 tagParentMap 的键中）的标签即为根节点。
	 */
	private List<TreeNode> collectRootTagNodes(Map<String, TreeNode> tagTreeNodeMap,
			Map<String, String> tagParentMap) {
		// 收集所有有父标签的标签编码
		Set<String> childTagNums = new HashSet<>(tagParentMap.keySet());

		List<TreeNode> rootChildren = new ArrayList<>(10);
		for (Map.Entry<String, TreeNode> entry : tagTreeNodeMap.entrySet()) {
			// A tag is a root when it has no parent link; ancestors created only by the climb
			// never have one, so they are always roots.
			if (!childTagNums.contains(entry.getKey())) {
				rootChildren.add(entry.getValue());
			}
		}
		return rootChildren;
	}

	/**
	 * 获取或创建标签节点
	 */
	private TreeNode getOrCreateTagNode(String tagNum, String tagName, boolean isExpend,
			Map<String, TreeNode> tagTreeNodeMap) {
		// computeIfAbsent ensures that each tag number maps to a single node, so attaching items
		// and the ancestor climb both work on the same instance.
		return tagTreeNodeMap.computeIfAbsent(tagNum, k -> {
			// The node id is the tag number followed by _@_SL, for example T01_@_SL, matching the
			// parent id given to that tag's items.
			TreeNode node = new TreeNode(
					"_@_" + "SL",
					tagNum + "_@_" + "SL",
					tagName != null ? tagName : tagNum);
			node.setExpend(isExpend);
			node.setIsOpened(isExpend);
			return node;
		});
	}

}
