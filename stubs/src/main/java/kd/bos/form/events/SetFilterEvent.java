// Stand-in of the host platform: filters and order of a list query, open to plug-ins.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
        this.orderBy = orderBy;
    }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
