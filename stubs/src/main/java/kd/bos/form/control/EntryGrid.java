// Stand-in of the host platform: the grid of an entry; its key is the entry's.
package kd.bos.form.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new ConcurrentHashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Stand-in only: a person selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    /** Stand-in only: what setColumnProperty put, e.g. getColumnProperty("attrvalue1", "header"). */
    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }
}
