/*
 * Checks how ReportSDKUtils finds report processes in model 1 and business model 30 from groups of
 * member numbers, using the example data. Each test builds a DataTracking through find, names a
 * scheme or leaves it null, and compares the sorted process ids. REPORT lookups run through
 * assigned schemes and their templates, and TASK lookups run through saved tasks. The cases cover
 * entity ranges in the view, narrowing to one scheme, member quotes and variables, or'ed groups,
 * and the error for a group without an entity.
 */
package kd.epm.eb.common.sdk.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs on the example's data (example/data.sql). */
class ReportSDKUtilsTest {

    @BeforeAll
    static void loadData() throws IOException {
        DB.reset();
        // The script path is relative to the working directory, so the tests must run from the
        // module directory.
        try (FileReader data = new FileReader("../example/data.sql")) {
            DB.runScript(data);
        }
    }

    /**
     * Fixes model 1 and business model 30. A null schemeId leaves the scheme open, and each map in
     * members is one group that maps a dimension number to a member number.
     */
    private static List<ReportProcessPojo> find(Long schemeId, ProcessTypeEnum type, List<Map<String, String>> members) {
        ReportSDKUtils.DataTracking tracking = new ReportSDKUtils.DataTracking();
        tracking.modelId = 1L;
        tracking.busModelId = 30L;
        tracking.taskListOrRptSchemaId = schemeId;
        tracking.members = members;
        return ReportSDKUtils.get().getReportProcessIds(tracking, ModelCacheContext.getOrCreate(1L), type);
    }

    /**
     * Sorting the ids makes the assertions independent of the order the lookup returns.
     */
    private static List<Long> ids(List<ReportProcessPojo> processes) {
        return processes.stream().map(ReportProcessPojo::getReportProcessIdLong).sorted().collect(Collectors.toList());
    }

    @Test
    void reportProcessesOfTheAssignedSchemes() {
        // T01 on E0101 alone and T02 on E01 with all below it both cover E0101; S02 is not assigned
        List<ReportProcessPojo> found = find(null, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E0101")));
        assertEquals(List.of(500L, 501L), ids(found));
        // Process 500 comes from T01 on report 300, and its member list starts with the queried
        // E0101, followed by V01, D01 and FY2026 in that order.
        ReportProcessPojo first = found.stream().filter(p -> p.getReportProcessIdLong() == 500L).findFirst().get();
        assertEquals("REPORT", first.getReportProcessTypeString());
        assertEquals(300L, first.getReportOrTaskIdLong());
        assertEquals("T01", first.getTemplatePojo().getTemplateNumberString());
        assertEquals("收入预算表", first.getTemplatePojo().getTemplateNameString());
        assertEquals(List.of("E0101", "V01", "D01", "FY2026"),
            first.getMemberPojoList().stream().map(MemberPojo::getMemberNumberString).collect(Collectors.toList()));
        // E0102 is not in the business model's view, E02 is covered by T02's range in the view
        assertEquals(List.of(502L), ids(find(null, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E02")))));
    }

    @Test
    void anExplicitSchemeNarrowsTheSearch() {
        // Naming scheme 301 returns only its process 503, even though E0101 also matches 500 and
        // 501 through the assigned schemes.
        assertEquals(List.of(503L), ids(find(301L, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E0101")))));
        // a disabled scheme gives nothing
        assertTrue(find(302L, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E0101"))).isEmpty());
    }

    @Test
    void memberQuotesAndVariablesNarrowTheTemplates() {
        // T01 quotes the scheme's variable 7 (A02), T02 quotes A01
        assertEquals(List.of(500L), ids(find(null, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E0101", "Account", "A02")))));
        // With A01 the match moves to the other template, which leaves only 501.
        assertEquals(List.of(501L), ids(find(null, ProcessTypeEnum.REPORT, List.of(Map.of("Entity", "E0101", "Account", "A01")))));
        // groups are or'ed
        assertEquals(List.of(500L, 501L), ids(find(null, ProcessTypeEnum.REPORT,
            List.of(Map.of("Entity", "E0101", "Account", "A02"), Map.of("Entity", "E0101", "Account", "A01")))));
    }

    @Test
    void noGroupsGiveNothingAndGroupsWithoutEntityFail() {
        // An empty list of groups returns an empty result instead of failing.
        assertTrue(find(null, ProcessTypeEnum.REPORT, List.of()).isEmpty());
        // A group that has members but no Entity entry raises KDBizException with exactly this
        // message.
        KDBizException e = assertThrows(KDBizException.class,
            () -> find(null, ProcessTypeEnum.REPORT, List.of(Map.of("Version", "V01"))));
        assertEquals("没有组织维度成员范围。", e.getMessage());
    }

    @Test
    void taskProcessesComeFromTheSavedTasks() {
        // A TASK lookup for E02 finds 502 through task list 600 and task 610, with T02 as its
        // template.
        List<ReportProcessPojo> found = find(null, ProcessTypeEnum.TASK, List.of(Map.of("Entity", "E02")));
        assertEquals(List.of(502L), ids(found));
        assertEquals("TASK", found.get(0).getReportProcessTypeString());
        assertEquals(600L, found.get(0).getTaskListIdLong());
        assertEquals(610L, found.get(0).getReportOrTaskIdLong());
        assertEquals("T02", found.get(0).getTemplatePojo().getTemplateNumberString());
        // T02's version variable 8 is set by the task list of the task
        assertEquals(List.of(502L), ids(find(null, ProcessTypeEnum.TASK, List.of(Map.of("Entity", "E02", "Version", "V01")))));
        // the task's save on E0101 is not in status 1
        assertTrue(find(null, ProcessTypeEnum.TASK, List.of(Map.of("Entity", "E0101"))).isEmpty());
    }
}
