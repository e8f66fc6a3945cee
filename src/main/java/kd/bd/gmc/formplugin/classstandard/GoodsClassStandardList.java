/*
 * List plugin: as a lookup it keeps only rows whose scope contains "0", and any bill it opens gets
 * the isfrom_sale_itemclass parameter the list received, which is the key GoodsClassStandardEdit
 * reads to choose scope.
 */
package kd.bd.gmc.formplugin.classstandard;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class GoodsClassStandardList extends AbstractListPlugin {
    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        final ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        if (param.isLookUp()) {
            e.getQFilters().add(new QFilter("scope", "like", "%0%"));
        }
    }

    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        final String isFromSale =
                (String)this.getView().getFormShowParameter().getCustomParam("isfrom_sale_itemclass");
        // A missing parameter is passed on as null.
        e.getParameter().setCustomParam("isfrom_sale_itemclass", isFromSale);
    }
}
