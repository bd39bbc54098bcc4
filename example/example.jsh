// The host's part: load the data file into the stand-in database, then run the jobs through the project's classes.
import java.io.FileReader;
import java.util.*;
import com.alibaba.fastjson.JSON;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.templateperm.UserTemplatePermListDataPlugin;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;

DB.runScript(new FileReader(System.getProperty("example.data")));

// tree utilities on a small tree: root > a > (a1, a2), root > b
TreeNode root = new TreeNode("", "root", "root");
TreeNode a = new TreeNode("root", "a", "a");
a.addChild(new TreeNode("a", "a1", "a1"));
a.addChild(new TreeNode("a", "a2", "a2"));
root.addChild(a);
root.addChild(new TreeNode("root", "b", "b"));
List<String> ids = new ArrayList<>();
TreeNodeUtils.getChildrenNodeIds(root, ids);
System.out.println("getChildrenNodeIds(root): " + ids);
System.out.println("getParentIds(a2): " + TreeNodeUtils.getParentIds("a2", root));

ReportSDKUtils.DataTracking tracking = new ReportSDKUtils.DataTracking();
tracking.modelId = 1L;
tracking.busModelId = 30L;
tracking.members = List.of(Map.of("Entity", "E0101"));
System.out.println("report processes of E0101: " + JSON.toJSONString(ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L), ProcessTypeEnum.REPORT)));
tracking.members = List.of(Map.of("Entity", "E0101", "Account", "A02"));
System.out.println("report processes of E0101 and A02: " + JSON.toJSONString(ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L), ProcessTypeEnum.REPORT)));
tracking.members = List.of(Map.of("Entity", "E02"));
System.out.println("task processes of E02: " + JSON.toJSONString(ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L), ProcessTypeEnum.TASK)));

// the template permission report: the host builds the filter from the filter values and calls the data plug-in
void report(String title, Map<String, Object> filterValues) {
    Map<String, Object> values = new HashMap<>(filterValues);
    values.put("selectmodel", QueryServiceHelper.queryOne("epm_model", "id,name,shownumber", new QFilter("id", "=", 1L).toArray()));
    System.out.println(title + ":");
    for (Row row : new UserTemplatePermListDataPlugin().query(new ReportQueryParam(new FilterInfo(values)), null)) {
        List<Object> cells = new ArrayList<>();
        for (int i = 0; i < 11; i++) cells.add(row.get(i));
        System.out.println("  " + cells);
    }
}
report("permissions of the model", Map.of());
report("permissions of user u01", Map.of("selectusertype", "1", "selectuser", QueryServiceHelper.query("bos_user", "id,name,number", new QFilter("id", "=", 900L).toArray())));
report("permissions of group g01", Map.of("selectusertype", "2", "selectusergroup", QueryServiceHelper.query("bos_usergroup", "id,name,number", new QFilter("id", "=", 910L).toArray())));
report("permissions on budget template T02", Map.of("selecttemplatetype", "0", "selectbudgettpt", QueryServiceHelper.query("eb_templateentity", "id,name,number", new QFilter("id", "=", 201L).toArray())));
report("permissions on apply template AP01", Map.of("selecttemplatetype", "1", "selectapplytpt", QueryServiceHelper.query("eb_applytemplate", "id,name,number", new QFilter("id", "=", 210L).toArray())));
report("permissions on org E0101", Map.of("selectedentity", "{\"1\": [102]}"));
report("permissions on property value 内陆", Map.of("selectedentity", "{\"2\": [811]}"));

// the report scheme form: the host opens it with the custom parameter model, new or loaded by its id
FormView openScheme(Long schemeId) {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("eb_rptscheme");
    parameter.setCustomParam("model", "1");
    parameter.setPkId(schemeId);
    return FormView.open(parameter);
}
void showEntry(FormView view) {
    view.getModel().getEntryEntity("allocateentity").forEach(r -> System.out.println("  " + r.getString("tempnumber") + " "
        + r.getDynamicObject("orgnumber").getString("number") + " range " + r.getString("orgrange")));
}
FormView scheme = openScheme(300L);
System.out.println("scheme " + scheme.getModel().getValue("number") + " " + scheme.getModel().getValue("name") + ", its allocations:");
showEntry(scheme);
FormView created = openScheme(null);
created.getModel().setValue("number", "S05");
created.getModel().setValue("name", "新方案");
created.getModel().setValue("bizrange", 30L);
created.getModel().setValue("orgview", 20L);
((TreeView) created.getControl("templatetree")).check("202", true);
((TreeView) created.getControl("orgtree")).check("101", true);
created.clickItem("toolbarap", "btn_allocate");
System.out.println("new scheme after allocating T03 to E01: " + created.getNotifications());
showEntry(created);
created.clickItem("toolbarap", "btn_assign");
FormView assign = created.getShownForm();
assign.getModel().setValue("year", 131L);
assign.getModel().setValue("datatype", 120L);
assign.getModel().setValue("version", 110L);
assign.click("btnok");
System.out.println("after assigning it for FY2027: " + created.getNotifications());
tracking.members = List.of(Map.of("Entity", "E01"));
tracking.taskListOrRptSchemaId = (Long) created.getModel().getValue("id");
System.out.println("its report processes of E01: " + JSON.toJSONString(ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L), ProcessTypeEnum.REPORT)));
/exit
