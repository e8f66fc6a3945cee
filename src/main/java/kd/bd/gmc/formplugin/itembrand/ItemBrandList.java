/*
 * Filters the brand list by the "scope" custom parameter it was opened with, and passes a scope on
 * to each brand form opened from the list, falling back to the sale scope when none was given;
 * ItemBrandEdit then stores that value in a new record's scope field.
 */
package kd.bd.gmc.formplugin.itembrand;

import java.util.List;

import kd.bd.gmc.common.enums.GoodsBrandScopeEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description 商品品牌
 *
 */
public class ItemBrandList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 根据使用范围控制
        Object scope = getView().getFormShowParameter().getCustomParam("scope");
        if (StringUtils.isNotBlank(scope)) {
            // Substring match against the stored scope: a scope of "2" gives the pattern "%2%",
            // which matches a stored ",2,". A blank scope adds no filter, so every brand is
            // listed.
            QFilter filter = new QFilter("scope", "like", String.format("%%%s%%", scope));
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(filter);
            e.setQFilters(qFilters);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object scope = getView().getFormShowParameter().getCustomParam("scope");
        scope = StringUtils.isNotBlank(scope) ? scope : GoodsBrandScopeEnum.SALE.getValue();
        // 默认销售使用范围
        e.getParameter().setCustomParam("scope", scope);
    }
}
