package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/**
 * Stand-in of the host's tree control: its nodes, the checked nodes and the focused node. The
 * selected nodes are the checked nodes plus the focused one.
 */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private String focused;
    private final List<TreeNodeCheckListener> listeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        focused = null;
    }

    public void checkNodes(List<String> ids) {
        checked.addAll(ids);
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    public void focusNode(TreeNode node) {
        focused = node.getId();
    }

    /** Host action: a person checks or unchecks a node. */
    public void check(String id, boolean check) {
        if (check) {
            checked.add(id);
        } else {
            checked.remove(id);
        }
        listeners.forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(this, id, check)));
    }

    public String getFocusNodeId() {
        return focused;
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    private TreeNode find(String id) {
        return nodes.stream().map(n -> n.getTreeNode(id)).filter(n -> n != null).findFirst().orElse(null);
    }

    /** The tree's state as it is read: each list is new and mutable. */
    public class TreeState {

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<String> getSelectedNodeId() {
            Set<String> ids = new LinkedHashSet<>(checked);
            if (focused != null) {
                ids.add(focused);
            }
            ids.removeIf(id -> find(id) == null);
            return new ArrayList<>(ids);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            for (String id : getSelectedNodeId()) {
                TreeNode node = find(id);
                Map<String, Object> map = new HashMap<>();
                map.put("id", node.getId());
                map.put("parentid", node.getParentid());
                map.put("text", node.getText());
                map.put("isParent", node.getChildren() != null);
                selected.add(map);
            }
            return selected;
        }
    }
}
