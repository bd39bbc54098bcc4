package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Stand-in of the host's query filter: one condition, with conditions joined to it by or.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(String property, String cp, Object value) {
        ors.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /**
     * The SQL of this filter, with its values added to params; column gives the column of a
     * property. {@code in} takes a collection, an array or one value.
     */
    public String toSql(UnaryOperator<String> column, List<Object> params) {
        String sql = conditionSql(column, params);
        for (QFilter or : ors) {
            sql = sql + " or " + or.toSql(column, params);
        }
        return "(" + sql + ")";
    }

    private String conditionSql(UnaryOperator<String> column, List<Object> params) {
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return "in".equals(op) ? "1 = 0" : "1 = 1";
            }
            params.addAll(values);
            return column.apply(property) + " " + op + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            return column.apply(property) + ("=".equals(op) ? " is null" : " is not null");
        }
        params.add(value);
        return column.apply(property) + " " + op + " ?";
    }
}
