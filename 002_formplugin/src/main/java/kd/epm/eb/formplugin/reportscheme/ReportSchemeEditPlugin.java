/*
 * Edits one report scheme. The user picks a business range and, optionally, an organization view.
 * Templates, organizations and organization properties are then chosen in three trees, and the
 * allocation entry lists the stored template-organization records that match those choices.
 * Allocating pairs each selected leaf template with each chosen organization and appends the new
 * rows, then reconciles report processes and saves the whole scheme; unallocating deletes rows
 * unless they already have reports. Model and business range ids are cached in the page cache, so
 * later calls read them without going back to the form fields.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * Handles three kinds of events besides the base plugin's: F7 list filtering for the business
 * range and view fields, tab switching, which shows or hides the range choice, and tree node
 * checks, which reload the allocation entry.
 */
public class ReportSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, TabSelectListener,
        TreeNodeCheckListener {

    private static final String TOOLBARAP = "toolbarap";
    /**
     * Item keys of the toolbar handled in itemClick. ALLOCATE is also passed to save as the key
     * that picks the "allocated" success message instead of the "saved" one.
     */
    private static final String SAVE = "btn_save";
    private static final String ASSIGN = "btn_assign";
    private static final String ALLOCATE = "btn_allocate";
    private static final String UNALLOCATE = "btn_unallocate";


    /**
     * Serves both as the business range field key and as the page cache key that holds the range
     * id as text, which getBizRangeId reads before the field.
     */
    private static final String BIZRANGE = "bizrange";
    /**
     * Organization view field. When it is empty, getOrgView falls back to the entity view of the
     * business range, so every tree and member lookup still has a view to work in.
     */
    private static final String VIEWRANGE = "orgview";
    private static final String NUMBER = "number";
    /**
     * Apply scope field. afterSetBgDefaultField forces it to "1" and hides it, and getScheme
     * copies it into the saved scheme with toString.
     */
    private static final String APPLYSCOPE = "applyscope";
    /**
     * Key used three ways: as the custom parameter that carries the model id into the form, as the
     * page cache entry for that id, and as the model field.
     */
    private static final String MODEL = "model";
    private static final String SHOWWAY = "showway";
    /**
     * Entry grid of allocation rows. Each row holds template number, name, id and type, the
     * organization reference, range, allocation time and the stored record id in id1.
     */
    private static final String ALLOCATEENTITY = "allocateentity";
    // allocation records shown by template
    private static final String SHOWWAY_TEMP = "1";
    // allocation records shown by organization
    private static final String SHOWWAY_ORG = "2";

    /**
     * Show type of the template tree nodes. Its value, one of the TYPE_ constants, is turned into
     * a ShowTypeEnum when the tree is built.
     */
    private static final String TEMPSHOWTYPE = "tempshowtype";

    /**
     * Values of the template and organization show-type fields. afterLoadData sets both fields to
     * TYPE_NAME.
     */
    public static final String TYPE_NAME = "2";
    public static final String TYPE_NAMEANDNUMBER = "3";
    public static final String TYPE_NUMBER = "1";
    private static final String ORGSHOWTYPE = "orgshowtype";
    /**
     * Range applied to organizations checked in the organization tree. Organizations reached
     * through a property always use RangeEnum.VALUE_10 instead.
     */
    private static final String ORGRANGETYPE = "orgrangetype";
    public static final String TEMPLATETREE = "templatetree";
    /**
     * Page cache key of the template tree as JSON. getTemplateType deserializes it to read a
     * node's template type, and the search listeners hand it to TreeSearchUtil.
     */
    private static final String TEMPLATETREE_CACHE = "templatetree_cache";
    /**
     * Page cache key of template ids. Only cleanEntryAndTree touches it here, removing it together
     * with the tree cache.
     */
    public static final String TEMPLATECACHEIDS = "cacheTmpIds";
    /**
     * Page cache key under which the checked template ids are stored, Base64-serialized, just
     * before the template tree is rebuilt on a show type change.
     */
    public static final String TEMPLATE_CHECKEDIDS_CACHE = "cache_selected_template";
    // depth used when looking up a node in the cached template tree
    public static final int MAX_LEVEL = 20;
    /**
     * Search box and previous/next buttons of the template tree. The organization and property
     * trees below have the same three controls.
     */
    private static final String TEMPSEARCHAP = "tempsearchap";
    private static final String TEMPBEFORE = "tempbefore";
    private static final String TEMPNEXT = "tempnext";
    private static final String ORG_TREE = "orgtree";
    private static final String ORG_TREE_CACHE = "orgtreecache";
    private static final String ORGSEARCHAP = "orgsearchap";
    private static final String ORGBEFORE = "orgbefore";
    private static final String ORGNEXT = "orgnext";

    private static final String PROP_TREE = "proptree";
    private static final String PROP_TREE_CACHE = "proptreecache";
    private static final String PROPSEARCHAP = "propsearchap";
    private static final String PROPBEFORE = "propbefore";
    private static final String PROPNEXT = "propnext";

    /**
     * Action id of the assign dialog's close callback, matched in closedCallBack.
     */
    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
        this.addClickListeners(TEMPBEFORE,TEMPNEXT,ORGBEFORE,ORGNEXT,PROPBEFORE,PROPNEXT);
        Tab tabap = this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
        BasedataEdit bizRange = this.getControl(BIZRANGE);
        bizRange.addBeforeF7SelectListener(this);

        BasedataEdit viewRange = this.getControl(VIEWRANGE);
        viewRange.addBeforeF7SelectListener(this);

        Search search = this.getView().getControl(TEMPSEARCHAP);
        // Text that is null or empty only raises a tip. Other text is lowercased and trimmed, then
        // searched in the tree against its JSON cache. Whitespace-only text passes the check and
        // is searched as an empty string.
        search.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(ReportSchemeEditPlugin.TEMPLATETREE, ReportSchemeEditPlugin.TEMPLATETREE_CACHE));
        });

        Search orgSearch = this.getView().getControl(ORGSEARCHAP);
        orgSearch.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(ReportSchemeEditPlugin.ORG_TREE, ReportSchemeEditPlugin.ORG_TREE_CACHE));
        });

        Search propSearch = this.getView().getControl(PROPSEARCHAP);
        propSearch.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(ReportSchemeEditPlugin.PROP_TREE, ReportSchemeEditPlugin.PROP_TREE_CACHE));
        });

        TreeView treeView = this.getControl(TEMPLATETREE);
        // All three trees share treeNodeCheck, so checking or unchecking a node in any of them
        // reloads the allocation entry.
        treeView.addTreeNodeCheckListener(this);

        TreeView orgTreeView = this.getControl(ORG_TREE);
        orgTreeView.addTreeNodeCheckListener(this);

        TreeView propTreeView = this.getControl(PROP_TREE);
        propTreeView.addTreeNodeCheckListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        setInitData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        this.getModel().setValue(SHOWWAY, SHOWWAY_TEMP);
        this.getModel().setValue(TEMPSHOWTYPE, TYPE_NAME);
        this.getModel().setValue(ORGSHOWTYPE, TYPE_NAME);
        this.getModel().setValue(ORGRANGETYPE, RangeEnum.VALUE_10.getValue());
        setInitData();
    }

    /**
     * Needs the model id as a custom parameter. Without one it shows an error and returns, so the
     * grid layout, the caches and the trees are left untouched.
     */
    private void setInitData() {
        String model = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。", "ReportSchemeEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        allocateRecordShowWayChange(SHOWWAY_TEMP);
        // The model id goes into the page cache before refreshAllEntry runs, because each refresh
        // resolves the model through getModelId, which reads the cache first.
        this.getPageCache().put(MODEL, model);
        this.getModel().setValue(MODEL, model);
        // Passing false makes the entry reload stored records instead of deleting them.
        refreshAllEntry(false);
    }

    /**
     * Trees are rebuilt before the entry because refreshAllocateEntry filters stored records by
     * the current selections in those trees. When isNeedDelete is true, the scheme's stored
     * records are deleted and the entry stays empty.
     */
    private void refreshAllEntry(boolean isNeedDelete) {
        refreshTemplateTree();
        refreshOrgTree();
        refreshAllocateEntry(isNeedDelete);
    }

    /**
     * Builds the organization tree and the organization property tree from the same show type and
     * view. When no view id can be resolved, null or 0, both trees are left as they were.
     */
    private void refreshOrgTree() {
        Long orgView = getOrgView();
        if (orgView == null || orgView == 0) {
            return;
        }

        ReportSchemeEditHelper.refreshOrgTree(ShowTypeEnum.getShowTypeByValue((String) this.getModel().getValue(ORGSHOWTYPE))
                , this.getModelId(), this.getControl(ORG_TREE), this.getPageCache(), ORG_TREE_CACHE, orgView);
        ReportSchemeEditHelper.refreshOrgPropTree(ShowTypeEnum.getShowTypeByValue((String) this.getModel().getValue(ORGSHOWTYPE))
                , this.getModelId(), this.getControl(PROP_TREE), this.getPageCache(), PROP_TREE_CACHE, orgView);
    }

    private void refreshTemplateTree() {
        TreeView treeView = this.getControl(TEMPLATETREE);
        // Nodes are removed first, and the helper refills the tree and its JSON cache for the
        // current show type, business range and model. The list passed in starts empty.
        treeView.deleteAllNodes();
        List<TreeNode> selectTreeNodeList = new ArrayList<>(16);
        ReportSchemeEditHelper.getAllNode(ShowTypeEnum.getShowTypeByValue((String) this.getModel().getValue(TEMPSHOWTYPE)),
                selectTreeNodeList, this.getPageCache(), ReportSchemeEditPlugin.TEMPLATETREE_CACHE,
                this.getBizRangeId(), this.getModelId(), treeView);
    }

    @Override
    public Long getModelId() {
        String modelid = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelid)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
            if (value == null) {
                return 0L;
            }
            modelid = value.getString("id");
            this.getPageCache().put(MODEL, modelid);
        }
        return Long.parseLong(modelid);
    }

    private long getBizRangeId() {
        // Same lookup as getModelId for the business range: cache, then field, then 0 when neither
        // has a value.
        String bizRangeId = this.getPageCache().get(BIZRANGE);
        if (StringUtils.isEmpty(bizRangeId)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(BIZRANGE);
            if (value == null) {
                return 0;
            }
            bizRangeId = value.getString("id");
            this.getPageCache().put(BIZRANGE, bizRangeId);
        }
        return Long.parseLong(bizRangeId);
    }

    private Long getOrgView() {
        // With a view chosen, its id is used. Otherwise BusinessModelServiceHelper supplies the
        // entity-dimension view of the business range, which may still be null or 0.
        // refreshOrgTree checks for that case.
        DynamicObject value = (DynamicObject) this.getModel().getValue(VIEWRANGE);
        if (value != null) {
            return value.getLong("id");
        }
        // no view chosen: fall back to the entity view of the business range
        return BusinessModelServiceHelper.getInstance().getViewId(getBizRangeId(), SysDimensionEnum.Entity.getNumber(), getModelId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Narrows the F7 list of the two fields by the property name. Other fields keep their
        // default list.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (BIZRANGE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            // Only business ranges of this scheme's model are offered.
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (VIEWRANGE.equals(key)) {
            // only offer the base entity view of the business range and its child views
            Map<String, Long> viewsByBusModel = getIModelCacheHelper().getViewsByBusModelIncludeBase(getBizRangeId());
            // Stays null when the business range has no views, and is then passed to both
            // conditions of the view filter as is.
            Long baseEntityId = null;
            if (MapUtils.isNotEmpty(viewsByBusModel)) {
                baseEntityId = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("parent", "in", baseEntityId).or("id", "=", baseEntityId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if (ALLOCATE.equals(itemKey)) {
            allocate();
        } else if (UNALLOCATE.equals(itemKey)) {
            // Budget rows are collected as id triples for checkReportStatus. Apply rows are
            // collected as template id, organization number and range text for
            // checkApReportStatus. Rows of both kinds also add one dto, in selection order, to
            // needUnAllocateDtos. Rows of any other type go into none of the three lists.
            List<Triple<Long, Long, Integer>> needUnAllocate = new ArrayList<>(10);
            List<TemplateEntityDto> needUnAllocateDtos = new ArrayList<>(10);
            List<Triple<Long, String, String>> aplist = new ArrayList<>(10);
            Map<Long, String> templateInfoMap = new HashMap<>(16);
            Map<Long, String> orgInfoMap = new HashMap<>(16);
            Map<Integer, String> orgRangeNames = new HashMap<>(16);
            // Maps each range value to its display name, so the result messages can name the range
            // after the organization.
            for (RangeEnum rangeEnum : RangeEnum.values()) {
                orgRangeNames.put(rangeEnum.getValue(), rangeEnum.getName());
            }
            EntryGrid entryGrid = this.getControl(ALLOCATEENTITY);
            int[] selectedRows = entryGrid.getSelectRows();
            if (selectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的数据。", "ReportSchemeEditPlugin_13", "epm-eb-formplugin"));
                return;
            }
            for (int j : selectedRows) {
                Long templateId = IDUtils.toLong(this.getModel().getValue("tempid", j));
                String templateNumber = (String) this.getModel().getValue("tempnumber", j);
                String templateName = (String) this.getModel().getValue("tempname", j);
                // Each template id keeps the first "number_name" label seen. The same is done for
                // organization names by id.
                templateInfoMap.putIfAbsent(templateId, templateNumber + "_" + templateName);
                String orgnumber = ((DynamicObject) this.getModel().getValue("orgnumber", j)).getString("number");
                String orgName = ((DynamicObject) this.getModel().getValue("orgnumber", j)).getString("name");
                Long orgId = ((DynamicObject) this.getModel().getValue("orgnumber", j)).getLong("id");
                orgInfoMap.putIfAbsent(orgId, orgName);
                String rangeStr = (String) this.getModel().getValue("orgrange", j);
                // The range text is parsed to an int. A non-numeric range would throw here before
                // anything is deleted.
                Triple<Long, Long, Integer> triple = MutableTriple.of(templateId, orgId, Integer.parseInt(rangeStr));
                Triple<Long, String, String> numberTriple = MutableTriple.of(templateId, orgnumber, rangeStr);
                String templateType = (String) this.getModel().getValue("templatetype", j);
                if (TemplateTypeEnum.BUDGET.getCode().equals(templateType)) {
                    needUnAllocate.add(triple);
                    needUnAllocateDtos.add(new TemplateEntityDto(triple.getLeft(), triple.getMiddle(), triple.getRight()));
                } else if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                    aplist.add(numberTriple);
                    needUnAllocateDtos.add(new TemplateEntityDto(triple.getLeft(), triple.getMiddle(), triple.getRight()));
                }
            }

            // Holds the allocations that must not be unallocated; null means neither check found
            // any. When both checks return sets, the apply results are added into the set from the
            // budget check.
            Set<TemplateEntityDto> templateEntityDtosWithData = null;
            if (needUnAllocate.size() > 0) {
                templateEntityDtosWithData = checkReportStatus(needUnAllocate);
            }
            if (aplist.size() > 0) {
                Set<TemplateEntityDto> apListCheckResult = checkApReportStatus(aplist);
                if (apListCheckResult != null) {
                    if (templateEntityDtosWithData == null) {
                        templateEntityDtosWithData = apListCheckResult;
                    } else {
                        templateEntityDtosWithData.addAll(apListCheckResult);
                    }
                }
            }

            // Reached only when something is blocked. Each dto index doubles as the message key
            // and as the success id, and blocked dtos are matched by TemplateEntityDto's equals
            // and hashCode.
            if (templateEntityDtosWithData != null && templateEntityDtosWithData.size() > 0) {
                List<Integer> validRows = new ArrayList<>(16);
                OperationResult operationResult = new OperationResult();
                Map<Object, String> billNos = new HashMap<>(16);

                String title = ResManager.loadKDString("反分配结果",
                        "ReportSchemeEditPlugin_29",
                        "epm-eb-formplugin");
                String failed = ResManager.loadKDString("失败",
                        "ReportSchemeEditPlugin_31",
                        "epm-eb-formplugin");
                for (int i = 0; i < needUnAllocateDtos.size(); i++) {
                    TemplateEntityDto dto = needUnAllocateDtos.get(i);
                    // Message built from the template label, then the organization name followed
                    // directly by its range name.
                    String msg = ResManager.loadResFormat("模板“%1”反分配编制组织“%2”",
                            "ReportSchemeEditPlugin_30",
                            "epm-eb-formplugin",
                            templateInfoMap.get(dto.getTemplateId())
                            , orgInfoMap.get(dto.getEntityId()) + orgRangeNames.get(dto.getEntityRange()));
                    billNos.put(i, msg);
                    if (templateEntityDtosWithData.contains(dto)) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setTitle(title);
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(msg + failed);
                        operationResult.addErrorInfo(operateErrorInfo);
                    } else {
                        operationResult.addSuccessPkId(i);
                        validRows.add(i);
                    }
                }

                operationResult.setBillNos(billNos);
                // The bill count is the number of selected rows, not the number of dtos.
                operationResult.setBillCount(selectedRows.length);
                getView().showOperationResult(operationResult);

                // keep only the rows that may be unallocated
                int[] validSelectedRows = new int[validRows.size()];
                for (int i = 0; i < validRows.size(); i++) {
                    validSelectedRows[i] = selectedRows[validRows.get(i)];
                }
                selectedRows = validSelectedRows;
            }

            // When every selected row is blocked, the array is empty and nothing is deleted.
            if (selectedRows.length > 0) {
                List<Long> needDeleteRecordIds = new ArrayList<>(16);
                for (int i : selectedRows) {
                    // Record ids are read before the rows are deleted, since the deletion shifts
                    // the row indexes.
                    Long id = IDUtils.toLong(this.getModel().getValue("id1", i));
                    needDeleteRecordIds.add(id);
                }
                // Entry rows go first, then the report processes of the rows no longer in the
                // entry, then the stored records by their id1 values.
                this.getModel().deleteEntryRows(ALLOCATEENTITY, selectedRows);
                unallocateRptProcess();
                ReportSchemeService.getInstance().deleteRecordById(needDeleteRecordIds);
            }
        } else if (SAVE.equals(itemKey)) {
            // A new scheme has a null or zero id here. checkNumberAndName runs first, so an
            // invalid number or name stops the save before the entry is examined.
            Long id = (Long) this.getModel().getValue("id");
            if (!checkNumberAndName()) {
                return;
            }

            List<Long> bgTemplateIds = new ArrayList<>(16);
            Set<Long> applyTempIds = new HashSet<>(16);
            selectTemplateId(bgTemplateIds, applyTempIds, ALLOCATEENTITY);

            // With no budget or apply rows, save is not called, so header edits are not written.
            // Instead, a success tip appears if stored allocation records already exist for this
            // id, and a tip asking for at least one record appears otherwise.
            if (isEmpty(bgTemplateIds) && isEmpty(applyTempIds)) {
                boolean hasAllocateRecords = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", id)});
                if (!hasAllocateRecords) {
                    this.getView().showTipNotification(ResManager.loadKDString("编制方案至少包含一条已分配的记录",
                            "ReportSchemeEditPlugin_3", "epm-eb-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6",
                            "epm-eb-formplugin"));
                }
                return;
            }
            // Report processes are reconciled against the stored records before save rewrites
            // them. Otherwise the comparison would see the new rows as already stored.
            unallocateRptProcess();
            save(itemKey);
        } else if (ASSIGN.equals(itemKey)) {
            assignScheme();
        }
    }

    private void assignScheme() {
        // Assigning needs a stored scheme with at least one allocation record. Each missing
        // condition gets its own tip and stops here.
        Long id = (Long) this.getModel().getValue("id");
        if (IDUtils.isEmptyLong(id) || !QueryServiceHelper.exists("eb_rptscheme", id)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存当前方案。",
                    "ReportSchemeEditPlugin_32",
                    "epm-eb-formplugin"));
            return;
        }
        boolean hasAllocateRecords = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", id)});
        if (!hasAllocateRecords) {
            this.getView().showTipNotification(ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。",
                    "ReportSchemeListPlugin_21", "epm-eb-formplugin"));
            return;
        }
        // The dialog gets values from the stored scheme row, not from the form, so unsaved header
        // edits are not passed on.
        String selects = "id,name,number,bizrange,status,applyscope";
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme",
                selects, new QFilter("id", "=", id).toArray());
        // If the row is gone between the exists check and this query, no dialog opens.
        if (scheme != null) {
            openAssignPage(scheme.getString("id"), scheme.getString("bizrange"),
                    scheme.getString("applyscope"), scheme.getString("name"));
        }
    }

    private void openAssignPage(String schemeId, String bizModelId, String applyScope, String showText) {
        // Opens a modal dialog. The list-valued parameters are JSON arrays of exactly one element,
        // so the dialog gets the same shape it would get for several schemes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(Collections.singletonList(bizModelId)));
        showParameter.setCustomParam("bizModelId", bizModelId);
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(Collections.singletonList(schemeId)));
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("showText", showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(Collections.singletonList(applyScope)));
        showParameter.setCloseCallBack(new CloseCallBack(this, ASSIGN_CLOSECALLBACK));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ASSIGN_CLOSECALLBACK.equals(key) && closedCallBackEvent.getReturnData() != null) {
            this.getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());
        }
    }


    /**
     * Returns the apply-template allocations of this scheme that already have apply reports.
     */
    private Set<TemplateEntityDto> checkApReportStatus(List<Triple<Long, String, String>> list) {
        // Returns null for an empty list, an unsaved scheme or a scheme without assign records,
        // and the caller treats null as nothing blocked.
        if (list.size() == 0) {
            return null;
        }
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            return null;
        }

        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        Set<TemplateEntityDto> result = new HashSet<>(16);
        // Apply triples carry the organization number, not its id, so entry and stored records are
        // matched by a "template_orgnumber_range" string. Template 101, organization A01 and range
        // 10 give "101_A01_10" on both sides.
        if (ReportSchemeService.getInstance().isExistApReport(id)) {
            DynamicObjectCollection existObj = ReportSchemeService.getInstance().queryApRecordBySchemeId(id);
            Set<String> tempOrgRanges = list.stream()
                    .map(e -> String.format("%s_%s_%s", e.getLeft(), e.getMiddle(), e.getRight()))
                    .collect(Collectors.toSet());
            for (DynamicObject dynamicObject : existObj) {
                Long templateId = dynamicObject.getLong("applytemplate");
                Long orgId = dynamicObject.getLong("org");
                String orgNumber = dynamicObject.getString("org.number");
                Integer orgRange = dynamicObject.getInt("orgrange");

                if (tempOrgRanges.contains(String.format("%s_%s_%s", templateId, orgNumber, orgRange))) {
                    // The result uses the stored organization id, so it equals the dtos that
                    // itemClick builds from the entry's organization ids.
                    result.add(new TemplateEntityDto(templateId, orgId, orgRange));
                }
            }
        }
        return result;
    }

    /**
     * Returns the budget-template allocations of this scheme that already have approve bills.
     */
    private Set<TemplateEntityDto> checkReportStatus(List<Triple<Long, Long, Integer>> needUnAllocate) {
        // An unsaved scheme or one without assign records gives null, meaning no budget allocation
        // is blocked.
        Long id = (Long) this.getModel().getValue("id");
        if (IDUtils.isEmptyLong(id)) {
            return null;
        }

        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }

        // Collects one year, data type and version triple per assign record, with duplicates kept.
        // One request is then built per triple.
        List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Triple<Long, Long, Long> triple = MutableTriple.of(dynamicObject.getLong("year")
                    , dynamicObject.getLong("datatype")
                    , dynamicObject.getLong("version"));
            pdvTripleList.add(triple);
        }

        List<BaseRptProcessRequest> deleteRptProcessRequest = createRptProcessRequests(pdvTripleList, needUnAllocate);
        return ReportProcessAggService.getInstance().checkRequestHasApproveBill(deleteRptProcessRequest, getModelId(), false);
    }


    private void save(String key) {
        // A new scheme gets a generated id. An existing scheme first has its stored records for
        // the selected templates and organizations deleted. Records outside that selection stay,
        // because the entry only showed the selected ones.
        Long id = (Long) this.getModel().getValue("id");
        boolean isNew = false;
        if (id == null || id == 0) {
            id = GlobalIdUtil.genGlobalLongId();
            isNew = true;
        } else {
            ReportSchemeService.getInstance().deleteRecordByIdTemplateIdAndOrgId(id, getSelectTemplate(), getSelectOrg());
        }
        TebScheme scheme = getScheme(id);

        ReportSchemeService.getInstance().saveScheme(scheme, isNew);
        Long bizRangeId = scheme.getBizRangeId();
        // Rules are reassigned for every template id in the saved records, on a pool thread. The
        // request's trace id is copied into that thread first so both share it.
        Set<Long> templateIds = scheme.getAllocateRecords().stream().map(TebTemplateAssignOrg::getTemplateId).collect(Collectors.toSet());
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(), templateIds, bizRangeId);
        });

        // The id is written back so the next save takes the update path. Number, business range
        // and view are then locked.
        this.getModel().setValue("id", id);
        setFieldDisabled();
        if (ALLOCATE.equals(key)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TemplateUserPermPlugin_13", "epm-eb-formplugin"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6",
                    "epm-eb-formplugin"));
        }
    }

    private void setFieldDisabled() {
        this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER, BIZRANGE, VIEWRANGE});
    }

    private TebScheme getScheme(Long id) {
        // save always passes a non-null id, so the exception only guards other callers.
        if (id == null) {
            throw new KDBizException(ResManager.loadKDString("方案不存在。", "ReportSchemeEditPlugin_8",
                    "epm-eb-formplugin"));
        }
        RequestContext context = RequestContext.get();
        Long modelId = this.getModelId();
        Date now = TimeServiceHelper.now();
        TebScheme scheme = new TebScheme();
        scheme.setId(id);
        scheme.setNumber((String) this.getModel().getValue(NUMBER));
        scheme.setName(this.getModel().getValue("name").toString());
        scheme.setApplyscope(this.getModel().getValue(APPLYSCOPE).toString());
        scheme.setBizRangeId(((DynamicObject) this.getModel().getValue(BIZRANGE)).getLong("id"));
        scheme.setStatus((Boolean) this.getModel().getValue("status"));
        Object description = this.getModel().getValue("description");
        scheme.setDescription(description == null ? "" : description.toString());
        // Creator and modifier are both the current user, and both times are now, on every save.
        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);
        // seq is one past the model's current maximum, recomputed on each save.
        int seq = getMaxSeq(modelId) + 1;
        scheme.setSeq(seq);
        scheme.setModelId(modelId);
        // The business range is set a second time. The value kept is the one from getBizRangeId,
        // which prefers the page cache over the field.
        scheme.setBizRangeId(this.getBizRangeId());
        scheme.setOrgViewId(this.getOrgView());
        scheme.setAllocateRecords(this.getTempAssignOrgRecord(id));
        return scheme;
    }

    /**
     * Fails with a business exception when the entry is empty. Otherwise there is one record per
     * row in entry order, with seq counting from 1. A row without id1 gets a fresh id, and stored
     * rows keep theirs.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(Long schemeId) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ALLOCATEENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板未分配组织。", "ReportSchemeEditPlugin_7",
                    "epm-eb-formplugin"));
        }
        List<TebTemplateAssignOrg> list = new ArrayList<>(dynamicObjects.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date time = TimeServiceHelper.now();
        int seq = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id1");
            if (id == null) {
                id = GlobalIdUtil.genGlobalLongId();
            }
            Long templateId = dynamicObject.getLong("tempid");
            Long orgId = dynamicObject.getDynamicObject("orgnumber").getLong("id");
            String orgRange = dynamicObject.getString("orgrange");
            String templateType = dynamicObject.getString("templatetype");
            TebTemplateAssignOrg templateAssignOrg = null;
            // Budget and apply records use constructors whose template id argument sits at
            // different positions. A row with any other type adds a null element to the list.
            if (templateType.equals(TemplateTypeEnum.BUDGET.getCode())) {
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templateType);

            } else if (templateType.equals(TemplateTypeEnum.APPLY.getCode())) {
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq, templateId, templateType);
            }
            list.add(templateAssignOrg);
            seq++;
        }
        return list;
    }


    private int getMaxSeq(Long modelId) {
        return ReportSchemeService.getInstance().getMaxSeq(modelId);
    }

    /**
     * Compares the allocation entry with the stored records it shows (those of the checked templates
     * and organizations) and removes or creates the report processes of the assigned periods
     * accordingly.
     */
    private void unallocateRptProcess() {
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            return;
        }

        DynamicObjectCollection schemeAssignRecords = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if (schemeAssignRecords == null || schemeAssignRecords.size() == 0) {
            return;
        }

        // key: templateId_orgId_range
        Map<String, Triple<String, String, String>> current = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ALLOCATEENTITY);
        // Entry rows with the same key collapse into one map entry.
        for (DynamicObject dynamicObject : entryEntity) {
            String templateId = dynamicObject.getString("tempid");
            String org = dynamicObject.getDynamicObject("orgnumber").getString("id");
            String range = dynamicObject.getString("orgrange");
            StringBuilder sb = new StringBuilder();
            Triple<String, String, String> triple = MutableTriple.of(templateId, org, range);
            sb.append(templateId).append("_").append(org).append("_").append(range);
            current.put(sb.toString(), triple);
        }
        List<Triple<Long, String, String>> needUnAllocate = new ArrayList<>(10);
        List<Triple<Long, Long, Integer>> needUnAllocateRecords = new ArrayList<>(10);
        List<Triple<Long, Long, Integer>> newAllocateRecords = new ArrayList<>(10);
        // Stored records are read through the same tree-selection filter as the entry. Records
        // outside the current selection are therefore neither compared nor removed.
        DynamicObjectCollection existObj = getHistoryRecord(id);
        Set<String> fromDBRecordSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : existObj) {
            StringBuilder sb = new StringBuilder();
            // Built in the entry key's format from stored ids, so template 101, organization 2002
            // and range 10 give "101_2002_10" on both sides.
            sb.append(dynamicObject.getString("template")).append("_").append(dynamicObject.getString("org")).append("_").append(dynamicObject.getString("orgrange"));
            fromDBRecordSet.add(sb.toString());
            // stored but no longer in the entry: unallocated
            if (!current.containsKey(sb.toString())) {
                Triple<Long, String, String> triple = MutableTriple.of(dynamicObject.getLong("template"),
                        dynamicObject.getString("org.number"),
                        dynamicObject.getString("orgrange"));
                Triple<Long, Long, Integer> idTriple = MutableTriple.of(dynamicObject.getLong("template"),
                        dynamicObject.getLong("org.id"),
                        Integer.parseInt(dynamicObject.getString("orgrange")));
                needUnAllocateRecords.add(idTriple);
                needUnAllocate.add(triple);
            }
        }

        // in the entry but not stored yet: newly allocated
        for (Map.Entry<String, Triple<String, String, String>> entry : current.entrySet()) {
            String key = entry.getKey();
            Triple<String, String, String> value = entry.getValue();
            if (!fromDBRecordSet.contains(key)) {
                Triple<Long, Long, Integer> triple = MutableTriple.of(Long.parseLong(value.getLeft()), Long.parseLong(value.getMiddle()), Integer.parseInt(value.getRight()));
                newAllocateRecords.add(triple);
            }
        }
        List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : schemeAssignRecords) {
            Triple<Long, Long, Long> triple = MutableTriple.of(dynamicObject.getLong("year")
                    , dynamicObject.getLong("datatype")
                    , dynamicObject.getLong("version"));
            pdvTripleList.add(triple);
        }
        // Deletion runs before creation. Both use the same period, data type and version triples
        // from the scheme's assign records.
        if (needUnAllocate.size() != 0) {
            deleteReportProcess(pdvTripleList, needUnAllocateRecords);
        }
        if (newAllocateRecords.size() != 0) {
            createReportProcess(pdvTripleList, newAllocateRecords);
        }
    }

    private void createReportProcess(List<Triple<Long, Long, Long>> pdvTripleList
            , List<Triple<Long, Long, Integer>> newAllocateRecords) {
        List<BaseRptProcessRequest> rptProcessRequests = createRptProcessRequests(pdvTripleList, newAllocateRecords);
        ReportProcessAggService.getInstance().saveReportProcess(rptProcessRequests, getModelId());
    }

    private void deleteReportProcess(List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> needUnAllocate) {
        // Mirrors createReportProcess for the allocations that were removed, deleting their report
        // processes.
        Long modelId = getModelId();
        List<BaseRptProcessRequest> deleteRptProcessRequests = createRptProcessRequests(pdvTripleList, needUnAllocate);
        ReportProcessAggService.getInstance().deleteReportProcess(deleteRptProcessRequests, modelId);
    }

    /**
     * Builds one request per period/data type/version triple, each covering all given template-org records.
     */
    private List<BaseRptProcessRequest> createRptProcessRequests(List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> templateOrgRecords) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        // An empty list goes back when either input is empty, so callers can pass the result on
        // without a check.
        if (CollectionUtils.isEmpty(pdvTripleList) || CollectionUtils.isEmpty(templateOrgRecords)) {
            return result;
        }
        // View and model are resolved once. The dto list is rebuilt per triple, so each request
        // owns its own list. Two triples and three records give two requests of three dtos each.
        Long viewId = getOrgView();
        Long modelId = getModelId();
        List<BaseRptProcessRequest> rptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();
            List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
            for (Triple<Long, Long, Integer> triple : templateOrgRecords) {
                Long templateId = triple.getLeft();
                Long entityId = triple.getMiddle();
                Integer entityRange = triple.getRight();
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId, entityRange);
                templateEntityDtos.add(templateEntityDto);
            }
            BaseRptProcessRequest rptProcessRequest = new BaseRptProcessRequest(modelId, viewId, periodId,
                    dataTypeId, versionId, templateEntityDtos);
            rptProcessRequests.add(rptProcessRequest);
        }
        return rptProcessRequests;
    }


    private void selectTemplateId(List<Long> bgTempIds, Set<Long> applyTempIds, String entryKey) {
        // Splits the entry's template ids by type. Budget ids go into a list, where repeats
        // remain, and apply ids into a set. Rows of other types are ignored.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        for (DynamicObject dynamicObject : entryEntity) {
            String tempType = dynamicObject.getString("templatetype");
            Long tempId = dynamicObject.getLong("tempid");
            if (TemplateTypeEnum.APPLY.getCode().equals(tempType)) {
                applyTempIds.add(tempId);
            } else if (TemplateTypeEnum.BUDGET.getCode().equals(tempType)) {
                bgTempIds.add(tempId);
            }
        }
    }

    private boolean checkNumberAndName() {
        // Checks in this order: number present, number format, number unique in the model, name
        // present in the current language, name unique once trimmed. The first failure shows a tip
        // and returns false. Both uniqueness checks pass this scheme's id so that it does not
        // count against itself.
        Long id = (Long) this.getModel().getValue("id");
        String number = (String) this.getModel().getValue(NUMBER);
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码",
                    "ReportSchemeEditPlugin_34", "epm-eb-formplugin"));
            return false;
        }
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");

        if (!checkAllowNumStart(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母或-，请修改后重试",
                    "ReportSchemeEditPlugin_22", "epm-eb-formplugin"), 5000);
            return false;
        }

        boolean existRepeatNumber = ReportSchemeService.getInstance().exist(this.getModelId(), "number", number, id);
        if (existRepeatNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("体系中已存在该编码的方案，请修改后重试。",
                    "ReportSchemeEditPlugin_23", "epm-eb-formplugin"));
            return false;
        }

        if (StringUtils.isEmpty(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前语言环境名称为空,请输入名称信息。",
                    "ReportSchemeEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }

        boolean existRepeatName = ReportSchemeService.getInstance().exist(this.getModelId(), "name", name.toString().trim(), id);

        if (existRepeatName) {
            this.getView().showTipNotification(ResManager.loadKDString("体系中已存在该名称的方案，请修改后重试。",
                    "ReportSchemeEditPlugin_5", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Number may only contain ASCII letters, digits and '-', and must not start with '_'.
     */
    private boolean checkAllowNumStart(String number) {

        // For example, "AB-01" passes, while "AB_01", "AB.01" and "AB 01" fail the pattern.
        Pattern pattern = Pattern.compile("^(?!_)[a-zA-Z0-9\\-]+$");
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches() || number.contains(".") || number.contains(",") || number.contains("，")) {
            return false;
        }

        return true;
    }

    private void allocate() {
        // Needs a valid number and name before anything is allocated, because allocating ends with
        // a save.
        if (!checkNumberAndName()) {
            return;
        }
        TreeView treeView = this.getControl(TEMPLATETREE);
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        // The apply templates already in the entry, per covered organization, taken before any
        // rows are added. The limit check below extends this map as rows are added.
        Map<Long, Set<Long>> orgTemplateMap = getOrgTemplateMap();
        // Only leaf templates count. Parent nodes and the root, whose parentid is empty, are
        // dropped.
        selectedNodes.removeIf(e -> (Boolean) e.get("isParent") || "".equals(e.get("parentid")));
        TreeView orgTree = this.getControl(ORG_TREE);
        List<Map<String, Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
        orgSelect.removeIf(e -> "".equals(e.get("parentid")));

        TreeView propTree = this.getControl(PROP_TREE);
        // Ids of the selected property nodes. Each is expanded below into the organizations that
        // carry that property value.
        List<String> propSelect = propTree.getTreeState().getSelectedNodeId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // add the organizations linked to the selected organization properties
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(propSelect)) {
            String range = (String) this.getModel().getValue(ORGRANGETYPE);
            Set<Long> orgSelectIdSet = new HashSet<>(16);
            // Only with range VALUE_10 are the selected organization ids collected, so that
            // property-linked members already selected are skipped. With other ranges such members
            // are added a second time, with range VALUE_10.
            if (range.equals(RangeEnum.VALUE_10.getValue() + "") && kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(orgSelect)) {
                orgSelectIdSet = orgSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
            }
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (String relationId : propSelect) {
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), IDUtils.toLong(relationId));
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(members)) {
                    Long viewId = getOrgView();
                    for (Member member : members) {
                        // skip members that are not in the chosen view
                        Member dimensionMember = dimension.getMember(viewId, member.getNumber());
                        if (dimensionMember == null) {
                            continue;
                        }
                        Map<String, Object> tempMember = new HashMap<>(3);
                        if (orgSelectIdSet.contains(member.getId())) {
                            continue;
                        }
                        // Entries from properties carry their own "range", which takes precedence
                        // over ORGRANGETYPE in the loop below. Their number comes from the view
                        // member.
                        tempMember.put("id", member.getId() + "");
                        tempMember.put("number", dimensionMember.getNumber());
                        tempMember.put("range", RangeEnum.VALUE_10.getValue());
                        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(orgSelect)) {
                            orgSelect = new ArrayList<>(16);
                        }
                        orgSelect.add(tempMember);
                    }
                }
            }
        }
        // Runs only when at least one leaf template and one organization remain. Otherwise a tip
        // asks the user to check both.
        if (!kd.epm.eb.common.utils.CollectionUtils.isEmpty(selectedNodes) && !kd.epm.eb.common.utils.CollectionUtils.isEmpty(orgSelect)) {
            List<String> existKeys = getExistKeys();
            List<Map<String, String>> allocateList = new ArrayList<>(16);

            // Ids are reserved for the maximum number of pairs, for example 3 organizations by 4
            // templates is 12. Ids left unused by skipped pairs are not taken.
            int expectSize = orgSelect.size() * selectedNodes.size();
            long[] ids = GlobalIdUtil.genGlobalLongIds(expectSize);
            // i counts added rows and indexes the reserved ids. overLimitCount counts pairs skipped
            // for the apply-template limit. noMemberCount counts pairs whose organization covers no
            // enabled member.
            // Duplicates are skipped without a counter.
            int i = 0;
            int overLimitCount = 0;
            int noMemberCount = 0;
            Map<Long, DynamicObject> templates = ReportSchemeService.getInstance().getTemplateByID(getModelId());
            for (Map<String, Object> orgMap : orgSelect) {
                String range = (String) this.getModel().getValue(ORGRANGETYPE);
                if (orgMap.containsKey("range")) {
                    range = orgMap.get("range") + "";
                }

                String orgId = (String) orgMap.get("id");
                // The organization is looked up in the current view by id, and its number drives
                // the coverage lookup for every template paired with it.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getOrgView(), IDUtils.toLong(orgId));

                String orgNumber = member.getNumber();
                for (Map<String, Object> selectedNode : selectedNodes) {
                    Map<String, String> map = new HashMap<>(16);
                    String templateId = (String) selectedNode.get("id");
                    DynamicObject templateDyn = templates.get(IDUtils.toLong(templateId));
                    // The key leaves out the range, so a pair already in the entry with another
                    // range is still treated as a duplicate. Keys added in this run are not added
                    // to existKeys.
                    String key = orgId + "_" + templateId;
                    if (existKeys.contains(key)) {
                        continue;
                    }
                    String templateType = getTemplateType(selectedNode);
                    // Coverage depends on the organization number, the range and the current view.
                    // An empty set means the row is skipped and counted in noMemberCount.
                    Set<Long> orgSet = getOrgs(orgNumber, Integer.parseInt(range));
                    if (orgSet.size() == 0) {
                        noMemberCount++;
                        continue;
                    }
                    // Only apply templates are limited. The map already holds the pairs accepted
                    // earlier in this run.
                    if (TemplateTypeEnum.APPLY.getCode().equals(templateType) && isOutOfLimit(orgSet, orgTemplateMap)) {
                        overLimitCount++;
                        continue;
                    }
                    map.put("templatetype", templateType);
                    map.put("orgId", orgId);
                    map.put("orgNumber", orgNumber);
                    map.put("range", String.valueOf(range));
                    map.put("templateId", templateId);
                    map.put("templateName", templateDyn.getString("name"));
                    map.put("templateNumber", templateDyn.getString("number"));
                    map.put("id", String.valueOf(ids[i]));
                    i++;
                    allocateList.add(map);
                    if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                        addWillAllocateRecords(orgTemplateMap, orgSet, IDUtils.toLong(templateId));
                    }
                }
            }

            // Flags duplicates by subtraction. With 2 organizations and 3 templates, 6 pairs are
            // expected; 4 added, 1 over the limit and 0 without members make 5, so one pair was a
            // duplicate and the tip appears.
            if (allocateList.size() + overLimitCount + noMemberCount < expectSize) {
                this.getView().showTipNotification(ResManager.loadKDString("重复的模板与组织组合不会添加到已分配列表。",
                        "ReportSchemeEditPlugin_12",
                        "epm-eb-formplugin"));
            }

            if (overLimitCount > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("同一个组织不能分配超过十个申报模板",
                        "ReportSchemeEditPlugin_21",
                        "epm-eb-formplugin"));
            }
            if (noMemberCount > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在任何组织成员的记录不会添加到已分配列表。",
                        "ReportSchemeEditPlugin_27", "epm-eb-formplugin"));
            }
            // When nothing new was added, the method stops before saving, so the trees keep their
            // checks.
            if (allocateList.size() == 0) {
                return;
            }
            // New rows go into the entry first, because unallocateRptProcess and save both read
            // the entry. After saving, all three trees are unchecked and the entry is reloaded
            // from storage.
            fillAllocateEntryData(allocateList);

            //save
            unallocateRptProcess();
            save(ALLOCATE);
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            orgTree.uncheckNodes(orgTree.getTreeState().getSelectedNodeId());
            propTree.uncheckNodes(propTree.getTreeState().getSelectedNodeId());
            refreshAllocateEntry(false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请检查是否已勾选模板和组织，或所选组织属性是否关联组织",
                    "ReportSchemeEditPlugin_11",
                    "epm-eb-formplugin"));
        }

    }

    private String getTemplateType(Map<String, Object> selectedNode) {
        // The tree JSON is deserialized on every call, and the node is searched to a depth of
        // MAX_LEVEL. Without a cache the result is null, and fillAllocateEntryData then stores the
        // row as a budget template.
        String templateType = null;
        String treeCache = this.getPageCache().get(TEMPLATETREE_CACHE);
        if (treeCache != null) {
            TreeNode rootNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), MAX_LEVEL);
            HashMap<String, String> map = (HashMap<String, String>) node.getData();
            templateType = map.get("templatetype");
        }
        return templateType;
    }

    private void fillAllocateEntryData(List<Map<String, String>> allocateList) {
        // New rows are appended after the existing ones, so row i takes the map at i minus the
        // existing count. With 3 existing and 2 new, rows 3 and 4 take maps 0 and 1.
        int size = allocateList.size();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ALLOCATEENTITY);
        int existingRowCount = entryEntity.size();
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(ALLOCATEENTITY, size);
        for (int i = existingRowCount; i < allocateList.size() + existingRowCount; i++) {
            Map<String, String> map = allocateList.get(i - existingRowCount);
            String templateType = map.get("templatetype");
            if (StringUtils.isEmpty(templateType)) {
                templateType = TemplateTypeEnum.BUDGET.getCode();
            }
            Long templateId = IDUtils.toLong(map.get("templateId"));
            this.getModel().setValue("tempnumber", map.get("templateNumber"), i);
            this.getModel().setValue("tempname", map.get("templateName"), i);
            this.getModel().setValue("tempid", templateId, i);
            this.getModel().setValue("templatetype", templateType, i);

            // Both organization fields receive the organization id, since they reference the
            // organization record rather than hold text.
            this.getModel().setValue("orgnumber", map.get("orgId"), i);
            this.getModel().setValue("orgname", map.get("orgId"), i);
            this.getModel().setValue("orgrange", map.get("range"), i);
            this.getModel().setValue("allocatetime", TimeServiceHelper.now(), i);
            this.getModel().setValue("id1", map.get("id"), i);
        }
        this.getModel().endInit();
        // The view is refreshed once after endInit, and the grid jumps back to its first page.
        this.getView().updateView(ALLOCATEENTITY);

        EntryGrid entry = this.getControl(ALLOCATEENTITY);
        entry.setPageIndex(1);
    }

    private void addWillAllocateRecords(Map<Long, Set<Long>> orgTemplateMap, Set<Long> orgSet, Long templateId) {
        // Records the template against every organization it now covers, so the limit check later
        // in the same run sees it. A null set is ignored.
        if (orgSet != null) {
            for (Long orgId : orgSet) {
                Set<Long> set = orgTemplateMap.computeIfAbsent(orgId, k -> new HashSet<>(16));
                set.add(templateId);
                orgTemplateMap.put(orgId, set);
            }
        }
    }

    /**
     * An organization may hold at most ten apply templates.
     */
    private Boolean isOutOfLimit(Set<Long> orgIds, Map<Long, Set<Long>> orgTemplateMap) {
        // Returns true as soon as any covered organization already holds exactly ten apply
        // templates. The map stores distinct template ids per organization.
        for (Long orgId : orgIds) {
            if (orgTemplateMap.get(orgId) != null && orgTemplateMap.get(orgId).size() == 10) {
                return true;
            }
        }
        return false;
    }

    private Map<Long, Set<Long>> getOrgTemplateMap() {
        // Counts apply rows only. Each row's organization and range are expanded to the enabled
        // members they cover, so a member reached through several rows still counts a template
        // once.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ALLOCATEENTITY);
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String templateType = dynamicObject.getString("templatetype");
            if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                Long templateId = dynamicObject.getLong("tempid");
                String orgNumber = dynamicObject.getDynamicObject("orgnumber").getString("number");
                int orgRange = dynamicObject.getInt("orgrange");
                Set<Long> orgs = getOrgs(orgNumber, orgRange);
                for (Long id : orgs) {
                    Set<Long> set = map.computeIfAbsent(id, k -> new HashSet<>(16));
                    set.add(templateId);
                    map.put(id, set);
                }
            }
        }
        return map;
    }

    /**
     * Ids of the enabled entity members covered by the organization and range.
     */
    private Set<Long> getOrgs(String orgNumber, int range) {
        // Resolved in the current view through the model cache. A null member list gives an empty
        // set, which allocate counts as "no member".
        Set<Long> set = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getOrgView(), orgNumber, range);
        if (members != null) {
            for (Member member : members) {
                if (!member.isDisable()) {
                    set.add(member.getId());
                }
            }
        }
        return set;
    }

    /**
     * @return orgId_tempId keys of the rows already in the allocation entry
     */
    private List<String> getExistKeys() {
        // Null rows are skipped. Keys are the organization id and the template id joined by "_",
        // the same format allocate builds.
        List<String> list = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ALLOCATEENTITY);
        if (entryEntity == null || entryEntity.size() <= 0) {
            return list;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(dynamicObject.getDynamicObject("orgnumber").getString("id")).append("_").append(dynamicObject.getString("tempid"));
            list.add(sb.toString());
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Show-type changes rebuild the affected tree. Changing the business range or view
        // rebuilds the matching trees and reloads the entry.
        String key = e.getProperty().getName();

        if (TEMPSHOWTYPE.equals(key)) {

            // remember the checked templates before the tree is rebuilt
            TreeView treeView = this.getControl(TEMPLATETREE);
            TreeView.TreeState treeState = treeView.getTreeState();
            List<String> checkedNodeIds = treeState.getCheckedNodeIds();
            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(checkedNodeIds)) {
                this.getPageCache().put(TEMPLATE_CHECKEDIDS_CACHE, SerializationUtils.serializeToBase64(checkedNodeIds));
            }

            refreshTemplateTree();
        } else if (ORGSHOWTYPE.equals(key)) {
            refreshOrgTree();
        } else if (SHOWWAY.equals(key)) {
            // The first change set entry holds the new show way value, "1" for templates first and
            // "2" for organizations first.
            String show = (String) e.getChangeSet()[0].getNewValue();
            allocateRecordShowWayChange(show);
        } else if (BIZRANGE.equals(key)) {
            // A new business range is cached, the view is cleared and re-enabled, the templates
            // are rebuilt, and stored records of a saved scheme are deleted through
            // refreshAllocateEntry(true). Clearing the range disables the view and empties the
            // template tree and the entry, but leaves stored records alone.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                this.getPageCache().put(BIZRANGE, newVal.getString("id"));
                this.getModel().setValue(VIEWRANGE, null);
                this.getView().setEnable(Boolean.TRUE, new String[]{VIEWRANGE});

                refreshTemplateTree();
                refreshAllocateEntry(true);
            } else {
                this.getPageCache().put(BIZRANGE, null);
                this.getView().setEnable(Boolean.FALSE, new String[]{VIEWRANGE});
                cleanEntryAndTree();
            }
        } else if (VIEWRANGE.equals(key)) {
            // Picking a view rebuilds both organization trees and deletes a saved scheme's stored
            // records. Clearing it keeps the view field enabled and empties the template tree and
            // the entry.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                this.getPageCache().put(VIEWRANGE, newVal.getString("id"));
                refreshOrgTree();
                refreshAllocateEntry(true);
            } else {
                this.getPageCache().put(VIEWRANGE, null);
                this.getView().setEnable(Boolean.TRUE, new String[]{VIEWRANGE});
                cleanEntryAndTree();
            }
        }
    }

    /**
     * Clears the template tree, its two page cache entries and the allocation entry. Organization
     * trees and stored records are left as they are.
     */
    private void cleanEntryAndTree() {
        TreeView treeView = this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        this.getPageCache().remove(TEMPLATETREE_CACHE);
        this.getPageCache().remove(TEMPLATECACHEIDS);

        this.getModel().deleteEntryData(ALLOCATEENTITY);
    }


    /**
     * Reorders the allocation entry columns: template columns first or organization columns first.
     */
    private void allocateRecordShowWayChange(String show) {
        // Runs only when the grid has all six required fields. Otherwise the saved layout is left
        // unchanged.
        EntryGrid entryGrid = this.getControl(ALLOCATEENTITY);
        List<FieldEdit> fields = entryGrid.getFieldEdits();
        List<GridConfigurationRow> beans;
        List<String> fieldKeys = fields.stream().map(x -> x.getFieldKey()).collect(Collectors.toList());
        List<String> requiredKeys = Arrays.asList(new String[]{"tempnumber", "tempname", "templatetype", "orgnumber", "orgrange", "allocatetime"});
        if (!fieldKeys.containsAll(requiredKeys)) {
            return;
        }
        // Slots 0 to 5 hold template number, name and type, then organization number, name and
        // range, with the two groups swapped when organizations come first. Every other field
        // keeps its own index.
        GridConfigurationRow[] orderedRows = new GridConfigurationRow[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            FieldEdit fieldEdit = fields.get(i);
            String fieldkey = fieldEdit.getFieldKey();
            LocaleString fieldName = fieldEdit.getProperty().getDisplayName();
            GridConfigurationRow bean = new GridConfigurationRow();
            // Width 0, no freeze, visible and default alignment, so switching the order also
            // resets any user layout of these columns.
            bean.setColWidth(0);
            bean.setFreeze(false);
            bean.setHide(false);
            bean.setTextAlign("default");
            bean.setFieldKey(fieldkey);
            bean.setFieldName(fieldName);
            boolean isShowByTemplate = SHOWWAY_TEMP.equals(show);
            switch (fieldkey) {
                case "tempnumber":
                    orderedRows[isShowByTemplate ? 0 : 3] = bean;
                    break;
                case "tempname":
                    orderedRows[isShowByTemplate ? 1 : 4] = bean;
                    break;
                case "templatetype":
                    orderedRows[isShowByTemplate ? 2 : 5] = bean;
                    break;
                case "orgnumber":
                    orderedRows[isShowByTemplate ? 3 : 0] = bean;
                    break;
                case "orgname":
                    orderedRows[isShowByTemplate ? 4 : 1] = bean;
                    break;
                case "orgrange":
                    orderedRows[isShowByTemplate ? 5 : 2] = bean;
                    break;
                default:
                    orderedRows[i] = bean;
            }
        }
        beans = Arrays.asList(orderedRows);
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Stored under this form's id, then the grid is redrawn with the new order.
        gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), ALLOCATEENTITY, beans);
        getView().updateView(ALLOCATEENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case TEMPBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case TEMPNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case ORGBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case ORGNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case PROPBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case PROPNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        refreshAllocateEntry(false);
    }

    /**
     * Reloads the allocation entry from the stored records filtered by the checked templates and organizations.
     */
    private void refreshAllocateEntry(boolean isNeedDelete) {
        // The entry is always cleared first, so an unsaved scheme ends up with an empty entry.
        this.getModel().deleteEntryData(ALLOCATEENTITY);
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            return;
        }
        // Deletes every stored allocation record of the scheme, not just the selected ones, and
        // leaves the entry empty.
        if (isNeedDelete) {
            ReportSchemeService.getInstance().deleteRecord(id);
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = getHistoryRecord(id);
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            // Rows are created before beginInit here, unlike fillAllocateEntryData. Each is then
            // filled from one stored record.
            this.getModel().batchCreateNewEntryRow(ALLOCATEENTITY, dynamicObjectCollection.size());
            this.getModel().beginInit();
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                String templateType = dynamicObject.getString("templatetype");
                if (StringUtils.isEmpty(templateType)) {
                    templateType = TemplateTypeEnum.BUDGET.getCode();
                }
                // Apply records hold their template in applytemplate, and all others in template.
                // A record with no type is shown as a budget template.
                if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                    this.getModel().setValue("tempnumber", dynamicObject.getString("applytemplate.number"), i);
                    this.getModel().setValue("tempname", dynamicObject.getString("applytemplate.name"), i);
                    this.getModel().setValue("tempid", dynamicObject.getLong("applytemplate.id"), i);
                } else {
                    this.getModel().setValue("tempnumber", dynamicObject.getString("template.number"), i);
                    this.getModel().setValue("tempname", dynamicObject.getString("template.name"), i);
                    this.getModel().setValue("tempid", dynamicObject.getLong("template.id"), i);
                }
                this.getModel().setValue("templatetype", templateType, i);
                this.getModel().setValue("orgnumber", dynamicObject.getLong("org.id"), i);
                this.getModel().setValue("orgname", dynamicObject.getLong("org.id"), i);
                this.getModel().setValue("orgrange", dynamicObject.getString("orgrange"), i);
                this.getModel().setValue("allocatetime", dynamicObject.getDate("allocatetime"), i);
                this.getModel().setValue("id1", dynamicObject.getLong("id"), i);
            }
            this.getModel().endInit();
            this.getView().updateView(ALLOCATEENTITY);

            EntryGrid entry = this.getControl(ALLOCATEENTITY);
            entry.setPageIndex(1);
        }
    }

    private DynamicObjectCollection getHistoryRecord(Long schemeId) {
        // The same template and organization filter is used by save when it deletes records, so
        // what is shown is exactly what a save replaces.
        Set<Long> templateIdset = getSelectTemplate();

        Set<Long> orgSelectSet = getSelectOrg();
        return ReportSchemeService.getInstance().queryRecordBySchemeIdTemplateIdAndOrgId(schemeId,
                templateIdset,
                orgSelectSet);
    }

    /**
     * Ids of the checked organizations plus those linked to the checked organization properties;
     * a property without members adds 0 so that it matches nothing.
     */
    @NotNull
    private Set<Long> getSelectOrg() {
        TreeView orgTree = this.getControl(ORG_TREE);
        List<Map<String, Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
        orgSelect.removeIf(e -> "".equals(e.get("parentid")));

        // Selected nodes count only while the tree has at least one checked node. With none
        // checked, only properties contribute.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(orgTree.getTreeState().getCheckedNodeIds())) {
            orgSelect.clear();
        }

        TreeView propTree = this.getControl(PROP_TREE);
        List<String> propSelect = propTree.getTreeState().getSelectedNodeId();
        // The property tree's root node is dropped before expansion.
        propSelect.removeIf(x -> "root".equals(x));


        Set<Long> orgSelectSet = orgSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(propSelect)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (String relationId : propSelect) {
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), IDUtils.toLong(relationId));
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(members)) {
                    Long viewId = getOrgView();
                    for (Member member : members) {
                        Member dimensionMember = dimension.getMember(viewId, member.getNumber());
                        if (dimensionMember == null) {
                            continue;
                        }
                        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(orgSelectSet)) {
                            orgSelectSet = new HashSet<>(16);
                        }
                        // Adds the member's id in the current view. Members missing from the view
                        // are skipped.
                        orgSelectSet.add(dimensionMember.getId());
                    }
                } else {
                    orgSelectSet.add(0L);
                }

            }
        }
        return orgSelectSet;
    }

    /**
     * Ids of the checked leaf templates.
     */
    @NotNull
    private Set<Long> getSelectTemplate() {
        TreeView tempTree = this.getControl(TEMPLATETREE);
        List<Map<String, Object>> tempSelect = tempTree.getTreeState().getSelectedNodes();
        // The cast assumes each node map carries a Boolean "isParent". Leaves only, without the
        // root.
        tempSelect.removeIf(e -> (Boolean) e.get("isParent") || "".equals(e.get("parentid")));

        return tempSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getView().setVisible("tabentity".equals(tabKey), ORGRANGETYPE);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never asks about unsaved changes.
        e.setCheckDataChange(false);
    }

    /**
     * Gives the business range field key to callers that need it.
     */
    public String getBizCtrlRangeKey() {
        return BIZRANGE;
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        this.getModel().setValue(APPLYSCOPE, "1");
        this.getView().setVisible(false, new String[]{APPLYSCOPE});
    }

    /**
     * Always answers true.
     */
    public boolean triggerPropChange() {
        return true;
    }
}
