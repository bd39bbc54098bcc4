/*
 * Expands each template allocation in a request into report-process keys, then creates, deletes or
 * checks rows for those keys. forEachRow resolves the allocation's entity in the request's view,
 * widens it by its range through the model cache, and calls the given action once per covered
 * member. The public methods differ only in that action, and each runs its statements one key at a
 * time.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Report processes of template allocations: one row per covered entity member, period, data type,
 * version and template.
 */
public class ReportProcessAggService {

    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();
    /**
     * The placeholder order must match the key array built in forEachRow: model, template, entity,
     * version, data type, period.
     */
    private static final String WHERE = " where fmodel = ? and ftemplate = ? and fentity = ? and fversion = ?"
        + " and fdatatype = ? and fperiod = ?";

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** Creates the rows that do not exist yet. */
    public void saveReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        forEachRow(requests, modelId, (dto, key) -> {
            // Checks before each insert, so a key reached twice, say through overlapping ranges,
            // is not inserted again once the first insert is visible to the check.
            if (!exists("select fid from t_eb_reportprocess", key)) {
                DB.execute(BgBaseConstant.epm, "insert into t_eb_reportprocess (fmodel, ftemplate, fentity, fversion,"
                    + " fdatatype, fperiod, fid, fstatus) values (?, ?, ?, ?, ?, ?, ?, 'A')",
                    key[0], key[1], key[2], key[3], key[4], key[5], GlobalIdUtil.genGlobalLongId());
            }
        });
    }

    public void deleteReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        // A key with no row deletes nothing.
        forEachRow(requests, modelId, (dto, key) -> DB.execute(BgBaseConstant.epm, "delete from t_eb_reportprocess" + WHERE, key));
    }

    /** The dtos any of whose rows has an approve bill; the third argument is not used. */
    public Set<TemplateEntityDto> checkRequestHasApproveBill(List<BaseRptProcessRequest> requests, Long modelId, boolean checkStatus) {
        Set<TemplateEntityDto> result = new HashSet<>();
        forEachRow(requests, modelId, (dto, key) -> {
            // Skips the query for a dto that is already found; dto equality covers template,
            // entity and range.
            if (!result.contains(dto) && exists("select b.fid from t_eb_approvebill b join t_eb_reportprocess p"
                + " on p.fid = b.freportprocessid", key)) {
                result.add(dto);
            }
        });
        return result;
    }

    /** Calls the action with each dto and the key (model, template, entity, version, datatype, period) of its rows. */
    private void forEachRow(List<BaseRptProcessRequest> requests, Long modelId, BiConsumer<TemplateEntityDto, Object[]> action) {
        // A fresh helper per call, so each dimension and tree is read once per call.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getDtos()) {
                Member member = cache.getMember("Entity", request.getViewId(), dto.getEntityId());
                // An entity that is missing from the request's view is skipped without notice.
                if (member == null) {
                    continue;
                }
                // Example: entity E1 with children E2 and E3 and range 30 gives three keys, for
                // E1, E2 and E3. An unknown range throws IllegalArgumentException.
                for (Member covered : cache.getMember("Entity", request.getViewId(), member.getNumber(), dto.getEntityRange())) {
                    action.accept(dto, new Object[] {modelId, dto.getTemplateId(), covered.getId(), request.getVersionId(),
                        request.getDataTypeId(), request.getPeriodId()});
                }
            }
        }
    }

    private boolean exists(String select, Object[] key) {
        try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, new SqlBuilder().append(select + WHERE, key))) {
            // Only whether some row exists matters here; the DataSet is closed on return.
            return ds.iterator().hasNext();
        }
    }
}
