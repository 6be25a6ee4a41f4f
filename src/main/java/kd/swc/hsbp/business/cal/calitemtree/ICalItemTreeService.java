/*
 * One calculation item entity's part of the item tree: getItemDataList loads the entity's rows as
 * maps keyed by the selected fields, and getTreeNodeList turns rows into the entity's root node with
 * its children, keeping only rows that match searchText.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ICalItemTreeService {

    List<Map<String, Object>> getItemDataList(String entityName, String selectFields, QFilter filter, String orderBys);

    List<TreeNode> getTreeNodeList(boolean isExpend, String searchText, List<Map<String, Object>> dataList);
}
