/*
 * Checks TreeNodeUtils on a small hand-built tree. It tests the pre-order list of ids collected
 * from a node downward, and the nearest-first parent ids from both forms of getParentIds,
 * including null and unknown ids.
 */
package kd.epm.eb.common.utils.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

import org.junit.jupiter.api.Test;

class TreeNodeUtilsTest {

    // root > a > (a1 > a11, a2), root > b
    private static TreeNode tree() {
        // The root's parent id is empty text, and each other node is built with its parent's id as
        // the first argument.
        TreeNode root = new TreeNode("", "root", "root");
        TreeNode a = new TreeNode("root", "a", "a");
        TreeNode a1 = new TreeNode("a", "a1", "a1");
        a1.addChild(new TreeNode("a1", "a11", "a11"));
        a.addChild(a1);
        a.addChild(new TreeNode("a", "a2", "a2"));
        root.addChild(a);
        root.addChild(new TreeNode("root", "b", "b"));
        return root;
    }

    @Test
    void childrenNodeIdsArePreOrderFromTheNodeItself() {
        List<String> ids = new ArrayList<>();
        // The node itself comes first, and each subtree is listed fully before its next sibling,
        // so a11 comes before a2.
        TreeNodeUtils.getChildrenNodeIds(tree(), ids);
        assertEquals(List.of("root", "a", "a1", "a11", "a2", "b"), ids);
    }

    @Test
    void parentIdsAreNearestFirstInBothForms() {
        TreeNode root = tree();
        // The returned collection is copied into a list so that its order, from the nearest parent
        // up to root, can be compared.
        assertEquals(List.of("a1", "a", "root"), new ArrayList<>(TreeNodeUtils.getParentIds("a11", root)));
        List<String> parentIds = new ArrayList<>();
        TreeNodeUtils.getParentIds("a2", root, parentIds);
        assertEquals(List.of("a", "root"), parentIds);
        // A null id and an id absent from the tree both give an empty result, not an error.
        assertTrue(TreeNodeUtils.getParentIds(null, root).isEmpty());
        assertTrue(TreeNodeUtils.getParentIds("missing", root).isEmpty());
    }
}
