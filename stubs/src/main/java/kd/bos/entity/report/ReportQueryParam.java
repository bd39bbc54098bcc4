package kd.bos.entity.report;

/**
 * Stand-in of the host's report query parameter. The host runs a report by building the filter
 * from the filter values and calling its data plug-in's query with this parameter.
 */
public class ReportQueryParam {

    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
