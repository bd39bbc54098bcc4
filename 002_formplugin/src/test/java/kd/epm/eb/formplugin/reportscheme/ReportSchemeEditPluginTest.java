package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import kd.epm.eb.common.thread.EpmThreadPools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the report scheme form on the example's data (example/data.sql) as the host does. */
class ReportSchemeEditPluginTest {

    @BeforeEach
    void loadData() throws IOException {
        DB.reset();
        try (FileReader data = new FileReader("../example/data.sql")) {
            DB.runScript(data);
        }
    }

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
        assertEquals(List.of("全部模板", "预算模板", "收入预算表", "成本预算表", "费用预算表", "申报模板", "项目申报表"), texts(view, "templatetree"));
        assertEquals("1", view.getModel().getValue("applyscope"));
        assertFalse(view.isVisible("applyscope"));
        assertEquals(List.of("error: 体系为空。"), open(null, null).getNotifications());

        FormView saved = open(300L, "1");
        assertEquals("S01", saved.getModel().getValue("number"));
        assertEquals("B01", ((DynamicObject) saved.getModel().getValue("bizrange")).getString("number"));
        assertEquals(List.of("集团", "华东", "上海", "华南", "停用"), texts(saved, "orgtree"));
        assertEquals(List.of("全部属性", "区域", "沿海", "内陆"), texts(saved, "proptree"));
        assertEquals(List.of("T01 E0101 10", "T02 E01 50", "AP01 E02 10"), entry(saved));
    }

    @Test
    void f7ListsOfferTheModelsBusinessModelsAndTheViews() {
        FormView view = open(300L, "1");
        assertEquals(List.of("B01", "B02"), ((BasedataEdit) view.getControl("bizrange")).showF7().stream()
            .map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
        assertEquals(List.of("V1", "V11"), ((BasedataEdit) view.getControl("orgview")).showF7().stream()
            .map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
    }

    @Test
    void tabsShowTheRangeTypeOnlyOnTheEntityTabAndClosingAsksNothing() {
        FormView view = open(300L, "1");
        Tab tab = view.getControl("tabap");
        tab.select("tabproperty");
        assertFalse(view.isVisible("orgrangetype"));
        tab.select("tabentity");
        assertTrue(view.isVisible("orgrangetype"));
        assertFalse(view.close().isCheckDataChange());
    }
}
