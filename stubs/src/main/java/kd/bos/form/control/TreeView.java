// Stand-in of the kd.bos platform: a tree control; a node click goes synchronously to its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final Set<String> shownNodeIds = new LinkedHashSet<>();
    private boolean rootVisible = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        if (list != null) {
            nodes.addAll(list);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /** Expands the node so that its children show. */
    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    public void expand(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    /** Shows the node's new text and colour. */
    public void updateNode(TreeNode node) {
        TreeNode shown = getNode(node.getId());
        if (shown != null) {
            shown.setText(node.getText());
            shown.setColor(node.getColor());
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Clicks a node: focuses it and calls every click listener. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** Delivers the expanding of a node whose children are not loaded (the stand-in host's entry). */
    public void fireExpand(String parentId, String nodeId) {
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The nodes added at the top level (for the stand-in host to read). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with the id among the nodes added and their children (for the stand-in host to read). */
    public TreeNode getNode(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the node was expanded by the plug-in (for the stand-in host to read). */
    public boolean isShown(String nodeId) {
        return shownNodeIds.contains(nodeId);
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
