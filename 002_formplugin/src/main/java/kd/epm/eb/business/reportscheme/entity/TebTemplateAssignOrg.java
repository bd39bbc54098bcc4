/*
 * Immutable allocation record that saveScheme writes as one t_eb_templateorg row. The budget
 * constructor takes templateId second and orgRange fourth. The apply constructor takes orgId
 * second, orgRange third and applyTemplateId eighth. Java chooses between them by the third
 * argument's type, Long or String, so a literal null in that place does not compile.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

/**
 * One allocation of a budget template (templateId) or an apply template (applyTemplateId) to an
 * org with a range.
 */
public class TebTemplateAssignOrg {

    private final Long id;
    private final Long templateId;
    private final Long applyTemplateId;
    private final Long orgId;
    private final String orgRange;
    /**
     * Written to the fcreatorid column.
     */
    private final Long userId;
    /**
     * Written to the fallocatetime column.
     */
    private final Date time;
    private final Long schemeId;
    private final int seq;
    private final String templateType;

    /** A budget template allocation. */
    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long userId, Date time, Long schemeId,
            int seq, String templateType) {
        this(id, templateId, null, orgId, orgRange, userId, time, schemeId, seq, templateType);
    }

    /** An apply template allocation. */
    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq,
            Long applyTemplateId, String templateType) {
        this(id, null, applyTemplateId, orgId, orgRange, userId, time, schemeId, seq, templateType);
    }

    /**
     * Sets every field; each public constructor passes null for the template id of the other kind.
     */
    private TebTemplateAssignOrg(Long id, Long templateId, Long applyTemplateId, Long orgId, String orgRange, Long userId,
            Date time, Long schemeId, int seq, String templateType) {
        this.id = id;
        this.templateId = templateId;
        this.applyTemplateId = applyTemplateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.userId = userId;
        this.time = time;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    /** The budget template, null for an apply template allocation. */
    public Long getTemplateId() {
        return templateId;
    }

    public Long getApplyTemplateId() {
        return applyTemplateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public Long getUserId() {
        return userId;
    }

    public Date getTime() {
        return time;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public String getTemplateType() {
        return templateType;
    }
}
