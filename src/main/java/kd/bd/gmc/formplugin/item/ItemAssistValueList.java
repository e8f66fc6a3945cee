/*
 * List plugin that swaps in a data provider for each loaded page. The provider replaces every
 * row's joined item with an empty object of the same type whose number holds the row's attribute
 * text. That text comes from a single query per page over mdr_item_attrvalue, keyed by the rows'
 * primary keys and assembled by queryAttrMap.
 */
package kd.bd.gmc.formplugin.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 扩展物料列表 对物料特征属性的特殊显示逻辑
 */
public class ItemAssistValueList extends AbstractListPlugin {

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // 特征属性列表将物料做了一次字段关联，重写dataprovider增加属性编码组装
        args.setListDataProvider(new ListDataProvider() {

            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }

                // Primary keys are gathered in a set so that one attribute query covers the whole
                // page, with duplicate keys dropped.
                Set<Object> idset = new HashSet<Object>();
                for (DynamicObject row : rows) {
                    idset.add(row.getPkValue());
                }
                Map<Object, String> attrmap = queryAttrMap(idset);
                DynamicObject row = null;
                for (int i = 0; i < rows.size(); i++) {
                    row = rows.get(i);

                    DynamicObject joinedItem = row.getDynamicObject("item");
                    // A fresh object of the joined item's type is used so that number is the only
                    // value set on the displayed item; each row is expected to carry an item here.
                    DynamicObject item = new DynamicObject(joinedItem.getDynamicObjectType());

                    // When the query found nothing, every number is an empty string; a row whose
                    // key is missing from a non-empty map gets a null number.
                    if (attrmap != null && attrmap.size() != 0) {
                        item.set("number", attrmap.get(row.getPkValue()));
                    } else {
                        item.set("number", "");
                    }

                    row.set("item", item);
                }

                return rows;
            }

        });

    }

    /**
     * Builds one string per id by joining "group:value" pairs with single spaces in query order.
     * For example, entries Color/Red and Size/L for the same id give "Color:Red Size:L". It
     * returns null rather than an empty map when no rows match.
     */
    private Map<Object, String> queryAttrMap(Set<Object> ids) {
        DynamicObjectCollection col =
            QueryServiceHelper.query("mdr_item_attrvalue", "id,attrentity.attrvalue.name,attrentity.attrvalue.group.name",
                new QFilter("id", "in", ids).toArray());
        if (col.isEmpty()) {
            return null;
        }

        Map<Object, String> map = new HashMap<Object, String>();
        for (DynamicObject o : col) {
            String currentattr = o.getString("attrentity.attrvalue.group.name") + ":" + o.getString("attrentity.attrvalue.name");
            Object pk = o.get("id");
            if (map.get(pk) == null) {
                map.put(pk, currentattr);
            } else {
                String attrdetail = map.get(pk);
                attrdetail += " " + currentattr;
                map.put(pk, attrdetail);
            }
        }
        return map;
    }
}
