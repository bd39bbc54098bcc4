package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The dimension views that business models use.
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The view that the business model uses for the dimension, or null for its base tree. */
    public Long getViewId(Long bizRangeId, String dimensionNumber, Long modelId) {
        return getViewIds(bizRangeId).get(dimensionNumber);
    }

    /** Dimension number to the view that the business model uses for it; dimensions on their base tree are left out. */
    public static Map<String, Long> getViewIds(Long busModelId) {
        Map<String, Long> viewIds = new LinkedHashMap<>();
        if (IDUtils.isNull(busModelId)) {
            return viewIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select d.fnumber, v.fviewid from t_eb_bizmodelview v join t_eb_dimension d on d.fid = v.fdimensionid"
            + " where v.fbizmodelid = ?", busModelId);
        try (DataSet ds = DB.queryDataSet("queryBizModelViews", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                viewIds.put(row.getString("fnumber"), row.getLong("fviewid"));
            }
        }
        return viewIds;
    }
}
