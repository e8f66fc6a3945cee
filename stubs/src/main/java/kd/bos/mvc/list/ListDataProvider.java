// Stand-in of the host platform: reads a list's rows (copies of the stored records) from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Stand-in only: the host hands over what the list shows. */
    public void setQuery(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = Store.find(entity, filters.toArray(new QFilter[0]));
        found.sort(order(orderBy));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(found.subList(Math.min(start, found.size()),
            limit < 0 ? found.size() : Math.min(found.size(), start + limit)));
        return rows;
    }

    /** Stand-in only: the order of an order-by text such as "modifytime desc,number desc". */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (orderBy != null && !orderBy.isBlank()) {
            for (String part : orderBy.split(",")) {
                String[] key = part.trim().split("\\s+");
                Comparator<DynamicObject> by = (a, b) -> QFilter.compare(a.get(key[0]), b.get(key[0]));
                order = order.thenComparing(key.length > 1 && "desc".equalsIgnoreCase(key[1]) ? by.reversed() : by);
            }
        }
        return order;
    }
}
