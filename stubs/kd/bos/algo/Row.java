/*
 * Values are found by lower-casing the asked name and searching the column list, so the list must
 * already hold lower-case names.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

/** Stand-in for the host platform: one row of a query; column names match without case. */
public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private Object get(String column) {
        int at = columns.indexOf(column.toLowerCase());
        if (at < 0) {
            throw new IllegalArgumentException("no column " + column);
        }
        return values[at];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer getInteger(String column) {
        Object v = get(column);
        return v == null ? null : ((Number) v).intValue();
    }

    public BigDecimal getBigDecimal(String column) {
        return (BigDecimal) get(column);
    }

    /** '1' reads true; '0', null and anything else read false. */
    public Boolean getBoolean(String column) {
        Object v = get(column);
        return v != null && "1".equals(v.toString().trim());
    }
}
