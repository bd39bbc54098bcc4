/*
 * Finds report process records for a set of dimension-member combinations. getReportProcessIds
 * resolves the member numbers in DataTracking through the model cache. It then collects template
 * distributions from report schemes or from tasks, keeping only those whose organisation scope
 * reaches a requested entity via checkOrgRange. Placeholder variables of the schemes or task lists
 * are read so that a remote member-quote service can narrow the template ids further. The
 * remaining templates are joined with t_eb_reportprocess rows for the requested entities, and each
 * matching row becomes one ReportProcessPojo per distribution of its template.
 */
package kd.epm.eb.common.sdk.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 根据实体维的公司和单据类型的关系，查询报表流程id
 */
public class ReportSDKUtils {

    private static final Log log = LogFactory.getLog(ReportSDKUtils.class);

    /**
     * Input of getReportProcessIds. In members, keys are dimension numbers and values are member
     * numbers, resolved in the view that the business model assigns to each dimension.
     */
    public static class DataTracking {
        public Long modelId = null; // 模型id
        public Long busModelId = null; // 业务模型id
        /**
         * When set, this limits the report-scheme query to this one scheme and is the only id used
         * to read placeholder variables; the task query does not read it.
         */
        public Long taskListOrRptSchemaId = null; // 任务列表或者报表方案id
        public List<Map<String, String>> members; // 多组成员，一组成员下所有维度的成员and关系，多组or关系
    }

    /**
     * One distribution of a template to an organisation scope, built from one row of the scheme or
     * task query; getReportProcessIds groups these by templateId and emits one result per entry.
     */
    public static class TemplateDist {
        /**
         * When the scheme row has no template id, this falls back to the apply-template id and
         * isApplyTemplate becomes true.
         */
        public Long templateId = null;
        public boolean isApplyTemplate = false; // 是否为应用模板
        public Long viewId = null; // 组织视图id
        public Long orgId = null; // 组织id
        /**
         * Compared with ONLY in checkOrgRange: ONLY matches the organisation member itself, and
         * any other value is expanded into a member range through the model cache.
         */
        public int range = RangeEnum.ONLY.getIndex(); // 作用范围
        /**
         * Set only by the task query; getReportProcessIds uses its presence to classify a result
         * as TASK rather than REPORT.
         */
        public Long taskListId = null;
        /**
         * Holds the report scheme id in report mode and the task id in task mode.
         */
        public Long taskId = null;
    }
    
    /**
     * Returns a new instance on every call; the class has no instance fields, so all working state
     * comes from the arguments.
     */
    public static ReportSDKUtils get() {
        return new ReportSDKUtils();
    }

    /**
     * 获取报表流程id
     * <li>1.固定维度+组织维度 2.成员引用过滤</li>
     */
    public List<ReportProcessPojo> getReportProcessIds(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, ProcessTypeEnum processTypeEnum) {

        // With no member groups there is nothing to match, so no queries are run.
        if (dataTracking.members == null || dataTracking.members.isEmpty()) {
            return Collections.emptyList();
        }

        // memberIdMap unions member ids per dimension number across all groups and is used for
        // entity filtering and range checks; dimMemberIds keeps each group apart, keyed by
        // dimension id, for the member-quote service.
        Map<String, Set<Long>> memberIdMap = Maps.newHashMapWithExpectedSize(64);
        List<Map<Long, Long>> dimMemberIds = new ArrayList<>(dataTracking.members.size());
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
        dataTracking.members.forEach(_member -> {
            Map<Long, Long> dimMemberId = new HashMap<>(_member.size());
            dimMemberIds.add(dimMemberId);
            for (Map.Entry<String, String> entry : _member.entrySet()) {
                Dimension _dimension = modelCache.getDimension(entry.getKey());
                Long _viewId = viewIds.get(_dimension.getNumber());
                // Numbers that do not resolve in the dimension's view are dropped silently; a
                // group whose members all fail stays in dimMemberIds as an empty map.
                Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
                if (tmpMember != null) {
                    Set<Long> _memberIds = memberIdMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                    _memberIds.add(tmpMember.getId());
                    dimMemberId.put(_dimension.getId(), tmpMember.getId());
                }
            }
        });

        // Entity ids drive both the organisation-range checks and the final fentity filter, so at
        // least one resolved entity member is required.
        Set<Long> entityIds = memberIdMap.get(SysDimensionEnum.Entity.getNumber());
        if (entityIds == null || entityIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common", new Object[] {}));
        }

        // 查询模板id下的过滤条件
        List<TemplateDist> templateDists = new LinkedList<>();
        // For any other process type no templates are collected, and the method ends with an empty
        // result.
        if (ProcessTypeEnum.REPORT == processTypeEnum) {
            templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
        }
        if (ProcessTypeEnum.TASK == processTypeEnum) {
            templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
        }

        // 获取报表方案占位符的value
        Set<Long> taskListOrRptSchemaIds = new LinkedHashSet<>();
        // In report mode taskId holds the report scheme id; in task mode the task list id is taken,
        // as an explicit taskListOrRptSchemaId would give it. Their placeholder variables are read.
        taskListOrRptSchemaIds.addAll(templateDists.stream().map(t -> IDUtils.isNotNull(t.taskListId) ? t.taskListId : t.taskId).collect(Collectors.toSet()));
        // Null when there is neither an explicit id nor any distribution; otherwise it maps
        // variable number to member id.
        Map<Long, Long> variableMap = queryVariable(dataTracking, taskListOrRptSchemaIds);

        Set<Long> templateIds = new LinkedHashSet<>();
        templateIds.addAll(templateDists.stream().map(t -> t.templateId).collect(Collectors.toSet()));
        // A template can be distributed by several schemes or tasks; keeping all of them lets each
        // process row fan out into one result per distribution.
        Map<Long, List<TemplateDist>> templateDistMap = new HashMap<>(templateDists.size());
        templateDists.forEach(t -> {
            List<TemplateDist> _dists = templateDistMap.computeIfAbsent(t.templateId, f -> new ArrayList<>());
            _dists.add(t);
        });

        log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));
        // 查询模板
        Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,number,name",
            new QFilter("id", "in", templateIds).toArray());
        if (templates != null) {
            // Used only for number and name; a template missing here still yields results, just
            // without those two fields.
            templateMap = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        }

        // 按成员引用过滤templateId
        Object result = DispatchServiceHelper.invokeBizService("epm", "eb", 
                "MemberQuoteService", "filterQuote", new Object[] {dataTracking.modelId, dataTracking.busModelId, templateIds, variableMap, dimMemberIds});
        // A null or non-Set reply leaves templateIds unfiltered; a returned Set can only narrow
        // the ids through the intersection, never add to them.
        if (result instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<Long> _templateIds = (Set<Long>) result;
            if (_templateIds != null) {
                // 取交集
                templateIds.retainAll(_templateIds);
                log.info("ReportSDK-filter-template:" + JSON.toJSONString(templateIds));
            }
        }

        // 查询报表流程
        List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(64);
        // 过滤得到报表流程id
        if (!templateIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append(
                "select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess where fmodel = ?",
                dataTracking.modelId);
            // The entity filter uses the union of requested entities, not each distribution's own
            // organisation scope.
            sql.append(" and ").appendIn("ftemplate", templateIds.toArray());
            sql.append(" and ").appendIn("fentity", entityIds.toArray());
            try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        // Members are resolved once per row, outside the distribution loop; any
                        // the cache cannot find are left out of the member list below.
                        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), row.getLong("fentity"));
                        Member version = modelCache.getMember("Version", row.getLong("fversion"));
                        Member datatype = modelCache.getMember("DataType", row.getLong("fdatatype"));
                        Member period = modelCache.getMember("BudgetPeriod", row.getLong("fperiod"));
                        List<TemplateDist> _templates = templateDistMap.get(row.getLong("ftemplate"));
                        if (_templates != null) {
                            for (TemplateDist _dist : _templates) {
                                ReportProcessPojo rptProc = new ReportProcessPojo();
                                rptProc.setReportProcessIdLong(row.getLong("fid"));
                                
                                rptProc.setReportOrTaskIdLong(_dist.taskId); // 报表方案或任务id
                                rptProc.setTaskListIdLong(_dist.taskListId); // 任务列表id
                                // 报表或任务
                                if (IDUtils.isNotNull(rptProc.getTaskListIdLong())) {
                                    if (ProcessTypeEnum.TASK != processTypeEnum) {
                                        continue;
                                    }
                                    rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
                                }
                                else {
                                    if (ProcessTypeEnum.REPORT != processTypeEnum) {
                                        continue;
                                    }
                                    rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
                                }
                                
                                rptProc.setTemplatePojo(new TemplatePojo());
                                rptProc.getTemplatePojo().setTemplateIdLong(_dist.templateId);
                                
                                DynamicObject _template = templateMap.get(_dist.templateId);
                                if (_template != null) {
                                    rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number"));
                                    rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name"));
                                }
                                
                                // List order is entity, version, data type, period, each present
                                // only if resolved.
                                rptProc.setMemberPojoList(new ArrayList<>());
                                if (entity != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(entity));
                                }
                                if (version != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(version));
                                }
                                if (datatype != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(datatype));
                                }
                                if (period != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(period));
                                }
                                
                                rptProc.setStatusString(row.getString("fstatus"));
                                
                                rptProcess.add(rptProc);
                            }
                        }

                    }
                }
            }
        }

        return rptProcess;
    }

    /**
     * 查询范围模板
     */
    private List<TemplateDist> queryTemplateIdByReport(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Set<Long>> memberIdMap) {
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<Long> entityIds = memberIdMap.get(SysDimensionEnum.Entity.getNumber());
        SqlBuilder sql = new SqlBuilder();
        sql.append(
            "select s.fid, s.forgviewid, t.ftemplateid, t.fapplytemplateid, t.forgid, t.forgrange from t_eb_templateorg t"
                + " join t_eb_rptscheme s on t.fschemeid = s.fid where s.fmodelid = ? and s.fbizrangeid = ? and s.fstatus = '1'",
            dataTracking.modelId, dataTracking.busModelId);

        // Without an explicit id, every active scheme of the model and business model that has a
        // row in t_eb_schemeassign is searched; with one, only that scheme is searched.
        if (IDUtils.isNull(dataTracking.taskListOrRptSchemaId)) { // 没有任务列表或者报表方案id
            sql.append(
                "and s.fid in (select fschemeid  from t_eb_schemeassign where fmodelid = ? and fbizrangeid = ?",
                dataTracking.modelId, dataTracking.busModelId);
            sql.append(")");
        }
        else {
            sql.append(" and s.fid = ?", dataTracking.taskListOrRptSchemaId);
        }

        List<TemplateDist> templateDists = Lists.newLinkedList();
        // Caches range expansions for this call only, so rows sharing an organisation and range
        // query the model cache once.
        Map<String, Set<Long>> entityRangeMap = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryTemplateBySchema", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    TemplateDist templateDist = new TemplateDist();
                    templateDist.templateId = row.getLong("ftemplateid");
                    // Rows that distribute an apply template carry it in fapplytemplateid instead,
                    // and the flag records which column was used.
                    if (IDUtils.isNull(templateDist.templateId)) {
                        templateDist.templateId = row.getLong("fapplytemplateid");
                        templateDist.isApplyTemplate = true;
                    }
                    templateDist.viewId = row.getLong("forgviewid");
                    templateDist.orgId = row.getLong("forgid");
                    templateDist.range = row.getInteger("forgrange");
                    templateDist.taskId = row.getLong("fid"); // 报表方案id

                    // Rows whose organisation scope contains none of the requested entities are
                    // discarded.
                    if (checkOrgRange(entityDim, templateDist, entityIds, entityRangeMap, modelCache)) {
                        templateDists.add(templateDist);
                    }

                }
            }
        }
        return templateDists;
    }

    /**
     * 查询任务模板
     */
    private List<TemplateDist> queryTemplateIdByTask(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Set<Long>> memberIdMap) {
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<Long> entityIds = memberIdMap.get(SysDimensionEnum.Entity.getNumber());
        SqlBuilder sql = new SqlBuilder();

        // The first pass maps every task of the model's task lists to its task list id; unlike the
        // report query, taskListOrRptSchemaId is not applied here.
        sql.append(
            "select fid, ftasklistid from t_eb_task where ftasklistid in (select fid from t_eb_tasklist where fmodelid = ? and fbizmodelid = ?",
            dataTracking.modelId, dataTracking.busModelId);

        sql.append(")");
        Map<Long, Long> taskIds = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("queryTaskId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    taskIds.put(row.getLong("fid"), row.getLong("ftasklistid"));
                }
            }
        }
        List<TemplateDist> templateDists = Lists.newLinkedList();
        // Without tasks the second query is not run, so its IN list is never empty.
        if (!taskIds.isEmpty()) {
            Map<String, Set<Long>> entityRangeMap = Maps.newLinkedHashMap();
            sql = new SqlBuilder();
            // Active saved task distributions are joined to t_eb_taskreftemplate by task id to
            // obtain the template of each distribution.
            sql.append(
                "select t.fid, t.ftaskid, t.forgid, t.forgrange, t.forgviewid, tt.ftemplateid from t_eb_tasksave t"
                    + " join t_eb_taskreftemplate tt on t.ftaskid = tt.fid where ");
            sql.appendIn("t.ftaskid", taskIds.keySet().toArray());
            sql.append(" and t.ftaskstatus = '1'");

            try (DataSet ds = DB.queryDataSet("queryTemplateByTask", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        TemplateDist templateDist = new TemplateDist();
                        templateDist.templateId = row.getLong("ftemplateid");
                        templateDist.viewId = row.getLong("forgviewid");
                        templateDist.orgId = row.getLong("forgid");
                        templateDist.range = row.getInteger("forgrange");
                        templateDist.taskId = row.getLong("ftaskid");
                        templateDist.taskListId = taskIds.get(templateDist.taskId);

                        if (checkOrgRange(entityDim, templateDist, entityIds, entityRangeMap, modelCache)) {
                            templateDists.add(templateDist);
                        }

                    }
                }
            }
        }
        return templateDists;
    }

    /**
     * 获取报表方案占位符的成员id
     */
    private Map<Long, Long> queryVariable(DataTracking dataTracking, Set<Long> taskListOrRptSchemaIds) {

        // With neither an explicit id nor collected ids there is nothing to read, and null is
        // returned instead of an empty map; the caller passes it on unchanged.
        if (IDUtils.isNull(dataTracking.taskListOrRptSchemaId)
            && (taskListOrRptSchemaIds == null || taskListOrRptSchemaIds.isEmpty())) {
            return null;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fvariablenumber, fvariablejsontext from t_eb_taskvariableset where ");
        // An explicit id takes priority, and the collected ids are then ignored.
        if (IDUtils.isNotNull(dataTracking.taskListOrRptSchemaId)) {
            sql.append("fid = ?", dataTracking.taskListOrRptSchemaId);
        }
        else {
            sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
        }

        Map<Long, Long> variableMap = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryRefVar", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Only the id entry of the JSON object is kept: {"id":123} stored under
                    // variable number 7 gives 7 -> 123. Later rows with the same variable number
                    // overwrite earlier ones, and rows whose JSON cannot be parsed are skipped.
                    String json = row.getString("fvariablejsontext");
                    if (StringUtils.isNotEmpty(json)) {
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> memberMap = (Map<String, Object>) JSON.parseObject(json, Map.class);
                            if (memberMap != null) {
                                Object memberId = memberMap.get("id");
                                if (memberId != null) {
                                    variableMap.put(row.getLong("fvariablenumber"), IDUtils.toLong(memberId));
                                }
                            }
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return variableMap;
    }

    /**
     * Cached index of the single-member range, compared against each distribution's range.
     */
    private static final int ONLY = RangeEnum.ONLY.getIndex();

    private boolean checkOrgRange(Dimension entityDim, TemplateDist templateDist, Set<Long> entityIds,
        Map<String, Set<Long>> entityRangeMap, IModelCacheHelper modelCache) {
        boolean hasInclude = false;
        // The organisation id is looked up in the distribution's own view; an id not found there
        // makes the check fail.
        Member member = entityDim.getMember(templateDist.viewId, templateDist.orgId);
        if (member != null) {
            if (templateDist.range == ONLY) {
                hasInclude = entityIds.contains(member.getId());
            }
            else {
                // The key joins view, member number and range, so view 5, number A01 and range r
                // give 5@A01@r, and identical scopes from different rows share one expansion.
                String rangeKey = templateDist.viewId + "@" + member.getNumber() + '@' + templateDist.range;
                Set<Long> tmpRangeIds = entityRangeMap.get(rangeKey);
                if (tmpRangeIds == null) {
                    List<Member> memberRange = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                        templateDist.viewId, member.getNumber(), templateDist.range);
                    tmpRangeIds = memberRange.stream().filter(Objects::nonNull).map(BaseCache::getId)
                        .collect(Collectors.toSet());
                    entityRangeMap.put(rangeKey, tmpRangeIds);
                }

                // One requested entity inside the expanded scope is enough to keep the
                // distribution.
                for (Long _entityId : entityIds) {
                    if (tmpRangeIds.contains(_entityId)) {
                        hasInclude = true;
                        break;
                    }
                }
            }
        }

        return hasInclude;
    }
}
