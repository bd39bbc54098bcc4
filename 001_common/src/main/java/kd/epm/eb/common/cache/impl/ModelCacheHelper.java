/*
 * Loads a model's dimensions lazily by number and answers member lookups through them, leaving
 * each member tree to its Dimension. A range query finds the member by number in the chosen view,
 * then walks child lists to gather the members it covers. Dimensions are kept per instance in a
 * map, so each is read once for the helper's life.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

/**
 * The dimensions of one model, read from the database when first asked for.
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Filters every dimension query this helper runs.
     */
    private final Long modelId;
    private final Map<String, Dimension> dimensions = new HashMap<>();

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Dimension getDimension(String number) {
        // computeIfAbsent stores nothing when the lambda returns null, so a number with no
        // dimension row is queried again on each call.
        return dimensions.computeIfAbsent(number, n -> {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fnumber, fname from t_eb_dimension where fmodelid = ? and fnumber = ?", modelId, n);
            try (DataSet ds = DB.queryDataSet("loadDimension", BgBaseConstant.epm, sql)) {
                // Takes the first row; the query matches one model and one number.
                for (Row row : ds) {
                    return new Dimension(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
                }
            }
            return null;
        });
    }

    @Override
    public Member getMember(String dimensionNumber, Long memberId) {
        return getMember(dimensionNumber, null, memberId);
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, Long memberId) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null ? null : dimension.getMember(viewId, memberId);
    }

    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String number, int range) {
        Dimension dimension = getDimension(dimensionNumber);
        // Finds the first member with that number, in id order, in the view's tree.
        Member member = dimension == null ? null : dimension.getMember(viewId, number);
        if (member == null) {
            return Collections.emptyList();
        }
        // Throws IllegalArgumentException for any range other than 10, 20, 30, 40 or 50. Example:
        // 30 adds the member, then only its direct children; 50 adds the member, then every
        // descendant; 20 adds only the children.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        List<Member> result = new ArrayList<>();
        if (rangeEnum.isIncludeSelf()) {
            result.add(member);
        }
        // ONLY stops here, so range 10 yields just the member itself.
        if (rangeEnum != RangeEnum.ONLY) {
            addDescendants(dimension, viewId, member.getId(), rangeEnum.isAllDescendants(), result);
        }
        return result;
    }

    /**
     * Walks depth first: each child is added before its own subtree, and siblings come in id order
     * because the tree was read ordered by id.
     */
    private void addDescendants(Dimension dimension, Long viewId, Long parentId, boolean all, List<Member> result) {
        for (Member child : dimension.children(viewId, parentId)) {
            result.add(child);
            if (all) {
                addDescendants(dimension, viewId, child.getId(), true, result);
            }
        }
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber from t_eb_dimension where fmodelid = ? order by fid", modelId);
        try (DataSet ds = DB.queryDataSet("loadDimensions", BgBaseConstant.epm, sql)) {
            // Seeds every dimension of the model with 0, in id order, so dimensions the business
            // model leaves out stay on the base tree.
            for (Row row : ds) {
                views.put(row.getString("fnumber"), 0L);
            }
        }
        // Overwrites the seeded 0 with the business model's view. For example, Entity on view 7
        // gives {Entity=7, Period=0}. A null or 0 business model adds nothing, so every dimension
        // stays 0.
        views.putAll(BusinessModelServiceHelper.getViewIds(bizModelId));
        return views;
    }
}
