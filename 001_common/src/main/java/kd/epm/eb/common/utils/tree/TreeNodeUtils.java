/*
 * Collects node ids from a TreeNode hierarchy. One helper gathers a node and all its descendants
 * depth-first. The others look up a node by id under a given root and walk up through parent ids
 * to collect its ancestors.
 */
package kd.epm.eb.common.utils.tree;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    /**
     * Adds the node's own id before its children's ids, in depth-first pre-order; the caller's
     * collection decides whether duplicates are kept.
     */
    public static void getChildrenNodeIds(TreeNode treeNode, Collection<String> nodeIds){
        if(treeNode == null || nodeIds == null){
            return;
        }
        nodeIds.add(treeNode.getId());
        if(treeNode.getChildren() != null){
            for(TreeNode node : treeNode.getChildren()){
                getChildrenNodeIds(node, nodeIds);
            }
        }
    }


    public static Set<String> getParentIds(String id, TreeNode treeNode){
        if(id == null || treeNode == null){
            return Collections.emptySet();
        }
        // A linked set keeps ancestors in walk order, nearest parent first.
        Set<String> parentIds = Sets.newLinkedHashSet();
        TreeNode node = treeNode.getTreeNode(id);
        getParentIds(node, treeNode, parentIds);
        return parentIds;
    }

    /**
     * Appends to the caller's collection instead of creating one; a null id or root leaves it
     * untouched.
     */
    public static void getParentIds(String id, TreeNode treeNode, Collection<String> parentIds){
        if(id == null || treeNode == null){
            return;
        }

        TreeNode node = treeNode.getTreeNode(id);
        getParentIds(node, treeNode, parentIds);
    }

    // Walks up from the node, collecting ancestor ids from nearest to root.
    private static void getParentIds(TreeNode node, TreeNode treeNode, Collection<String> parentIds){
        if(node == null || treeNode == null){
            return;
        }

        // The walk ends when the root's lookup finds no node for the parent id.
        TreeNode parentNode = treeNode.getTreeNode(node.getParentid());

        if(parentNode != null){
            parentIds.add(parentNode.getId());
            getParentIds(parentNode, treeNode, parentIds);
        }
    }
}
