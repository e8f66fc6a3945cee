// Stand-in of the host platform: the common filter columns of a filter panel being set up.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
