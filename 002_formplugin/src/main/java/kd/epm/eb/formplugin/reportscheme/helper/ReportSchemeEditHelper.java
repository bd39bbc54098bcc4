/*
 * Fills the three trees of the report scheme form: templates by type, the Entity members of an org
 * view, and the Entity dimension's custom properties with their values. Each method builds
 * TreeNode objects, adds them to the given TreeView and stores the tree as JSON under the caller's
 * cache key, so a later search can read the same structure back. Every node text comes from text,
 * following the show type. getAllNode also consumes the checked ids that the edit plug-in leaves
 * in the page cache, so a rebuild keeps earlier checks.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin;

/**
 * Builds the trees of the report scheme form; each tree is also cached as JSON in the page cache.
 */
public class ReportSchemeEditHelper {

    /**
     * The template tree: a root, a group per template type, the templates of the model (and of the
     * business model when one is given) as leaves carrying their type. Templates checked before the
     * tree was rebuilt are checked again and added to checkedNodes.
     */
    public static void getAllNode(ShowTypeEnum showType, List<TreeNode> checkedNodes, PageCache pageCache, String cacheKey,
        long bizRangeId, Long modelId, TreeView treeView) {
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部模板", "ReportSchemeEditHelper_0", "epm-eb-formplugin"));
        for (TemplateTypeEnum type : TemplateTypeEnum.values()) {
            TreeNode group = new TreeNode(root.getId(), "group" + type.getCode(), type.getDesc());
            group.setChildren(new ArrayList<>());
            QFilter filter = new QFilter("model", QCP.equals, modelId);
            // A bizRangeId of 0 means no business range, so only the model filters; otherwise both
            // filters must hold.
            QFilter[] filters = bizRangeId == 0 ? filter.toArray() : new QFilter[] {filter, new QFilter("bizmodel", QCP.equals, bizRangeId)};
            // Budget templates come from eb_templateentity, and every other type reads
            // eb_applytemplate.
            String entity = type == TemplateTypeEnum.BUDGET ? "eb_templateentity" : "eb_applytemplate";
            for (DynamicObject template : QueryServiceHelper.query(entity, "id,number,name", filters)) {
                // The leaf id is the template id, such as "200", which is what checks and searches
                // refer to.
                TreeNode leaf = new TreeNode(group.getId(), template.getString("id"),
                    text(showType, template.getString("number"), template.getString("name")));
                Map<String, String> data = new HashMap<>(1);
                // The type code rides on each leaf, so a checked leaf tells which template table
                // it came from.
                data.put("templatetype", type.getCode());
                leaf.setData(data);
                group.addChild(leaf);
            }
            // A group is added even when its query returned no templates.
            root.addChild(group);
        }
        treeView.addNode(root);
        pageCache.put(cacheKey, SerializationUtils.toJsonString(root));
        // The key holds a Base64-serialized list of ids; it is removed at once so a later rebuild
        // does not check the same nodes again.
        String checked = pageCache.get(ReportSchemeEditPlugin.TEMPLATE_CHECKEDIDS_CACHE);
        if (checked != null) {
            pageCache.remove(ReportSchemeEditPlugin.TEMPLATE_CHECKEDIDS_CACHE);
            @SuppressWarnings("unchecked")
            List<String> ids = (List<String>) SerializationUtils.deSerializeFromBase64(checked);
            treeView.checkNodes(ids);
            // checkNodes gets every kept id, but only ids found in the new tree are added to
            // checkedNodes.
            ids.stream().map(root::getTreeNode).filter(n -> n != null).forEach(checkedNodes::add);
        }
    }

    /** The org tree: the Entity members of the view, rooted at its top member (parent id ""). */
    public static void refreshOrgTree(ShowTypeEnum showType, Long modelId, TreeView treeView, PageCache pageCache, String cacheKey,
        Long viewId) {
        // Clearing first keeps a refresh from adding the members a second time.
        treeView.deleteAllNodes();
        Dimension entity = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        // LinkedHashMap keeps the order of getMembers, so siblings and roots appear in that order.
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (Member member : entity.getMembers(viewId)) {
            nodes.put(member.getId(), new TreeNode(member.getParentId() == null ? "" : String.valueOf(member.getParentId()),
                String.valueOf(member.getId()), text(showType, member.getNumber(), member.getName())));
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            // Linking runs only after every node exists, so a child finds its parent whatever the
            // member order; a member whose parent is not in the view becomes a root with parent
            // "".
            TreeNode parent = "".equals(node.getParentid()) ? null : nodes.get(Long.valueOf(node.getParentid()));
            if (parent == null) {
                node.setParentid("");
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        roots.forEach(treeView::addNode);
        if (!roots.isEmpty()) {
            // The first root and its subtree are cached; with no members the key is left as it
            // was.
            pageCache.put(cacheKey, SerializationUtils.toJsonString(roots.get(0)));
        }
    }

    /** The property tree: root "root", the Entity dimension's custom properties, their values under them. */
    public static void refreshOrgPropTree(ShowTypeEnum showType, Long modelId, TreeView treeView, PageCache pageCache,
        String cacheKey, Long viewId) {
        treeView.deleteAllNodes();
        Dimension entity = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部属性", "ReportSchemeEditHelper_1", "epm-eb-formplugin"));
        // Only properties of this model and of the Entity dimension's id are read.
        for (DynamicObject property : QueryServiceHelper.query("eb_customproperty", "id,number,name",
            new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("dimension", QCP.equals, entity.getId())})) {
            TreeNode propertyNode = new TreeNode(root.getId(), property.getString("id"),
                text(showType, property.getString("number"), property.getString("name")));
            propertyNode.setChildren(new ArrayList<>());
            // One query per property fetches its values, which become the property's children.
            for (DynamicObject value : QueryServiceHelper.query("eb_custompropvalue", "id,number,name",
                new QFilter("property", QCP.equals, property.getLong("id")).toArray())) {
                propertyNode.addChild(new TreeNode(propertyNode.getId(), value.getString("id"),
                    text(showType, value.getString("number"), value.getString("name"))));
            }
            root.addChild(propertyNode);
        }
        treeView.addNode(root);
        pageCache.put(cacheKey, SerializationUtils.toJsonString(root));
    }

    /**
     * NUMBER shows the number and NAME_AND_NUMBER shows name(number), so 集团 and E give 集团(E);
     * every other type shows the name.
     */
    private static String text(ShowTypeEnum showType, String number, String name) {
        switch (showType) {
            case NUMBER:
                return number;
            case NAME_AND_NUMBER:
                return name + "(" + number + ")";
            default:
                return name;
        }
    }
}
