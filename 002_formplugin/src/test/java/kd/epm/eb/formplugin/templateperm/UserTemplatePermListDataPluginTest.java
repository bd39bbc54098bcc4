/*
 * Checks the report plugin's query against rows loaded once from the example data script, calling
 * it the way the host would with a filter built from name and value pairs. Every call fixes the
 * model filter to model 1 and turns each result row into a list of its first eleven cells, so
 * assertions check columns by position. brief reduces a row to four of those cells for short
 * comparisons.
 */
package kd.epm.eb.formplugin.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the report on the example's data (example/data.sql) as the host does. */
class UserTemplatePermListDataPluginTest {

    @BeforeAll
    static void loadData() throws IOException {
        // The reset comes before the script so rows from an earlier load in the same JVM are not
        // kept or duplicated. The script path resolves against the working directory.
        DB.reset();
        try (FileReader data = new FileReader("../example/data.sql")) {
            DB.runScript(data);
        }
    }

    private static List<List<Object>> report(Object... filterValues) {
        Map<String, Object> values = new HashMap<>();
        values.put("selectmodel", QueryServiceHelper.queryOne("epm_model", "id,name,shownumber", new QFilter("id", "=", 1L).toArray()));
        // Arguments come in name, value pairs. An odd count throws at the missing last value, and
        // a repeated name, selectmodel included, keeps the later value.
        for (int i = 0; i < filterValues.length; i += 2) {
            values.put((String) filterValues[i], filterValues[i + 1]);
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Row row : new UserTemplatePermListDataPlugin().query(new ReportQueryParam(new FilterInfo(values)), null)) {
            // Cells are copied by position, so any change in column order or count breaks the
            // expected lists.
            Object[] cells = new Object[11];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = row.get(i);
            }
            rows.add(Arrays.asList(cells));
        }
        return rows;
    }

    /**
     * Gives the id, name and number of the entity row with that id, in the form the tests pass as
     * a selection filter value.
     */
    private static Object selected(String entity, long id) {
        return QueryServiceHelper.query(entity, "id,name,number", new QFilter("id", "=", id).toArray());
    }

    /** user number, template number, org number and source of each row */
    private static List<String> brief(List<List<Object>> rows) {
        // A null cell prints as the word null, and the expected strings rely on that: a group row
        // with no org gives "g01 AP01 null null".
        return rows.stream().map(r -> r.get(2) + " " + r.get(6) + " " + r.get(8) + " " + r.get(10)).collect(Collectors.toList());
    }

    @Test
    void theModelAloneGivesEveryRowWithItsColumns() {
        List<List<Object>> rows = report();
        assertEquals(7, rows.size());
        assertEquals(Arrays.asList("用户", "李四", "u02", "预算体系", "预算模板", "成本预算表", "T02", "华东", "E01", "本成员及所有下级", null),
            rows.get(1));
        assertEquals(Arrays.asList("用户组", "财务组", "g01", "预算体系", "申报模板", "项目申报表", "AP01", null, null, null, null),
            rows.get(3));
        assertEquals("沿海 属性", rows.get(4).get(7) + " " + rows.get(4).get(10));
    }

    @Test
    void selectedUsersGetTheirGroupsRowsAsTheUser() {
        assertEquals(List.of("u01 T01 E0101 null", "u01 AP01 null 财务组", "u01 AP01 P0101 属性", "u01 T02 P0102 属性"),
            brief(report("selectusertype", "1", "selectuser", selected("bos_user", 900L))));
        // User 999 is expected to give all seven rows, the same count as with no user filter.
        assertEquals(7, report("selectusertype", "1", "selectuser", selected("bos_user", 999L)).size());
    }

    @Test
    void selectedGroupsAndTemplatesNarrowTheRows() {
        assertEquals(List.of("g01 AP01 null null"), brief(report("selectusertype", "2", "selectusergroup", selected("bos_usergroup", 910L))));
        assertEquals(List.of("u02 T02 E01 null", "u01 T02 P0102 属性"),
            brief(report("selecttemplatetype", "0", "selectbudgettpt", selected("eb_templateentity", 201L))));
        assertEquals(List.of("g01 AP01 null null", "u01 AP01 P0101 属性"),
            brief(report("selecttemplatetype", "1", "selectapplytpt", selected("eb_applytemplate", 210L))));
    }

    @Test
    void selectedOrgsKeepRowsThatCoverThem() {
        // E01 with all below it covers E0101; E with its direct children does not; 0 is all orgs; E0101 is 沿海
        assertEquals(List.of("u01 T01 E0101 null", "u02 T02 E01 null", "g01 AP01 null null", "u01 AP01 P0101 属性"),
            brief(report("selectedentity", "{\"1\": [102]}")));
        assertEquals(List.of("u01 T02 P0102 属性"), brief(report("selectedentity", "{\"2\": [811]}")));
    }
}
