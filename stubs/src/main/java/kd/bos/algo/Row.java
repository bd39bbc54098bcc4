package kd.bos.algo;

/**
 * Stand-in of the host's data set row; fields match case-insensitively.
 */
public class Row {

    private final String[] fields;
    private final Object[] values;

    public Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public String[] getFieldNames() {
        return fields.clone();
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
