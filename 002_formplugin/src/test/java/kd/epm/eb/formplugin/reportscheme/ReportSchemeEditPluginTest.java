/*
 * Each test opens eb_rptscheme through FormView with a scheme id (or null for a new scheme) and a
 * model, then works its controls and compares plain string lists. Helpers turn a tree into its
 * texts in pre-order, the allocation entry into "template org range" lines, and SQL results into
 * space-joined rows. Tests check trees, entry rows, notifications in the order raised, and the
 * rows the form writes to the database.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.thread.EpmThreadPools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the report scheme form on the example's data (example/data.sql) as the host does. */
class ReportSchemeEditPluginTest {

    /**
     * Reloading before each test keeps rows written or deleted by one test from reaching the next.
     */
    @BeforeEach
    void loadData() throws IOException {
        DB.reset();
        // The script path is relative, so the working directory must have ../example/data.sql.
        try (FileReader data = new FileReader("../example/data.sql")) {
            DB.runScript(data);
        }
    }

    /**
     * A null scheme id opens a new scheme, and the model goes in as the custom parameter "model".
     */
    private static FormView open(Long schemeId, String model) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rptscheme");
        parameter.setCustomParam("model", model);
        parameter.setPkId(schemeId);
        return FormView.open(parameter);
    }

    /** texts of the tree's nodes in pre-order */
    private static List<String> texts(FormView view, String treeKey) {
        List<String> texts = new ArrayList<>();
        ((TreeView) view.getControl(treeKey)).getNodes().forEach(n -> collect(n, texts));
        return texts;
    }

    private static void collect(TreeNode node, List<String> texts) {
        texts.add(node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, texts));
        }
    }

    /** template number, org number and range of each entry row */
    private static List<String> entry(FormView view) {
        // For example, template T01 on org E0101 with range 10 becomes "T01 E0101 10".
        return view.getModel().getEntryEntity("allocateentity").stream()
            .map(r -> r.getString("tempnumber") + " " + r.getDynamicObject("orgnumber").getString("number") + " " + r.getString("orgrange"))
            .collect(Collectors.toList());
    }

    private static List<String> rows(String sql, Object... params) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", null, new SqlBuilder().append(sql, params))) {
            for (Row row : ds) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getFieldNames().length; i++) {
                    // Each cell goes through String.valueOf, so a null cell reads "null".
                    cells.add(String.valueOf(row.get(i)));
                }
                rows.add(String.join(" ", cells));
            }
        }
        return rows;
    }

    @Test
    void opensNewOrSavedSchemes() {
        FormView view = open(null, "1");
        // In pre-order: the root, the budget group with its three templates, then the apply group
        // with its one.
        assertEquals(List.of("全部模板", "预算模板", "收入预算表", "成本预算表", "费用预算表", "申报模板", "项目申报表"), texts(view, "templatetree"));
        assertEquals("1", view.getModel().getValue("applyscope"));
        assertFalse(view.isVisible("applyscope"));
        // Opening without a model ends in an error notification instead of a tree.
        assertEquals(List.of("error: 体系为空。"), open(null, null).getNotifications());

        FormView saved = open(300L, "1");
        assertEquals("S01", saved.getModel().getValue("number"));
        assertEquals("B01", ((DynamicObject) saved.getModel().getValue("bizrange")).getString("number"));
        // In pre-order 上海 sits under 华东, before the next sibling 华南.
        assertEquals(List.of("集团", "华东", "上海", "华南", "停用"), texts(saved, "orgtree"));
        assertEquals(List.of("全部属性", "区域", "沿海", "内陆"), texts(saved, "proptree"));
        // Scheme 300 holds three allocations: two budget templates and one apply template.
        assertEquals(List.of("T01 E0101 10", "T02 E01 50", "AP01 E02 10"), entry(saved));
    }

    @Test
    void f7ListsOfferTheModelsBusinessModelsAndTheViews() {
        FormView view = open(300L, "1");
        // The numbers are sorted, so the assertion does not depend on the query order.
        assertEquals(List.of("B01", "B02"), ((BasedataEdit) view.getControl("bizrange")).showF7().stream()
            .map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
        assertEquals(List.of("V1", "V11"), ((BasedataEdit) view.getControl("orgview")).showF7().stream()
            .map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
    }

    @Test
    void showTypesChangeTheTreesAndTheGridAndRangeChangesClearTheScheme() {
        FormView view = open(300L, "1");
        TreeView templates = view.getControl("templatetree");
        // Template 200 is checked before the tree is rebuilt, and the check survives the rebuild.
        templates.check("200", true);
        view.getModel().setValue("tempshowtype", "1");
        // Show type "1" shows numbers, and T03 appears though scheme 300 has no allocation for it.
        assertEquals(List.of("全部模板", "预算模板", "T01", "T02", "T03", "申报模板", "AP01"), texts(view, "templatetree"));
        assertEquals(List.of("200"), templates.getTreeState().getCheckedNodeIds());
        view.getModel().setValue("orgshowtype", "3");
        // Show type "3" gives name(number) texts.
        assertEquals("集团(E)", texts(view, "orgtree").get(0));
        view.getModel().setValue("showway", "2");
        // Show way 2 puts the org columns before the template ones in the stored grid config.
        assertEquals(List.of("orgnumber", "orgname", "orgrange", "tempnumber", "tempname", "templatetype", "allocatetime", "id1", "tempid"),
            new GridConfigDAO().getGridConfig("eb_rptscheme", "allocateentity").stream().map(GridConfigurationRow::getFieldKey)
                .collect(Collectors.toList()));
        // a new business range deletes the stored allocations and clears the view
        view.getModel().setValue("bizrange", 31L);
        assertNull(view.getModel().getValue("orgview"));
        assertTrue(view.isEnable("orgview"));
        assertEquals(List.of(), rows("select fid from t_eb_templateorg where fschemeid = 300"));
        view.getModel().setValue("bizrange", null);
        // Without a business range the view is disabled and the template tree is emptied.
        assertFalse(view.isEnable("orgview"));
        assertEquals(List.of(), texts(view, "templatetree"));
    }

    @Test
    void searchesFocusTheMatchesOneByOne() {
        FormView view = open(300L, "1");
        TreeView templates = view.getControl("templatetree");
        Search search = view.getControl("tempsearchap");
        // "预算表" matches templates 200, 201 and 202, and the first one is focused.
        search.enter("预算表");
        assertEquals("200", templates.getFocusNodeId());
        view.click("tempnext");
        view.click("tempnext");
        assertEquals("202", templates.getFocusNodeId());
        // A third next is past the last match, so a tip shows and focus stays on 202; the
        // following before then goes to 201.
        view.click("tempnext");
        view.click("tempbefore");
        assertEquals("201", templates.getFocusNodeId());
        ((Search) view.getControl("orgsearchap")).enter("华");
        // "华" matches 华东 and 华南, and 华东 (101) comes first, so before then goes past the first
        // match.
        assertEquals("101", ((TreeView) view.getControl("orgtree")).getFocusNodeId());
        view.click("orgbefore");
        ((Search) view.getControl("propsearchap")).enter("内陆");
        assertEquals("811", ((TreeView) view.getControl("proptree")).getFocusNodeId());
        ((Search) view.getControl("propsearchap")).enter("无此节点");
        search.enter("");
        // One tip each comes from the third next, the org before, the failed property search and
        // the empty template search.
        assertEquals(List.of("tip: 已经是最后一个匹配的节点。", "tip: 已经是第一个匹配的节点。", "tip: 没有找到匹配的节点。", "tip: 请输入编码或名称后按回车键。"),
            view.getNotifications());
    }

    /**
     * This is a new scheme in model 1 with business range 30 and org view 20, not yet saved.
     */
    private static FormView newScheme(String number, String name) {
        FormView view = open(null, "1");
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", name);
        view.getModel().setValue("bizrange", 30L);
        view.getModel().setValue("orgview", 20L);
        return view;
    }

    @Test
    void allocatePairsCheckedTemplatesWithCheckedOrgsAndSavesAtOnce() throws Exception {
        FormView view = newScheme("S05", "新方案");
        TreeView templates = view.getControl("templatetree");
        templates.check("200", true);
        templates.check("210", true);
        ((TreeView) view.getControl("orgtree")).check("102", true);
        ((TreeView) view.getControl("proptree")).check("811", true);
        // Org 102 and the orgs with property value 811 are each paired with templates 200 and 210,
        // giving four rows.
        view.clickItem("toolbarap", "btn_allocate");
        assertEquals(List.of("success: 分配成功。"), view.getNotifications());
        assertEquals(List.of("AP01 E0101 10", "AP01 E02 10", "T01 E0101 10", "T01 E02 10"), entry(view).stream().sorted().collect(Collectors.toList()));
        // Allocating clears the template checks.
        assertEquals(List.of(), templates.getTreeState().getCheckedNodeIds());
        Long id = (Long) view.getModel().getValue("id");
        // Allocating saves a new scheme at once, with status 1, sequence 5 and creator 1.
        assertEquals(List.of("S05 新方案 1 5 1"), rows("select fnumber, fname, fstatus, fseq, fcreatorid from t_eb_rptscheme where fid = ?", id));
        assertEquals(4, rows("select fid from t_eb_templateorg where fschemeid = ?", id).size());
        // The rule relation is read only after an empty task on the common pool has run.
        EpmThreadPools.CommPools.submit(() -> { }).get();
        // Only template 200 ends up with a relation to rule 700.
        assertEquals(List.of("700 200"), rows("select fruleid, ftemplateid from t_eb_bizrulerelation"));

        // a repeated pair, and an org whose range covers no enabled member
        templates.check("200", true);
        ((TreeView) view.getControl("orgtree")).check("102", true);
        ((TreeView) view.getControl("orgtree")).check("105", true);
        view.clickItem("toolbarap", "btn_allocate");
        // subList(1, 3) skips the success of the first allocation.
        assertEquals(List.of("tip: 重复的模板与组织组合不会添加到已分配列表。", "tip: 不存在任何组织成员的记录不会添加到已分配列表。"),
            view.getNotifications().subList(1, 3));

        // on an assigned scheme the new allocation gets its report process, and the hidden ones keep theirs
        FormView assigned = open(300L, "1");
        ((TreeView) assigned.getControl("templatetree")).check("202", true);
        ((TreeView) assigned.getControl("orgtree")).check("104", true);
        assigned.clickItem("toolbarap", "btn_allocate");
        // The new pair of template 202 and org 104 gets one report process in period 130.
        assertEquals(1, rows("select fid from t_eb_reportprocess where ftemplate = 202 and fentity = 104 and fperiod = 130").size());
        // Processes 500 to 502 of templates 200 and 201 are still there.
        assertEquals(List.of("500", "501", "502"), rows("select fid from t_eb_reportprocess where ftemplate in (200, 201) order by fid"));
    }

    @Test
    void withoutAViewTheBusinessModelsEntityViewServesTheOrgProperties() {
        FormView view = open(null, "1");
        view.getModel().setValue("number", "S05");
        view.getModel().setValue("name", "新方案");
        view.getModel().setValue("bizrange", 30L);
        // With no org view picked, property 811 still resolves to org E02 through the business
        // model's entity view.
        view.getModel().setValue("orgshowtype", "1");
        ((TreeView) view.getControl("proptree")).check("811", true);
        ((TreeView) view.getControl("templatetree")).check("200", true);
        view.clickItem("toolbarap", "btn_allocate");
        assertEquals(List.of("success: 分配成功。"), view.getNotifications());
        ((TreeView) view.getControl("proptree")).check("811", true);
        // Checking 811 after the allocation narrows the entry to the one new row.
        assertEquals(List.of("T01 E02 10"), entry(view));
    }

    @Test
    void allocateRefusesAnEleventhApplyTemplateAndBadInput() {
        for (long i = 0; i < 10; i++) {
            // Ten more apply templates, 220 to 229, are added in model 1 and business model 30.
            DB.execute(null, "insert into t_eb_applytemplate (fid, fmodelid, fbizmodelid, fnumber, fname) values (?, 1, 30, ?, ?)",
                220 + i, "AP1" + i, "申报" + i);
        }
        FormView view = newScheme("S05", "新方案");
        TreeView templates = view.getControl("templatetree");
        for (long i = 0; i < 11; i++) {
            // Eleven apply templates are checked for the same org: 220 to 229 from the loop, plus
            // 210.
            templates.check(String.valueOf(i == 10 ? 210 : 220 + i), true);
        }
        ((TreeView) view.getControl("orgtree")).check("102", true);
        view.clickItem("toolbarap", "btn_allocate");
        assertEquals(List.of("tip: 同一个组织不能分配超过十个申报模板", "success: 分配成功。"), view.getNotifications());
        // The tip is raised, yet ten rows are added.
        assertEquals(10, entry(view).size());
        // Nothing is checked any more, so this allocation only shows the check tip.
        view.clickItem("toolbarap", "btn_allocate");
        // Each pair tests one rule in turn: an empty number, a number with a dot, the number S01
        // already in use, and an empty name.
        for (String[] input : new String[][] {{"", "x"}, {"S.1", "x"}, {"S01", "x"}, {"S06", ""}}) {
            view.getModel().setValue("number", input[0]);
            view.getModel().setValue("name", input[1]);
            view.clickItem("toolbarap", "btn_allocate");
        }
        // subList(2, 7) skips the first two notifications of this test.
        assertEquals(List.of("tip: 请检查是否已勾选模板和组织，或所选组织属性是否关联组织", "tip: 请输入编码",
            "tip: 编码只可包含半角数字和半角字母或-，请修改后重试", "tip: 体系中已存在该编码的方案，请修改后重试。", "tip: 当前语言环境名称为空,请输入名称信息。"),
            view.getNotifications().subList(2, 7));
    }

    @Test
    void checkedNodesFilterTheEntry() {
        FormView view = open(300L, "1");
        ((TreeView) view.getControl("templatetree")).check("201", true);
        // Checking template 201 keeps only its row.
        assertEquals(List.of("T02 E01 50"), entry(view));
        ((TreeView) view.getControl("templatetree")).check("201", false);
        ((TreeView) view.getControl("orgtree")).check("104", true);
        // Org 104 alone shows the apply template row on E02.
        assertEquals(List.of("AP01 E02 10"), entry(view));
        ((TreeView) view.getControl("orgtree")).check("104", false);
        ((TreeView) view.getControl("proptree")).check("810", true);
        // Property value 810 filters the entry to the row on E0101.
        assertEquals(List.of("T01 E0101 10"), entry(view));
    }

    @Test
    void saveStoresTheSchemeAndFollowsAllocationChangesWithReportProcesses() {
        FormView view = open(300L, "1");
        // an added row T03 on E02 gets its report process for the assigned period
        view.getModel().batchCreateNewEntryRow("allocateentity", 1);
        view.getModel().setValue("tempid", 202L, 3);
        view.getModel().setValue("tempnumber", "T03", 3);
        view.getModel().setValue("templatetype", "0", 3);
        view.getModel().setValue("orgnumber", 104L, 3);
        view.getModel().setValue("orgrange", "10", 3);
        view.getModel().setValue("id1", "405", 3);
        view.clickItem("toolbarap", "btn_save");
        assertEquals(List.of("success: 保存成功。"), view.getNotifications());
        // Saving adds the report process for the new pair in the assigned period 130.
        assertEquals(1, rows("select fid from t_eb_reportprocess where ftemplate = 202 and fentity = 104 and fperiod = 130").size());
        // The scheme shows sequence 5 and modifier 1 after the save.
        assertEquals(List.of("S01 5 1"), rows("select fnumber, fseq, fmodifierid from t_eb_rptscheme where fid = 300"));
        // with only T01 checked, T02's allocation is only hidden: its report processes stay
        ((TreeView) view.getControl("templatetree")).check("200", true);
        view.clickItem("toolbarap", "btn_save");
        // Both processes of template 201 are still present after the second save.
        assertEquals(List.of("501", "502"), rows("select fid from t_eb_reportprocess where ftemplate = 201 order by fid"));

        FormView empty = newScheme("S06", "空");
        empty.clickItem("toolbarap", "btn_save");
        // A new scheme without any allocation row cannot be saved.
        assertEquals(List.of("tip: 编制方案至少包含一条已分配的记录"), empty.getNotifications());
    }

    @Test
    void unallocateRefusesRowsWithBills() {
        FormView view = open(300L, "1");
        EntryGrid grid = view.getControl("allocateentity");
        // The first click has no selected rows and gives the tip.
        view.clickItem("toolbarap", "btn_unallocate");
        grid.selectRows(0, 1, 2);
        // Rows 0 and 2 have bills and fail with one error each, so only row 1, T02 on E01, is
        // removed.
        view.clickItem("toolbarap", "btn_unallocate");
        assertEquals(List.of("tip: 请选择要反分配的数据。"), view.getNotifications());
        assertEquals(List.of("模板“T01_收入预算表”反分配编制组织“上海仅本成员”失败", "模板“AP01_项目申报表”反分配编制组织“华南仅本成员”失败"),
            view.getOperationResult().getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList()));
        assertEquals(List.of("T01 E0101 10", "AP01 E02 10"), entry(view));
        // Template org rows 400 and 404 stay, and the removed row's report processes of template
        // 201 are deleted.
        assertEquals(List.of("400", "404"), rows("select fid from t_eb_templateorg where fschemeid = 300 order by fid"));
        assertEquals(List.of(), rows("select fid from t_eb_reportprocess where ftemplate = 201"));
    }

    @Test
    void assignOpensTheAssignPageWhoseOkCreatesTheReportProcesses() {
        FormView unsaved = newScheme("S06", "未保存");
        // An unsaved scheme cannot be assigned, and scheme 303 has no allocated records.
        unsaved.clickItem("toolbarap", "btn_assign");
        FormView empty = open(303L, "1");
        empty.clickItem("toolbarap", "btn_assign");
        assertEquals(List.of("tip: 请先保存当前方案。"), unsaved.getNotifications());
        assertEquals(List.of("tip: 所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。"), empty.getNotifications());

        FormView view = open(300L, "1");
        view.clickItem("toolbarap", "btn_assign");
        FormView assign = view.getShownForm();
        // The scheme id reaches the assign page as a JSON array of strings.
        assertEquals("[\"300\"]", assign.getFormShowParameter().getCustomParam("schemeIds"));
        assign.getModel().setValue("year", 131L);
        assign.getModel().setValue("datatype", 120L);
        assign.getModel().setValue("version", 110L);
        // Year 131, data type 120 and version 110 are picked before OK.
        assign.click("btnok");
        // The assign page's returned text is shown on the scheme form as a success.
        assertEquals(List.of("success: 方案“年度预算”下达成功。"), view.getNotifications());
        ReportSDKUtils.DataTracking tracking = new ReportSDKUtils.DataTracking();
        tracking.modelId = 1L;
        tracking.busModelId = 30L;
        // This looks up the report processes of org E02 in model 1 and business model 30.
        tracking.members = List.of(Map.of("Entity", "E02"));
        // The number of the fourth member of each found process is compared, sorted, against two
        // expected values.
        assertEquals(List.of("FY2026", "FY2027"), ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L),
            ProcessTypeEnum.REPORT).stream().map(p -> p.getMemberPojoList().get(3).getMemberNumberString()).sorted().collect(Collectors.toList()));
    }

    @Test
    void tabsShowTheRangeTypeOnlyOnTheEntityTabAndClosingAsksNothing() {
        FormView view = open(300L, "1");
        Tab tab = view.getControl("tabap");
        tab.select("tabproperty");
        assertFalse(view.isVisible("orgrangetype"));
        tab.select("tabentity");
        // The range type shows only on the entity tab.
        assertTrue(view.isVisible("orgrangetype"));
        // Closing does not run the data change check.
        assertFalse(view.close().isCheckDataChange());
    }
}
