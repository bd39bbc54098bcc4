/*
 * A mutable bean filled field by field through setters. Every field stays null until it is set,
 * and nothing checks that the fields agree with each other. Setters store the given references as
 * they are, so a template or member list passed in is shared with the caller rather than copied.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * One report process found for a template assignment: the scheme or task that assigns it, the
 * template, and its entity, version, data type and period members.
 */
public class ReportProcessPojo {

    private Long reportProcessIdLong;
    private Long reportOrTaskIdLong;
    private Long taskListIdLong;
    private String reportProcessTypeString;
    private TemplatePojo templatePojo;
    private List<MemberPojo> memberPojoList;
    private String statusString;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        // Keeps the caller's object, so later changes to it show through this pojo.
        this.templatePojo = templatePojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        // Keeps the caller's list itself; the order of members is whatever the caller built.
        this.memberPojoList = memberPojoList;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }
}
