package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host's data set: rows held in memory.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String[] fields;
    private final List<Object[]> rows;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(fields, values)).iterator();
    }

    @Override
    public void close() {
    }
}
