/*
 * Reads and writes report schemes and their template-to-org allocation records, using ORM queries
 * on the eb_ entities and plain SQL on the t_eb_ tables. saveScheme writes the scheme row and then
 * replaces each of its records by id. The query methods select records by scheme, template and
 * org, and deleteRecordByIdTemplateIdAndOrgId deletes by first querying the matching ids. Apply
 * bills decide which apply template allocations count as in use.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Report schemes (eb_rptscheme) and their allocation records (eb_templateorg).
 */
public class ReportSchemeService {

    private static final ReportSchemeService INSTANCE = new ReportSchemeService();

    public static ReportSchemeService getInstance() {
        return INSTANCE;
    }

    public void deleteRecordById(List<Long> ids) {
        // An empty list skips the statement, so appendIn never builds an empty in-list.
        if (!ids.isEmpty()) {
            SqlBuilder sql = new SqlBuilder().append("delete from t_eb_templateorg where").appendIn("fid", ids.toArray());
            DB.execute(BgBaseConstant.epm, sql.getSql(), sql.getParams());
        }
    }

    /** Whether an apply bill exists for the scheme. */
    public boolean isExistApReport(Long schemeId) {
        return QueryServiceHelper.exists("eb_applybill", new QFilter("scheme", "=", schemeId).toArray());
    }

    /** The scheme's apply template records whose apply template and org have an apply bill. */
    public DynamicObjectCollection queryApRecordBySchemeId(Long schemeId) {
        // Each bill becomes an applytemplate_org key; for example, apply template 5 and org 9 give
        // "5_9", and the set drops repeated bills.
        Set<String> billKeys = QueryServiceHelper.query("eb_applybill", "applytemplate,org", new QFilter("scheme", "=", schemeId).toArray())
            .stream().map(bill -> bill.getLong("applytemplate") + "_" + bill.getLong("org")).collect(Collectors.toSet());
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateorg", "applytemplate,org,org.number,orgrange",
            new QFilter("scheme", "=", schemeId).toArray());
        // The filter runs in memory on the queried collection and keeps a record only when its
        // apply template and org pair matches some bill.
        records.removeIf(record -> !billKeys.contains(record.getLong("applytemplate") + "_" + record.getLong("org")));
        return records;
    }

    public DynamicObjectCollection queryRecordBySchemeId(Long schemeId) {
        return QueryServiceHelper.query("eb_templateorg", "template,org,org.number,org.id,orgrange",
            new QFilter("scheme", "=", schemeId).toArray());
    }

    /** Deletes the records that queryRecordBySchemeIdTemplateIdAndOrgId gives. */
    public void deleteRecordByIdTemplateIdAndOrgId(Long schemeId, Set<Long> templateIds, Set<Long> orgIds) {
        // With both sets empty the query filters by scheme alone, so every record of the scheme is
        // deleted.
        deleteRecordById(queryRecordBySchemeIdTemplateIdAndOrgId(schemeId, templateIds, orgIds).stream()
            .map(record -> record.getLong("id")).collect(Collectors.toList()));
    }

    /** The scheme's records of the templates (budget or apply) and orgs; an empty set sets no condition. */
    public DynamicObjectCollection queryRecordBySchemeIdTemplateIdAndOrgId(Long schemeId, Set<Long> templateIds, Set<Long> orgIds) {
        // A null entry in the filter array adds no condition, and the template set is matched
        // against both template and apply template, so one set covers both kinds.
        return QueryServiceHelper.query("eb_templateorg", "id,templatetype,template,template.id,template.number,template.name,"
            + "applytemplate.id,applytemplate.number,applytemplate.name,org,org.id,org.number,orgrange,allocatetime", new QFilter[] {
                new QFilter("scheme", "=", schemeId),
                templateIds.isEmpty() ? null : new QFilter("template", "in", templateIds).or("applytemplate", "in", templateIds),
                orgIds.isEmpty() ? null : new QFilter("org", "in", orgIds)});
    }

    /** Inserts or updates the scheme (keeping creator and create time), then writes its allocation records. */
    public void saveScheme(TebScheme scheme, boolean isNew) {
        String status = Boolean.TRUE.equals(scheme.getStatus()) ? "1" : "0";
        if (isNew) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_rptscheme (fid, fmodelid, fbizrangeid, forgviewid, fnumber, fname,"
                + " fstatus, fapplyscope, fdescription, fseq, fcreatorid, fcreatetime, fmodifierid, fmodifytime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", scheme.getId(), scheme.getModelId(), scheme.getBizRangeId(),
                scheme.getOrgViewId(), scheme.getNumber(), scheme.getName(), status, scheme.getApplyscope(),
                scheme.getDescription(), scheme.getSeq(), scheme.getCreatorId(), scheme.getCreateTime(), scheme.getModifierId(),
                scheme.getModifyTime());
        } else {
            // The update leaves fcreatorid and fcreatetime untouched, so the original creator and
            // creation time remain.
            DB.execute(BgBaseConstant.epm, "update t_eb_rptscheme set fmodelid = ?, fbizrangeid = ?, forgviewid = ?, fnumber = ?,"
                + " fname = ?, fstatus = ?, fapplyscope = ?, fdescription = ?, fseq = ?, fmodifierid = ?, fmodifytime = ? where fid = ?",
                scheme.getModelId(), scheme.getBizRangeId(), scheme.getOrgViewId(), scheme.getNumber(), scheme.getName(), status,
                scheme.getApplyscope(), scheme.getDescription(), scheme.getSeq(), scheme.getModifierId(), scheme.getModifyTime(),
                scheme.getId());
        }
        // Each record is deleted by its id and then inserted again, so saving a record twice
        // replaces it; records of the scheme that are missing from the list stay in the table.
        for (TebTemplateAssignOrg record : scheme.getAllocateRecords()) {
            DB.execute(BgBaseConstant.epm, "delete from t_eb_templateorg where fid = ?", record.getId());
            DB.execute(BgBaseConstant.epm, "insert into t_eb_templateorg (fid, fschemeid, ftemplateid, fapplytemplateid, forgid,"
                + " forgrange, ftemplatetype, fcreatorid, fallocatetime, fseq) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", record.getId(),
                record.getSchemeId(), record.getTemplateId(), record.getApplyTemplateId(), record.getOrgId(), record.getOrgRange(),
                record.getTemplateType(), record.getUserId(), record.getTime(), record.getSeq());
        }
    }

    /** The model's largest scheme sequence, 0 when it has none. */
    public int getMaxSeq(Long modelId) {
        try (DataSet ds = DB.queryDataSet("queryMaxSeq", BgBaseConstant.epm,
                new SqlBuilder().append("select max(fseq) fseq from t_eb_rptscheme where fmodelid = ?", modelId))) {
            // max over no rows yields one row whose fseq is null, which becomes 0; the loop
            // returns on the first row.
            for (Row row : ds) {
                Integer seq = row.getInteger("fseq");
                return seq == null ? 0 : seq;
            }
        }
        // Reached only if the query returns no row at all.
        return 0;
    }

    /** Whether another scheme of the model has the value in the field ("number" or "name"). */
    public boolean exist(Long modelId, String field, String value, Long id) {
        // A null or 0 id adds no exclusion, as for a new scheme; otherwise the scheme itself is
        // left out, so keeping its own number does not count as a clash.
        return QueryServiceHelper.exists("eb_rptscheme", new QFilter[] {new QFilter("model", "=", modelId),
            new QFilter(field, "=", value), IDUtils.isNull(id) ? null : new QFilter("id", "!=", id)});
    }

    /** The model's budget and apply templates by id, with id, number and name. */
    public Map<Long, DynamicObject> getTemplateByID(Long modelId) {
        Map<Long, DynamicObject> templates = new HashMap<>();
        // Apply templates are read second, so if an id appears in both entities the apply template
        // replaces the budget one.
        for (String entity : new String[] {"eb_templateentity", "eb_applytemplate"}) {
            for (DynamicObject template : QueryServiceHelper.query(entity, "id,number,name", new QFilter("model", "=", modelId).toArray())) {
                templates.put(template.getLong("id"), template);
            }
        }
        return templates;
    }

    /** Deletes all allocation records of the scheme. */
    public void deleteRecord(Long schemeId) {
        // Removes them in one statement and does not check whether the scheme exists.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_templateorg where fschemeid = ?", schemeId);
    }
}
