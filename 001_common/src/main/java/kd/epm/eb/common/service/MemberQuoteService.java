package kd.epm.eb.common.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The members that templates quote, per dimension: a member, or a placeholder variable that a
 * report scheme or task resolves to a member.
 */
public class MemberQuoteService {

    /**
     * Keeps the templates that match some member group (groups are or'ed): within a group every
     * dimension that the template quotes must have a quote equal to the group's member (and).
     *
     * @param variableMap  variable number to the member it stands for; may be null
     * @param dimMemberIds the member groups, each dimension id to member id
     */
    public Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> templateIds, Map<Long, Long> variableMap,
        List<Map<Long, Long>> dimMemberIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        // template id -> dimension id -> quoted member ids
        Map<Long, Map<Long, Set<Long>>> quotes = new HashMap<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select ftemplateid, fdimensionid, fmemberid, fvariablenumber from t_eb_memberquote where ");
        sql.appendIn("ftemplateid", templateIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryMemberQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long memberId = row.getLong("fmemberid");
                Long variable = row.getLong("fvariablenumber");
                if (variable != null) {
                    memberId = variableMap == null ? null : variableMap.get(variable);
                }
                quotes.computeIfAbsent(row.getLong("ftemplateid"), k -> new HashMap<>())
                    .computeIfAbsent(row.getLong("fdimensionid"), k -> new HashSet<>()).add(memberId);
            }
        }
        for (Long templateId : templateIds) {
            Map<Long, Set<Long>> templateQuotes = quotes.getOrDefault(templateId, new HashMap<>());
            for (Map<Long, Long> group : dimMemberIds) {
                boolean match = group.entrySet().stream().allMatch(
                    e -> !templateQuotes.containsKey(e.getKey()) || templateQuotes.get(e.getKey()).contains(e.getValue()));
                if (match) {
                    result.add(templateId);
                    break;
                }
            }
        }
        return result;
    }
}
