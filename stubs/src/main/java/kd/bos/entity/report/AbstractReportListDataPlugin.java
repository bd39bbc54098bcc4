package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in of the host's base of report list data plug-ins.
 */
public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}
