/*
 * Two template types with codes 0 and 1. getDesc looks up localized text under TemplateTypeEnum_
 * plus the code, with the stored text as its default.
 */
package kd.epm.eb.common.templateperm;

import kd.bos.dataentity.resource.ResManager;

public enum TemplateTypeEnum {
    BUDGET("0", "预算模板"), APPLY("1", "申报模板");

    private final String code;
    private final String desc;

    TemplateTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "TemplateTypeEnum_" + code, "epm-eb-common");
    }
}
