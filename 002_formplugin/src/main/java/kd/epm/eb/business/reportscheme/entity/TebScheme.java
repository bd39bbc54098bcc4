/*
 * Holds one t_eb_rptscheme row together with the allocation records that
 * ReportSchemeService.saveScheme writes with it. It is a plain mutable bean. saveScheme reads
 * every field on insert, and on update it skips the creator and create time.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;

/**
 * A report scheme with its allocation records.
 */
public class TebScheme {

    /**
     * Used as fid on insert and as the row to match on update, so it must be set before saving.
     */
    private Long id;
    private String number;
    private String name;
    private String applyscope;
    private Long bizRangeId;
    /**
     * saveScheme stores TRUE as "1" and anything else, null included, as "0".
     */
    private Boolean status;
    private String description;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    /**
     * Being primitive, an unset sequence saves as 0; getMaxSeq reads the largest sequence per
     * model.
     */
    private int seq;
    private Long modelId;
    private Long orgViewId;
    /**
     * saveScheme loops over this list without a null check, so it must not be null; an empty list
     * saves no records.
     */
    private List<TebTemplateAssignOrg> allocateRecords;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }
}
