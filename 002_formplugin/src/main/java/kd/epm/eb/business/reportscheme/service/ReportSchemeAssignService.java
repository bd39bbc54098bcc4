/*
 * Reads and writes scheme assignments, each of which ties a scheme to a year, data type and
 * version within a model and business range. Queries go through the eb_schemeassign entity, and
 * saves insert straight into t_eb_schemeassign.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Assignments of report schemes (eb_schemeassign).
 */
public class ReportSchemeAssignService {

    private static final ReportSchemeAssignService INSTANCE = new ReportSchemeAssignService();

    public static ReportSchemeAssignService getInstance() {
        return INSTANCE;
    }

    /** The schemes' assignments with year, datatype and version. */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds) {
        // Only the three fields are selected, and the in-filter takes the whole list of schemes at
        // once.
        return QueryServiceHelper.query("eb_schemeassign", "year,datatype,version", new QFilter("scheme", "in", schemeIds).toArray());
    }

    /** Stores one assignment of the scheme. */
    public void saveAssign(Long schemeId, Long modelId, Long bizRangeId, Long year, Long dataType, Long version) {
        // Each call generates a new id and inserts a row; nothing here checks for an existing row
        // with the same values.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_schemeassign (fid, fschemeid, fmodelid, fbizrangeid, fyear, fdatatype, fversion)"
            + " values (?, ?, ?, ?, ?, ?, ?)", GlobalIdUtil.genGlobalLongId(), schemeId, modelId, bizRangeId, year, dataType, version);
    }
}
