/*
 * Builds the rows of a report listing template permissions for one model, read from
 * eb_templateuser_entity. query() first turns each filter field (model, user or user group,
 * template, entity) into a QFilter through the add*QFilter helpers. Along the way they fill
 * baseDataMap with an id to name/number pair for every id they resolve, so rows can be labelled
 * without further lookups. addUserQFilter also records a group-to-user map so that grants made to
 * a selected user's group show up under that user. Each matching record becomes an 11-slot
 * Object[] row, and the rows are wrapped in an Algo DataSet using the row meta from
 * TemplatePermQueryUtil.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class UserTemplatePermListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the Algo key for the DataSet built at the end of query().
     */
    private final String algoKey = this.getClass().getName();
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filter = reportQueryParam.getFilter();
        QFBuilder qfBuilder= new QFBuilder();
        Map<Long, BasedataPojo> baseDataMap=new HashMap<>(16);
        // 模型
        addModelQFilter(qfBuilder, filter, baseDataMap);
        // 用户类型/用户
        Map<Long,Long> usrGroupMap=new HashMap<>(16);// 用户组-用户映射关系
        // Fills usrGroupMap with group id to user id entries, but only when individual users are
        // selected in the filter.
        addUserQFilter(qfBuilder, filter, usrGroupMap, baseDataMap);
        // 业务模板类型/业务模板
        addTemplateQFilter(qfBuilder, filter, baseDataMap);
        // 组织和属性
        Set<Long> selectedEntityIds=new HashSet<>(16);
        // selectedEntityIds receives only the member ids picked in the filter. The ancestor and
        // property-value ids added to the query are not included, and both this set and
        // baseDataMap go to removeNotIncludeRecord.
        addEntityQFilter(qfBuilder, filter, selectedEntityIds, baseDataMap);

        List<Object[]> data = new ArrayList<>(10);
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype", qfBuilder.toArrays());
        // 过滤掉查询出来的数据中不需要的记录
        TemplatePermQueryUtil.removeNotIncludeRecord(records,baseDataMap,selectedEntityIds, getModelIdByFilter(filter));
        if (records.size()!=0){
            for (DynamicObject record : records) {
                // Row slots: 0 user type, 1 and 2 user name and number, 3 model name, 4 to 6
                // template type, name and number, 7 and 8 entity name and number, 9 range name, 10
                // source text.
                Object[] datum = new Object[11];
                // 用户类型、用户名称、用户编码
                long userId = record.getLong("userid");
                String userType = record.getString("usertype");
                UserTypeEnum userTypeEnum = UserTypeEnum.getUserTypeByCode(userType);
                Long refUserId = usrGroupMap.get(userId);
                // A hit means the grant belongs to a group of a selected user. For example, if
                // user 100 is in group 500, usrGroupMap holds 500 to 100. A record with userid 500
                // then puts the group's name in slot 10 and is shown as user 100 with type USER.
                if (refUserId != null){
                    setBaseDataValue(baseDataMap,userId,"name",datum,10);
                    userId = refUserId; // 把数据的用户组id替换成对应的用户id。
                    userTypeEnum = UserTypeEnum.USER;
                }
                setValue(userTypeEnum.getDesc(),datum,0);
                setBaseDataValue(baseDataMap,userId,"name",datum,1);
                setBaseDataValue(baseDataMap,userId,"number",datum,2);
                // 模型名称
                Long modelId = record.getLong("modelid");
                setBaseDataValue(baseDataMap,modelId,"name",datum,3);
                // 业务模板类型，业务模板名称、业务模板编码
                String templateType = record.getString("templatetype");
                Long template  = null;
                TemplateTypeEnum templateTypeEnum =null;
                // The template id is read from applytemplate or templateid depending on the
                // record's type. For any other type both stay null, so slots 4 to 6 are left
                // empty.
                if (TemplateTypeEnum.APPLY.getCode().equals(templateType)){
                    template = record.getLong("applytemplate");
                    templateTypeEnum = TemplateTypeEnum.APPLY;

                } else if (TemplateTypeEnum.BUDGET.getCode().equals(templateType)){
                    template = record.getLong("templateid");
                    templateTypeEnum = TemplateTypeEnum.BUDGET;
                }
                if (templateTypeEnum != null){
                    setValue(templateTypeEnum.getDesc(),datum,4);
                }
                setBaseDataValue(baseDataMap,template,"name",datum,5);
                setBaseDataValue(baseDataMap,template,"number",datum,6);
                // 执行权限维度名称、编码
                Long entityId = record.getLong("entityid");
                String entityRange = record.getString("entity_range");
                setBaseDataValue(baseDataMap,entityId,"name",datum,7);
                setBaseDataValue(baseDataMap,entityId,"number",datum,8);
                // Runs before the range check, so slot 10 may end up holding both the group name
                // and the property label.
                setSourceValue(filter,datum,entityId); // 来源，成员还是属性
                // Entity id 0 is the all-organizations entry added in addEntityQFilter, so no
                // range name is shown for it. A non-numeric entity_range would make parseInt
                // throw.
                if (0!=entityId && StringUtils.isNotEmpty(entityRange)){
                    setValue(RangeEnum.getRangeByVal(Integer.parseInt(entityRange)).getName(),datum,9);
                }
                data.add(datum);
            }
        }
        Algo algo = Algo.create(algoKey);
        return algo.createDataSet(data.iterator(),TemplatePermQueryUtil.getRowMeta());
    }

    /**
     * Marks slot 10 only when the entity id is a custom property value in this model's
     * member-property cache. The model id is read from the filter again on each call.
     */
    private void setSourceValue(FilterInfo filter, Object[] datum, Long propertyValueId) {
        long modelId = getModelIdByFilter(filter);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propertyValueId);
        if (propertyValue ==null ){
            return;
        }
        String property = ResManager.loadKDString("属性", "UserTemplatePermListDataPlugin_0", "epm-eb-formplugin", new Object[0]);
        Object source = datum[10];
        // Appends with a semicolon after the group name written for group grants, giving for
        // example "GroupName;属性", and otherwise writes the label alone.
        if (source != null){
            datum[10] = source.toString()+";"+property ;
        }
        else {
            datum[10] = property;
        }
    }

    private void setBaseDataValue(Map<Long, BasedataPojo> baseDataMap, Long baseDataId, String baseDataField,
                                  Object[] datum, int column) {
        // A null id or an id missing from baseDataMap leaves the slot null. A field other than
        // name or number writes an empty string.
        if (baseDataId == null){
            return;
        }
        BasedataPojo basedataPojo = baseDataMap.get(baseDataId);
        if (basedataPojo == null){
            return;
        }
        String showValue = "";
        switch (baseDataField){
            case "name":
                showValue = basedataPojo.getName();
                break;
            case "number":
                showValue = basedataPojo.getNumber();
                break;
            default:break;
        }
        setValue(showValue,datum,column);

    }

    private void setValue(String showValue, Object[] datum, int column) {
        datum[column] = showValue;
    }

    /**
     * 模型过滤
     * @param qfBuilder
     * @param filter
     * @param baseDataMap
     */
    private void addModelQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        // The model filter is always added, and the call also registers the model's name and
        // shownumber in baseDataMap for slot 3.
        QFilter model = new QFilter("modelid", QCP.equals,getModelIdByFilter(filter,baseDataMap));
        qfBuilder.add(model);
    }

    private long getModelIdByFilter(FilterInfo filter){
       return  getModelIdByFilter(filter,null);
    }

    /**
     * Passing a null map only reads the id. Callers that need labels pass the map so the model's
     * BasedataPojo is stored under its id.
     */
    private long getModelIdByFilter(FilterInfo filter,Map<Long, BasedataPojo> baseDataMap) {
        DynamicObject selectModel = filter.getDynamicObject("selectmodel");
        long modelId = selectModel.getLong("id");
        if (baseDataMap!=null){
            BasedataPojo basedataPojo = new BasedataPojo(modelId, selectModel.getString("name"), selectModel.getString("shownumber"));
            baseDataMap.put(modelId,basedataPojo);
        }
        return modelId;
    }

    private void addUserQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long,Long> usrGroupMap, Map<Long, BasedataPojo> baseDataMap) {
        String selectUserType = filter.getString("selectusertype");
        // With a user type other than USER or USERGROUP, or an empty selection, no user condition
        // is added and all users of the model are listed.
        if (UserTypeEnum.USER.getCode().equals(selectUserType)){
            DynamicObjectCollection selectUsers = filter.getDynamicObjectCollection("selectuser");
            if (selectUsers == null || selectUsers.size()==0){ // 为空不加过滤条件
                return;
            }
            Set<Long> userIds = new HashSet<>(16);
            TemplatePermQueryUtil.addToBaseDataMap(selectUsers, baseDataMap, userIds);
            // 用户对应的用户组
            Map<Long, Long> usrGrpUserList = TemplatePermServiceHelper.getUsrGrpUserList(userIds);
            Set<Long> userGroupIds = new HashSet<>(16);
            usrGrpUserList.forEach((key,value)->{
                usrGroupMap.put(value,key);
                userGroupIds.add(value);
            });
            // 用户组缓存
            Map<Object, DynamicObject> usrGrpInfoMap = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
            // Adds the group ids to the userid IN list so group grants are fetched, and stores
            // their names for slot 10.
            for(Map.Entry<Object, DynamicObject> entry : usrGrpInfoMap.entrySet()){
                Long usrGrpId = ConvertUtils.toLong(entry.getKey());
                userIds.add(usrGrpId);
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(usrGrpId, userGroup.getString("name"), userGroup.getString("number"));
                baseDataMap.put(usrGrpId,basedataPojo);
            }
            QFilter user = new QFilter("userid", QCP.in, userIds);
            qfBuilder.add(user);
        }else if (UserTypeEnum.USERGROUP.getCode().equals(selectUserType)){
            DynamicObjectCollection selectUserGroups = filter.getDynamicObjectCollection("selectusergroup");
            if (selectUserGroups == null || selectUserGroups.size()==0){ // 为空不加过滤条件
                return;
            }
            Set<Long> grpIds = new HashSet<>(16);
            TemplatePermQueryUtil.addToBaseDataMap(selectUserGroups, baseDataMap, grpIds);
            // Groups are matched directly on userid, and usrGroupMap stays empty, so these rows
            // keep their own user type and group labels.
            QFilter user = new QFilter("userid", QCP.in, grpIds);
            qfBuilder.add(user);
        }

    }


    private void addTemplateQFilter(QFBuilder qfBuilder, FilterInfo filter,Map<Long, BasedataPojo> baseDataMap) {
        String selectTemplateType = filter.getString("selecttemplatetype");
        DynamicObjectCollection selectTemplates=null;
        String templateField=null;
        // Budget templates filter on templateid and apply templates on applytemplate. Any other
        // type leaves templateField null, which returns before a filter is built.
        if (TemplateTypeEnum.BUDGET.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectbudgettpt");
            templateField= "templateid";
        } else if (TemplateTypeEnum.APPLY.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectapplytpt");
            templateField = "applytemplate";
        }
        // 未设置业务模版时，不设置过滤条件
        if (selectTemplates == null || selectTemplates.size()==0 ||StringUtils.isEmpty(templateField)){
            return;
        }
        Set<Long> templateIds=new HashSet<>(16);
        TemplatePermQueryUtil.addToBaseDataMap(selectTemplates,baseDataMap,templateIds);
        qfBuilder.add(new QFilter(templateField,QCP.in,templateIds));
    }

    private void addEntityQFilter(QFBuilder qfBuilder, FilterInfo filter, Set<Long> selectedEntityIds, Map<Long, BasedataPojo> baseDataMap) {
        String selectedEntityJson = filter.getString("selectedentity");

        // 未设置组织和属性时，不设置过滤条件
        if (StringUtils.isEmpty(selectedEntityJson)){
            return;
        }
        // The JSON maps a category index, as a string key, to a list of ids, split into property
        // values and members.
        Map<String,List<Long>> selectEntityIds = SerializationUtils.fromJsonString(selectedEntityJson,HashMap.class);
        if (selectEntityIds.size()==0){
            return ;
        }
        // 先处理属性，再把成员及其关联的属性值加入查询列表
        List<Long> toQueryEntityIds = selectEntityIds.computeIfAbsent(RangeF7PropertyCataEnum.Property.getIndex(), e -> new ArrayList<>(16));
        long modelId = getModelIdByFilter(filter);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Long toQueryEntityId : toQueryEntityIds) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(toQueryEntityId);
            // Ids not found in the member-property cache get no label, but they stay in the query
            // list.
            if (propertyValue == null){
                continue;
            }
            BasedataPojo basedataPojo = new BasedataPojo(toQueryEntityId, propertyValue.getName(), propertyValue.getNumber());
            baseDataMap.put(toQueryEntityId,basedataPojo);
        }

        List<Long> memberIds = selectEntityIds.get(RangeF7PropertyCataEnum.Member.getIndex());
        if (memberIds  != null && memberIds.size()!=0){
            // Selected members go both into the query list and into selectedEntityIds, which later
            // guides removeNotIncludeRecord.
            toQueryEntityIds.addAll(memberIds);
            selectedEntityIds.addAll(memberIds);
            // 根据成员id，获取对应的自定义属性值id，加入过滤条件
            List<CustomPropRelation> propRelations = memberPropCache.getPropRelations();
            propRelations.stream()
                    .filter(e -> memberIds.contains(e.getMemberId()))
                    .forEach(e->{
                        Long propValueId = e.getPropValueId();
                        // The contains check prevents duplicates when several selected members
                        // share a property value or the value was already chosen directly.
                        if (!toQueryEntityIds.contains(propValueId)){
                            toQueryEntityIds.add(propValueId);
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propValueId);
                            BasedataPojo basedataPojo = new BasedataPojo(propValueId, propertyValue.getName()
                                    , propertyValue.getNumber());
                            baseDataMap.put(propValueId,basedataPojo);
                        }
                    });
            // The ancestor set starts with the selected members themselves. addAncestors also
            // extends the query list and baseDataMap from the Entity dimension of the model cache.
            Set<Long> ancestors=new HashSet<>(memberIds);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (Long memberId : memberIds) {
                TemplatePermQueryUtil.addAncestors(ancestors,dimension,toQueryEntityIds, baseDataMap, memberId);
            }
            // Id 0 stands for a grant on all organizations, so it is matched whenever members are
            // selected. It is not added when only property values were chosen.
            toQueryEntityIds.add(0L); //所有组织的权限
        }
        // If neither category held ids, the list is empty and the IN condition has no values.
        QFilter entityQFilter = new QFilter("entityid", QCP.in, toQueryEntityIds);
        qfBuilder.add(entityQFilter);
    }


}
