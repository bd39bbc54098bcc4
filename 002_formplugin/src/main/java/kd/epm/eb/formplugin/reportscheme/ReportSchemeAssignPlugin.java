/*
 * Only the OK click does any work. It checks the three picked base data and reads the model,
 * business model and scheme ids handed over by the opening form. For each scheme it saves the
 * assignment, then builds that scheme's report process request from its allocation records and its
 * org view. The success text goes back through returnDataToParent, and the page closes only after
 * every scheme is done.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * The assign page of report schemes (eb_assignscheme_new): the year, data type and version are
 * picked; OK stores one assignment per scheme, creates the report processes of the scheme's budget
 * template allocations and returns a success text to the form that opened the page.
 */
public class ReportSchemeAssignPlugin extends AbstractBasePlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button's events.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any other clicked control is left to the base plug-in.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dataType = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        // A missing year, data type or version stops with a tip before anything is stored for any
        // scheme.
        if (year == null || dataType == null || version == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间、数据类型和版本。", "ReportSchemeAssignPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bizModelId"));
        // The ids arrive as a JSON array of strings, for example ["300"], so each element goes
        // through IDUtils.toLong.
        @SuppressWarnings("unchecked")
        List<Object> schemeIds = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("schemeIds"), List.class);
        for (Object scheme : schemeIds) {
            Long schemeId = IDUtils.toLong(scheme);
            ReportSchemeAssignService.getInstance().saveAssign(schemeId, modelId, bizModelId, year.getLong("id"),
                dataType.getLong("id"), version.getLong("id"));
            List<TemplateEntityDto> dtos = new ArrayList<>(16);
            for (DynamicObject record : ReportSchemeService.getInstance().queryRecordBySchemeId(schemeId)) {
                // Records without a template are skipped; each kept one gives its template, org
                // and org range, such as 10 or 50.
                if (IDUtils.isNotNull(record.getLong("template"))) {
                    dtos.add(new TemplateEntityDto(record.getLong("template"), record.getLong("org.id"), record.getInt("orgrange")));
                }
            }
            // The scheme's own org view is read per scheme and goes into that scheme's request.
            DynamicObject orgView = QueryServiceHelper.queryOne("eb_rptscheme", "orgview", new QFilter("id", "=", schemeId).toArray());
            // One request per scheme carries every template and org pair of the scheme, together
            // with the picked year, data type and version ids.
            ReportProcessAggService.getInstance().saveReportProcess(List.of(new BaseRptProcessRequest(modelId, orgView.getLong("orgview"),
                year.getLong("id"), dataType.getLong("id"), version.getLong("id"), dtos)), modelId);
        }
        // The showText parameter fills %1, so with 年度预算 the parent shows 方案“年度预算”下达成功。
        this.getView().returnDataToParent(ResManager.loadResFormat("方案“%1”下达成功。", "ReportSchemeAssignPlugin_1", "epm-eb-formplugin",
            this.getView().getFormShowParameter().getCustomParam("showText")));
        this.getView().close();
    }
}
