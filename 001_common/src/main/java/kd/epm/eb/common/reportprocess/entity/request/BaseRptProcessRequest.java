/*
 * An immutable holder of one request's scope. The model cache reads viewId to find and widen each
 * allocation's entity, with null or 0 meaning the base tree. The list is stored by reference and
 * must not be null, since the report process service iterates it directly.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/**
 * Report processes of one period, data type and version for template allocations; entity ranges
 * expand in the view.
 */
public class BaseRptProcessRequest {

    private final Long modelId;
    private final Long viewId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;
    private final List<TemplateEntityDto> dtos;

    public BaseRptProcessRequest(Long modelId, Long viewId, Long periodId, Long dataTypeId, Long versionId,
            List<TemplateEntityDto> dtos) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.dtos = dtos;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public List<TemplateEntityDto> getDtos() {
        return dtos;
    }
}
