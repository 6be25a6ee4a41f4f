/*
 * Builds and searches a tree of calculation items in a form's TreeView. Nodes come from one
 * ICalItemTreeService per item entity, held in a fixed map. initTree decodes one Base64-serialized
 * QFilter per entity and queries each entity's rows once. It turns those rows into nodes in
 * itemKeyList order, replaces the tree, and stores both the rows and the nodes in the page cache.
 * searchTree rebuilds nodes from the cached rows without querying again, so initTree must have run
 * on the same view first. checkSelectedTreeNode walks the node list it is given and checks every
 * node whose id is in a set.
 */
package kd.swc.hsbp.business.cal.calitemtree.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cal.calitemtree.AccuMulatorServiceImpl;
import kd.swc.hsbp.business.cal.calitemtree.BizItemTreeServiceImpl;
import kd.swc.hsbp.business.cal.calitemtree.FetchItemTreeServiceImpl;
import kd.swc.hsbp.business.cal.calitemtree.ICalItemTreeService;
import kd.swc.hsbp.business.cal.calitemtree.SalaryItemTreeImpl;
import kd.swc.hsbp.business.cal.calitemtree.SupportItemServiceImpl;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalItemTreeConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬项目树服务类
 * 
 *
 */
public class CalItemTreeService implements CalItemTreeConstants
{
    protected static final Log log = LogFactory.getLog(CalItemTreeService.class);

    /**
     * Keyed by item entity name. The same key picks both the data query in getAllItemData and the
     * node builder. The instances are shared by all CalItemTreeService objects, and an itemKeyList
     * entry with no key here is skipped without notice.
     */
    private static final Map<String, ICalItemTreeService> TREE_SERVICE_MAP = ImmutableMap.<String, ICalItemTreeService>builder()
        .put("hsbs_fetchitem", new FetchItemTreeServiceImpl())
        .put("hsbs_salaryitem", new SalaryItemTreeImpl())
        .put("hsbs_bizitem", new BizItemTreeServiceImpl())
        .put("hsbs_supportitem", new SupportItemServiceImpl())
        .put("hsas_accumulator", new AccuMulatorServiceImpl())
        .build();

    protected TreeView treeView;

    protected IFormView view;

    protected SWCPageCache pageCache;

    /**
     * Entity names to show, in display order: nodes from the first key come first in the tree.
     */
    protected List<String> itemKeyList;

    /**
     * 构造函数
     * 
     * @param treeView
     * @param view
     * @param itemKeyList
     */
    public CalItemTreeService(TreeView treeView, IFormView view, List<String> itemKeyList)
    {
        this.treeView = treeView;
        this.view = view;
        // Cache bound to this view; initTree writes to it and searchTree reads from it.
        this.pageCache = new SWCPageCache(view);
        this.itemKeyList = itemKeyList;
    }

    /**
     * 初始化树
     *
     * @param filterMap
     * @return
     */
    public List<TreeNode> initTree(Map<String, String> filterMap)
    {
        List<TreeNode> list = new ArrayList<TreeNode>(10);
        // With no filters the tree is left as it was, not cleared, and an empty list is returned.
        if (filterMap == null)
        {
            return list;
        }
        Map<String, List<Map<String, Object>>> allItemData = getAllItemData(filterMap);
        itemKeyList.forEach(itemKey -> {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get(itemKey);
            if (treeService != null)
            {
                // allItemData has no entry for a key absent from filterMap, so that service
                // receives null data here.
                list.addAll(treeService.getTreeNodeList(false, null, allItemData.get(itemKey)));
            }
        });
        // The whole tree is replaced, so nodes from an earlier call do not remain.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
        // Indexed by node id; when two nodes share an id the later one wins, so the JSON holds one
        // node per id.
        Map<String, TreeNode> treeNodeMap = list.stream()
            .collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        this.pageCache.put("cacheTree", JSON.toJSONString(treeNodeMap));
        // Rows are cached so searchTree can filter them without repeating the database queries.
        this.pageCache.put("allItemData", allItemData);
        return list;
    }

    /**
     * 选中树上对应需要选中的数据
     *
     * @param nodeList
     * @param uniqueCodeSet
     */
    public void checkSelectedTreeNode(List<TreeNode> nodeList, Set<String> uniqueCodeSet)
    {
        // A null or empty set means nothing to check, so the tree is not touched.
        if (CollectionUtils.isEmpty(uniqueCodeSet))
        {
            return;
        }
        List<TreeNode> checkNodeList = new ArrayList<TreeNode>(10);
        // Matches are collected at every depth and then checked in a single checkNodes call.
        getCheckTreeNode(nodeList, uniqueCodeSet, checkNodeList);
        if (!CollectionUtils.isEmpty(checkNodeList))
        {
            treeView.checkNodes(checkNodeList);
        }
    }

    /**
     * 查询树方法
     *
     * @param searchText 查询条件
     * @return 当前树
     */
    public List<TreeNode> searchTree(String searchText)
    {
        List<TreeNode> nodeItemList = new ArrayList<>(10);
        // Rows cached by initTree; no query is made here.
        Map<String, List<Map<String, Object>>> dataMap = (Map) this.pageCache.get("allItemData", Map.class);
        // Passed as the first argument to getTreeNodeList. It is true only when there is search
        // text, and false for null or empty text, as in initTree.
        boolean isExpend = SWCStringUtils.isNotEmpty(searchText);
        itemKeyList.forEach(itemKey -> {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get(itemKey);
            if (treeService != null)
            {
                nodeItemList.addAll(treeService.getTreeNodeList(isExpend, searchText, dataMap.get(itemKey)));
            }
        });
        // When no node matches, the user sees a notice and the tree keeps its current nodes rather
        // than being emptied.
        if (CollectionUtils.isEmpty(nodeItemList))
        {
            view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "CalItemTreeService_0", "swc-hsbp-business", new Object[0]));
            return nodeItemList;
        }
        else
        {
            treeView.deleteAllNodes();
            treeView.addNodes(nodeItemList);
        }
        return nodeItemList;
    }

    /**
     * 获取所有的薪酬项目数据
     * @param filterMap
     * @return
     */
    private Map<String, List<Map<String, Object>>> getAllItemData(Map<String, String> filterMap)
    {
        // Only entities with a filter in filterMap are queried; the result holds one row list per
        // queried entity name.
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(16);
        if (filterMap == null)
        {
            return dataMap;
        }
        // Each filter value is a QFilter serialized to Base64. It is decoded and passed with the
        // field list that this entity's nodes need.
        if (filterMap.get("hsbs_fetchitem") != null)
        {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get("hsbs_fetchitem");
            List<Map<String, Object>> ftItemList =
                treeService.getItemDataList("hsbs_fetchitem", "id,number,name,fetchitemgroupid.number,fetchitemgroupid.name,uniquecode,datatype.id,datatype.showtype",
                    (QFilter) SerializationUtils.deSerializeFromBase64(filterMap.get("hsbs_fetchitem")), "index asc");
            dataMap.put("hsbs_fetchitem", ftItemList);
        }
        if (filterMap.get("hsbs_salaryitem") != null)
        {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get("hsbs_salaryitem");
            // Salary items also load their statistics tag and its parent, and are ordered by index
            // and then by number.
            List<Map<String, Object>> salaryItemList =
                treeService.getItemDataList("hsbs_salaryitem",
                    "id,number,name,uniquecode,datatype.id,datatype.showtype,statisticstag.id,statisticstag.number,statisticstag.name,statisticstag.parent.id,statisticstag.parent.number,statisticstag.parent.name",
                    (QFilter) SerializationUtils.deSerializeFromBase64(filterMap.get("hsbs_salaryitem")), "index asc,number asc");
            dataMap.put("hsbs_salaryitem", salaryItemList);
        }
        if (filterMap.get("hsbs_bizitem") != null)
        {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get("hsbs_bizitem");
            List<Map<String, Object>> bsItemList =
                treeService.getItemDataList("hsbs_bizitem", "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.id,"
                    + "datatype.showtype,isextprop,classification,attitemtype", (QFilter) SerializationUtils.deSerializeFromBase64(filterMap.get("hsbs_bizitem")),
                    "index asc");
            dataMap.put("hsbs_bizitem", bsItemList);
        }
        if (filterMap.get("hsbs_supportitem") != null)
        {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get("hsbs_supportitem");
            List<Map<String, Object>> spItemList =
                treeService.getItemDataList("hsbs_supportitem", "id,number,name,uniquecode,datatype.id,datatype.showtype",
                    (QFilter) SerializationUtils.deSerializeFromBase64(filterMap.get("hsbs_supportitem")), "index asc");
            dataMap.put("hsbs_supportitem", spItemList);
        }
        if (filterMap.get("hsas_accumulator") != null)
        {
            ICalItemTreeService treeService = TREE_SERVICE_MAP.get("hsas_accumulator");
            // Accumulators are ordered by number alone.
            List<Map<String, Object>> accItemList =
                treeService.getItemDataList("hsas_accumulator", "id,number,name,datatype.id,datatype.showtype,uniquecode",
                    (QFilter) SerializationUtils.deSerializeFromBase64(filterMap.get("hsas_accumulator")), "number asc");
            dataMap.put("hsas_accumulator", accItemList);
        }
        return dataMap;
    }

    /**
     * 获取要选中的树节点
     *
     * @param nodeList
     * @param uniqueCodeSet
     * @param checkNodeList
     */
    private void getCheckTreeNode(List<TreeNode> nodeList, Set<String> uniqueCodeSet, List<TreeNode> checkNodeList)
    {
        // Depth-first: a node is added when its id is in the set, and its children are searched
        // whether or not it matched. So a matching parent and a matching child are both checked.
        nodeList.forEach(node -> {
            if (uniqueCodeSet.contains(node.getId()))
            {
                checkNodeList.add(node);
            }
            if (!CollectionUtils.isEmpty(node.getChildren()))
            {
                getCheckTreeNode(node.getChildren(), uniqueCodeSet, checkNodeList);
            }
        });
    }
}
