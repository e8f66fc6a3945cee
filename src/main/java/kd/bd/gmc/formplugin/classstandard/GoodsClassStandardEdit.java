/*
 * Bill plugin: after a saved record loads, it locks number, name, description, save and saveandnew
 * when BaseDataServiceHelper reports assigned data, and a new record gets scope from the
 * isfrom_sale_itemclass custom parameter.
 */
package kd.bd.gmc.formplugin.classstandard;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class GoodsClassStandardEdit extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        final Object dataId = this.getModel().getValue("id");
        // Unsaved records are skipped, and the cast expects id to be a Long.
        if (null != dataId && (Long)dataId > 0L) {

            final boolean isAssign =
                    BaseDataServiceHelper.isHasAssignData(this.getModel().getDataEntityType().getName(), dataId);
            if (isAssign) {
                this.getView().setEnable(false, "number", "name", "description", "save", "saveandnew");
            }
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final String isFromSale =
                (String)this.getView().getFormShowParameter().getCustomParam("isfrom_sale_itemclass");
        // Only the exact string "1" gives scope "0"; null or any other value gives "1".
        if ("1".equals(isFromSale)) {
            this.getModel().setValue("scope", "0");
        } else {
            this.getModel().setValue("scope", "1");
        }
    }
}
