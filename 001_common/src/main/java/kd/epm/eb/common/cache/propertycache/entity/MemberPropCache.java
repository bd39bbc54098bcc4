/*
 * Reads a model's custom property values once and keeps them for lookups by id, while links
 * between members and values are queried anew on each call. Both link methods share one query that
 * joins value assignments to members of the model, narrowed to a dimension and a value only when a
 * dimension id is given.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom property values of one model's dimensions, and the members that have them.
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * Null until the first getPropertyValue call fills it, and never reloaded after that.
     */
    private Map<Long, CustomPropertyValue> values;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        // Loads every value of the model in one query; an id that is not found returns null.
        if (values == null) {
            values = new LinkedHashMap<>();
            SqlBuilder sql = new SqlBuilder();
            sql.append("select v.fid, v.fnumber, v.fname from t_eb_custompropvalue v"
                + " join t_eb_customproperty p on p.fid = v.fpropertyid where p.fmodelid = ? order by v.fid", modelId);
            try (DataSet ds = DB.queryDataSet("loadPropValues", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    values.put(row.getLong("fid"), new CustomPropertyValue(row.getLong("fid"), row.getString("fnumber"),
                        row.getString("fname")));
                }
            }
        }
        return values.get(propValueId);
    }

    /** Which member has which property value. */
    public List<CustomPropRelation> getPropRelations() {
        List<CustomPropRelation> relations = new ArrayList<>();
        // Null arguments skip the dimension and value filter, giving every assignment in the
        // model; a member with two values yields two relations.
        try (DataSet ds = queryRelations(null, null)) {
            for (Row row : ds) {
                relations.add(new CustomPropRelation(row.getLong("fid"), row.getLong("fpropvalueid")));
            }
        }
        return relations;
    }

    /** The members of the dimension, in its base tree, that have the property value. */
    public List<Member> getMembersByPropValues(Long dimensionId, Long propValueId) {
        List<Member> members = new ArrayList<>();
        try (DataSet ds = queryRelations(dimensionId, propValueId)) {
            for (Row row : ds) {
                // The parent comes from the member table, so it is the base-tree parent, not a
                // view's.
                members.add(new Member(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"),
                    row.getLong("fparentid"), "1".equals(row.getString("fdisable"))));
            }
        }
        return members;
    }

    /**
     * The caller owns the returned DataSet and must close it, as both callers do with
     * try-with-resources.
     */
    private DataSet queryRelations(Long dimensionId, Long propValueId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select m.fid, m.fnumber, m.fname, m.fparentid, m.fdisable, r.fpropvalueid from t_eb_memberpropvalue r"
            + " join t_eb_member m on m.fid = r.fmemberid where m.fmodelid = ?", modelId);
        if (dimensionId != null) {
            // Both filters are added together; a null propValueId then compares with SQL NULL and
            // matches no rows.
            sql.append(" and m.fdimensionid = ? and r.fpropvalueid = ?", dimensionId, propValueId);
        }
        // The order clause has to come last, after the optional filter.
        return DB.queryDataSet("loadPropRelations", BgBaseConstant.epm, sql.append(" order by m.fid"));
    }
}
