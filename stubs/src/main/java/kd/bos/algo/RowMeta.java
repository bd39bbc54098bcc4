package kd.bos.algo;

/**
 * Stand-in of the host's row description: the field names of a data set.
 */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
