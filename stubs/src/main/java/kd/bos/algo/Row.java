// Stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(value.toString());
    }
}
