/*
 * Two process kinds, REPORT and TASK, carrying no data.
 */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT, TASK
}
