/*
 * Supports the template permission report. It describes the report's columns, filters permission
 * rows to the selected orgs, and fills one map from id to name for users, groups, templates, orgs
 * and property values. removeNotIncludeRecord reads the usertype, userid, templatetype,
 * applytemplate, templateid, entityid and entity_range fields, and resolves orgs through the
 * model's member cache and property cache. Ids of every kind share the one map; addToBaseDataMap
 * and addAncestors overwrite entries, while removeNotIncludeRecord and putNames only fill ids that
 * are missing.
 */
package kd.epm.eb.business.templateperm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;

/**
 * Helpers of the template permission report.
 */
public class TemplatePermQueryUtil {

    /** The 11 columns that the report fills. */
    public static RowMeta getRowMeta() {
        return new RowMeta(new String[] {"usertype", "username", "usernumber", "model", "templatetype", "templatename",
            "templatenumber", "entityname", "entitynumber", "range", "source"});
    }

    /**
     * With members selected, drops the rows whose org is neither a selected member, nor 0 (all
     * orgs), nor a property value, nor covers a selected member through its range. Then puts the
     * names of the kept rows' users or groups, templates, orgs and property values into the map.
     */
    public static void removeNotIncludeRecord(DynamicObjectCollection records, Map<Long, BasedataPojo> baseDataMap,
        Set<Long> selectedEntityIds, long modelId) {
        // Both caches are fetched once per call because isIncluded and the naming loop both use
        // them.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        // With no selection every row is kept.
        if (!selectedEntityIds.isEmpty()) {
            records.removeIf(record -> !isIncluded(record, selectedEntityIds, modelCache, propCache));
        }
        Set<Long> users = new HashSet<>(16);
        Set<Long> groups = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        Set<Long> applyTemplates = new HashSet<>(16);
        for (DynamicObject record : records) {
            (UserTypeEnum.USERGROUP.getCode().equals(record.getString("usertype")) ? groups : users).add(record.getLong("userid"));
            // Rows of any other template type, including an unset one, are named from
            // eb_templateentity by templateid.
            if (TemplateTypeEnum.APPLY.getCode().equals(record.getString("templatetype"))) {
                applyTemplates.add(record.getLong("applytemplate"));
            } else {
                templates.add(record.getLong("templateid"));
            }
            long entityId = record.getLong("entityid");
            // A property value takes precedence over a member with the same id, and an id found in
            // neither is left without a name.
            CustomPropertyValue propertyValue = propCache.getPropertyValue(entityId);
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
            if (propertyValue != null) {
                baseDataMap.putIfAbsent(entityId, new BasedataPojo(entityId, propertyValue.getName(), propertyValue.getNumber()));
            } else if (member != null) {
                baseDataMap.putIfAbsent(entityId, new BasedataPojo(entityId, member.getName(), member.getNumber()));
            }
        }
        // Names are queried in one batch for each entity after the loop, not once per row.
        putNames(baseDataMap, "bos_user", users);
        putNames(baseDataMap, "bos_usergroup", groups);
        putNames(baseDataMap, "eb_templateentity", templates);
        putNames(baseDataMap, "eb_applytemplate", applyTemplates);
    }

    private static boolean isIncluded(DynamicObject record, Set<Long> selectedEntityIds, IModelCacheHelper modelCache,
        MemberPropCache propCache) {
        long entityId = record.getLong("entityid");
        // Id 0, a selected member and a property value are all accepted without expanding any
        // range.
        if (entityId == 0L || selectedEntityIds.contains(entityId) || propCache.getPropertyValue(entityId) != null) {
            return true;
        }
        // An org the cache does not know cannot be expanded, so its row is dropped.
        Member org = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
        if (org == null) {
            return false;
        }
        // The range is expanded from the org's number in the base tree, with a null view, and the
        // row stays when any covered member is selected. For example, a record on E01 whose range
        // covers E0101 is kept when only E0101 is selected.
        return modelCache.getMember(SysDimensionEnum.Entity.getNumber(), null, org.getNumber(), record.getInt("entity_range"))
            .stream().anyMatch(covered -> selectedEntityIds.contains(covered.getId()));
    }

    private static void putNames(Map<Long, BasedataPojo> baseDataMap, String entity, Set<Long> ids) {
        // An empty id set skips the query.
        if (ids.isEmpty()) {
            return;
        }
        // putIfAbsent keeps names that are already present, such as the org names set in the loop.
        for (DynamicObject object : QueryServiceHelper.query(entity, "id,name,number", new QFilter("id", QCP.in, ids).toArray())) {
            baseDataMap.putIfAbsent(object.getLong("id"), new BasedataPojo(object.getLong("id"), object.getString("name"),
                object.getString("number")));
        }
    }

    /** Puts the selected base data into the name map and their ids into ids. */
    public static void addToBaseDataMap(DynamicObjectCollection selected, Map<Long, BasedataPojo> baseDataMap, Set<Long> ids) {
        for (DynamicObject object : selected) {
            long id = object.getLong("id");
            ids.add(id);
            // put overwrites an existing entry, unlike the putIfAbsent calls elsewhere.
            baseDataMap.put(id, new BasedataPojo(id, object.getString("name"), object.getString("number")));
        }
    }

    /** The user groups by id. */
    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> userGroupIds) {
        // The LinkedHashMap keeps the query's order, and its keys are the id objects as the query
        // returns them.
        Map<Object, DynamicObject> groups = new LinkedHashMap<>(16);
        for (DynamicObject group : QueryServiceHelper.query("bos_usergroup", "id,name,number",
            new QFilter("id", QCP.in, userGroupIds).toArray())) {
            groups.put(group.get("id"), group);
        }
        return groups;
    }

    /**
     * Adds the member's ancestors in the dimension's base tree to the ids to query, with their
     * names; the walk stops at an id already in ancestors, whose own ancestors are added already.
     */
    public static void addAncestors(Set<Long> ancestors, Dimension dimension, List<Long> toQueryEntityIds,
        Map<Long, BasedataPojo> baseDataMap, Long memberId) {
        // The walk starts from the member in the base tree, with a null view; an unknown member
        // adds nothing.
        Member member = dimension.getMember(null, memberId);
        while (member != null && member.getParentId() != null) {
            Member parent = dimension.getMember(null, member.getParentId());
            // A false result from ancestors.add means an earlier call already added this parent.
            // For E0101 and then E0102 under E01 > E, the first call adds E01 and E, and the
            // second stops at E01 at once.
            if (parent == null || !ancestors.add(parent.getId())) {
                return;
            }
            // Because of the check above, an id enters toQueryEntityIds only once across calls
            // that share the same ancestors set.
            toQueryEntityIds.add(parent.getId());
            baseDataMap.put(parent.getId(), new BasedataPojo(parent.getId(), parent.getName(), parent.getNumber()));
            member = parent;
        }
    }
}
