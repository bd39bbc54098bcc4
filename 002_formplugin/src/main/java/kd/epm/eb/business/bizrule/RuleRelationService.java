/*
 * Rewrites the links between the rules of one model and business model and a set of templates. It
 * reads the rule ids first, deletes every existing link between exactly those rules and templates,
 * and then inserts one link for each rule and template pair.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Relations of business rules (t_eb_bizrule) to templates (t_eb_bizrulerelation).
 */
public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /** Relates each rule of the business model to each of the templates, once; null template ids are skipped. */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, Long bizRangeId) {
        // Nulls are removed here, so they reach neither the in-list nor an insert.
        Object[] templates = templateIds.stream().filter(Objects::nonNull).toArray();
        List<Long> rules = new ArrayList<>();
        // bizRangeId is matched against the rule's fbizmodelid column.
        try (DataSet ds = DB.queryDataSet("queryBizRules", BgBaseConstant.epm, new SqlBuilder()
                .append("select fid from t_eb_bizrule where fmodelid = ? and fbizmodelid = ?", modelId, bizRangeId))) {
            for (Row row : ds) {
                rules.add(row.getLong("fid"));
            }
        }
        // With no rules or no templates there is nothing to link, and this check also keeps
        // appendIn from receiving an empty list.
        if (rules.isEmpty() || templates.length == 0) {
            return;
        }
        // Deleting the old pairs first keeps each pair once. For 2 rules and 3 templates, up to 6
        // old rows are removed and exactly 6 are written, while links of these rules to other
        // templates stay.
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_bizrulerelation where").appendIn("fruleid", rules.toArray())
            .append("and").appendIn("ftemplateid", templates);
        DB.execute(BgBaseConstant.epm, sql.getSql(), sql.getParams());
        for (Long rule : rules) {
            for (Object template : templates) {
                DB.execute(BgBaseConstant.epm, "insert into t_eb_bizrulerelation (fruleid, ftemplateid) values (?, ?)", rule, template);
            }
        }
    }
}
