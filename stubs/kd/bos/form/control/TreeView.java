/* Stand-in for the host platform: a tree control; keeps the nodes added and the nodes checked. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNode> checkedNodes = new ArrayList<>();

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checkedNodes.clear();
    }

    public void checkNodes(List<TreeNode> treeNodes) {
        checkedNodes.addAll(treeNodes);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<TreeNode> getCheckedNodes() {
        return checkedNodes;
    }
}
