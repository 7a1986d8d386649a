/*
 * Stand-in for the platform's data-set row: one row read from the database, columns by name.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String col) {
        return values.get(col.toUpperCase());
    }

    public String getString(String col) {
        Object v = get(col);
        return v == null ? null : v.toString();
    }
}
