package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's tree node: id, parent id, text, children and data, as a bean that
 * serializes to JSON.
 */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a descendant with the id, or null. */
    public TreeNode getTreeNode(String id) {
        return getTreeNode(id, Integer.MAX_VALUE);
    }

    /** This node or a descendant with the id, searched down to the given depth, or null. */
    public TreeNode getTreeNode(String id, int level) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        if (children != null && level > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id, level - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
