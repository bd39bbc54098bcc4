/*
 * Tree search runs in two steps that share page cache entries keyed by the tree key. searchMember
 * parses the cached tree JSON, collects matching node ids in pre-order, stores them under treeKey
 * + "_search" and focuses the first. getLeftOrRight then moves one step from the index under
 * treeKey + "_searchindex". focus is the only writer of that index, so each move starts from the
 * last match focused.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;

/**
 * Searches the texts of a tree cached as JSON in the page cache, and moves through the matches.
 */
public class TreeSearchUtil {

    /**
     * LEFT steps back one match; RIGHT, or any other value including null, steps forward.
     */
    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    /** The tree control, the page cache key of its JSON, and for previous/next the direction. */
    public static class TreeSearchParam {
        private final String treeKey;
        private final String cacheKey;
        /**
         * This is null for a plain search, and only getLeftOrRight reads it.
         */
        private final SearchBtnStatus status;

        public TreeSearchParam(String treeKey, String cacheKey) {
            this(treeKey, cacheKey, null);
        }

        public TreeSearchParam(String treeKey, String cacheKey, SearchBtnStatus status) {
            this.treeKey = treeKey;
            this.cacheKey = cacheKey;
            this.status = status;
        }
    }

    /** Keeps the nodes whose text contains the (lower-case) text in the page cache and focuses the first. */
    public static void searchMember(String text, FormView view, PageCache pageCache, TreeSearchParam param) {
        List<String> matches = new ArrayList<>();
        String tree = pageCache.get(param.cacheKey);
        // Without a cached tree nothing can match, which ends in the same tip as an empty result.
        if (tree != null) {
            // Node texts are lower-cased but text is not, so letters match only if the caller
            // passes them in lower case.
            collect(SerializationUtils.fromJsonString(tree, TreeNode.class), text, matches);
        }
        if (matches.isEmpty()) {
            // Dropping the old list makes a later previous/next click ask for a search instead of
            // walking stale matches.
            pageCache.remove(param.treeKey + "_search");
            view.showTipNotification(ResManager.loadKDString("没有找到匹配的节点。", "TreeSearchUtil_0", "epm-eb-formplugin"));
            return;
        }
        pageCache.put(param.treeKey + "_search", SerializationUtils.toJsonString(matches));
        focus(view, pageCache, param, matches, 0);
    }

    /** Focuses the previous or next match of the last search. */
    public static void getLeftOrRight(PageCache pageCache, FormView view, TreeSearchParam param) {
        String cached = pageCache.get(param.treeKey + "_search");
        if (cached == null) {
            view.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> matches = SerializationUtils.fromJsonString(cached, List.class);
        // With matches 200, 201 and 202 at index 2, RIGHT gives 3, which is past the end: the tip
        // shows and the index stays 2, so a following LEFT focuses 201.
        int index = Integer.parseInt(pageCache.get(param.treeKey + "_searchindex")) + (param.status == SearchBtnStatus.LEFT ? -1 : 1);
        if (index < 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一个匹配的节点。", "TreeSearchUtil_2", "epm-eb-formplugin"));
        } else if (index >= matches.size()) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一个匹配的节点。", "TreeSearchUtil_3", "epm-eb-formplugin"));
        } else {
            focus(view, pageCache, param, matches, index);
        }
    }

    private static void collect(TreeNode node, String text, List<String> matches) {
        // An empty text is contained in every text, so it matches each node that has a text.
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            matches.add(node.getId());
        }
        if (node.getChildren() != null) {
            // Parents are visited before children, so matches follow the tree's pre-order.
            node.getChildren().forEach(child -> collect(child, text, matches));
        }
    }

    private static void focus(FormView view, PageCache pageCache, TreeSearchParam param, List<String> matches, int index) {
        pageCache.put(param.treeKey + "_searchindex", String.valueOf(index));
        // The node is looked up by id in the freshly parsed cached tree before it is focused.
        TreeNode root = SerializationUtils.fromJsonString(pageCache.get(param.cacheKey), TreeNode.class);
        TreeView tree = view.getControl(param.treeKey);
        tree.focusNode(root.getTreeNode(matches.get(index)));
    }
}
