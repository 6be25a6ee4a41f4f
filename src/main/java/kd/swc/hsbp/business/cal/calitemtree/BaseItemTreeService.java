/*
 * Shared part of the item tree services: findDataBySearch keeps the rows whose name or number
 * contains the search text. No text keeps every row; no rows give an empty list. Item lists of one
 * category shown as leaves under a single root are loaded and built here too.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.swc.hsbp.common.util.SWCStringUtils;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;

import org.apache.commons.collections.MapUtils;

public abstract class BaseItemTreeService implements ICalItemTreeService {

    protected List<Map<String, Object>> findDataBySearch(String searchText, List<Map<String, Object>> dataList) {
        if (dataList == null) {
            return new ArrayList<>(0);
        }
        if (SWCStringUtils.isEmpty(searchText)) {
            return dataList;
        }
        return dataList.stream().filter(data -> contains(MapUtils.getString(data, "name"), searchText)
                || contains(MapUtils.getString(data, "number"), searchText)).collect(Collectors.toList());
    }

    /** The items of the entity, each marked with the given category. */
    protected List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter,
            String orderBys, String category) {
        List<Map<String, Object>> itemMapList = CalItemHelper.getItemMapList(entityName, selectFields, filter, orderBys);
        itemMapList.forEach(data -> data.put("itemcategory", category));
        return itemMapList;
    }

    /** The items found by the search as leaves under one _@_<category> root; none found gives an empty list. */
    protected List<TreeNode> getLeafTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList,
            String category, String rootName) {
        List<Map<String, Object>> dataBySearch = findDataBySearch(searchText, dataList);
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(dataBySearch)) {
            return nodeList;
        }
        String rootId = "_@_" + category;
        TreeNode node = new TreeNode("", rootId, rootName);
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        List<TreeNode> children = new ArrayList<>(dataBySearch.size());
        for (Map<String, Object> item : dataBySearch) {
            TreeNode treeNode = new TreeNode(rootId, String.valueOf(item.get("uniquecode")),
                    MapUtils.getString(item, "name"), item);
            treeNode.setLeaf(true);
            children.add(treeNode);
        }
        node.setChildren(children);
        return nodeList;
    }

    private static boolean contains(String value, String searchText) {
        return value != null && value.contains(searchText);
    }
}
