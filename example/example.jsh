// The host's part: load the data file into the stand-in database, then run the jobs through the project's classes.
import java.io.FileReader;
import java.util.*;
import com.alibaba.fastjson.JSON;
import kd.bos.db.DB;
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
/exit
