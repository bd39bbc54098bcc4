/*
 * Accumulates filters in insertion order; add returns the builder so calls chain, and toArrays
 * copies them into a new array.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are and'ed together.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilter[] toArrays() {
        return filters.toArray(new QFilter[0]);
    }
}
