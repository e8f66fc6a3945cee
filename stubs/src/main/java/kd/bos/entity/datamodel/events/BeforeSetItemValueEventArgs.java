// Stand-in of the host platform: arguments before a reference field gets a value.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeSetItemValueEventArgs {
    private final IDataEntityProperty property;
    private final Object value;
    private final int row;
    private final List<QFilter> qFilters;

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, Object value, int row, List<QFilter> qFilters) {
        this.property = property;
        this.value = value;
        this.row = row;
        this.qFilters = new ArrayList<>(qFilters);
    }
    public IDataEntityProperty getProperty() { return property; }
    public Object getValue() { return value; }
    public int getRow() { return row; }
    public List<QFilter> getQFilters() { return qFilters; }
}
