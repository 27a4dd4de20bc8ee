// Stand-in of the kd.bos platform: a node of a tree control, a plain JSON bean with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String type;
    private String color;
    private boolean isOpened;
    private boolean isParent;
    /** Null while the children are not loaded. */
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean getIsParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** Replaces the children; null leaves the node with no loaded children. */
    public void setChildren(List<TreeNode> children) {
        this.children = children == null ? null : new ArrayList<>(children);
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Appends the nodes; null adds nothing. */
    public void addChildren(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode node : nodes) {
                addChild(node);
            }
        }
    }

    /** This node or a descendant at most maxDepth levels below it with the id; null when none. */
    public TreeNode getTreeNode(String nodeId, int maxDepth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxDepth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxDepth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list every node with the id, down to maxDepth levels below this one. */
    public List<TreeNode> getTreeNodeListById(List<TreeNode> result, String nodeId, int maxDepth) {
        if (nodeId != null && nodeId.equals(id)) {
            result.add(this);
        }
        if (maxDepth > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListById(result, nodeId, maxDepth - 1);
            }
        }
        return result;
    }

    /**
     * Adds to the list every node whose text contains the text, down to maxDepth levels below this
     * one. A parent node whose children are not loaded yet is first passed to the loader, which
     * fills them in, so that the search reaches the levels below it.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String searchText, Consumer<TreeNode> loader, int maxDepth) {
        if (text != null && searchText != null && text.contains(searchText)) {
            result.add(this);
        }
        if (maxDepth > 0) {
            if (isParent && (children == null || children.isEmpty()) && loader != null) {
                loader.accept(this);
            }
            if (children != null) {
                for (TreeNode child : new ArrayList<>(children)) {
                    child.getTreeNodeListByText(result, searchText, loader, maxDepth - 1);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "TreeNode[" + id + ", " + text + "]";
    }
}
