// Stand-in of the host platform: the base of standard tree list plug-ins; it fills the list's class standard
// combo (cmbstandardlst) with the enabled standards and selects the first, when no plug-in has set it.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
    private static final String STANDARD = "cmbstandardlst";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModel().getDataEntityType().getProperties().get(STANDARD) == null
            || getModel().getValue(STANDARD) != null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject standard : QueryServiceHelper.query("bd_goodsclassstandard", "id,name",
                new QFilter("enable", "=", "1").toArray())) {
            ComboItem item = new ComboItem();
            item.setValue(standard.getString("id"));
            item.setCaption(standard.getLocaleString("name"));
            items.add(item);
        }
        ComboEdit combo = getView().getControl(STANDARD);
        combo.setComboItems(items);
        if (!items.isEmpty()) {
            getModel().setValue(STANDARD, items.get(0).getValue());
        }
    }
}
