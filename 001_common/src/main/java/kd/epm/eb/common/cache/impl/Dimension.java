package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

/**
 * A dimension of a model with its base tree and its views' trees, each read once.
 */
public class Dimension extends BaseCache {

    private final Map<Long, Map<Long, Member>> trees = new HashMap<>();

    Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    public Member getMember(Long viewId, String number) {
        return members(viewId).values().stream().filter(m -> Objects.equals(number, m.getNumber())).findFirst().orElse(null);
    }

    public Member getMember(Long viewId, Long id) {
        return members(viewId).get(id);
    }

    /** The members of the view's tree, in read order. */
    public List<Member> getMembers(Long viewId) {
        return new ArrayList<>(members(viewId).values());
    }

    /** The members of the view's tree (the base tree for a view id of null or 0) by id, in read order. */
    Map<Long, Member> members(Long viewId) {
        Long key = IDUtils.isNull(viewId) ? 0L : viewId;
        return trees.computeIfAbsent(key, k -> {
            SqlBuilder sql = new SqlBuilder();
            if (k == 0L) {
                sql.append("select fid, fnumber, fname, fparentid, fdisable from t_eb_member where fdimensionid = ? order by fid", getId());
            } else {
                sql.append("select m.fid, m.fnumber, m.fname, v.fparentid, m.fdisable from t_eb_viewmember v"
                    + " join t_eb_member m on m.fid = v.fmemberid where v.fviewid = ? and m.fdimensionid = ? order by m.fid", k, getId());
            }
            Map<Long, Member> members = new LinkedHashMap<>();
            try (DataSet ds = DB.queryDataSet("loadMembers", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    members.put(row.getLong("fid"), new Member(row.getLong("fid"), row.getString("fnumber"),
                        row.getString("fname"), row.getLong("fparentid"), "1".equals(row.getString("fdisable"))));
                }
            }
            return members;
        });
    }

    /** The direct children of a member in the view's tree. */
    List<Member> children(Long viewId, Long parentId) {
        List<Member> children = new ArrayList<>();
        for (Member member : members(viewId).values()) {
            if (Objects.equals(parentId, member.getParentId())) {
                children.add(member);
            }
        }
        return children;
    }
}
